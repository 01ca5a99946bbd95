/*
 * Keeps the poll requests visible to a user. It holds two lists: a paged list of all requests
 * fetched from each core in the base class's paging statuses, and a separate list of active
 * requests. doImport, which overrides the base class's import step, issues one paged request per
 * core. On a full refresh it also issues one active-requests call per polling core. It publishes
 * the merged result only when the last expected callback arrives, tracking arrivals in sets that
 * the callbacks share. allPollRequests is sorted newest first before being handed out. The store
 * also sends a new poll to several org units under one generated id, and sends a user's reply to a
 * poll.
 */
package swipe.android.titanHst.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PollApi;
import swipe.android.titanHst.model.PagingStatus;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.polling.TitanPollChoice;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.model.user.TitanUser;

public class PollRequestStore extends PagedDataStore<TitanPollRequest> implements Serializable {

    /**
     * Number of poll requests asked for per core and page. A full page means that core may have
     * more.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Every loaded request, sorted by creation date with the newest first after each import.
     */
    private List<TitanPollRequest> allPollRequests = new ArrayList<>();
    /**
     * Requests returned by the active-requests calls. This list is replaced only on a full
     * refresh.
     */
    private List<TitanPollRequest> activePollRequests = new ArrayList<>();

    public PollRequestStore(TitanUser user) {
        super(user, true);
    }

    @Override
    protected boolean filterMembershipForPaging(TitanMembership membership) {
        return membership.role.canSendPolls;
    }

    public interface SendPollRequestCompletion {
        void finishedSendingPollRequest(boolean anySucceeded);
    }

    /**
     * Sends one request per org unit, all sharing one random poll id, each carrying that unit's
     * roles. When the callback count reaches the number of org units, the store refreshes and then
     * reports whether at least one send succeeded; for example, 3 units with 1 success gives true.
     * An empty map sends nothing and never calls the completion.
     */
    public void sendPollRequest(Map<TitanOrgUnit, Set<TitanRole>> requests, String text, List<TitanPollChoice> choices, boolean allowMultiple, boolean isAnonymous, SendPollRequestCompletion completion) {
        Set<TitanOrgUnit> successOrgUnits = new HashSet<>();
        Set<TitanOrgUnit> processedOrgUnits = new HashSet<>();

        // Generated once, outside the loop, so every org unit receives the same poll id.
        String pollId = UUID.randomUUID().toString();
        for (Map.Entry<TitanOrgUnit, Set<TitanRole>> reportPair : requests.entrySet()) {
            TitanOrgUnit orgUnit = reportPair.getKey();
            ApiCache.<PollApi>coreApi(orgUnit.core, PollApi.class)
                    .sendPollRequest(new TitanPollRequest(pollId, text, allowMultiple, isAnonymous, orgUnit, reportPair.getValue(), choices), (success, resp) -> {
                        processedOrgUnits.add(orgUnit);
                        if (success) successOrgUnits.add(orgUnit);

                        // Counts processed units rather than successes, so failed sends still let
                        // the final refresh run.
                        if (processedOrgUnits.size() == requests.keySet().size()) {
                            refresh(updatedRequests -> completion.finishedSendingPollRequest(successOrgUnits.size() > 0));
                        }
                    });
        }
    }

    public interface SendPollResponseCompletion {
        void pollResponseSent(boolean success, boolean pollClosed);
    }

    /**
     * Reports one of three outcomes: the reply was sent; it was rejected with a server message
     * containing "inactive", reported as pollClosed true; or some other failure.
     */
    public void sendPollResponse(List<TitanPollChoice> selectedChoices, TitanLocation location, String comment, TitanPollRequest pollRequest, SendPollResponseCompletion completion) {

        ApiCache.<PollApi>coreApi(pollRequest.orgUnit.core, PollApi.class)
                .sendPollResponse(selectedChoices, location, comment, pollRequest, (success, resp) -> {
                    if (success) {
                        completion.pollResponseSent(true, false);
                    } else if (resp != null &&
                            resp.optString("message").contains("inactive")) {
                        completion.pollResponseSent(false, true);
                    } else {
                        completion.pollResponseSent(false, false);
                    }
                });
    }

