/*
 * Shows the tracing settings as a divided vertical list backed by CovidTracingSettingsAdapter. The
 * adapter is built once in onCreate from the user and the last known location, so a recreated view
 * reuses the same adapter. Each time the view is created, a banner is shown or hidden according to
 * the current Wi-Fi signal level. Location updates arriving through LocationAwareFragment are
 * passed to the adapter.
 */
package swipe.android.titanHst.fragments;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.CovidTracingSettingsAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;

public class InteractionsSettingsFragment extends BaseFragment implements LocationAwareFragment {
    /**
     * Created in onCreate rather than onCreateView, so it outlives view recreation and can take
     * location updates even when no view exists.
     */
    private CovidTracingSettingsAdapter adapter;
    /**
     * Bound in onCreateView; toggleWifiBanner dereferences it, so it must only run after the view
     * exists.
     */
    private TextView poorWifiBanner;

    public static InteractionsSettingsFragment newInstance() {
        InteractionsSettingsFragment performDiagnosticFragment = new InteractionsSettingsFragment();

        return performDiagnosticFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CovidTracingSettingsAdapter(getActivity(), getUser(), getLastRecentLocation());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_covid_tracing_settings, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration decoration  = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        poorWifiBanner = view.findViewById(R.id.signal_strength_banner);
        toggleWifiBanner();
        return view;
    }

    /**
     * Shows the banner at level 2 or below and hides it at 3 or 4. Level 2 gives VISIBLE and level
     * 3 gives GONE. The -1 returned when Wi-Fi info is unavailable also shows the banner.
     */
    public void toggleWifiBanner(){
        int wifLevel = this.getWifiLevel();
        poorWifiBanner.setVisibility(wifLevel<=2? View.VISIBLE: View.GONE);
    }

    /**
     * Maps the connection RSSI into five buckets (0 to 4) with WifiManager.calculateSignalLevel.
     * It returns -1 when the fragment has no context or the Wi-Fi service is unavailable.
     */
    public int getWifiLevel(){
        if(getContext()==null){
            return -1;
        }
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null){
            int numberOfLevels = 5;
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return  WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        }
        return -1;
    }

    @Override
    public void locationReceived(Location location) {
        adapter.locationUpdated(location);
    }

}
