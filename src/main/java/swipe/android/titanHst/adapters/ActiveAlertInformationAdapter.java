/*
 * Shows alerts as swipeable pages in a ViewPager, with one page per alert. When the user may send
 * multiple SOS alerts, one extra trailing page opens the new-alert flow. The constructor seeds the
 * list with a single alert, and setAlertsList later swaps in a full list. Because getItemPosition
 * reports every page as gone, each notifyDataSetChanged makes the pager rebuild all pages through
 * instantiateItem. Buttons on an alert page call the outer ActiveAlertInformationListener with
 * that page's alert, and the add page calls openNewAlertView.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.views.ActiveAlertInformationView;
import swipe.android.titanHst.views.AddNewAlertView;

public class ActiveAlertInformationAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {

    private final static String TAG = ActiveAlertInformationAdapter.class.getSimpleName();
    private Context context;
    private Map<TitanAlert, ActiveAlertInformationView> adapterMap;
    private ActiveAlertInformationListener listener;
    private boolean userCanSendMultipleSOSAlerts = false;
    private List<TitanAlert> alerts = new ArrayList<>();

    public interface ActiveAlertInformationListener {
        void chatSelected(TitanAlert alert);
        void audioCallSelected(TitanAlert alert);
        void videoCallSelected(TitanAlert alert);
        void openNewAlertView();
    }

    public ActiveAlertInformationAdapter(Context context, TitanAlert alert, boolean sendNewSOSAlerts, ActiveAlertInformationListener listener) {
        this.adapterMap = new HashMap<>();
        this.context = context;
        this.listener = listener;
        userCanSendMultipleSOSAlerts = sendNewSOSAlerts;
        alerts.add(alert);
    }

    public void setAlertsList(List<TitanAlert> alerts){
        // Keeps the caller's list object itself rather than a copy, so later changes the caller
        // makes to it are read by getCount and instantiateItem.
        this.alerts = alerts;
        notifyDataSetChanged();
    }

    /**
     * Returns null for the trailing add-alert page, whose index equals alerts.size(), so callers
     * must handle a null alert at that index.
     */
    public TitanAlert getAlertAtPosition(int position){
        if(alerts != null && position < alerts.size()){
            return alerts.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        // One extra slot holds the add-alert page: two alerts give a count of 3, and index 2 is
        // that page.
        if(userCanSendMultipleSOSAlerts){
            return alerts.size() +1;
        }else {
            return alerts.size();
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view itself as its key object, so an identity
        // comparison is enough to match them.
        return view == o;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE tells the pager that no existing page keeps its place, so every page is
        // destroyed and rebuilt after a data change and labels such as "Alert 1 of 2" stay
        // current.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (context == null){
            return null;
        }
        // Any index at or past the last alert is the add page, which exists only when multiple
        // alerts are allowed; otherwise getCount never yields such an index.
        if(alerts.size()<=position && userCanSendMultipleSOSAlerts){
            AddNewAlertView newAlertView = new AddNewAlertView(context, ()-> {
                if(listener!=null){
                    listener.openNewAlertView();
                }
            });
            container.addView(newAlertView);
            return newAlertView;
        }
        TitanAlert alert = alerts.get(position);
        ActiveAlertInformationView informationView = new ActiveAlertInformationView(context, alert, new ActiveAlertInformationView.ActiveAlertInformationViewListener() {
            @Override
            public void chatSelected() {
                if (listener != null) {
                    listener.chatSelected(alert);
                }
            }

            @Override
            public void audioSelected() {
                if (listener != null) {
                    listener.audioCallSelected(alert);
                }
            }

            @Override
            public void videoSelected() {
                if (listener != null) {
                    listener.videoCallSelected(alert);
                }
            }
        });
        // A lone alert hides the counter. Otherwise the zero-based position is shifted by one, so
        // index 1 of three alerts reads "Alert 2 of 3".
        if(alerts.size()==1){
            informationView.alertPageCount.setText("");
            informationView.alertPageCount.setVisibility(View.GONE);
        }else{
            String pageCountText = "Alert "+ (position+1) + " of "+alerts.size();
            informationView.alertPageCount.setText(pageCountText);
            informationView.alertPageCount.setVisibility(View.VISIBLE);
        }
        if (container != null) {
            adapterMap.put(alert, informationView);
            container.addView(informationView);
        }
        return informationView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same view instance that instantiateItem added and returned as the page key.
        if (container != null && object != null) {
            container.removeView((View) object);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick: " + position);
    }
}