    @Override
    protected void clearData() {
        allPollRequests.clear();
        activePollRequests.clear();
    }

    @Override
    protected void doImport(boolean appending, DataUpdateCompletion<TitanPollRequest> completion) {
        // Cores whose active-requests callback has arrived.
        Set<TitanCore> activeCores = new HashSet<>();
        // Cores whose paged callback has arrived, or that had nothing left to load. Compared
        // against paging.size() to detect the end.
        Set<TitanCore> deactivecores = new HashSet<>();

        // Cores where the user can send or receive polls; each of these gets an active-requests
        // call.
        Set<TitanCore> cores = pollRequestCores();
        ArrayList<TitanPollRequest> requests = new ArrayList<>();
        ArrayList<TitanPollRequest> activeRequests = new ArrayList<>();

        // Stays false only when appending and no core has more data. In that case the current
        // items are sent at once below.
        boolean needsUpdate = false;

        for(final PagingStatus status : paging) {
            // A refresh fetches every core, while appending skips cores whose last page was short.
            if (!appending || status.hasMoreData) {
                needsUpdate = true;
                // For example, a core with 40 loaded asks for offset 40 and 20 items when
                // appending.
                int startIndex = appending ? status.totalItemsLoaded : 0;
                ApiCache.<PollApi>coreApi(status.core, PollApi.class)
                        .getPollRequests(startIndex, PAGE_SIZE, (success, object) -> {
                            if (success && object != null) {
                                List<TitanPollRequest> parsedRequests = parsePollRequests(object);
                                requests.addAll(parsedRequests);
                                JSONArray page = object.optJSONArray("polls");
                                // Counts raw entries in the polls array, not parsed requests, so
                                // entries that were skipped still advance the offset.
                                int pageCount = page == null ? 0 : page.length();
                                if (appending) {
                                    status.totalItemsLoaded += pageCount;
                                } else {
                                    status.totalItemsLoaded = pageCount;
                                }
                                // A page of exactly 20 means more may follow; a page of 7 ends
                                // paging for this core.
                                status.hasMoreData = pageCount == PAGE_SIZE;
                            }
                            // Added even when the request failed, so that core still counts toward
                            // the final publish.
                            deactivecores.add(status.core);
                            if (deactivecores.size() == paging.size() &&
                                    // When not appending, also wait for the active poll requests of every core.
                                    (appending ||  activeCores.size() == cores.size())) {

                                // Appending keeps the earlier requests by adding them after the
                                // new page. On a refresh this branch runs only once every active
                                // callback is in, so the active list can be replaced here too.
                                if (appending) {
                                    requests.addAll(allPollRequests);
                                } else {
                                    activePollRequests.clear();
                                    activePollRequests.addAll(activeRequests);
                                }
                                allPollRequests.clear();
                                allPollRequests.addAll(requests);
                                sortPollRequests();
                                completion.dataUpdated(getItems());
                            }
                        });
            } else {
                // nothing more to load for this core
                deactivecores.add(status.core);
            }
        }

        // Active requests are reloaded only on a full refresh; appending keeps the existing active
        // list.
        if (!appending) {
            for (TitanCore core : cores) {
                needsUpdate = true;
                ApiCache.<PollApi>coreApi(core, PollApi.class)
                        .getActivePollRequests((success, object) -> {

                            if (success && object != null) {
                                List<TitanPollRequest> parsedRequests = parsePollRequests(object);
                                activeRequests.addAll(parsedRequests);
                            }

                            activeCores.add(core);

                            // Uses the same end condition as the paged callback, so whichever kind
                            // of callback finishes last does the publishing.
                            if (deactivecores.size() == paging.size() &&
                                    activeCores.size() == cores.size()) {
                                allPollRequests.clear();
                                allPollRequests.addAll(requests);
                                activePollRequests.clear();
                                activePollRequests.addAll(activeRequests);
                                sortPollRequests();
                                completion.dataUpdated(getItems());
                            }
                        });
            }
        }

        if (!needsUpdate) { // we already have all of the records, go ahead and send it. Otherwise we wait for it.
            completion.dataUpdated(getItems());
        }
    }

