/*
 * Builds and sends a new poll request. The adapter collects the question, choices, recipients and
 * the location and multiple-choice flags, and calls back through formUpdated so the Send item is
 * re-enabled or disabled. On Send, the adapter's values go to the PollRequestStore taken from
 * MainActivity. On success the fragment navigates back and reports POLL_REQUESTS_UPDATED.
 * Recipients are picked in a PollRecipientsFragment that reports its selection to the adapter.
 */
package swipe.android.titanHst.fragments.polling;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.SendPollAdapter;
import swipe.android.titanHst.data.PollRequestStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;

public class SendPollFragment extends BaseFragment implements SendPollAdapter.SendPollAdapterListener {

    private SendPollAdapter adapter;
    private PollRequestStore pollRequestStore;
    private boolean isSendingPoll = false;

    public static SendPollFragment newInstance() {
        SendPollFragment fragment = new SendPollFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be MainActivity; the store comes from its shared
        // data store.
        MainActivity activity = (MainActivity) getActivity();
        pollRequestStore = activity.getDataStore().getPollRequestStore();
        adapter = new SendPollAdapter(getActivity(), getUser(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void sendPoll() {

        if (adapter == null) return;

        showLoadingView();
        // isSendingPoll makes onOptionsItemSelected ignore further Send taps until the callback
        // clears it.
        isSendingPoll = true;
        pollRequestStore.sendPollRequest(adapter.getSelectedRecipients(), adapter.getQuestion(), adapter.getChoices(), adapter.requireLocation, adapter.allowMultipleSelection, success -> {
            hideLoadingView();
            if (!success) {
                showError(R.string.poll_request_error);
            } else {
                goBack();
                showSuccess(R.string.poll_request_success);
                notifyEvent(BaseFragmentEvent.POLL_REQUESTS_UPDATED);
            }
            isSendingPoll = false;
        });
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {

        if (adapter == null) return;

        menuInflater.inflate(R.menu.send_menu, menu);

        if (StringUtils.isEmpty(adapter.getQuestion()) || adapter.getSelectedRecipients().isEmpty() || !adapter.optionsAreValid()) { // Note - location is always optional.
            menu.findItem(R.id.send_item).setEnabled(false);
        } else {
            menu.findItem(R.id.send_item).setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item && !isSendingPoll) {
            sendPoll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void formUpdated() {
        reloadOptionsMenu();
    }

    @Override
    public void selectedAddRecipients() {
        // A shallow copy is passed, so changes in the recipients screen do not alter the adapter's
        // map directly; the cast requires getSelectedRecipients to return a HashMap.
        HashMap selectedRecipients = (HashMap) ((HashMap) adapter.getSelectedRecipients()).clone();
        PollRecipientsFragment fragment = PollRecipientsFragment.newInstance(selectedRecipients);
        // The adapter receives the new selection and is expected to call formUpdated again.
        fragment.setSelectionListener(adapter);
        goToFragment(fragment);
    }

    @Override
    public void addOptionSelected() {
        // Only an info message is shown here; no option is added.
        showInfo(R.string.info, getString(R.string.max_options_reached));
    }

    @Override
    public int getTitleStringId() {
        return R.string.send_poll_request;
    }
}
