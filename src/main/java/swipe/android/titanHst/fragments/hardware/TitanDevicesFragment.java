/*
 * Base for device list screens: it holds the stores, the active store, the user and the org-unit
 * filter that subclasses share, and reloads the active store. The fields are package-private so
 * subclasses and factory methods in this package set them directly.
 */
package swipe.android.titanHst.fragments.hardware;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;

public class TitanDevicesFragment extends BaseFragment {

    private static final String TAG = "TitanDevicesFragment";

    List<TitanDeviceStore> deviceStores;
    /**
     * Selected org units, where an empty set means no filter; subclasses change it in place.
     */
    Set<TitanOrgUnit> devicesOrgUnitFilter = new HashSet<>();
    TitanUser user;
    TitanDeviceStore activeDeviceStore;
    public boolean searching = false;

    public TitanDevicesFragment() {
        devicesOrgUnitFilter.clear();
    }

    /**
     * Does nothing without an active store. A non-empty filter is sent to the store together with
     * the listener; otherwise a plain refresh runs with false as its first argument, and the
     * listener is passed for the result in both cases.
     */
    protected void refreshDeviceStore(TitanDeviceStore.DevicesUpdatedListener listener) {
        if (activeDeviceStore == null) {
            return;
        }

        if (this.devicesOrgUnitFilter != null && this.devicesOrgUnitFilter.size() > 0) {
            activeDeviceStore.setDevicesOrgUnitFilters(this.devicesOrgUnitFilter, listener);
        } else {
            activeDeviceStore.refreshDevices(false, listener);
        }
    }
}
