/*
 * Builds and shows a centered popup that lists the tags of one asset pin, and passes the user's
 * choice back to a listener. showExtendedInfoWindow creates the list adapter and inflates the
 * popup only when none is open. The popup's dismiss handler clears the popupWindow field, and that
 * is what lets the next call open a new popup. A tag selection from the adapter goes to the
 * listener and then closes the popup, so the listener receives assetInfoMenuOptionSelected before
 * assetInfoMenuDismissed.
 */
package swipe.android.titanHst.utils.hardware;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.AssetMapAssetInfoListAdapter;
import swipe.android.titanHst.model.hardware.AssetPinData;
import swipe.android.titanHst.model.hardware.TitanAssetLocation;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.utils.TitanUtils;

/*
Class used to simplify the process of preparing and displaying an AssetInfoMenu within a popup window.
 */
public class AssetMapAssetInfoListHelper implements  AssetMapAssetInfoListAdapter.SelectionListener{
    public static final String TAG = AssetMapAssetInfoListHelper.class.getSimpleName();
    private PopupWindow popupWindow = null;
    private AssetMapAssetInfoListHelper.AssetMapAssetInfoListHelperListener listener;
    private AssetMapAssetInfoListAdapter adapter;
    private AssetPinData pinData;
    private Rect screen;

    public interface AssetMapAssetInfoListHelperListener {
        void assetInfoMenuDismissed();
        void assetInfoMenuOptionSelected(AssetMapAssetInfoListHelper mapsAssetInfoHelper, TitanAssetTag assetTag);
    }

    /**
     * The screen rectangle sets the popup width later, so it must be non-null before
     * showExtendedInfoWindow runs.
     */
    public AssetMapAssetInfoListHelper(AssetPinData pinData, Rect screen, AssetMapAssetInfoListHelperListener listener){
        this.setPinData(pinData);
        this.screen = screen;
        this.listener = listener;
    }

    public void showExtendedInfoWindow(View v, AssetPinData pinData) {
        // Guards against stacking popups: while one is open this call does nothing. The adapter
        // built here takes the passed pinData, not the stored field, and it feeds the list.
        if(popupWindow == null) {
            adapter= new AssetMapAssetInfoListAdapter(v.getContext(), pinData, this);
            showPopupWindow(v);
        }
    }

    private void showPopupWindow(View v) {

        // The view's context must be an Activity or the cast throws. If the Activity is finishing,
        // no popup is created and popupWindow stays null, although the adapter already exists.
        if(((Activity)v.getContext()).isFinishing() ){
            return;
        }

        double requestedDialogWidthRatio = 0.8;

        TitanAssetLocation location = adapter.getPinData().getLocation();

        LayoutInflater layoutInflater = LayoutInflater.from(v.getContext());
        final View infoWindow = layoutInflater.inflate(R.layout.item_popupwindow_population_report_user_info, null);

        // Width is 80% of the screen rectangle, truncated to int, so a screen 1080 px wide gives
        // 864. Height wraps the content.
        popupWindow = new PopupWindow(infoWindow, (int)((double)screen.width()*requestedDialogWidthRatio), WindowManager.LayoutParams.WRAP_CONTENT);

        // With TalkBack on, touches outside the popup do not close it, which leaves the close
        // button as the way out.
        if(TitanUtils.isAccessibilityTalkBackEnabled()){
            popupWindow.setOutsideTouchable(false);
        }
        else{
            popupWindow.setOutsideTouchable(true);
        }
        // Runs on every dismissal, including those from dismiss() elsewhere in this class.
        // Clearing the field here lets showExtendedInfoWindow open a new popup.
        popupWindow.setOnDismissListener(() -> {
            listener.assetInfoMenuDismissed();
            popupWindow = null;
        });

        TextView head = (TextView) popupWindow.getContentView().findViewById(R.id.beacon_name);
        head.setText(location.getName());

        ((View) popupWindow.getContentView().findViewById(R.id.close_layout)).setOnClickListener((v1) -> {
            dismissPopupWindow();
        });

        TextView beaconDetailsTextView = (TextView)popupWindow.getContentView().findViewById(R.id.beacon_details);
        String beaconDetails = location.getDisplayString(v.getContext());

        // Blank details hide the view entirely rather than leave an empty line.
        if(StringUtils.isNotBlank(beaconDetails)) {
            beaconDetailsTextView.setVisibility(View.VISIBLE);
            beaconDetailsTextView.setText(beaconDetails);
        }
        else{
            beaconDetailsTextView.setVisibility(View.GONE);
            beaconDetailsTextView.setText("");
        }

        RecyclerView recyclerView = popupWindow.getContentView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(infoWindow.getContext()));
        recyclerView.setAdapter(adapter);

        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
        // Focusability is changed after the popup is shown, so update() is needed to apply it to
        // the live window.
        popupWindow.setFocusable(false);
        popupWindow.update();

        // Posted so it runs after layout, when the content height is known. The null check covers
        // a popup dismissed before then. Content taller than 1200 px is clipped, so 1500 becomes
        // 1200 while 900 stays as it is.
        popupWindow.getContentView().post(()->{
            if(popupWindow == null)
                return;
            int popupWindowHeight = 1200;
            if(popupWindow.getContentView().getHeight() > popupWindowHeight) {
                popupWindow.update(popupWindow.getWidth(), popupWindowHeight);
            }

        });



    }

    /**
     * Only valid after showExtendedInfoWindow has created the adapter. The open list refreshes
     * through it.
     */
    public void updateData(AssetPinData pinData) {
        adapter.updateData(pinData);
    }

    @Override
    public void selectedResponse(TitanAssetTag assetTag) {
        if(listener != null){
            listener.assetInfoMenuOptionSelected(this, assetTag);
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }


    public boolean isShowing() {
        if(popupWindow!=null){
            return popupWindow.isShowing();
        }
        return false;
    }

    public void dismissPopupWindow(){
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public void setPinData(AssetPinData pinData) {
        this.pinData = pinData;
    }
}
