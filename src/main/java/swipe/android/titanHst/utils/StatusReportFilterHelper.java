/*
 * Shows a drop-down menu for filtering by role and hands the chosen set back to its owner.
 * showFilterMenu builds an adapter over all roles with the current selection and passes it to
 * showPopupWindow. Apply copies the adapter's selection into selectedRoles, Remove all replaces it
 * with an empty set, and both then call finishHelper. finishHelper notifies
 * filterHelperOptionSelected before dismissing, so the listener can read the new set through
 * getSelectedRoles. A cancel from the adapter dismisses without touching selectedRoles. When a
 * listener is set, each dismissal reports filterMenuDismissed, and popupWindow is cleared.
 */
package swipe.android.titanHst.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.HashSet;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.StatusReportFilterPopupAdapter;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.views.TitanRecyclerView;

public class StatusReportFilterHelper implements StatusReportFilterPopupAdapter.FilterSelectionListener {

    public interface StatusReportFilterHelperListener {
        /**
         * Called when a filter is applied any action that will need to happen when they filter needs to occur
         */
        void filterHelperOptionSelected(StatusReportFilterHelper helper);
        /**
         * Called when the menu is dismissed (should be the final method called)
         */
        void filterMenuDismissed();
    }

    private StatusReportFilterHelperListener listener;
    private Set<TitanIdentifier> allRoles;
    /**
     * Starts as the constructor's set and is reassigned only by the Apply and Remove all buttons.
     */
    private Set<TitanIdentifier> selectedRoles;

    private PopupWindow popupWindow = null;

    public StatusReportFilterHelper(Set<TitanIdentifier> allRoles, Set<TitanIdentifier> selectedRoles,
                                    StatusReportFilterHelperListener listener) {
        this.listener = listener;
        this.allRoles = allRoles;
        this.selectedRoles = selectedRoles;
    }

    /**
     * Show the menu for filtering
     * @param anchorView the view we are anchoring the PopupWindow to
     */
    public void showFilterMenu(View anchorView) {
        // A new adapter and window are built on each call, and the field refers to the latest
        // window.
        StatusReportFilterPopupAdapter adapter = new StatusReportFilterPopupAdapter(anchorView.getContext(), allRoles, selectedRoles, this);
        showPopupWindow(anchorView, adapter);
    }

    private void showPopupWindow(View anchorView, StatusReportFilterPopupAdapter adapter) {
        // Unlike the other pop-up helpers, a context that is not an Activity shows nothing here.
        if (anchorView.getContext() instanceof Activity && !((Activity)anchorView.getContext()).isFinishing()) {
            View popupView = LayoutInflater.from(anchorView.getContext()).inflate(R.layout.item_popupwindow_status_filter_recycler, null);

            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if(TitanUtils.isAccessibilityTalkBackEnabled()){
                // Requires a manual dismiss
                popupWindow.setOutsideTouchable(false);
            } else {
                // Dismiss if we touch outside
                popupWindow.setOutsideTouchable(true);
            }

            // Clears the field on every dismissal path, including an outside touch.
            popupWindow.setOnDismissListener(() -> {
                if(listener != null){
                    listener.filterMenuDismissed();
                }

                popupWindow = null;
            });

            TitanRecyclerView recyclerView = popupView.findViewById(R.id.recycler_view);
            recyclerView.setMaxHeight(350);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(popupView.getContext()));
            recyclerView.addItemDecoration(new DividerItemDecoration(popupView.getContext(), DividerItemDecoration.VERTICAL));

            Button applyButton = popupView.findViewById(R.id.apply_button);
            applyButton.setOnClickListener(e -> {
                // The adapter's selection becomes the helper's result only here; closing by other
                // means keeps the previous set.
                selectedRoles = adapter.getSelectedRoles();
                finishHelper();
            });

            Button removeAllButton = popupView.findViewById(R.id.remove_all_button);
            removeAllButton.setOnClickListener(e -> {
                // Clears the selection but leaves allRoles unchanged.
                selectedRoles = new HashSet<>();
                finishHelper();
            });

            // No offset; the RIGHT gravity aligns the pop-up with the anchor's right edge.
            popupWindow.showAsDropDown(anchorView, 0, 0, Gravity.TOP | Gravity.RIGHT);
        }
    }

    /**
     * Notifies the listener first so it sees the updated selectedRoles while the menu is still
     * open, then dismisses.
     */
    private void finishHelper() {
        if(listener != null){
            listener.filterHelperOptionSelected(this);
        }
        dismissPopupWindow();
    }

    public Set<TitanIdentifier> getSelectedRoles() {
        return selectedRoles;
    }

    @Override
    public void selectedCancel() {
        dismissPopupWindow();
    }


    public void dismissPopupWindow() {
        if (popupWindow != null) {
            // dismiss() fires the dismiss listener, which also clears the field.
            popupWindow.dismiss();

            popupWindow = null;
        }
    }
}
