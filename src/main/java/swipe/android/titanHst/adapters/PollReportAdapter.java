/*
 * Builds the rows for a poll's results list: one question row on top, then one row per
 * TitanPollResult showing the choice title and its response count. The constructor runs while
 * results is still empty, so only the question row exists until setResults replaces the list,
 * rebuilds the rows and refreshes the whole view. Each row's type picks both the layout to inflate
 * and which views the holder looks up. Tapping a result row hands its TitanPollResult to the
 * listener.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.polling.TitanPollResult;

public class PollReportAdapter extends RecyclerView.Adapter<PollReportAdapter.PollingReportViewHolder> {

    private List<PollingReportItem> items;
    private Context context;
    private String question;
    private PollReportAdapterListener listener;
    /**
     * After setResults this holds the caller's list itself, so the sort in buildItems reorders the
     * caller's list as well.
     */
    public ArrayList<TitanPollResult>  results = new ArrayList<>();


    public interface PollReportAdapterListener {
        void selectedPollResponseOption(TitanPollResult titanPollResult);
    }

    public PollReportAdapter(Context context, String question, PollReportAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.question = question;

        items = buildItems();
    }

    private List<PollingReportItem> buildItems() {
        List<PollingReportItem> items = new ArrayList<>();

        items.add(new PollingReportItem(question, PollingReportItem.QUESTION));

        if (results.size() > 0) {
            // Rows follow choice id order, and ids compare as strings, so "10" comes before "2".
            Collections.sort(results, (r1, r2) -> r1.choice.id.compareTo(r2.choice.id));

            for (TitanPollResult result : results){
                String title;
                // An empty id shows the value alone; otherwise a choice with id "A" and value
                // "Yes" becomes "A. Yes".
                if(result.choice.id.isEmpty()) {
                    title = result.choice.value;
                }else{
                    title = result.choice.id + ". " + result.choice.value;
                }

                PollingReportItem item = new PollingReportItem(result, title);
                items.add(item);
            }
        }

        return items;
    }

    public void setResults(ArrayList<TitanPollResult> results) {
        this.results = results;
        // Rows are rebuilt before notifyDataSetChanged so the count and view types the list reads
        // match the new results.
        items = buildItems();
        notifyDataSetChanged();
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
    public PollingReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = 0;
        switch(viewType) {
            case PollingReportItem.SELECT_OPTION:
                resId = R.layout.item_poll_option;
                break;

            case PollingReportItem.QUESTION:
                resId = R.layout.item_text_center;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new PollingReportViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(PollingReportViewHolder holder, int position) {
        final PollingReportItem item = items.get(position);

        // Drops any handler from an earlier bind of this holder; only result rows set a new one
        // below.
        holder.itemView.setOnClickListener(null);

        if (holder.titleText != null && item.title != null ) {
            holder.titleText.setText(item.title);
        }

        switch(item.viewType) {
            case PollingReportItem.SELECT_OPTION:
                holder.itemView.setClickable(true);
                holder.itemView.setOnClickListener(v -> listener.selectedPollResponseOption(item.titanPollResult));

                // Converting to a String matters: TextView.setText(int) would treat the count as a
                // string resource id instead of showing it.
                int number = item.titanPollResult.numberOfResponses;

                holder.numberText.setText(number +"");

                break;
        }
    }

    /**
     * Looks up only the views its layout has; numberText stays null for question rows.
     */
    static class PollingReportViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        TextView titleText, numberText;

        PollingReportViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            switch(viewType) {

                case PollingReportItem.SELECT_OPTION:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.numberText = itemView.findViewById(R.id.number_text);
                    break;

                case PollingReportItem.QUESTION:
                    this.titleText = itemView.findViewById(R.id.title_text);

                    break;
            }
        }
    }

    /**
     * Either a question row with a title only, or a result row that also carries its
     * TitanPollResult; the constant values double as RecyclerView view types.
     */
    private class PollingReportItem {

        static final int SELECT_OPTION      = 3;
        static final int QUESTION           = 4;


        final int viewType;
        final String title;
        final TitanPollResult titanPollResult;

        PollingReportItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
            this.titanPollResult = null;
        }

        PollingReportItem(TitanPollResult result, String title) {
            this.title = title;
            this.viewType = SELECT_OPTION;
            this.titanPollResult = result;
        }

    }
}
