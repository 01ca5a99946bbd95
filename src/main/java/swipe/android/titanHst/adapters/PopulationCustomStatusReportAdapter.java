/*
 * Lists a count per population status under a single "Responses" header, with one tappable row per
 * status. Results arrive either as a status report, whose status-to-count map becomes
 * TitanPopulationStatusResult entries, or as a ready-made list. Both paths rebuild the items
 * through buildItems and rebind all rows. Tapping a result row passes its result to the listener.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusReport;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResult;

public class PopulationCustomStatusReportAdapter extends RecyclerView.Adapter<PopulationCustomStatusReportAdapter.PopulationCustomStatusReportViewHolder>  {

    private static final String TAG = "PopulationCustomStatusReportAdapter";
    /**
     * Read by buildItems on every rebuild; setResults with a list replaces this reference with the
     * caller's list, so later changes to that list show up at the next rebuild.
     */
    public ArrayList<TitanPopulationStatusResult> results = new ArrayList<>();

    /**
     * Row model: header rows carry only a title, while result rows of type 3 carry a result and
     * use its status text as their title.
     */
    private class PopulationCustomStatusReportItem {

        final int viewType; // single value for all view types
        final String title; // some view types
        final TitanPopulationStatusResult result; // when viewType = 3

        PopulationCustomStatusReportItem(String title_, int viewType_) {
            title = title_;
            viewType = viewType_;
            result = null;
        }

        PopulationCustomStatusReportItem(TitanPopulationStatusResult result_, String title_) {
            title = title_;
            viewType = 3;
            result = result_;
        }
    }

    public interface PopulationCustomStatusReportAdapterListener {
        void selectedStatusResponseOption(TitanPopulationStatusResult result);
    }

    private Context context;
    private List<PopulationCustomStatusReportItem> items;
    private PopulationCustomStatusReportAdapterListener listener;

    public PopulationCustomStatusReportAdapter(Context context,
                               PopulationCustomStatusReportAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        // Results are still empty here, so the list starts with only the header row.
        this.items = buildItems();
    }

    // view types: 3 result, 4 title, 5 section header
    private List<PopulationCustomStatusReportItem> buildItems() {
        // Yields the header followed by one result row per entry, in the order of results; with no
        // results only the header remains.
        List<PopulationCustomStatusReportItem> items = new ArrayList<>();

        items.add(new PopulationCustomStatusReportItem("Responses", 5));
        if (results.size()>0) {
            for (TitanPopulationStatusResult result: results) {
                String title = result.status.getText();
                items.add(new PopulationCustomStatusReportItem(result, title));
            }
        }

        return items;
    }

    public void setResults(TitanPopulationStatusReport report, boolean loadMore) {
        // Rows follow the key iteration order of the map returned by getStatusCounts; each status
        // becomes one result holding its count.
        Map<TitanPopulationStatus, Integer> sorted = report.getStatusCounts();
        // Clearing first makes this replace the earlier results instead of appending to them.
        results.clear();
        for (TitanPopulationStatus status : sorted.keySet()) {
            Integer number = sorted.get(status);
            results.add(new TitanPopulationStatusResult(status, number));
        }
        this.items = buildItems();
        notifyDataSetChanged();
    }

    public void setResults(ArrayList<TitanPopulationStatusResult> results) {
        this.results = results;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    public void updateStatusRequests(TitanPopulationStatusReport statusReport, boolean loadMore) {
        // Only logs the report; the items are not changed and nothing is rebound.
        Log.d(TAG, "updateStatusRequests: " + statusReport);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public PopulationCustomStatusReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resource = 0;
        switch (viewType) {
            case 5: // section header
                resource = R.layout.section_header;
                break;
            case 4: // section title
                resource = R.layout.item_text_center;
                break;
            case 3: // section result
                resource = R.layout.item_poll_option;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new PopulationCustomStatusReportViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final PopulationCustomStatusReportViewHolder holder, int position) {
        PopulationCustomStatusReportItem item = items.get(position);

        holder.itemView.setOnClickListener(null); // need to clear this as it can get reused

        // The title is written only when the holder has a title view and the item has a title.
        if(holder.titleText!=null && item.title!=null) {
            holder.titleText.setText(item.title);
        }

        if(item.viewType == 3) {
            // Result rows are made clickable and report their own result; other rows keep the
            // cleared listener from above.
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(v -> listener.selectedStatusResponseOption(item.result));
            holder.numberText.setText(String.valueOf(item.result.numberOfResponses));
        }
    }

    static class PopulationCustomStatusReportViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        TextView titleText; // items with text
        TextView numberText; // items with number

        /**
         * Stores the type and looks up only the views of that type's layout; titleText points at
         * title_text for result and title rows and at header_text for section headers.
         */
        PopulationCustomStatusReportViewHolder(View itemView, int viewType_) {
            super(itemView);
            viewType = viewType_;
            switch (viewType) {
                case 3: // section result
                    titleText = itemView.findViewById(R.id.title_text);
                    numberText = itemView.findViewById(R.id.number_text);
                    break;
                case 4: // section title
                    titleText = itemView.findViewById(R.id.title_text);
                    break;
                case 5: // section header
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
            }
        }
    }
}
