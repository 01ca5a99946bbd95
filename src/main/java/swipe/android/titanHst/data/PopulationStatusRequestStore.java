/*
 * Keeps a paged list of population status requests plus a separate list of currently active ones,
 * both filled from the user's cores through PopulationStatusApi. doImport starts one paged fetch
 * per paging entry and, on a fresh import, one active-request fetch per relevant core. Shared sets
 * of finished cores count the callbacks, and the callback that completes the last outstanding
 * fetch swaps the collected results into allRequests and activeRequests, sorts them and reports
 * through the completion. The store also sends requests and responses, picks out active requests
 * the user can act on, and looks requests up by id.
 */
package swipe.android.titanHst.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PopulationStatusApi;
import swipe.android.titanHst.model.PagingStatus;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class PopulationStatusRequestStore extends PagedDataStore<TitanPopulationStatusRequest> implements Serializable {

    /**
     * Page size asked of each core; a page that comes back with exactly this many items is taken
     * to mean more may follow.
     */
    private final static int PAGE_SIZE = 20;

    /**
     * Every loaded request across cores, kept newest first by sortStatusRequests; getItems hands
     * out a copy of it.
     */
    private List<TitanPopulationStatusRequest> allRequests = new ArrayList<>();
    /**
     * Requests reported as active by each core; refilled only on a fresh import, and returned by
     * getActiveRequests as the live list, not a copy.
     */
    private List<TitanPopulationStatusRequest> activeRequests = new ArrayList<>();

    public PopulationStatusRequestStore(TitanUser user) {
        super(user, true);
    }

    /**
     * Only memberships whose role sends population status requests pass this filter; roles that
     * only receive requests are left out here, though statusRequestCores still includes their
     * cores for the active-request fetch.
     */
    @Override
    protected boolean filterMembershipForPaging(TitanMembership membership) {
        return (membership.role.sendsPopulationStatusRequests);
    }

    /**
     * Sends one status request per org unit in the map, with that unit's roles, through the API of
     * the unit's core. Each callback records its unit as finished; when the finished count reaches
     * the map's size the store refreshes and reports success if at least one unit succeeded. For
     * example, three units with two successes give true after the third callback. An empty map
     * sends nothing and never calls the completion.
     */
    public void updateStatusRequests(Map<TitanOrgUnit, Set<TitanRole>> statusRequestMap, final SendStatusRequestCompletion completion) {
        final Set<TitanOrgUnit> successes = new HashSet<>();
        final Set<TitanOrgUnit> finishedOrgUnits = new HashSet<>();

        for (Map.Entry<TitanOrgUnit, Set<TitanRole>> entry : statusRequestMap.entrySet()) {
            final TitanOrgUnit orgUnit = entry.getKey();
            ApiCache.coreApi(orgUnit.core, PopulationStatusApi.class)
                    .sendPopulationStatusRequest(orgUnit, entry.getValue(), (success, response) -> {
                        finishedOrgUnits.add(orgUnit);
                        if (success) {
                            successes.add(orgUnit);
                        }

                        if (finishedOrgUnits.size() == statusRequestMap.keySet().size()) {
                            refresh(items -> completion.finishedSendingStatusRequest(successes.size() > 0));
                        }
                    });
        }
    }

    /**
     * Sends the user's response to a request through the API of the request's core. The
     * completion's second flag is true only on a failure whose response message contains
     * "inactive", so callers can tell that case from any other failure; a null response counts as
     * an ordinary failure.
     */
    public void sendStatus(TitanPopulationStatus status, TitanLocation location, String note, String activeIncidentsNumber, TitanPopulationStatusRequest request, SendStatusResponseCompletion completion) {
        ApiCache.coreApi(request.orgUnit.core, PopulationStatusApi.class)
                .sendPopulationStatus(status, location, note, activeIncidentsNumber, request, (success, response) -> {
                    if (success) {
                        completion.statusResponseSent(true, false);
                    } else {
                        if (response != null && response.optString("message").contains("inactive")) {
                            completion.statusResponseSent(false, true);
                        } else {
                            completion.statusResponseSent(false, false);
                        }

                    }
                });
    }

    @Override
    protected void clearData() {
        allRequests.clear();
        activeRequests.clear();
    }

    /**
     * Loads one page per paging entry, starting at 0 on a fresh import or at the entry's
     * totalItemsLoaded when importingNextResults is true, in which case entries with no more data
     * are skipped. A fresh import also fetches active requests from every core in
     * statusRequestCores. Results gather in newRequests and newActiveRequests until the completion
     * check in either callback passes, at which point the stored lists are replaced.
     */
    @Override
    protected void doImport(final boolean importingNextResults, final DataUpdateCompletion<TitanPopulationStatusRequest> completion) {
        final Set<TitanCore> finishedCores = new HashSet<>();
        final Set<TitanCore> finishedActiveCores = new HashSet<>();
        final Set<TitanCore> cores = statusRequestCores();
        final List<TitanPopulationStatusRequest> newRequests = new ArrayList<>();
        final List<TitanPopulationStatusRequest> newActiveRequests = new ArrayList<>();
        boolean requestSent = false;

        for (final PagingStatus status : paging) {
            // Skipped entries still count as finished in the else branch below, so the finished
            // count can reach paging.size().
            if (!importingNextResults || status.hasMoreData) {
                int startIndex = 0;
                if (importingNextResults) {
                    startIndex = status.totalItemsLoaded;
                }

                ApiCache.coreApi(status.core, PopulationStatusApi.class)
                        .getPopulationStatusRequests(startIndex, PAGE_SIZE, (success, response) -> {
                            if (success && response != null) {
                                List<TitanPopulationStatusRequest> statusRequests = parseStatusRequests(response);
                                newRequests.addAll(statusRequests);

                                // hasMoreData turns false once a page comes back short: 20 items
                                // of 20 keeps it true, 7 items ends paging for that core. A failed
                                // fetch leaves the entry's counters unchanged.
                                if (importingNextResults) {
                                    status.totalItemsLoaded += statusRequests.size();
                                    status.hasMoreData = (statusRequests.size() == PAGE_SIZE);
                                } else {
                                    status.totalItemsLoaded = statusRequests.size();
                                    status.hasMoreData = (statusRequests.size() == PAGE_SIZE);
                                }
                            }
                            finishedCores.add(status.core);

                            // On a next-page load only the paged fetches are awaited; on a fresh
                            // import the active fetches must also be done, since either kind of
                            // callback may arrive last.
                            if (finishedCores.size() == paging.size() && (importingNextResults || finishedActiveCores.size() == cores.size())) {
                                if (importingNextResults) {
                                    // Next-page results are added to the requests already loaded
                                    // rather than replacing them; the sort below restores
                                    // newest-first order.
                                    newRequests.addAll(allRequests);
                                } else {
                                    activeRequests.clear();
                                    activeRequests.addAll(newActiveRequests);
                                }

                                allRequests.clear();
                                allRequests.addAll(newRequests);
                                sortStatusRequests();
                                completion.dataUpdated(getItems());
                            }
                        });
                requestSent = true;
            } else {
                finishedCores.add(status.core);
            }
        }

        if (!importingNextResults) {
            for (final TitanCore core : cores) {
                ApiCache.coreApi(core, PopulationStatusApi.class)
                        .getActivePopulationStatusRequests((success, response) -> {
                            if (success && response != null) {
                                List<TitanPopulationStatusRequest> statusRequests = parseStatusRequests(response);
                                newActiveRequests.addAll(statusRequests);
                            }
                            finishedActiveCores.add(core);

                            // Same completion check as in the paged callback, so whichever of the
                            // two kinds of fetch finishes last stores the results.
                            if (finishedCores.size() == paging.size() && finishedActiveCores.size() == cores.size()) {
                                allRequests.clear();
                                allRequests.addAll(newRequests);
                                activeRequests.clear();
                                activeRequests.addAll(newActiveRequests);
                                sortStatusRequests();
                                completion.dataUpdated(getItems());
                            }
                        });
                requestSent = true;
            }
        }

        // With no fetch sent, for example when every paging entry has no more data on a next-page
        // load, callers still get a completion with the unchanged items.
        if (!requestSent) {
            completion.dataUpdated(getItems());
        }
    }

    /**
     * Gathers the cores of memberships whose role either sends or receives status requests; as a
     * set, a core shared by several memberships is queried once.
     */
    private Set<TitanCore> statusRequestCores() {
        Set<TitanCore> cores = new HashSet<>();
        for (TitanMembership membership : user.memberships) {
            if (membership.role.sendsPopulationStatusRequests || membership.role.receivesPopulationStatusRequests) {
                cores.add(membership.orgUnit.core);
            }
        }

        return cores;
    }

    /**
     * A missing statusRequests array gives an empty list; an element that throws is logged and one
     * whose org unit the user lacks is dropped, without stopping the loop.
     */
    private List<TitanPopulationStatusRequest> parseStatusRequests(JSONObject response) {
        List<TitanPopulationStatusRequest> statusRequests = new ArrayList<>();
        JSONArray statusRequestsJson = response.optJSONArray("statusRequests");
        if (statusRequestsJson == null) {
            return statusRequests;
        }

        for (int i = 0; i < statusRequestsJson.length(); i++) {
            try {
                JSONObject requestJson = statusRequestsJson.getJSONObject(i);
                TitanPopulationStatusRequest populationStatusRequest = parseStatusRequest(requestJson);

                if (populationStatusRequest != null) {
                    statusRequests.add(populationStatusRequest);
                }
            } catch (Exception e) {
                System.out.println("Failed to parse population status request: " + e.getMessage());
            }
        }

        return statusRequests;
    }

    /**
     * Builds a request only when its embedded orgUnit id matches one of the user's org units; a
     * missing field or unknown unit returns null.
     */
    public TitanPopulationStatusRequest parseStatusRequest(JSONObject json) {
        try {
            JSONObject embedded = json.getJSONObject("_embedded");
            JSONObject orgUnitJson = embedded.getJSONObject("orgUnit");
            TitanOrgUnit orgUnit = user.getOrgUnit(orgUnitJson.getString("id"));

            if (orgUnit != null) {
                return new TitanPopulationStatusRequest(json, orgUnit);
            }
        } catch (Exception e) {
            System.out.println("Failed to parse population status request: " + e.getMessage());
        }

        return null;
    }

    private void sortStatusRequests() {
        // Compares o2 to o1 so the newest creationDate comes first.
        Collections.sort(allRequests, (o1, o2) -> o2.creationDate.compareTo(o1.creationDate));
    }

    @Override
    public List<TitanPopulationStatusRequest> getItems() {
        return new ArrayList<>(allRequests);
    }

    public List<TitanPopulationStatusRequest> getActiveRequests() {
        return activeRequests;
    }

    /**
     * Keeps active requests where the user holds a sending role in the request's org unit and the
     * request carries at least one role.
     */
    public List<TitanPopulationStatusRequest> getActionableRequests() {
        List<TitanPopulationStatusRequest> actionableRequests = new ArrayList<>();
        for (TitanPopulationStatusRequest request : activeRequests) {
            if (canSendStatusRequestsInOrgUnit(request) && request.getRoles().size() > 0) {
                actionableRequests.add(request);
            }
        }

        return actionableRequests;
    }

    private boolean canSendStatusRequestsInOrgUnit(TitanPopulationStatusRequest request) {
        List<TitanMembership> memberships = user.getMemberships(request.orgUnit);

        if (memberships == null) {
            return false;
        }

        for (TitanMembership membership : memberships) {
            if (membership.role.sendsPopulationStatusRequests) {
                return true;
            }
        }

        return false;
    }

    public TitanPopulationStatusRequest getStatusRequest(String requestId) {
        for (TitanPopulationStatusRequest request : allRequests) {
            if (request.id.equals(requestId)) {
                return request;
            }
        }

        return null;
    }

    /**
     * True when any active request has a locally stored response whose status requires a location;
     * a null context gives false.
     */
    public boolean hasRespondedToAnyActiveStatusRequestForLocation(Context context) {
        if (context == null) {
            return false;
        }

        for (TitanPopulationStatusRequest request : activeRequests) {
            TitanPopulationStatus localStatus = TitanUtils.getLocalStatusResponse(context, request);
            if (localStatus != null && localStatus.isLocationRequired()) {
                return true;
            }
        }

        return false;
    }

    /**
     * With a non-null context, true whenever any active request is held; the context is not
     * otherwise read here.
     */
    public boolean hasActiveStatusRequestToRespondTo(Context context) {
        if (context == null) {
            return false;
        }

        if (activeRequests.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public interface SendStatusRequestCompletion {
        void finishedSendingStatusRequest(boolean success);
    }

    public interface SendStatusResponseCompletion {
        /**
         * success is true when the response was sent; fail is true only for the "inactive" failure
         * checked in sendStatus.
         */
        void statusResponseSent(boolean success, boolean fail);
    }
}
