/*
 * Collects alerts from every core where one of the user's memberships sends, receives or is
 * invited to alerts, and keeps resolved and active alerts in separate lists plus an id map
 * covering both. doImport starts one paged request per paging status into the resolved list and,
 * on a fresh load, one request per alert core into the active list. The callbacks add results to
 * shared local lists and sets. The callback that finds every request finished swaps the lists in,
 * sorts them newest first, fills the map and calls completion. getItems merges both lists;
 * refreshAlert re-fetches a single alert that is already known.
 */
package swipe.android.titanHst.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.model.PagingStatus;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.user.TitanUser;

/**
 * Stores {@code TitanAlert}s from alert cores the user is a member of
 */

public class AlertsStore extends PagedDataStore<TitanAlert> implements Serializable {

    /**
     * A page returning exactly this many alerts is taken to mean more may follow.
     */
    private final static int PAGE_SIZE = 20;

    /**
     * Scratch list rebuilt on each getItems call.
     */
    private List<TitanAlert> allAlerts = new ArrayList<>();
    private List<TitanAlert> resolvedAlerts = new ArrayList<>();
    private List<TitanAlert> activeAlerts = new ArrayList<>();
    /**
     * Holds both resolved and active alerts by id; entries are replaced by id but only removed by
     * clearData.
     */
    private Map<String, TitanAlert> alertMap = new HashMap<>();

    /**
     * Create an AlertsStore for the given user
     *
     * @param user the user
     */
    public AlertsStore(TitanUser user) {
        super(user);
    }

    /**
     * Only the active list changes; the alert stays in alertMap and is not moved into
     * resolvedAlerts.
     */
    public void alertEnded(TitanAlert alert) {
        activeAlerts.remove(alert);
    }

    public void refreshAlert(TitanAlert alert, Runnable completion) {

            // Unknown ids return early without running completion.
            if (!alertMap.containsKey(alert.getId())) {
                return;
            }

            // The request goes to the core that owns the alert's org unit.
            AlertsApi api = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
            api.getAlert(alert.getId(), ((success, response) -> {
                if (success && response != null) {
                    alert.update(response);
                    if (!alert.isActive()) {
                        alertEnded(alert);
                    }
                }
                // Runs whether or not the request succeeded.
                completion.run();
            }));
    }

    @Override
    protected void clearData() {
        allAlerts.clear();
        resolvedAlerts.clear();
        activeAlerts.clear();
        alertMap.clear();
    }

    /**
     * Import all data from the {@code TitanCore}s from all paging statuses, initially or to load more.
     *
     * @param loadMore   whether this is additional data being loaded
     * @param completion the completion block
     */
    @Override
    protected void doImport(boolean loadMore, DataUpdateCompletion<TitanAlert> completion) {
        // Both sets are keyed by core and filled from callbacks; their sizes, compared with paging
        // and cores, decide when the import is finished.
        Set<TitanCore> imported = new HashSet<>();
        Set<TitanCore> importedActive = new HashSet<>();
        Set<TitanCore> cores = alertCores();

        // new resolved and active not yet added
        List<TitanAlert> newResolved = new ArrayList<>();
        List<TitanAlert> newActive = new ArrayList<>();
        boolean foundData = false;
        // On a fresh load every paging status is queried; on loadMore only statuses that still
        // report more data are.
        for (PagingStatus page : paging) {
            // finished this page if not more data
            if (!loadMore || page.hasMoreData) {
                // continue from the number of items already loaded if querying additional pages
                int startFrom = loadMore ? page.totalItemsLoaded : 0;
                // Records that a request was started. If none is started,
                // completion is called at the end of this method instead.
                foundData = true;

                AlertsApi api = ApiCache.coreApi(page.core, AlertsApi.class);
                api.getAlerts(startFrom, PAGE_SIZE, false, ((success, response) -> {
                    if (success && response != null) {
                        List<TitanAlert> alerts = parseAlerts(response);
                        // add the new items
                        newResolved.addAll(alerts);
                        if (loadMore) {
                            page.totalItemsLoaded += alerts.size();
                            // For example, 20 returned sets hasMoreData true, while 7 returned
                            // sets it false.
                            page.hasMoreData = alerts.size() == PAGE_SIZE;
                        } else {
                            page.totalItemsLoaded = alerts.size();
                            page.hasMoreData = alerts.size() == PAGE_SIZE;
                        }
                    }
                    // Marked done even on failure, so one failed core does not stop completion.
                    imported.add(page.core);
                    // finished if all pages done and is either loadMore or active has been fetched
                    if (imported.size() == paging.size() && (loadMore || importedActive.size() == cores.size())) {
                        if (loadMore) {
                            // The older resolved alerts are appended after the new page and then
                            // re-sorted, so the list grows instead of being replaced.
                            newResolved.addAll(resolvedAlerts);
                        } else {
                            // A fresh load replaces the active list outright; loadMore leaves it
                            // untouched.
                            activeAlerts.clear();
                            activeAlerts.addAll(newActive);
                            for (TitanAlert alert : activeAlerts) {
                                alertMap.put(alert.getId(), alert);
                            }
                        }
                        resolvedAlerts.clear();
                        resolvedAlerts.addAll(newResolved);

                        sortAlerts();

                        for (TitanAlert alert : resolvedAlerts) {
                            alertMap.put(alert.getId(), alert);
                        }
                        completion.dataUpdated(getItems());
                    }
                }));
            } else {
                // complete this page
                imported.add(page.core);
            }
        }

        if (!loadMore) {
            for (TitanCore core : cores) {
                AlertsApi api = ApiCache.coreApi(core, AlertsApi.class);
                foundData = true;
                // Active alerts are fetched once from offset 0 with a limit of 100 and are not
                // paged.
                api.getAlerts(0, 100, true, ((success, response) -> {
                    if (success && response != null) {
                        // add the new items
                        List<TitanAlert> alerts = parseAlerts(response);
                        newActive.addAll(alerts);
                    }
                    importedActive.add(core);
                    // finished if all pages done and active has been fetched
                    if (imported.size() == paging.size() && importedActive.size() == cores.size()) {
                        resolvedAlerts.clear();
                        resolvedAlerts.addAll(newResolved);

                        for (TitanAlert alert : resolvedAlerts) {
                            alertMap.put(alert.getId(), alert);
                        }

                        activeAlerts.clear();
                        activeAlerts.addAll(newActive);

                        sortAlerts();

                        for (TitanAlert alert : activeAlerts) {
                            alertMap.put(alert.getId(), alert);
                        }

                        completion.dataUpdated(getItems());
                    }
                }));
            }
        }

        // Reached with no request started only on loadMore when no status has more data, or when
        // there are no statuses and no alert cores. The current items are then returned straight
        // away.
        if (!foundData) {
            completion.dataUpdated(getItems());
        }
    }


