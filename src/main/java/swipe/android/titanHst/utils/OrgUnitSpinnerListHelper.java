/*
 * Shows a pop-up list of org units below a spinner-style view and passes the user's pick back
 * through a listener. The constructor stores the units, the screen bounds that size the pop-up and
 * the listener. showOrgUnitSpinnerMenu builds an adapter over the stored units and passes it to
 * showPopupWindow, which inflates, sizes and places the window. The adapter calls
 * selectedSpinnerOrgUnit on a tap, which forwards the choice and then dismisses. The dismiss
 * listener reports the dismissal and clears popupWindow, so a non-null popupWindow marks a window
 * that was created and not yet dismissed.
 */
package swipe.android.titanHst.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.OrgUnitSpinnerListAdapter;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.views.CustomOrgUnitSpinner;
import swipe.android.titanHst.views.CustomOrgUnitSpinnerMultiline;

public class OrgUnitSpinnerListHelper implements OrgUnitSpinnerListAdapter.SpinnerSelectionListener {
    /**
     * setOrgUnits only changes which list the next adapter is built from; a menu that is already
     * open keeps the list it was given.
     */
    private List<TitanOrgUnit> orgUnits;

    /**
     * On a selection, orgUnitSpinnerOptionSelected runs before the window is dismissed, so it
     * always comes ahead of orgUnitSpinnerMenuDismissed.
     */
    public interface OrgUnitSpinnerListHelperListener {
        /**
         * Called when the user selects an org unit to view
         */
        void orgUnitSpinnerOptionSelected(OrgUnitSpinnerListHelper helper, TitanOrgUnit orgUnitToView);

        /**
         * Called when the menu is dismissed (should be the final method called)
         */
        void orgUnitSpinnerMenuDismissed();
    }

    private OrgUnitSpinnerListHelperListener listener;
    /**
     * Only the width is used: the pop-up is 80 percent of it, e.g. a 1080-pixel-wide rect gives an
     * 864-pixel pop-up.
     */
    private Rect screen;

    private PopupWindow popupWindow = null;

    public OrgUnitSpinnerListHelper(List<TitanOrgUnit> orgUnits, Rect screen,
                                    OrgUnitSpinnerListHelperListener listener) {
        setOrgUnits(orgUnits);

        this.screen = screen;

        this.listener = listener;
    }

    /**
     * Show the Spinner menu
     * @param anchorView the view we are anchoring the PopupWindow to
     * @param showLocationIcon - if we are showing a location pin icon
     * @param title - the title to display
     */
    public void showOrgUnitSpinnerMenu(View anchorView, boolean showLocationIcon, TitanOrgUnit selectedSite, String title) {
        // While a window is open, further calls are ignored rather than replacing it, so a new
        // selectedSite has no effect until the menu is dismissed.
        if (popupWindow == null) {
            showPopupWindow(anchorView, showLocationIcon, title, new OrgUnitSpinnerListAdapter(anchorView.getContext(),
                    orgUnits, selectedSite, this));
        }
    }

    private void showPopupWindow(View anchorView, boolean showLocationIcon, String title, OrgUnitSpinnerListAdapter adapter) {
        Context context = anchorView.getContext();
        // Nothing is shown if the anchor belongs to an Activity that is finishing; contexts that
        // are not Activities pass this check.
        if (!(context instanceof Activity) || !((Activity)context).isFinishing()) {
            View popupView = LayoutInflater.from(anchorView.getContext()).inflate(R.layout.item_popupwindow_orgunit_recycler, null);

            popupWindow = new PopupWindow(popupView, (int) (screen.width() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);

            // With TalkBack on, or with the location pin shown, an outside touch does not close
            // the menu; only a selection or dismissPopupWindow does.
            if ((TitanUtils.isAccessibilityTalkBackEnabled() || showLocationIcon)) {
                // Requires a manual dismiss
                popupWindow.setOutsideTouchable(false);
            } else {
                // Dismiss if we touch outside
                popupWindow.setOutsideTouchable(true);
            }

            // Runs on every dismissal path (selection, outside touch, dismissPopupWindow) and
            // clears the field so that showOrgUnitSpinnerMenu can open a menu again.
            popupWindow.setOnDismissListener(() -> {
                listener.orgUnitSpinnerMenuDismissed();

                popupWindow = null;
            });

            ImageView imageView = popupWindow.getContentView().findViewById(R.id.location_icon);

            // GONE also removes the icon's space from the layout.
            if(!showLocationIcon){
                imageView.setVisibility(View.GONE);
            }

            // A null title leaves the text the layout already holds.
            if(title != null){
                TextView titleText = popupView.findViewById(R.id.title_text);
                titleText.setText(title);
            }
            RecyclerView recyclerView = popupView.findViewById(R.id.recycler_view_translations);
            recyclerView.setLayoutManager(new LinearLayoutManager(popupView.getContext()));
            recyclerView.setAdapter(adapter);

            // For the custom spinners, the pop-up hangs from their center view rather than from
            // the whole control.
            if (anchorView instanceof CustomOrgUnitSpinner) {
                anchorView = ((CustomOrgUnitSpinner) anchorView).getCenterView();
            } else if (anchorView instanceof CustomOrgUnitSpinnerMultiline) {
                anchorView = ((CustomOrgUnitSpinnerMultiline) anchorView).getCenterView();
            }

            // Shifts the pop-up left by half its own width, e.g. 432 pixels for an 864-pixel
            // pop-up.
            popupWindow.showAsDropDown(anchorView, (popupWindow.getWidth() / 2) * -1, 0, Gravity.CENTER);

            // The focusable flag is changed after showing, so update() is needed to apply it to
            // the window that is already displayed.
            popupWindow.setFocusable(false);
            popupWindow.update();

            // The content height is known only after layout, so the check is posted to run later;
            // the null check covers a dismissal that happens in between.
            popupWindow.getContentView().post(() -> {
                if (popupWindow == null) {
                    return;
                }

                // Caps the height at 1200 and keeps the width, e.g. content 1500 tall becomes a
                // 1200-tall window.
                if (popupWindow.getContentView().getHeight() > 1200) {
                    popupWindow.update(popupWindow.getWidth(), 1200);
                }
            });
        }
    }

    /**
     * Called when an org unit is selected
     */
    @Override
    public void selectedSpinnerOrgUnit(TitanOrgUnit orgUnit) {
        if(listener != null){
            listener.orgUnitSpinnerOptionSelected(this, orgUnit);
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
            // dismiss() already triggers the dismiss listener, which reports to the listener and
            // clears the field.
            popupWindow.dismiss();

            popupWindow = null;
        }
    }

    public void setOrgUnits(List<TitanOrgUnit> orgUnits) {
        this.orgUnits = orgUnits;
    }

}
