/*
 * Shows a user's assigned alert buttons as a RecyclerView list. The adapter keeps a set of buttons
 * and rebuilds a flat list of rows from it whenever setAlertDevices is called. An empty or null
 * set gives one empty-state row (type 1). Otherwise the list is a spacer row (type 18) followed by
 * one row (type 3) per button. The row's view type decides which layout onCreateViewHolder
 * inflates, which child views the holder looks up, and how onBindViewHolder fills them. Tapping a
 * button row passes that button to the listener.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.model.hardware.TitanAlertButtonRegistration;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * This class represents the adapter for the list that shows the assigned (user)
 * alert buttons.
 */
public class MyAlertButtonsListAdapter extends RecyclerView.Adapter<MyAlertButtonsListAdapter.MyAlertButtonViewHolder> {

    private Context context;
    private MyAlertButtonsListAdapterListener listener;
    private TitanUser user;
    /**
     * Source set for buildItems. It may be null, which buildItems treats the same as an empty set.
     */
    private Set<TitanAlertButton> alertButtons;
    /**
     * Rows currently shown. Positions from RecyclerView index into this list, so it must only be
     * replaced together with a notifyDataSetChanged call.
     */
    private List<MyAlertButtonListItem> items;

    public MyAlertButtonsListAdapter(TitanUser user, Context context, Set<TitanAlertButton> alertDevices, MyAlertButtonsListAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.alertButtons = alertDevices;
        // Starts empty rather than being built from alertDevices, so no rows appear (not even the
        // empty-state row) until setAlertDevices is called.
        this.items = new ArrayList<>();
    }

    /**
     * Builds list items from the assigned alert buttons, or a single
     * empty item when none are assigned.
     *
     * @return a list items to populate the recycler view
     */
    private List<MyAlertButtonListItem> buildItems() {
        List<MyAlertButtonListItem> items = new ArrayList<>();

        // No alert buttons assigned
        if (alertButtons == null || alertButtons.size() == 0)
            items.add(new MyAlertButtonListItem(1));

            // Assigned alert buttons exist
        else {
            // The spacer row (item_empty layout) goes first and is never bound. Example: two
            // buttons give [18, 3, 3], so getItemCount returns 3.
            items.add(new MyAlertButtonListItem(18));

            // Rows follow the set's iteration order, so their order depends on which Set
            // implementation the caller passes.
            for (TitanAlertButton button : alertButtons) {
                items.add(new MyAlertButtonListItem(button));
            }
        }

        return items;
    }

