/*
 * Shows a centered pop-up that names the strongest beacon of a population-status pin and lists
 * responses from an adapter, reporting the user's pick through a listener. showExtendedInfoWindow
 * builds the adapter from the pin data passed in and calls showPopupWindow. That method reads the
 * beacon from the adapter, fills in the header, attaches the list and shows the window. A tap on a
 * row comes back through selectedResponse, which forwards the response and dismisses. The dismiss
 * listener notifies the listener and clears popupWindow. updateData pushes new pin data into the
 * existing adapter.
 */
package swipe.android.titanHst.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.userchat.PopulationMapUserInfoListAdapter;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.model.populationstatus.PopulationStatusPinData;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;

public class PopulationMapUserInfoListHelper implements PopulationMapUserInfoListAdapter.SelectionListener {
    public static final String TAG = "PopulationMapUserInfoListHelper";

    public interface PopulationMapUserInfoListHelperListener {
        /**
         * Called when the user selects an extended info window option
         */
        void userInfoMenuOptionSelected(PopulationMapUserInfoListHelper helper, TitanPopulationStatusResponse response);

        /**
         * Called when the menu is dismissed (should be the final method called)
         */
        void userInfoMenuDismissed();
    }

    private PopulationMapUserInfoListHelperListener listener;
    private Rect screen;
    /**
     * Rebuilt on each show and kept after dismissal; updateData needs it, so it must follow at
     * least one showExtendedInfoWindow call.
     */
    private PopulationMapUserInfoListAdapter adapter;

    private PopupWindow popupWindow = null;

    /**
     * Set by the constructor and by setPinData; the shown methods build the window from the
     * argument of showExtendedInfoWindow instead.
     */
    private PopulationStatusPinData pinData;

    public PopulationMapUserInfoListHelper(PopulationStatusPinData pinData, Rect screen,
                                           PopulationMapUserInfoListHelperListener listener) {
        setPinData(pinData);

        this.screen = screen;

        this.listener = listener;
    }

    /**
     * Show the Populations Status extended info window menu
     * @param anchorView the view we are anchoring the PopupWindow to
     */
    public void showExtendedInfoWindow(View anchorView, PopulationStatusPinData pinData) {
        //check if popUp is showing otherwise it will create a new masterpopup on top of old one
        if(popupWindow==null) {
            // Uses the pinData argument, not the field, so each new window shows the data given at
            // that call.
            adapter = new PopulationMapUserInfoListAdapter(anchorView.getContext(), pinData, this);

            showPopupWindow(anchorView);
        }
    }

    private void showPopupWindow(View anchorView) {
        // The cast requires the anchor's context to be an Activity; any other context throws
        // ClassCastException.
        if (((Activity)anchorView.getContext()).isFinishing()) {
            return;
        }

        // The beacon, its configuration and its location are dereferenced below without checks, so
        // all must be non-null.
        TitanBeaconDiscovery strongestBeacon = adapter.getPinData().strongestBeacon;

        View popupView = LayoutInflater.from(anchorView.getContext()).inflate(R.layout.item_popupwindow_population_report_user_info, null);

        popupWindow = new PopupWindow(popupView, (int) (screen.width() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);

        // With TalkBack on, the close button or a selection must close the window.
        if (TitanUtils.isAccessibilityTalkBackEnabled()) {
            // Requires a manual dismiss
            popupWindow.setOutsideTouchable(false);
        } else {
            // Dismiss if we touch outside
            popupWindow.setOutsideTouchable(true);
        }

        popupWindow.setOnDismissListener(() -> {
            listener.userInfoMenuDismissed();

            popupWindow = null;
        });

        TextView beaconName = popupWindow.getContentView().findViewById(R.id.beacon_name);
        beaconName.setText(strongestBeacon.beacon.getName());

        // The close row goes through dismissPopupWindow, which also fires the dismiss listener.
        popupWindow.getContentView().findViewById(R.id.close_layout).setOnClickListener(view -> {
            dismissPopupWindow();
        });

        TextView location = popupWindow.getContentView().findViewById(R.id.beacon_details);
        String displayString = strongestBeacon.beacon.getConfiguration().getLocation().getDisplayString(anchorView.getContext());
        // A blank location hides the line and clears any old text.
        if (StringUtils.isNotBlank(displayString)) {
            location.setVisibility(View.VISIBLE);
            location.setText(displayString);
        } else {
            location.setVisibility(View.GONE);
            location.setText("");
        }

        RecyclerView recyclerView = popupWindow.getContentView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(popupView.getContext()));
        recyclerView.setAdapter(adapter);

        // Centers the window over the anchor's window with no offset.
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        // The focus change needs update() to take effect on the visible window.
        popupWindow.setFocusable(false);
        popupWindow.update();

        // Deferred until layout gives a height; the null check covers a dismissal in the meantime,
        // and content taller than 1200 is cut to 1200.
        popupWindow.getContentView().post(() -> {
            if (popupWindow == null) {
                return;
            }

            if (popupWindow.getContentView().getHeight() > 1200) {
                popupWindow.update(popupWindow.getWidth(), 1200);
            }
        });
    }

    public void updateData(PopulationStatusPinData pinData){
        // Updates the existing adapter in place; the beacon header is not refreshed.
        adapter.updateData(pinData);
    }

    /**
     * Called when an infoWindow is clicked
     */
    @Override
    public void selectedResponse(TitanPopulationStatusResponse response) {
        // The listener is called before dismissal, so userInfoMenuDismissed comes after it.
        if(listener != null){
            listener.userInfoMenuOptionSelected(this, response);
        }

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        // False when no window exists.
        return popupWindow != null ? popupWindow.isShowing() : false;
    }

    public void dismissPopupWindow() {
        if (popupWindow != null) {
            // dismiss() fires the dismiss listener, which reports to the listener and clears the
            // field.
            popupWindow.dismiss();

            popupWindow = null;
        }
    }

    /**
     * Only stores the value; it does not affect a window that is already open.
     */
    public void setPinData(PopulationStatusPinData pinData) {
        this.pinData = pinData;
    }
}
