/*
 * Lists the user tags held by the active device store and offers pull-to-refresh. onCreate shows a
 * loading view and asks the store to refresh, with this fragment as the listener. devicesUpdated
 * copies the store's tag list into the adapter, hides the loading view and stops the refresh
 * spinner. Tapping a tag opens the details fragment, which is given the same store.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.UserTagsListAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.model.hardware.TitanDevices;
import swipe.android.titanHst.model.hardware.TitanUserTag;
import swipe.android.titanHst.model.user.TitanUser;

public class TitanUserTagsFragment
        extends TitanDevicesFragment
        implements TitanDeviceStore.DevicesUpdatedListener, UserTagsListAdapter.UserTagsListAdapterListener {

    private final static String TAG = TitanUserTagsFragment.class.getSimpleName();

    // Variables
    private UserTagsListAdapter adapter;

    /**
     * Replaced by reference on each update and never changed in place here.
     */
    private List<TitanUserTag> displayedUserTags = new ArrayList<>();

    //
    // Constructor Methods
    //
    public static TitanUserTagsFragment newInstance(TitanUser user, TitanDeviceStore activeDeviceStore) {
        TitanUserTagsFragment newFragment = new TitanUserTagsFragment();
        newFragment.user = user;
        // Only the single active store is used here; the parent's list of stores is left null.
        newFragment.deviceStores = null;
        newFragment.activeDeviceStore = activeDeviceStore;
        return newFragment;
    }

    //
    // Lifecycle
    //
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading view stays up until devicesUpdated hides it.
        showLoadingView();

        if (activeDeviceStore != null) {
            // With no store, no refresh is requested, so the loading view is not hidden from here.
            refreshDeviceStore(this);
        }

        // The adapter is created after the refresh request. If devicesUpdated arrives before this
        // point, userTagsUpdated only stores the list.
        this.adapter = new UserTagsListAdapter(getContext(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_swipe_refresh_recyclerview, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Swipe Refresh
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A pull reruns the same refresh; devicesUpdated ends the spinner.
            refreshDeviceStore(this);
        });

        return rootView;
    }

    //
    //
    // Listener Methods
    //
    //
    //
    // TitanDeviceStore.DevicesUpdatedListener
    //
    @Override
    public void devicesUpdated(TitanDevices devices) {
        // A shallow copy, so the adapter's list is separate from the store's own list object.
        this.userTagsUpdated(new ArrayList<>(devices.userTags));
        this.hideLoadingView();
        // Swipe Refresh
        if (getView() != null) {
            SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh);
            swipeRefreshLayout.setRefreshing(false);
        }
    }


    //
    // TitanUserTagsListAdapterListener
    //
    public void userTagsUpdated(ArrayList<TitanUserTag> devices) {
        // A null list is ignored, keeping the previous tags on screen.
        if (devices == null)
            return;

        this.displayedUserTags = devices;

        if (adapter != null)
            adapter.setUserTags(devices, false);
    }

    @Override
    public void selectedUserTag(TitanUserTag tag) {
        // The details screen gets the active store so that it can assign and unassign through it.
        TitanUserTagDetailsFragment fragment = TitanUserTagDetailsFragment.newInstance(tag, activeDeviceStore);
        goToFragment(fragment);
    }

    /**
     * Nothing is loaded when the adapter reports reaching the end of the list.
     */
    @Override
    public void loadMoreReached() {

    }

    public void setActiveDeviceStore(TitanDeviceStore activeDeviceStore) {
        this.activeDeviceStore = activeDeviceStore;
    }

}
