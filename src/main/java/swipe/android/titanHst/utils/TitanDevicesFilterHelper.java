/*
 * Shows a popup listing organisation units that can be ticked as a filter, and reports the result
 * to a listener. showFilterMenu builds an adapter over all units and the current selection, then
 * hands it to showPopupWindow, which inflates the list, wires the apply and remove-all buttons and
 * shows the window below the anchor. Both buttons replace selectedOrgUnits, notify the listener
 * and then dismiss, so a caller reads the new filter with getSelectedOrgUnits from inside
 * filterHelperOptionSelected. popupWindow holds the open window and is cleared on every dismissal.
 */
package swipe.android.titanHst.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.HashSet;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.AlertButtonFilterPopupAdapter;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.views.TitanRecyclerView;

public class TitanDevicesFilterHelper implements AlertButtonFilterPopupAdapter.FilterSelectionListener {

    private TitanDevicesFilterHelperListener listener;

    private Set<TitanOrgUnit> allOrgUnits;
    /**
     * Starts as the set given to the constructor; apply and remove-all replace the reference
     * rather than editing that set.
     */
    private Set<TitanOrgUnit> selectedOrgUnits;
    private PopupWindow popupWindow = null;


    public interface TitanDevicesFilterHelperListener {
        void filterHelperOptionSelected(TitanDevicesFilterHelper devicesFilterHelper);
        void filterMenuDismissed();
    }

    /**
     * Constructor for using the helper
     */
    public TitanDevicesFilterHelper(Set<TitanOrgUnit> orgUnits, Set<TitanOrgUnit> selectedOrgUnits, TitanDevicesFilterHelperListener callback) {
        listener = callback;
        allOrgUnits = orgUnits;
        this.selectedOrgUnits = selectedOrgUnits;
    }

    public void showFilterMenu(@NonNull View anchor) {
        showPopupWindow(anchor, new AlertButtonFilterPopupAdapter(anchor.getContext(), allOrgUnits, selectedOrgUnits, this));
    }

    private void showPopupWindow(@NonNull View anchor, @NonNull AlertButtonFilterPopupAdapter adapter) {
        // Nothing is shown, and no listener method is called, unless the anchor's context is an
        // Activity that is not finishing.
        if (anchor.getContext() instanceof Activity && !((Activity) anchor.getContext()).isFinishing()) {
            View popupView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.item_popupwindow_status_filter_recycler, null);

            popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Taps outside the window are left able to close it only when TalkBack is off; with
            // TalkBack on, the buttons, the adapter's cancel or dismissPopupWindow close it.
            if (TitanUtils.isAccessibilityTalkBackEnabled()) {
                popupWindow.setOutsideTouchable(false);
            } else {
                popupWindow.setOutsideTouchable(true);
            }
            //Notify the listener and clear the reference after closing
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // This runs for every way the window closes, so after a button press the
                    // listener gets filterHelperOptionSelected first and filterMenuDismissed
                    // second.
                    if (TitanDevicesFilterHelper.this.listener != null) {
                        TitanDevicesFilterHelper.this.listener.filterMenuDismissed();
                    }
                    popupWindow = null;
                }
            });
            //Initiate front end
            TitanRecyclerView alertButtonFilterRecyclerView = popupView.findViewById(R.id.recycler_view);
            alertButtonFilterRecyclerView.setMaxHeight(350);
            alertButtonFilterRecyclerView.setAdapter(adapter);
            alertButtonFilterRecyclerView.setLayoutManager(new LinearLayoutManager(popupView.getContext()));
            alertButtonFilterRecyclerView.addItemDecoration(new DividerItemDecoration(popupView.getContext(), DividerItemDecoration.VERTICAL));

            //set button listeners
            Button finishButton = popupView.findViewById(R.id.apply_button);
            finishButton.setOnClickListener(btn -> {
                // The adapter's choices are read only when apply is pressed, so the ticks made in
                // the popup become the stored filter at that moment.
                selectedOrgUnits = adapter.getSelectedOrgUnits();
                finishHelper();
            });

            Button resetButton = popupView.findViewById(R.id.remove_all_button);
            resetButton.setOnClickListener(btn -> {
                // Remove-all ignores the adapter and reports an empty set, meaning no unit is
                // filtered on.
                selectedOrgUnits = new HashSet<TitanOrgUnit>();
                finishHelper();
            });

            //show the popup window
            popupWindow.showAsDropDown(anchor, 0, 0, Gravity.TOP | Gravity.RIGHT);
        }
    }

    private void finishHelper() {
        // The listener is notified before the window is dismissed, so selectedOrgUnits is already
        // updated during the callback.
        if (this.listener != null) {
            this.listener.filterHelperOptionSelected(this);
        }

        dismissPopupWindow();
    }

    public Set<TitanOrgUnit> getSelectedOrgUnits() {
        return selectedOrgUnits;
    }

    @Override
    public void selectedCancel() {
        dismissPopupWindow();
    }

    public void dismissPopupWindow() {
        // Does nothing when no popup is open; the dismiss listener also sets the field to null, so
        // clearing it twice has no further effect.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }


}
