/*
 * Shows the asset tags of a single device store in a pull-to-refresh list and opens a details
 * screen when one is tapped. Unlike the alert-button list, it has no list of stores, no search and
 * no filter. onCreate shows the loading view and, when a store is set, asks it to refresh with
 * this fragment as the listener. devicesUpdated passes a copy of the assets to assetTagsUpdated,
 * then hides the loading view and stops the spinner. addAssets hands the assets that have a
 * location to a map fragment, and setActiveDeviceStore changes the store without refreshing.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.AssetTagsListAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.model.hardware.TitanDevices;
import swipe.android.titanHst.model.user.TitanUser;

public class TitanAssetTagsFragment extends TitanDevicesFragment implements TitanDeviceStore.DevicesUpdatedListener,
        AssetTagsListAdapter.AssetsListAdapterListener {
    private static final String TAG = TitanAssetTagsFragment.class.getSimpleName();
    private AssetTagsListAdapter adapter;
    private List<TitanAssetTag> displayedAssets = new ArrayList<>();

    public static TitanAssetTagsFragment newInstance(TitanUser user, TitanDeviceStore deviceStore) {
        TitanAssetTagsFragment newInstance = new TitanAssetTagsFragment();
        newInstance.user = user;
        // Only one store is used here, and no code in this class reads deviceStores.
        newInstance.deviceStores = null;
        newInstance.activeDeviceStore = deviceStore;
        return newInstance;
    }

    // Lifecycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the alert-button list, the loading view is shown even when no store is set. Here
        // it is hidden only by devicesUpdated.
        showLoadingView();
        if (activeDeviceStore != null)
            refreshDeviceStore(this);
        adapter = new AssetTagsListAdapter(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_swipe_refresh_recyclerview, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        SwipeRefreshLayout refresh = rootView.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(() -> refreshDeviceStore(TitanAssetTagsFragment.this));

        return rootView;
    }

    /**
     * Assets without a last known location are skipped. For example, five assets of which two lack
     * a location give three addAsset calls.
     */
    public void addAssets(List<TitanAssetTag> assets, LocationTagsMapFragment fragment) {
        for (TitanAssetTag asset : assets) {
            if (asset.getLastKnownLocation() != null) {
                fragment.addAsset(asset);
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // DevicesUpdatedListener
    // -------------------------------------------------------------------------------------------

    @Override
    public void devicesUpdated(TitanDevices devices) {
        // The assets are copied into a new ArrayList before being stored and handed to the
        // adapter.
        assetTagsUpdated(new ArrayList<>(devices.assets));
        hideLoadingView();
        if (getView() != null) {
            SwipeRefreshLayout refresh = getView().findViewById(R.id.refresh);
            refresh.setRefreshing(false);
        }
    }

    /**
     * A null list is ignored and the current list is kept. The method is public, so a caller can
     * also push a list directly.
     */
    public void assetTagsUpdated(ArrayList<TitanAssetTag> displayedAssets) {
        if (displayedAssets == null) {
            return;
        }
        this.displayedAssets = displayedAssets;
        if (adapter != null) {
            adapter.setAssets(displayedAssets, false);
        }
    }

    @Override
    public void loadMoreReached() {

    }

    // -------------------------------------------------------------------------------------------
    // AssetsListAdapterListener
    // -------------------------------------------------------------------------------------------

    @Override
    public void selectedAsset(TitanAssetTag asset) {
        goToFragment(AssetDetailsFragment.newInstance(asset, activeDeviceStore));
    }

    /**
     * This only replaces the store. The new store is used from the next refresh, whether that is a
     * pull-to-refresh or the next onCreate.
     */
    public void setActiveDeviceStore(TitanDeviceStore deviceStore) {
        this.activeDeviceStore = deviceStore;
    }
}
