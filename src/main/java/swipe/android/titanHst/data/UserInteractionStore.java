/*
 * Tracks the accounts whose tracing geofences the user is inside, and the beacon tracing identity
 * fetched for each. toggleTracings updates per-account geofence sets and, on a change, can request
 * fresh identities. The listener is told to enable tracing when an identity arrives, and to
 * disable it when an account's last geofence is left. getAccountForBeaconUUID maps an observed
 * beacon UUID back to its account.
 */
package swipe.android.titanHst.data;

import com.google.android.gms.location.Geofence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.LocationApi;
import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.userinteractions.TitanBeaconTracingIdentity;

public class UserInteractionStore {
    /**
     * Holds only non-empty sets, because an account is removed as soon as its last geofence id
     * goes. A non-empty map therefore means at least one geofence is active.
     */
    private Map<TitanAccount, Set<String>> activeTracingAccountsGeofencesMap;
    private TitanUser user;
    /**
     * Read once from the credential store at construction and sent with every identity request.
     */
    private final String sessionId;
    private UserTracingIdentityListener listener;

    /**
     * Filled only by successful identity replies, so an active account may have no entry yet.
     */
    private HashMap<TitanAccount, TitanBeaconTracingIdentity> accountBeaconIdentities;

    public UserInteractionStore(final TitanUser user, UserTracingIdentityListener listener) {
        activeTracingAccountsGeofencesMap = new HashMap<TitanAccount, Set<String>>();
        accountBeaconIdentities = new HashMap<>();
        this.user = user;
        this.listener = listener;
        this.sessionId = UserManager.getInstance().getCredentialStore().sessionIdentifier();
    }

    /**
     * Requests an identity for every active account, not only the ones that just changed.
     */
    private void refreshIdentities(){
        LocationApi locationApi = ApiCache.getLocationApi();
        for(final TitanAccount a : activeTracingAccountsGeofencesMap.keySet()){
            // Each successful reply for an account still active replaces the account's identity and
            // re-enables tracing. A failed reply keeps any earlier identity.
            locationApi.generateUserInteractionIdentity(this.sessionId, a.id, (boolean success, JSONObject response)->{
                // The containsKey check stops a reply that arrives after the account's last
                // geofence was left from re-enabling tracing.
                if (success && activeTracingAccountsGeofencesMap.containsKey(a)){
                    TitanBeaconTracingIdentity identity = new TitanBeaconTracingIdentity(response);
                    accountBeaconIdentities.put(a, identity);
                    listener.toggleUserInteractionTracing(true, identity);
                }
            });
        }
    }

    public void toggleTracings(boolean refreshIdentity, boolean active, List<Geofence> geofences){
        boolean changedTracing = false;
        for(final Geofence geofence : geofences) {
            final String tracingGeofenceId = geofence.getRequestId();
            // geofence request ids start with the org unit id followed by "_"
            String orgUnitId = tracingGeofenceId.split("_")[0];
            TitanAccount account = this.user.getAccountOfOrgUnit(orgUnitId);
            if (account == null)
                continue;
            Set<String> tracingGeofenceIds = activeTracingAccountsGeofencesMap.get(account);
            if (active) {
                // changedTracing is set only when an id is new to its account, so re-entering an
                // already active geofence triggers no refresh.
                if (tracingGeofenceIds == null) {
                    tracingGeofenceIds = new HashSet<String>() {{ add(tracingGeofenceId); }};
                    activeTracingAccountsGeofencesMap.put(account, tracingGeofenceIds);
                    changedTracing = true;
                } else if (!tracingGeofenceIds.contains(tracingGeofenceId)) {
                    tracingGeofenceIds.add(tracingGeofenceId);
                    changedTracing = true;
                }
            } else {
                if (tracingGeofenceIds == null) {
                    activeTracingAccountsGeofencesMap.remove(account);
                } else {
                    tracingGeofenceIds.remove(tracingGeofenceId);
                    // The listener gets the stored identity, which is null if none had arrived
                    // yet. Both maps then drop the account.
                    if (tracingGeofenceIds.size() == 0) {
                        TitanBeaconTracingIdentity identity = accountBeaconIdentities.get(account);
                        listener.toggleUserInteractionTracing(false, identity);
                        activeTracingAccountsGeofencesMap.remove(account);
                        accountBeaconIdentities.remove(account);
                        changedTracing = true;
                    }
                }
            }
        }

        // An exit that changes tracing also refreshes identities of the accounts still active.
        if(changedTracing && refreshIdentity) {
            this.refreshIdentities();
        }
    }

    public boolean isUserInActiveTracingGeofences(){
        if (activeTracingAccountsGeofencesMap == null)
            return false;
        return activeTracingAccountsGeofencesMap.size() > 0;
    }

    public TitanAccount getAccountForBeaconUUID(String beaconUUID) {
        if (StringUtils.isEmpty(beaconUUID))
            return null;
        // Separators become spaces on both sides and case is ignored, so "AB-CD" and "ab cd" both
        // match. The first match in HashMap iteration order wins.
        beaconUUID = beaconUUID.replaceAll("[^a-zA-Z0-9]", " ").toLowerCase();

        for (TitanAccount account : accountBeaconIdentities.keySet()) {
            TitanBeaconTracingIdentity identity = accountBeaconIdentities.get(account);
            if (identity != null) {
                String uuid = identity.iBeaconUUID.replaceAll("[^a-zA-Z0-9]", " ").toLowerCase();
                if (beaconUUID.equals(uuid))
                    return account;
            }
        }
        return null;
    }

    /**
     * Clears both maps without notifying the listener, so no disable call is made here.
     */
    protected void clearData() {
        activeTracingAccountsGeofencesMap.clear();
        accountBeaconIdentities.clear();
    }

    public interface UserTracingIdentityListener{
        void toggleUserInteractionTracing(boolean enable, TitanBeaconTracingIdentity identity);
    }
}
