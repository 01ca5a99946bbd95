/*
 * Builds the rows of a pick-a-number list and reports the user's choice to a listener. The rows
 * are the device's emergency number shown with dashes, then one row per supplied custom number,
 * then a Cancel row. Each row's view type picks its layout and how it is bound. Tapping a row
 * sends its number object to the listener, or null for Cancel. When the row at position 1 is
 * bound, it takes input focus and announces itself to accessibility services half a second later.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.alerts.TitanCustomAlertEmergencyNumber;
import swipe.android.titanHst.utils.TitanUtils;

public class EmergencyCallNumbersSpinnerListAdapter extends RecyclerView.Adapter<EmergencyCallNumbersSpinnerListAdapter.EmergencyNumberSpinnerViewHolder> {
    /**
     * These values are returned by getItemViewType and handed back to onCreateViewHolder, so they
     * only need to be distinct from each other.
     */
    private static final int VIEWTYPE_ITEM_CANCEL = 1;
    private static final int VIEWTYPE_OTHER_NUMBER = 3;
    private static final int VIEWTYPE_SECTION = 13;
    private static final int VIEWTYPE_EMERGENCY_NUMBERS = 20;

    private Context context;
    /**
     * Built once in the constructor and never rebuilt, so numbers added to or removed from the
     * supplied list later do not appear.
     */
    private List<EmergencyNumberSpinnerItem> items;

    private final List<TitanCustomAlertEmergencyNumber> emergencyNumbers;
    private final EmergencyCallNumbersSelectionListener listener;

    public EmergencyCallNumbersSpinnerListAdapter(Context context, List<TitanCustomAlertEmergencyNumber> emergencyNumbers, EmergencyCallNumbersSelectionListener listener) {
        this.context = context;
        this.emergencyNumbers = emergencyNumbers;
        this.listener = listener;
        // createItems reads context and emergencyNumbers, so it must run after both are assigned.
        this.items = createItems();
    }

    private List<EmergencyNumberSpinnerItem> createItems() {
        List<EmergencyNumberSpinnerItem> items = new ArrayList<>();

        String emergencyPhoneNumber = TitanUtils.emergencyPhoneNumber(context);
        // Puts a dash between every character of the number, e.g. "911" -> "9-1-1"
        String displayNumber = emergencyPhoneNumber.replace("", "-");
        // replace("", "-") also puts a dash at both ends ("-9-1-1-"), so this drops the first and
        // last character. An empty number gives "-" and substring(1, 0) throws, so the number must
        // not be empty.
        displayNumber = displayNumber.substring(1, displayNumber.length() - 1);

        // Always the first row, at position 0. Both the raw number and the dashed form go into the
        // object that a tap hands to the listener.
        items.add(new EmergencyNumberSpinnerItem(new TitanCustomAlertEmergencyNumber(emergencyPhoneNumber, displayNumber), VIEWTYPE_EMERGENCY_NUMBERS));

        for (TitanCustomAlertEmergencyNumber number: emergencyNumbers) {
            items.add(new EmergencyNumberSpinnerItem(number, VIEWTYPE_OTHER_NUMBER));
        }

        // Always the last row, with no number, so its tap reports null.
        items.add(new EmergencyNumberSpinnerItem(null, VIEWTYPE_ITEM_CANCEL));
        return items;
    }

    @Override
    public EmergencyNumberSpinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        int layoutViewType = 0;

        // Cancel, custom and emergency rows all use the same row layout; only the separator type
        // inflates a different one.
        if (viewType == VIEWTYPE_ITEM_CANCEL || viewType == VIEWTYPE_OTHER_NUMBER) {
            layoutViewType = R.layout.item_popup_org_unit_selection;
        } else if (viewType == VIEWTYPE_EMERGENCY_NUMBERS) {
            layoutViewType = R.layout.item_popup_org_unit_selection;
        } else if (viewType == VIEWTYPE_SECTION) {
            layoutViewType = R.layout.item_separator;
        }

        v = LayoutInflater.from(context).inflate(layoutViewType, parent, false);
        return new EmergencyNumberSpinnerViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(EmergencyNumberSpinnerViewHolder holder, int position) {
        EmergencyNumberSpinnerItem item = items.get(position);
        switch (item.viewType) {
            case VIEWTYPE_ITEM_CANCEL:
                holder.sectionText.setText(context.getResources().getString(R.string.cancel));
                // In negative-colors accessibility mode, Cancel uses the primary color like the
                // other rows instead of red.
                if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.sectionText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.sectionText.setTextColor(ContextCompat.getColor(context, R.color.red));
                }
                holder.sectionText.setOnClickListener(v -> listener.emergencyNumberSelected(null));
                break;
            case VIEWTYPE_OTHER_NUMBER:
                // Custom rows read "call <name>" and the emergency row reads "dial <name>". Each
                // lambda captures its own item, so a tap always reports the number of the row it
                // was bound to.
                String number = context.getResources().getString(R.string.call) + " " + item.number.name;
                holder.sectionText.setText(number);
                holder.sectionText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.sectionText.setOnClickListener(v -> listener.emergencyNumberSelected(item.number));
                break;
            case VIEWTYPE_EMERGENCY_NUMBERS:
                String callNumber = context.getResources().getString(R.string.dial) + " " + item.number.name;
                holder.sectionText.setText(callNumber);
                holder.sectionText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.sectionText.setOnClickListener(v -> listener.emergencyNumberSelected(item.number));
                break;
            default:
                //do nothing;
                break;
        }

        // Position 1 is the first custom number, or the Cancel row when there are no custom
        // numbers, so the emergency row at 0 is never the one focused. The focus event is sent 500
        // ms later on the UI thread.
        if (position == 1) {
            holder.itemView.requestFocus();
            Runnable accessibilityFocus = () -> holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            holder.itemView.postDelayed(accessibilityFocus, 500);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView passes this value to onCreateViewHolder, so each row gets the layout and
        // views its item's type needs.
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Row model: a view type plus the number to report, which is null only for the Cancel row.
     */
    private class EmergencyNumberSpinnerItem {
        final int viewType;
        final TitanCustomAlertEmergencyNumber number;

        EmergencyNumberSpinnerItem(TitanCustomAlertEmergencyNumber number, int viewType) {
            this.viewType = viewType;
            this.number = number;
        }
    }

    public class EmergencyNumberSpinnerViewHolder extends RecyclerView.ViewHolder {
        TextView sectionText;

        EmergencyNumberSpinnerViewHolder(View v, int viewType) {
            super(v);
            // Only the three types that use the shared row layout look up sectionText; for any
            // other type it stays null.
            if (viewType == VIEWTYPE_ITEM_CANCEL || viewType == VIEWTYPE_OTHER_NUMBER || viewType == VIEWTYPE_EMERGENCY_NUMBERS) {
                sectionText = v.findViewById(R.id.orgUnitName);
            }
        }
    }


    /**
     * Implemented by the host; it receives the tapped row's number, or null when Cancel is tapped.
     */
    public interface EmergencyCallNumbersSelectionListener {
        void emergencyNumberSelected(TitanCustomAlertEmergencyNumber customAlertEmergencyNumber);
    }
}
