/*
 * Shows a popup list of org units anchored to a view and reports the user's choice. showFilterMenu
 * builds an adapter from the full set and the currently selected set, then shows the popup. Apply
 * copies the adapter's selection, and Remove all replaces it with an empty set. Both then notify
 * the listener and dismiss the popup. Every dismissal, including a cancel from the adapter, also
 * sends filterMenuDismissed, so after a choice the listener gets option-selected first and
 * dismissed second.
 */
package swipe.android.titanHst.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.HashSet;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.OrgUnitFilterPopupAdapter;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.views.TitanRecyclerView;

public class OrgUnitFilterHelper implements OrgUnitFilterPopupAdapter.FilterSelectionListener {
    private Set<TitanOrgUnit> allOrgUnits;
    private Set<TitanOrgUnit> selectedOrgUnits;
    private OrgFilterHelperListener listener;
    /**
     * Non-null only while a popup is showing; both the dismiss listener and dismissPopupWindow
     * reset it.
     */
    private PopupWindow popupWindow = null;

    public interface OrgFilterHelperListener {
        void filterHelperOptionSelected(OrgUnitFilterHelper helper);
        void filterMenuDismissed();
    }

    public OrgUnitFilterHelper(Set<TitanOrgUnit> allOrgUnits, Set<TitanOrgUnit> selectedOrgUnits, OrgFilterHelperListener listener) {
        this.listener = listener;
        this.allOrgUnits = allOrgUnits;
        this.selectedOrgUnits = selectedOrgUnits;
    }

    public void showFilterMenu(View anchorView, Context context) {
        OrgUnitFilterPopupAdapter adapter = new OrgUnitFilterPopupAdapter(context, this.allOrgUnits, this.selectedOrgUnits,this);
        showPopupWindow(anchorView, context, adapter);
    }

    private void showPopupWindow(View anchorView, Context context, OrgUnitFilterPopupAdapter adapter) {
        // Does nothing unless the context is an Activity that is not finishing, so no popup is
        // attached to a closing window.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;

        LayoutInflater inflater = LayoutInflater.from(context);
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        @SuppressLint("InflateParams")
        View popupView = inflater.inflate(R.layout.item_popupwindow_status_filter_recycler, null);  //lay out of popup window
        popupWindow = new PopupWindow(popupView, width, height);

        boolean focusable = true;
        // With TalkBack enabled, the popup is not made outside-touchable.
        if (TitanUtils.isAccessibilityTalkBackEnabled())
            focusable = false;
        popupWindow.setOutsideTouchable(focusable);

        // Report dismissed popup to listener.
        popupWindow.setOnDismissListener( () -> {
            if (listener != null) {
                listener.filterMenuDismissed();
            }
            popupWindow = null;
        });

        TitanRecyclerView recyclerView = (TitanRecyclerView) popupView.findViewById(R.id.recycler_view);
        recyclerView.setMaxHeight(350);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(popupView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(popupView.getContext(),DividerItemDecoration.VERTICAL));

        Button applyButton = (Button) popupView.findViewById(R.id.apply_button);
        applyButton.setOnClickListener( (view) -> {
            // selectedOrgUnits is replaced only here and by Remove all.
            selectedOrgUnits = adapter.getSelectedOrgUnits();
            finishHelper();
        });

        Button removeAllButton = (Button) popupView.findViewById(R.id.remove_all_button);
        removeAllButton.setOnClickListener( (view) -> {
            selectedOrgUnits = new HashSet<>();
            finishHelper();
        });

        popupWindow.showAsDropDown(anchorView, 0, 0, Gravity.TOP|Gravity.RIGHT);
    }

    /**
     * Notifies before dismissing, so filterHelperOptionSelected arrives before filterMenuDismissed
     * and the listener can read getSelectedOrgUnits inside it.
     */
    private void finishHelper() {
        if (listener != null) {
            listener.filterHelperOptionSelected(this);
        }

        dismissPopupWindow();
    }

    // Access the user's selection after the menu is dismissed.
    public Set<TitanOrgUnit> getSelectedOrgUnits() {
        return selectedOrgUnits;
    }

    /* OrgUnitFilterPopupAdapter.FilterSelectionListener callbacks */
    @Override
    public void selectedCancel() {
        // Closes the popup without changing the selection; the dismiss listener still reports
        // filterMenuDismissed.
        dismissPopupWindow();
    }

    /**
     * popupWindow.dismiss runs the dismiss listener, which already clears the field. The second
     * reset makes a repeat call do nothing.
     */
    public void dismissPopupWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