    /**
     * Gets a string resource to be shown to the user.
     */
    private String getString(int resourceId) {
        // Falls back to an empty string when no context is held, so labels end up blank instead of
        // throwing.
        String string = "";
        if (context != null)
            string = context.getResources().getString(resourceId);

        return string;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Gets the view type of a list item.
     */
    public int getItemViewType(int position) {
        // Returns the type stored on the item. buildItems only produces 1, 18 or 3, and
        // onCreateViewHolder maps each of these to a layout.
        return items.get(position).viewType;
    }

    @Override
    public MyAlertButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resourceId = 0;
        // Every type buildItems emits reaches a case here. Any other type would leave resourceId
        // at 0 before inflating.
        switch (viewType) {
            case 1:
                resourceId = R.layout.item_empty_list_large;
                break;
            case 18:
                resourceId = R.layout.item_empty;
                break;
            case 3:
                resourceId = R.layout.item_list_alert_button;
                break;

        }
        View view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        // The holder keeps the type so that its constructor looks up only the child views present
        // in that layout.
        return new MyAlertButtonViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(MyAlertButtonViewHolder viewHolder, int position) {
        final MyAlertButtonListItem item = items.get(position);
        switch (item.viewType) {
            case 1:
                viewHolder.emptyText.setText(getString(R.string.you_have_no_assigned_alert_buttons));
                return;

            case 3:
                if (item.alertButton == null)
                    return;

                TitanAlertButtonRegistration registration = item.alertButton.getRegistration();
                // The arrow is hidden on every bind in this list, because the row layout is shared
                // with other lists.
                viewHolder.arrowImage.setVisibility(View.GONE);

                // Visibility is set in both branches because holders are recycled. Without that, a
                // button with no registration could keep the org unit text left over from an
                // earlier row.
                if (registration != null) {
                    viewHolder.orgUnitText.setVisibility(View.VISIBLE);
                    viewHolder.orgUnitText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                    viewHolder.orgUnitText.setText(registration.getOrgUnitName());
                } else {
                    viewHolder.orgUnitText.setVisibility(View.GONE);
                }

                viewHolder.infoText.setText(item.alertButton.getDisplayableSerialNumber());
                String lastTriggerString;

                // Produces "<last_triggered label>: <timeAgo result>", or the never string when
                // there is no trigger time. The last-tested text below is built the same way.
                if (item.alertButton.getLastTriggered() != null) {
                    lastTriggerString = TitanUtils.timeAgo(item.alertButton.getLastTriggered(), context);
                    lastTriggerString = getString(R.string.last_triggered) + ": " + lastTriggerString;
                    viewHolder.lastTriggeredText.setText(lastTriggerString);
                } else {
                    lastTriggerString = getString(R.string.never);
                    lastTriggerString = getString(R.string.last_triggered) + ": " + lastTriggerString;
                    viewHolder.lastTriggeredText.setText(lastTriggerString);
                }

                // Forced visible on every bind, so a recycled holder always shows the last-tested
                // line.
                viewHolder.lastTestedText.setVisibility(View.VISIBLE);

                if (item.alertButton.getLastTested() != null) {
                    lastTriggerString = TitanUtils.timeAgo(item.alertButton.getLastTested(), context);
                    lastTriggerString = getString(R.string.last_tested) + ": " + lastTriggerString;
                    viewHolder.lastTestedText.setText(lastTriggerString);
                } else {
                    lastTriggerString = getString(R.string.never);
                    lastTriggerString = getString(R.string.last_tested) + ": " + lastTriggerString;
                    viewHolder.lastTestedText.setText(lastTriggerString);
                }

                // The testing-mode marker is switched both ways, for the same recycling reason as
                // the org unit text.
                if (item.alertButton.isInTestingMode()) {
                    viewHolder.testingModeText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.testingModeText.setVisibility(View.GONE);
                }

                // Each bind replaces the previous click listener with one that captures this row's
                // button. Clicks are ignored when no listener was passed.
                viewHolder.itemView.setOnClickListener(v -> {
                    if (listener != null)
                        listener.selectedAlertDevice(item.alertButton);
                });
                return;
            // Spacer rows (type 18) land here, since they have nothing to bind.
            default:
                return;
        }
    }


    /**
     * This is a helper class to represent different types of list items to show to the user.
     */
    private class MyAlertButtonListItem {
        /**
         * One of 1, 18 or 3. It is read back by getItemViewType and onBindViewHolder.
         */
        final int viewType;
        final String title;
        final TitanAlertButton alertButton;

        MyAlertButtonListItem(int viewType) {
            this.viewType = viewType;
            this.alertButton = null;
            this.title = null;
        }

        MyAlertButtonListItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
            this.alertButton = null;
        }

        /* An item for a single alert button, titled by its serial number. */
        MyAlertButtonListItem(TitanAlertButton alertDevice) {
            // The serial number shown to the user becomes the title, and the type is fixed to 3
            // because the item carries a button.
            String displayName = alertDevice.getDisplayableSerialNumber();
            this.title = displayName;
            this.viewType = 3;
            this.alertButton = alertDevice;
        }
    }

    /**
     * Class for the view holders to support the recycler view.
     */
    static class MyAlertButtonViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        /**
         * Only the fields for this holder's type get assigned: emptyText for type 1, the others
         * for type 3, and none for type 18. onBindViewHolder reads only the fields that match the
         * item type.
         */
        TextView emptyText, orgUnitText, infoText, testingModeText, lastTriggeredText, lastTestedText;
        ImageView arrowImage;

        MyAlertButtonViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;

            switch (viewType) {
                case 1:
                    this.emptyText = view.findViewById(R.id.empty_text);
                    break;
                case 3:
                    this.orgUnitText = view.findViewById(R.id.user_name);
                    this.infoText = view.findViewById(R.id.info_text);
                    this.arrowImage = view.findViewById(R.id.arrow_imageView);
                    this.testingModeText = view.findViewById(R.id.testing_mode_text);
                    this.lastTriggeredText = view.findViewById(R.id.last_triggered_text);
                    this.lastTestedText = view.findViewById(R.id.last_tested_text);
                    break;
            }
        }
    }

    /**
     * Sets the alert buttons for the associated user and updates the adapter's list
     * with the new alert buttons to show.
     */
    public void setAlertDevices(Set<TitanAlertButton> alertButtons) {
        // The set is stored before rebuilding because buildItems reads the field.
        // notifyDataSetChanged then redraws everything, since the row count and types can change
        // completely.
        this.alertButtons = alertButtons;
        items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Interface for callback results.
     */
    public interface MyAlertButtonsListAdapterListener {
        /**
         * Receives the button from a tapped row.
         */
        void selectedAlertDevice(TitanAlertButton alertDevice);
    }

}
