/*
 * Holds the lockdowns known for the user's org units and keeps them in step with the cores the
 * user belongs to. refreshLockdownStatus asks every core and replaces the whole set once all have
 * answered. updateLockdowns sends the requested roles grouped by core, merges each returned
 * lockdown into the existing set and reports per-org-unit errors for failed cores.
 * actionableLockdowns and activeLockdownsUser only filter that set. Both network paths finish when
 * the count of answered cores reaches the number of requests made.
 */
package swipe.android.titanHst.data;

import android.location.Location;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.LockdownApi;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLockdown;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.user.TitanUser;

public class LockdownCoordinator implements Serializable {
    public static final String TAG = "LockdownCoordinator";

    /**
     * A status refresh replaces this set outright, but an update changes it in place, so a set
     * obtained from getAllLockdowns may be the live one.
     */
    private Set<TitanLockdown> lockdowns;
    private boolean isRefreshingStatus;
    private TitanUser user;

    public LockdownCoordinator(TitanUser user) {
        this.lockdowns = new HashSet<>();
        this.user = user;
    }

    public Set<TitanLockdown> getAllLockdowns() {
        return this.lockdowns;
    }

    public List<TitanLockdown> actionableLockdowns() {
        List<TitanLockdown> lockdowns = new ArrayList<>();

        for (TitanLockdown lockdown : this.lockdowns) {
            // A lockdown counts only when some membership in its org unit has a lockdown-capable
            // role and the lockdown lists at least one role.
            if (canSendLockdownsInOrgUnit(lockdown) && lockdown.roles.size() > 0) {
                Log.d(TAG, "actionableLockdowns: in org: " + lockdown.orgUnit.name + " with roles: " + lockdown.roles.size() + "       " + this.toString());
                lockdowns.add(lockdown);
            }
        }

        return lockdowns;
    }

    public List<TitanLockdown> activeLockdownsUser() {
        List<TitanLockdown> lockdowns = new ArrayList<>();

        for (TitanLockdown lockdown : this.lockdowns) {
            if (lockdown.isActiveForUser(this.user)) {
                lockdowns.add(lockdown);
            }
        }

        return lockdowns;
    }

    public interface LockdownUpdateCompletion {
        void lockdownUpdateComplete(Map<TitanOrgUnit, LockdownActionError> secalcFailures);
    }

    public void updateLockdowns(final Map<TitanOrgUnit, Set<TitanRole>> rolesMap, Location location, final LockdownUpdateCompletion completion) {
        Set<TitanCore> callbackCores = new HashSet<>();
        final Map<TitanOrgUnit, LockdownActionError> secalcFailures = new HashMap<>();

        // This is the same set object as the field, so each merge below changes the live set at
        // once, before all cores have answered.
        final Set<TitanLockdown> lockdowns = this.lockdowns;

        Map<TitanCore, Map<TitanOrgUnit, Set<TitanRole>>> rolesMaps = new HashMap<>();
        // Groups the request by core: org units A and B on one core and C on another give two
        // requests, one carrying A and B.
        for (Map.Entry<TitanOrgUnit, Set<TitanRole>> entry: rolesMap.entrySet()) {
            Map<TitanOrgUnit, Set<TitanRole>> rMap = rolesMaps.get(entry.getKey().core);
            if (rMap == null) {
                rMap = new HashMap<TitanOrgUnit, Set<TitanRole>>();
            }

            rMap.put(entry.getKey(), entry.getValue());
            rolesMaps.put(entry.getKey().core, rMap);
        }

        for (final TitanCore core: rolesMaps.keySet()) {
            LockdownApi api = ApiCache.coreApi(core, LockdownApi.class);

            // An empty roles map sends nothing, so completion is never called.
            api.updateLockdowns(rolesMaps.get(core), location, (success, response) -> {
                callbackCores.add(core);

                // A failure whose response message contains "geofence" marks every org unit sent
                // to that core OUTSIDE_GEOFENCE; other failures, a null response included, mark
                // them UPDATE_FAILED.
                if (!success) {
                    // rejected for being outside the geofence, or failed for another reason
                    LockdownActionError error = response != null && response.optString("message").contains("geofence")
                            ? LockdownActionError.OUTSIDE_GEOFENCE : LockdownActionError.UPDATE_FAILED;
                    // update secalc failures
                    for (TitanOrgUnit ou: rolesMaps.get(core).keySet()) {
                        secalcFailures.put(ou, error);
                    }
                }

                if (success && response != null) {
                    Set<TitanLockdown> newLockdowns = parseLockdowns(response);

                    for (TitanLockdown lockdown: newLockdowns) {
                        // HashSet.add keeps an existing equal element, so the old entry is removed
                        // first to let the returned one replace it.
                        lockdowns.remove(lockdown);
                        lockdowns.add(lockdown);
                    }
                }

                // Completion fires once, on the answer that brings the count up to the number of
                // cores.
                if (callbackCores.size() == rolesMaps.keySet().size()) {
                    // last one, use listener to return secalc errors
                    this.lockdowns = lockdowns;
                    completion.lockdownUpdateComplete(secalcFailures);
                }
            });
        }
    }