    /**
     * A Set is used, so a core shared by several qualifying memberships appears once.
     */
    private Set<TitanCore> alertCores() {
        Set<TitanCore> cores = new HashSet<>();
        for (TitanMembership membership : user.memberships) {
            if (membership.role.sendAlerts || membership.role.receivesAlerts || membership.role.receiveAlertInvitations) {
                cores.add(membership.orgUnit.core);
            }
        }

        return cores;
    }

    /**
     * A response without an "alerts" array gives an empty list. Each entry needs
     * _embedded.orgUnit.id and an org unit the user knows. Entries whose org unit is unknown are
     * dropped silently, and malformed entries are logged and skipped, so one bad entry does not
     * lose the rest.
     */
    private List<TitanAlert> parseAlerts(JSONObject response) {
        List<TitanAlert> alerts = new ArrayList<>();

        JSONArray json = response.optJSONArray("alerts");
        if (json == null) {
            return alerts;
        }

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject alertJson = json.getJSONObject(i);
                JSONObject embedded = alertJson.getJSONObject("_embedded");
                JSONObject orgUnitJson = embedded.getJSONObject("orgUnit");
                TitanOrgUnit orgUnit = user.getOrgUnit(orgUnitJson.getString("id"));
                if (orgUnit != null) {
                    TitanAlert alert = new TitanAlert(alertJson, orgUnit);
                    alerts.add(alert);
                }
            } catch (Exception e) {
                System.out.println("Failed to parse alert: " + e.getMessage());
            }
        }

        return alerts;
    }

    private void sortAlerts() {
        // sort newest first
        Collections.sort(resolvedAlerts, (a1, a2) -> a2.getCreationDate().compareTo(a1.getCreationDate()));
        Collections.sort(activeAlerts, (a1, a2) -> a2.getCreationDate().compareTo(a1.getCreationDate()));
    }


    @Override
    public List<TitanAlert> getItems() {
        // Returns a new list, so callers cannot change allAlerts. The active and resolved getters
        // below return the live lists instead.
        allAlerts.clear();
        allAlerts.addAll(resolvedAlerts);
        allAlerts.addAll(activeAlerts);
        Collections.sort(allAlerts, (a1, a2) -> a2.getCreationDate().compareTo(a1.getCreationDate()));
        return new ArrayList<>(allAlerts);
    }

    public List<TitanAlert> getActiveAlerts() {
        return activeAlerts;
    }

    /**
     * Matches by id rather than by object identity, so a separately parsed copy of an alert still
     * counts as active.
     */
    public boolean isAlertActive(TitanAlert alert) {
        for (TitanAlert a : activeAlerts) {
            if (a.getId().equals(alert.getId())) {
                return true;
            }
        }
        return false;
    }

    public List<TitanAlert> getResolvedAlerts() {
        return resolvedAlerts;
    }
    
    public TitanAlert getAlert(String id) {
        return alertMap.get(id);
    }

    public interface AlertStoreListener {
        void alertStarted(TitanAlert alert);
        void alertEnded(TitanAlert alert);
    }
}
