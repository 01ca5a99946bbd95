/*
 * Lists the kinds of issue a user can report, using ReportIssueAdapter in a recycler list with
 * this fragment as the adapter's listener. Picking a type makes reasonSelected navigate to a
 * ReportIssueFormFragment built for that type, where the report is written and sent.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.ReportIssueAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;

public class ReportIssueFragment extends BaseFragment implements ReportIssueAdapter.ReportIssueAdapterListener {

    private ReportIssueAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so a recreated view reuses the same
        // adapter.
        adapter = new ReportIssueAdapter(getContext(), this);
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
    public void reasonSelected(ReportIssueAdapter.ReportIssueType type) {
        // newInstance stores the type in the form fragment's arguments, so the choice survives
        // that fragment's recreation.
        goToFragment(ReportIssueFormFragment.newInstance(type));
    }

    @Override
    public String getTitleString() {
        return "Report Content";
    }
}
