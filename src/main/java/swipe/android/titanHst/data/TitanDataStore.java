/*
 * Creates and owns every per-user store and coordinator for one activity, and gives callers the
 * same instances through getters. The constructor casts the activity to three listener interfaces,
 * so it must implement all of them or construction throws a ClassCastException. Only the broadcast
 * store can come back from a saved bundle; every other store starts new. clearAllDataStores
 * empties each store in place and keeps the objects, except the device stores, whose list is
 * simply emptied.
 */
package swipe.android.titanHst.data;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.user.TitanUser;

public class TitanDataStore {

    private static final String TAG = "TitanDataStore";

    /**
     * One store for each of the user's accounts that has iotManager set; accounts without it get
     * none.
     */
    private List<TitanDeviceStore> deviceStores;
    /**
     * Two tip stores split by the active flag: unresolved tips here, resolved tips in the next
     * field.
     */
    private TipsStore activeTipsStore;
    private TipsStore resolvedTipsStore;
    private AlertsStore alertsStore;
    private ZonesStore zonesStore;
    private MedicalAlertsStore medicalAlertsStore;

    private AlertCoordinator alertCoordinator;
    private MedicalRequestCoordinator medicalRequestCoordinator;
    private BroadcastMessagesStore broadcastMessagesStore;
    private LockdownCoordinator lockdownCoordinator;

    private PopulationStatusRequestStore populationStatusRequestStore;
    private PollRequestStore pollRequestStore;
    private ZoneDensityNotificationStore zoneDensityNotificationStore;

    private ScreeningsStore screeningsStore;
    private UserInteractionStore userInteractionStore;

    private DocumentsStore documentsStore;
    private UserGroupStore userGroupStore;

    private MyDevicesCoordinator myDevicesCoordinator;


    public TitanDataStore(Bundle savedInstanceState, TitanUser user, Activity activity) {

        // Restores the broadcast store saved under the BroadcastStore key; a missing bundle or
        // entry falls through to a new store below.
        if (savedInstanceState != null) {
            broadcastMessagesStore = (BroadcastMessagesStore) savedInstanceState.getSerializable("BroadcastStore");
        }
        if (broadcastMessagesStore == null) {
            // The cast requires the activity to implement the broadcast listener interface.
            broadcastMessagesStore = new BroadcastMessagesStore(user, (BroadcastMessagesStore.BroadcastMessageStoreMainListener) activity);
        }
        if (zonesStore == null) {
            zonesStore = new ZonesStore(user);
        }
        deviceStores = new ArrayList<>();
        // With three accounts of which one has iotManager set, deviceStores ends up holding one
        // store.
        for (TitanAccount account : user.getAccounts()) {
            if (account.iotManager) {
                deviceStores.add( new TitanDeviceStore(user, account) );
            }
        }
        alertsStore = new AlertsStore(user);
        medicalAlertsStore = new MedicalAlertsStore(user);
        // Passing true filters the server request to unresolved tips and makes refreshTip drop
        // tips that become resolved.
        activeTipsStore = new TipsStore(user, true);
        resolvedTipsStore = new TipsStore(user, false);

        alertCoordinator = new AlertCoordinator(user);
        medicalRequestCoordinator = new MedicalRequestCoordinator(user);
        lockdownCoordinator = new LockdownCoordinator(user);
        // This and userInteractionStore also cast the activity to their own listener interfaces.
        myDevicesCoordinator = new MyDevicesCoordinator(user, (MyDevicesCoordinator.MyAlertButtonsCoordinatorListener) activity);
        populationStatusRequestStore = new PopulationStatusRequestStore(user);
        pollRequestStore = new PollRequestStore(user);
        zoneDensityNotificationStore = new ZoneDensityNotificationStore(user);
        screeningsStore = new ScreeningsStore(user);
        userInteractionStore = new UserInteractionStore(user, (UserInteractionStore.UserTracingIdentityListener) activity);
        documentsStore = new DocumentsStore(user);
        userGroupStore = new UserGroupStore(user);

    }

    /**
     * Device stores are dropped from the list rather than cleared, so getDeviceStores returns an
     * empty list afterwards; the other stores keep their identity and only lose their data.
     */
    public void clearAllDataStores() {
        deviceStores.clear();
        activeTipsStore.clearData();
        resolvedTipsStore.clearData();
        alertsStore.clearData();
        zonesStore.clearData();
        medicalAlertsStore.clearData();
        myDevicesCoordinator.clearData();
        alertCoordinator.clearData();
        medicalRequestCoordinator.clearData();
        broadcastMessagesStore.clearData();
        lockdownCoordinator.clearData();

        populationStatusRequestStore.clearData();
        pollRequestStore.clearData();
        zoneDensityNotificationStore.clearData();
        screeningsStore.clearData();
        userInteractionStore.clearData();
        documentsStore.clearData();
        userGroupStore.clearData();
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up here.
     */
    public List<TitanDeviceStore> getDeviceStores() {
        return deviceStores;
    }

    public TipsStore getActiveTipsStore() {
        return activeTipsStore;
    }

    public TipsStore getResolvedTipsStore() {
        return resolvedTipsStore;
    }

    public AlertsStore getAlertsStore() { return alertsStore; }

    public ZonesStore getZonesStore() { return zonesStore; }

    public MedicalAlertsStore getMedicalAlertsStore() { return medicalAlertsStore; }
    
    public MyDevicesCoordinator getMyDevicesCoordinator() { return myDevicesCoordinator; }
    
    public AlertCoordinator getAlertCoordinator() {
        return alertCoordinator;
    }

    public MedicalRequestCoordinator getMedicalRequestCoordinator() {
        return  medicalRequestCoordinator ;
    }

    public BroadcastMessagesStore getBroadcastMessagesStore() {
        return broadcastMessagesStore;
    }

    public LockdownCoordinator getLockdownCoordinator() {
        return lockdownCoordinator;
    }

    public PopulationStatusRequestStore getPopulationStatusRequestStore() { return populationStatusRequestStore; }

    public PollRequestStore getPollRequestStore() { return pollRequestStore; }

    public ZoneDensityNotificationStore getZoneDensityNotificationStore() { return zoneDensityNotificationStore; }

    public ScreeningsStore getScreeningsStore() {
        return screeningsStore;
    }

    public UserInteractionStore getUserInteractionStore() {
        return userInteractionStore;
    }

    public DocumentsStore getDocumentsStore() {
        return documentsStore;
    }
    public UserGroupStore getUserGroupStore() {
        return userGroupStore;
    }
}
