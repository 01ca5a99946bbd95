/*
 * Shows the recording files of one medical request as a RecyclerView list, one date row per file,
 * or a single centred message when the request has no files. buildItems builds the rows once, from
 * medicalRequest.getFiles(), during construction and tags each one 1 (message) or 3 (file). That
 * code drives the layout choice in onCreateViewHolder, the view lookup in RecordingViewHolder and
 * the binding in onBindViewHolder. Tapping a file row hands that file to
 * MedicalRecordingsListAdapterListener.
 */
package swipe.android.titanHst.adapters.tmed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.tmed.TitanMedicalRequestFile;

public class MedicalRecordingsListAdapter extends RecyclerView.Adapter<MedicalRecordingsListAdapter.RecordingViewHolder> {

    /**
     * Must not be null: buildItems reads a string from it and onCreateViewHolder inflates with it.
     */
    private Context context;
    private ArrayList<RecordingListItem> items = new ArrayList<>();
    private MedicalRecordingsListAdapterListener listener;
    private TitanMedicalRequest medicalRequest;

    /**
     * Constructor for this adapter
     * @param context         context used to inflate layouts and load strings
     * @param medicalRequest  request whose recordings are listed
     * @param listener        listener for callbacks
     */
    public MedicalRecordingsListAdapter(Context context, TitanMedicalRequest medicalRequest, MedicalRecordingsListAdapterListener listener) {
        this.medicalRequest = medicalRequest;
        this.listener = listener;
        this.context = context;
        // items is assigned only here, so files added to the request later do not show until a new
        // adapter is built.
        this.items = buildItems();
    }

    /**
     * Builds the list of recordings, when the item has 0 recordings an empty message in middle of screen
     * @return list of items
     */
    public ArrayList<RecordingListItem> buildItems(){
        ArrayList<RecordingListItem> items = new ArrayList<>();
        // A null or empty file list gives one type 1 row carrying the no_recordings text;
        // otherwise there is one type 3 row per file, in the list's order, and no message row.
        if (medicalRequest.getFiles() == null || medicalRequest.getFiles().isEmpty()) {
            items.add(new RecordingListItem(context.getString(R.string.no_recordings)));
        } else {
            for (TitanMedicalRequestFile file : medicalRequest.getFiles()) {
                items.add(new RecordingListItem(file));
            }
        }
        return items;
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout  = 0;

        switch (viewType) {
            case 1:
                layout = R.layout.item_empty_list_center;
                break;
            case 3:
                layout = R.layout.item_text;
                break;
        }

        // Inflates with the adapter's own context rather than the parent's; attachToRoot false
        // leaves attaching the view to RecyclerView.
        View view = LayoutInflater.from(this.context).inflate(layout, parent, false);
        return new MedicalRecordingsListAdapter.RecordingViewHolder(view, viewType);

    }

    @Override
    public int getItemViewType(int position){
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(MedicalRecordingsListAdapter.RecordingViewHolder holder, final int position) {
        RecordingListItem item = items.get(position);
        switch (item.viewType) {
            case 1:
                holder.emptyText.setText(item.title);
                break;
            case 3:
                // The pattern gives the full month name, a two-digit day, a four-digit year and
                // 12-hour time with an AM/PM marker, in the device's default locale since none is
                // passed.
                SimpleDateFormat dtf = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");
                holder.date.setText(dtf.format(item.file.getTimestamp()));
                // The click listener is set again on every bind so that a recycled row reports the
                // file now at its position.
                holder.itemView.setOnClickListener(view -> listener.onRecordingSelected(item.file));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * viewType 1 marks the message row, which has title set, and 3 marks a file row, which has
     * file set; the other field stays null.
     */
    class RecordingListItem {
        final TitanMedicalRequestFile file;
        final int viewType;
        final String title;

        RecordingListItem(TitanMedicalRequestFile file) {
            this.file = file;
            this.title = null;
            this.viewType = 3;
        }

        RecordingListItem(String title) {
            file = null;
            this.title = title;
            this.viewType = 1;
        }
    }

    /**
     * Static class to handle the different elements of the list
     */
    static class RecordingViewHolder extends RecyclerView.ViewHolder {

        //Empty
        TextView emptyText;

        //Item recording holder
        TextView date;

        /**
         * Constructor
         *
         * @param view       view of the item, already inflated
         * @param layoutType type of the holder and the layout
         */
        RecordingViewHolder(View view, int layoutType) {
            super(view);
            // Only the views of the given layout are looked up; for a file row the date goes into
            // the title_text view of item_text.
            switch (layoutType) {
                case 1:
                    emptyText = view.findViewById(R.id.empty_text);
                    break;
                case 3:
                    date = view.findViewById(R.id.title_text);
                    break;
            }
        }
    }

    /**
     * Implemented by the hosting screen to react to a tapped recording.
     */
    public interface MedicalRecordingsListAdapterListener{
        void onRecordingSelected(TitanMedicalRequestFile medicalRequestFile);
    }
}
