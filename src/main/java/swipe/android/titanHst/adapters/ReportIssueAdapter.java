/*
 * Lists the reasons a user can choose when reporting an issue: a fixed header row followed by one
 * chevron row per ReportIssueType constant. buildItems makes the rows once in the constructor and
 * nothing changes them later, so the list always has twelve rows. The two view types select the
 * layout in onCreateViewHolder, the text view in ReportIssueViewHolder and the click handling in
 * onBindViewHolder, where only reason rows pass their constant to ReportIssueAdapterListener.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;

public class ReportIssueAdapter extends RecyclerView.Adapter<ReportIssueAdapter.ReportIssueViewHolder> {

    private static final int VIEW_TYPE_BUTTON_CHEVRON = 3;
    private static final int VIEW_TYPE_SECTION_HEADER = 5;

    private ReportIssueAdapterListener listener;
    private Context context;

    private List<ReportIssueItem> items;

    public interface ReportIssueAdapterListener {
        void reasonSelected(ReportIssueType reason);
    }

    public ReportIssueAdapter(
            Context context,
            ReportIssueAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = buildItems();
    }

    /**
     * Declaration order is display order, because buildItems walks values(); a new constant adds a
     * row by itself and takes its label from getString.
     */
    public enum ReportIssueType {
        VIOLENT_AND_GRAPHIC,
        ILLEGAL_ACTIVITY,
        ANIMAL_CRUELTY,
        SUICIDE_SELF_HARM,
        HATE_SPEECH,
        HARRASMENT,
        NUDITY,
        MINOR_SAFETY,
        SPAM,
        IP_INFRINGEMENT,
        OTHER,;

        /**
         * English labels for the rows; the default branch covers OTHER and any constant without
         * its own case, so a new constant shows "Other" until given one. Placing default first
         * does not change which case matches.
         */
        public String getString(){
            switch (this){
                default:
                    return "Other";
                case SPAM:
                    return "Spam";
                case NUDITY:
                    return "Pornography and nudity";
                case HARRASMENT:
                    return "Harassment or bullying";
                case HATE_SPEECH:
                    return "Hate Speech";
                case MINOR_SAFETY:
                    return "Minor safety";
                case ANIMAL_CRUELTY:
                    return "Animal cruelty";
                case IP_INFRINGEMENT:
                    return "Intellectual property infringement";
                case ILLEGAL_ACTIVITY:
                    return "Illegal activity";
                case SUICIDE_SELF_HARM:
                    return  "Suicide or self-harm";
                case VIOLENT_AND_GRAPHIC:
                    return "Violent and graphic content";
            }
        }
    }

    private List<ReportIssueItem> buildItems(){
        List<ReportIssueItem> items = new ArrayList<>();
        // The header text is a fixed English literal, not a string resource, unlike the localized
        // titles elsewhere.
        items.add(new ReportIssueItem("Select a Reason", VIEW_TYPE_SECTION_HEADER));
        for(ReportIssueType type : ReportIssueType.values()){
            items.add(new ReportIssueItem(type));
        }

        return items;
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
    public ReportIssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        int layoutID = 0;

        switch (viewType) {
            case VIEW_TYPE_BUTTON_CHEVRON:
                layoutID = R.layout.item_simple_chevron;
                break;
            case VIEW_TYPE_SECTION_HEADER:
                layoutID = R.layout.section_header;
                break;
        }

        itemView = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);

        return new ReportIssueViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(ReportIssueViewHolder holder, final int position) {
        ReportIssueItem item = items.get(position);
        switch (item.viewType){
            case VIEW_TYPE_BUTTON_CHEVRON:
                holder.textView.setText(item.text);
                // Only reason rows get a click listener; the header row's type is null and is
                // never passed to the listener.
                holder.itemView.setOnClickListener(v -> listener.reasonSelected(item.type));
                break;
            case VIEW_TYPE_SECTION_HEADER:
                holder.textView.setText(item.text);
                break;
        }
    }

    /**
     * The text constructor makes a header with a null type; the enum constructor takes its text
     * from getString and forces a chevron row.
     */
    private class ReportIssueItem{

        final int viewType;
        final String text;
        final ReportIssueType type;

        ReportIssueItem(String text, int viewType){
            this.text = text;
            this.type = null;
            this.viewType = viewType;
        }

        ReportIssueItem(ReportIssueType type){
            this.type = type;
            this.text = type.getString();
            this.viewType = VIEW_TYPE_BUTTON_CHEVRON;
        }
    }

    static class ReportIssueViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        ReportIssueViewHolder(View itemView, int viewType) {
            super(itemView);

            // Both view types fill the same field, from a different id in each layout, so binding
            // can set text without checking the type.
            switch (viewType){
                case VIEW_TYPE_BUTTON_CHEVRON:
                    textView = (TextView) itemView.findViewById(R.id.title_text);
                    break;
                case VIEW_TYPE_SECTION_HEADER:
                    textView = (TextView) itemView.findViewById(R.id.header_text);
                    break;
            }
        }
    }
}