    public interface LockdownStatusCompletion {
        void lockdownStatusUpdated();
    }

    public void refreshLockdownStatus(final LockdownStatusCompletion completion) {
        // If a refresh is already running, or there is no user, this returns without calling
        // completion.
        if (this.isRefreshingStatus || this.user == null) {
            return;
        }
        // With no cores the set is emptied and completion runs at once.
        if (this.user.allCores().size() == 0) {
            this.lockdowns = new HashSet<>();
            completion.lockdownStatusUpdated();
            return;
        }
        this.isRefreshingStatus = true;

        final Set<TitanLockdown> lockdowns = new HashSet<>();
        Set<TitanCore> callbacks = new HashSet<>();
        for (final TitanCore core : this.user.allCores()) {
            LockdownApi api = ApiCache.coreApi(core, LockdownApi.class);
            api.getLockdowns((success, response) -> {
                callbacks.add(core);

                // A failed core adds nothing, so lockdowns from its org units vanish from the new
                // set.
                if (success && response != null) {
                    Set<TitanLockdown> lds = parseLockdowns(response);

                    lockdowns.addAll(lds);
                }

                // The old set is replaced and the flag cleared only once every core has answered;
                // the core count is read again from the user on each answer.
                if (this.user != null && callbacks.size() == this.user.allCores().size()) {
                    this.lockdowns = lockdowns;
                    this.isRefreshingStatus = false;
                    completion.lockdownStatusUpdated();
                }
            });
        }
    }

    private boolean canSendLockdownsInOrgUnit(TitanLockdown lockdown) {
        List<TitanMembership> memberships = this.user.getMemberships(lockdown.orgUnit);

        if (memberships == null) {
            return false;
        }

        for (TitanMembership membership: memberships) {
            // A single membership whose role can lock down the org unit is enough.
            if (membership.role.locksdownOrgUnit) {
                return true;
            }
        }

        return false;
    }

    /**
     * Expects a "lockdowns" array whose entries carry an org unit "id" and a "roles" array of
     * objects with their own "id"; unknown org units and unknown roles are skipped.
     */
    private Set<TitanLockdown> parseLockdowns(final JSONObject response) {
        try {
            Set<TitanLockdown> lockdowns = new HashSet<>();
            JSONArray lockdownsArray = response.getJSONArray("lockdowns");

            for (int i=0; i<lockdownsArray.length(); i++) {
                JSONObject lockdown = lockdownsArray.getJSONObject(i);

                TitanOrgUnit ou = this.user.getOrgUnit(lockdown.getString("id"));
                JSONArray rolesArray = lockdown.getJSONArray("roles");
                Set<TitanRole> roles = new HashSet<>();

                if (ou != null) {
                    // add the roles involved
                    for (int j=0; j<rolesArray.length(); j++) {
                        TitanRole role = ou.getRole(rolesArray.getJSONObject(j).getString("id"));
                        if (role != null) {
                            roles.add(role);
                        }
                    }

                    lockdowns.add(new TitanLockdown(ou, roles));
                }
            }

            return lockdowns;
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing or malformed field discards the whole response, including lockdowns
            // already parsed, and yields an empty set.
            return new HashSet<>();
        }
    }

    public boolean isRefreshingStatus() {
        return this.isRefreshingStatus;
    }

    protected void clearData() {
        // Empties the current set in place, which also empties any set reference handed out
        // earlier.
        this.lockdowns.clear();
    }

    /**
     * Per-org-unit errors passed back through LockdownUpdateCompletion.
     */
    public enum LockdownActionError {
        LOCATION_REQUIRED,
        OUTSIDE_GEOFENCE,
        UPDATE_FAILED
    }
}
