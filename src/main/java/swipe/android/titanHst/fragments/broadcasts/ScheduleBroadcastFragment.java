/*
 * Lets the user choose whether and when a broadcast runs, either for a new broadcast or to change
 * the schedule of an existing one. Each factory picks a mode: one stores a
 * ScheduleBroadcastFragmentListener that receives the choice, and the other stores the broadcast
 * and a RescheduleBroadcastListener. Both listeners are held in fields, not in the arguments. On
 * Save the adapter's values are checked, then either passed to onClickNext (after a biometric
 * prompt when the base fragment requires authentication) or sent to the server as a reschedule
 * request.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.broadcasts.ScheduleBroadcastAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.BroadcastMessagesApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;

public class ScheduleBroadcastFragment extends BaseFragment {

    public interface ScheduleBroadcastFragmentListener {
        void onClickNext(boolean isScheduled, String repeatInterval, Date startDate, Date cancelDate);
    }

    public interface RescheduleBroadcastListener {
        void onSuccessfullyRefreshed();
    }

    /**
     * Fixed by the factory used, and passed to the adapter in onCreate; it decides whether Save
     * calls onClickNext or selectedReschedule.
     */
    private boolean rescheduling = false;
    private ScheduleBroadcastFragmentListener listener;
    private RescheduleBroadcastListener rescheduleBroadcastListener;
    private RecyclerView recyclerView;
    private ScheduleBroadcastAdapter adapter;
    private TitanBroadcastMessage broadcastMessage;

    public ScheduleBroadcastFragment() {
    }

    /**
     * New-broadcast mode: broadcastMessage stays null and the reschedule listener is unused.
     */
    public static ScheduleBroadcastFragment newInstance(ScheduleBroadcastFragmentListener listener) {
        Bundle args = new Bundle();
        ScheduleBroadcastFragment fragment = new ScheduleBroadcastFragment();
        fragment.rescheduling = false;
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reschedule mode: listener is null, so every path that calls onClickNext is guarded by the
     * rescheduling checks below.
     */
    public static ScheduleBroadcastFragment newInstance(TitanBroadcastMessage broadcastMessage, RescheduleBroadcastListener listener) {
        Bundle args = new Bundle();
        ScheduleBroadcastFragment fragment = new ScheduleBroadcastFragment();
        fragment.rescheduleBroadcastListener = listener;
        fragment.rescheduling = true;
        fragment.broadcastMessage = broadcastMessage;
        fragment.listener = null;
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ScheduleBroadcastAdapter(getContext(), rescheduling, broadcastMessage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_basic,container,false);
        recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public int getTitleStringId() {
        return R.string.schedule_broadcast;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.send_menu, menu);
        menu.findItem(R.id.send_item).setTitle(R.string.save);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.send_item) {

            if (adapter == null) {
                return super.onOptionsItemSelected(item);
            }

            // An unscheduled new broadcast skips the date checks and reports isScheduled false
            // with null interval and dates.
            if (!adapter.isScheduled() && !rescheduling) {
                if (isAuthenticationRequired()) {
                    BiometricAuthenticationHandler.showBiometricPrompt(this, "Schedule Broadcast", "Authenticate to schedule a broadcast", success -> {
                        if (success) {
                            listener.onClickNext(false, null, null, null);
                        } else {
                            hideLoadingView();
                            showError(getString(R.string.authentication_cancelled)
                                    + "\n" + getString(R.string.unable_to_schedule_broadcast));
                        }
                    });
                } else {
                    listener.onClickNext(false, null, null, null);
                }
                return super.onOptionsItemSelected(item);
            }

            // The start must be strictly later than now, so a start equal to the current instant
            // is rejected.
            if ((adapter.getStartDate().compareTo(new Date()) <= 0)) {
                showError(R.string.start_time_error);
                return true;
            }

            // The cancel date is optional, but if set it must follow the start; a cancel at 10:00
            // with a start at 10:00 compares as 0 and is rejected.
            if (adapter.getCancelDate() != null && (adapter.getCancelDate().compareTo(adapter.getStartDate()) <=0)) {
                showError(R.string.end_time_error);
                return true;
            }

            // Checked only after both dates pass, so a scheduled broadcast needs an interval.
            if (adapter.getRepeatInterval() == null) {
                showError(R.string.weekly_error);
                return true;
            }

            // Rescheduling sends the request with no biometric prompt.
            if (rescheduling) {
                selectedReschedule();
                return super.onOptionsItemSelected(item);
            }

            if (isAuthenticationRequired()) {
                BiometricAuthenticationHandler.showBiometricPrompt(this, "Schedule Broadcast", "Authenticate to schedule a broadcast", success -> {
                    if (success) {
                        // The new-broadcast path passes the adapter's UTC start and cancel dates,
                        // while selectedReschedule sends getStartDate and getCancelDate.
                        listener.onClickNext(true,adapter.getRepeatInterval(), adapter.getUTCStartDate(), adapter.getUTCCancelDate());
                    } else {
                        hideLoadingView();
                        showError(getString(R.string.authentication_cancelled)
                                + "\n" + getString(R.string.unable_to_schedule_broadcast));
                    }
                });
            } else {
                listener.onClickNext(true,adapter.getRepeatInterval(), adapter.getUTCStartDate(), adapter.getUTCCancelDate());
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The request goes to the core that owns the broadcast's org unit. On success this screen is
     * left, a success message is shown and the listener is told to refresh. On failure the loading
     * view is hidden and the screen is left before the error is shown.
     */
    private void selectedReschedule() {
        BroadcastMessagesApi api = ApiCache.coreApi(broadcastMessage.getOrgUnit().core, BroadcastMessagesApi.class);
        showLoadingView();
        api.rescheduledBroadcastMessage(broadcastMessage.getId(),
                adapter.getRepeatInterval(),
                adapter.getStartDate(),
                adapter.getCancelDate(),
                (success, response) -> {
                    if (success) {
                        goBack();
                        showSuccess(R.string.rescheduled_successfully);
                        rescheduleBroadcastListener.onSuccessfullyRefreshed();
                    } else {
                        hideLoadingView();
                        goBack();
                        showError(R.string.rescheduled_error);
                    }
        });
    }
}
