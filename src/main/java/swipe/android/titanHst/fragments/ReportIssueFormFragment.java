/*
 * Shows the report form for one issue type, rendered by ReportIssueFormAdapter in a recycler list,
 * with a send menu item enabled only while the adapter's message is non-empty. Each form change
 * reloads the options menu so that inflateMenu can recompute that state. Sending closes the
 * keyboard and opens an email chooser prefilled with the support address, a subject naming the
 * issue type, and the adapter's message as the body.
 */
package swipe.android.titanHst.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.ReportIssueAdapter;
import swipe.android.titanHst.adapters.ReportIssueFormAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.utils.TitanUtils;

public class ReportIssueFormFragment extends BaseFragment implements ReportIssueFormAdapter.ReportIssueFormAdapterListener {

    private static final String TAG = "ReportIssueFormFragment";
    private static final String ARG_ISSUE_TYPE = "issue_type";

    private ReportIssueAdapter.ReportIssueType issueType;
    private ReportIssueFormAdapter adapter;

    public static ReportIssueFormFragment newInstance(ReportIssueAdapter.ReportIssueType type) {
        ReportIssueFormFragment fragment = new ReportIssueFormFragment();
        // issueType is also kept in the arguments so it is restored when the system recreates
        // the fragment.
        Bundle args = new Bundle();
        args.putSerializable(ARG_ISSUE_TYPE, type);
        fragment.setArguments(args);
        // Also set directly, so onCreate falls back to the arguments only when this field is
        // empty.
        fragment.issueType = type;
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (issueType == null && getArguments() != null) {
            issueType = (ReportIssueAdapter.ReportIssueType) getArguments().getSerializable(ARG_ISSUE_TYPE);
        }
        // Built after issueType is resolved because the adapter is constructed for that type;
        // creating it in onCreate lets a recreated view reuse it.
        adapter = new ReportIssueFormAdapter(getContext(), issueType, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        // get the recycler view and configre it to just use a linear layout
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void formChanged() {
        // The adapter calls this when its content changes; reloading the menu lets the send item's
        // enabled state be recomputed in inflateMenu.
        reloadOptionsMenu();
    }

    @Override
    public String getTitleString() {
        return "Report Content";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            sendReportEmail();
        }

        // The send action still falls through to the base class, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void sendReportEmail() {

        if(adapter == null) {
            return;
        }

        closeKeyboard();

        // The subject is the resource text, a space, and the issue type's own string.
        String subject = getString(R.string.report_email_subject) + " " + issueType.getString();
        String message = adapter.getMessage();

        Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { TitanUtils.supportEmailAddress() });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser lists apps able to handle the mailto intent, under the select_email_sender
        // title.
        startActivity(Intent.createChooser(intent, getString(R.string.select_email_sender)));
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.send_menu, menu);
        menu.findItem(R.id.send_item).setEnabled(shouldSendBeEnabled());
    }

    /**
     * Returns false until onCreate creates the adapter, and otherwise true exactly when the
     * assembled message is non-empty.
     */
    private boolean shouldSendBeEnabled() {
        if (adapter == null) {
            return false;
        }

        ReportIssueFormAdapter reportIssueFormAdapter = adapter;
        String message = reportIssueFormAdapter.getMessage();
        return !message.isEmpty();
    }
}