    /**
     * Uses a set so each core is asked only once, even when the user holds several memberships on
     * it.
     */
    private Set<TitanCore> pollRequestCores() {
        Set<TitanCore> cores = new HashSet<>();
        for (TitanMembership membership : user.memberships) {
            if (membership.role.canSendPolls ||
                    membership.role.canReceivePolls) {
                cores.add(membership.orgUnit.core);
            }
        }
        return cores;
    }

    /**
     * A missing polls array gives an empty list. Entries that throw, or that belong to org units
     * the user does not have, are left out.
     */
    public List<TitanPollRequest> parsePollRequests(JSONObject object) {
        List<TitanPollRequest> requests = new ArrayList<>();
        JSONArray content;
        content = object.optJSONArray("polls");

        if (content == null) {
            return requests;
        }
        for (int i = 0; i < content.length(); i++) {
            try {
                JSONObject reportObject = content.getJSONObject(i);
                TitanPollRequest pollRequest = parsePollRequest(reportObject);
                if (pollRequest != null) {
                    requests.add(pollRequest);
                }
            } catch (Exception ex) {
                System.out.println("Failed to parse poll request: " + ex.getMessage());
            }
        }
        return requests;
    }

    /**
     * Returns null when the org unit id is not one of the user's, or when parsing throws.
     */
    public TitanPollRequest parsePollRequest(JSONObject object) {

        try {
            JSONObject org = object.getJSONObject("orgUnit");
            TitanOrgUnit orgUnit = user.getOrgUnit(org.getString("id"));
            if (orgUnit != null) {  // skip poll requests from org units the user doesn't know
                return new TitanPollRequest(object, orgUnit);
            }

        } catch (Exception ex) {
            System.out.println("Failed to parse poll request: " + ex.getMessage());
        }
        return null;
    }

    private void sortPollRequests() {
        // Comparing p2 to p1 gives descending creation dates, so the newest request comes first.
        Collections.sort(allPollRequests, (p1, p2) -> {
            return p2.creationDate.compareTo(p1.creationDate);
        });
    }

    @Override
    public List<TitanPollRequest> getItems() {
        // Returns a new list, so changes a caller makes to it do not reach the stored list.
        return new ArrayList<>(allPollRequests);
    }

    public List<TitanPollRequest> getActiveRequests() {

        // Returns the store's own list, which the next refresh clears and refills in place.
        return activePollRequests;
    }

    /**
     * An active request counts as actionable if the user can send polls in its org unit and it has
     * at least one role. Otherwise it counts only if the user has not replied to it.
     */
    public List<TitanPollRequest> getActionableRequests() {
        List<TitanPollRequest> actionableItems = new ArrayList<>();
        for (TitanPollRequest activePollRequest : activePollRequests) {
            if (canSendPollRequestsInOrgUnit(activePollRequest) &&
                    activePollRequest.getRoles().size() > 0) {
                actionableItems.add(activePollRequest);
            } else if ( ! activePollRequest.replied) {
                actionableItems.add(activePollRequest);
            }
        }

        return  actionableItems;
    }

    /**
     * True when any of the user's memberships in the request's org unit has a role that can send
     * polls. A null membership list gives false.
     */
    private boolean canSendPollRequestsInOrgUnit(TitanPollRequest activePollRequest) {
        List<TitanMembership> memberships = user.getMemberships(activePollRequest.orgUnit);
        if (memberships == null) {
            return false;
        }

        for (TitanMembership membership : memberships) {

            if (membership.role.canSendPolls) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches all loaded requests in order for a matching id, and returns null if none matches.
     */
    public TitanPollRequest getPollRequest(String id) {
        for (TitanPollRequest request : allPollRequests) {
            if (request.id.equals(id)) {
                return request;
            }
        }
        return null;
    }

}
