/*
 * Keeps a user's medical alerts in three lists, waiting, treating and discharged, loaded page by
 * page from every core the user belongs to. Each refresh or load-more goes through importOnQueue,
 * which sets a per-status in-flight flag and posts doImport onto a background HandlerThread shared
 * by all stores of the same class. That thread then blocks on a semaphore until doImport's
 * completion releases it, so imports on that thread run one after another. doImport sends one
 * request per core and collects the answers in local lists. When the number of answered cores
 * reaches the number of PagingStatus entries, it filters, merges, sorts newest first, indexes by
 * id and calls the completion, which importOnQueue forwards to the main looper.
 * refreshMedicalRequest fetches a single alert again and drops it from the active lists once it is
 * inactive or access is refused.
 */
package swipe.android.titanHst.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TMedCoreApi;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.tmed.MedicalRequestStatusType;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.user.TitanUser;

/**
 * Each status list is rebuilt inside doImport once every core has answered; alertEnded and
 * clearData are the only other methods here that change them.
 */
public class MedicalAlertsStore implements Serializable {

    private static final String TAG = "MedicalAlertsStore";

    /**
     * Number of alerts asked of each core per request. A page of exactly 20 marks that core as
     * having more, so a core holding exactly 20 alerts gets one more request, which returns 0 and
     * clears its flag.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Static map from class name to background thread, so every instance of the same class shares
     * it.
     */
    private static Map<String, PagedDataThread> threads = new HashMap<>();

    /**
     * Set true after the first completed import of that status, even if every request failed, and
     * never set back to false here.
     */
    private boolean waitingHasLoaded         = false;
    private boolean treatingHasLoaded        = false;
    private boolean dischargedHasLoaded      = false;
    /**
     * Stop a second import of the same kind and status from being queued while one is in flight;
     * they are set in importOnQueue and cleared in the doImport completion.
     */
    protected boolean isRefreshingWaiting     = false;
    protected boolean isRefreshingTreating    = false;
    protected boolean isRefreshingDischarged  = false;
    protected boolean isLoadingMoreWaiting    = false;
    protected boolean isLoadingMoreTreating   = false;
    protected boolean isLoadingMoreDischarged = false;

    /**
     * One entry per core. Its size is the number of answers doImport waits for before merging.
     */
    protected Set<PagingStatus> paging;

    /**
     * Scratch list rebuilt on every getItems call.
     */
    private List<TitanMedicalRequest> medicalRequests = new ArrayList<>();

    private List<TitanMedicalRequest> waitingMedicalRequests    = new ArrayList<>();
    private List<TitanMedicalRequest> treatingMedicalRequests   = new ArrayList<>();
    private List<TitanMedicalRequest> dischargedMedicalRequests = new ArrayList<>();

    private List<MedicalAlertsStoreListener> listeners = new ArrayList<>();

    /**
     * Index by alert id. Entries are only added or overwritten in doImport and are removed only by
     * clearData.
     */
    private Map<String, TitanMedicalRequest> medicalRequestMap = new HashMap<>();

    public final TitanUser user;

    /**
     * With a null user, paging stays empty and no thread is created here; any later import then
     * sends no request and answers straight away with getItems.
     */
    public MedicalAlertsStore(TitanUser user) {
        paging = new HashSet<>();
        this.user = user;
        if (this.user == null) {
            return;
        }
        // For example, a user with cores A and B gets two entries, each starting at offset 0 with
        // every has-more flag true.
        for (TitanCore core : user.allCores()) {
            paging.add(new PagingStatus(core));
        }

        // Threads are keyed by class name, so every store of the same class shares one queue.
        getOrCreateThread();
    }

    /**
     * Removes by equals from the waiting and treating lists only; the discharged list and the id
     * map keep the alert.
     */
    public void alertEnded(TitanMedicalRequest medicalRequest) {
        waitingMedicalRequests.remove(medicalRequest);
        treatingMedicalRequests.remove(medicalRequest);
    }

    /**
     * Fetches one alert by id from the core of its org unit and updates the object in place. The
     * callback runs after every outcome, including a failure with no body.
     */
    public void refreshMedicalRequest(TitanMedicalRequest medicalRequest, Runnable callback) {
        TMedCoreApi api = ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedCoreApi.class);
        api.getMedicalRequest(medicalRequest.getId(), (success, jsonObject) -> {
            if (success && jsonObject != null) {
                medicalRequest.update(jsonObject);
                if (!medicalRequest.isActive()) {
                    this.alertEnded(medicalRequest);
                }
            } else if (!success && jsonObject != null) {
                // Accepts the error either nested under "error" or as a top-level code and
                // message; for example, {"code":403,"message":"Forbidden"} is read from the top
                // object itself.
                JSONObject error = jsonObject.optJSONObject("error");
                if (error != null || (jsonObject.has("code") && jsonObject.has("message"))) {
                    error = error != null ? error : jsonObject;
                    // A missing code defaults to 0 and a missing message to "", so neither matches
                    // the 403 check and the alert is left as it is.
                    int code = error.optInt("code", 0);
                    String message = error.optString("message", "");

                    // If we can't access the alert anymore, consider it is not active anymore
                    if (code == 403 && (message.equals("Forbidden") || message.equals("Unauthorized access"))) {
                        medicalRequest.setActive(false);
                        this.alertEnded(medicalRequest);
                    }
                }
            }

            callback.run();
        });
    }

    /**
     * Paging offsets and has-more flags are kept, so only a refresh starts each core again from
     * offset 0.
     */
    protected void clearData() {
        medicalRequests.clear();

        waitingMedicalRequests.clear();
        treatingMedicalRequests.clear();
        dischargedMedicalRequests.clear();

        listeners.clear();

        medicalRequestMap.clear();
    }

    /**
     * Relies on counting answered cores in coresSynced. Each callback adds its core's page to the
     * local lists, and only the callback that completes the count runs the merge. A failed request
     * still counts its core as synced, so the merge goes ahead with what the other cores returned,
     * while that core's offset and has-more flag stay unchanged.
     */
    protected void doImport(boolean isLoadingMore, MedicalRequestStatusType statusType, DataUpdateCompletion dataUpdateCompletion) {
        Set<TitanCore> coresSynced = new HashSet<>();
        List<TitanMedicalRequest> waitingRequests    = new ArrayList<>();
        List<TitanMedicalRequest> treatingRequests   = new ArrayList<>();
        List<TitanMedicalRequest> dischargedRequests = new ArrayList<>();
        boolean hasPages = false;
        for (PagingStatus pageStatus : paging) {
            boolean hasMore = false;
            switch (statusType) {
                case WAITING:
                    hasMore = pageStatus.hasMoreWaitingData;
                    break;
                case TREATING:
                    hasMore = pageStatus.hasMoreTreatingData;
                    break;
                case DISCHARGED:
                    hasMore = pageStatus.hasMoreDischargedData;
                    break;
            }
            // When loading more, cores with nothing left are counted as synced without a request
            // so the count can still reach paging.size(). On refresh, every core is queried from
            // offset 0 whatever its flag says.
            if (isLoadingMore && !hasMore) {
                coresSynced.add(pageStatus.core);
                continue;
            } else {
                hasPages = true;
            }

            TMedCoreApi api = ApiCache.coreApi(pageStatus.core, TMedCoreApi.class);
            if (statusType == MedicalRequestStatusType.WAITING) {
                // Loading more uses the count already loaded from this core as the offset. For
                // example, a refresh returning 20 sets the offset to 20 with more flagged; a
                // following load-more returning 7 makes it 27 and clears the flag.
                api.getMedicalRequests((isLoadingMore? pageStatus.totalWaitingItemsLoaded : 0), PAGE_SIZE, MedicalRequestStatusType.WAITING, (success, response) -> {
                    if (success && response != null) {
                        List<TitanMedicalRequest> parsed = parseAlerts(response);
                        waitingRequests.addAll(parsed);
                        if (isLoadingMore) {
                            pageStatus.totalWaitingItemsLoaded += parsed.size();
                            pageStatus.hasMoreWaitingData = parsed.size() == PAGE_SIZE;
                        } else {
                            pageStatus.totalWaitingItemsLoaded = parsed.size();
                            pageStatus.hasMoreWaitingData = parsed.size() == PAGE_SIZE;
                        }
                    }
                    coresSynced.add(pageStatus.core);
                    // Runs once the last core answers. On load-more, the alerts already held are
                    // appended after the new pages. The list is then rebuilt, keeping only alerts
                    // the user sent or whose org unit is one where the user has medical provider
                    // permissions.
                    if (coresSynced.size() == paging.size()) {
                        if (isLoadingMore) {
                            waitingRequests.addAll(waitingMedicalRequests);
                        }
                        waitingMedicalRequests.clear();
                        for (TitanMedicalRequest medicalRequest : waitingRequests) {
                            if (!medicalRequest.getSenderId().equals(user.id) && !user.orgUnitsWithMedicalProviderPermissions().contains(medicalRequest.getOrgUnit())) {
                                continue;
                            }
                            waitingMedicalRequests.add(medicalRequest);
                        }
                        // Sorts all three lists, not only this one.
                        sortAlerts();
                        for (TitanMedicalRequest medicalRequest : waitingMedicalRequests) {
                            medicalRequestMap.put(medicalRequest.getId(), medicalRequest);
                        }

                        // The completion receives a copy of the internal list.
                        dataUpdateCompletion.dataUpdated(new ArrayList<>(getWaitingMedicalRequests()));
                    }
                });
            } else if (statusType == MedicalRequestStatusType.TREATING) {
                // Same flow as the waiting branch, using the treating offset, flag and list.
                api.getMedicalRequests((isLoadingMore? pageStatus.totalTreatingItemsLoaded : 0), PAGE_SIZE, MedicalRequestStatusType.TREATING, (success, response) -> {
                    if (success && response != null) {
                        List<TitanMedicalRequest> parsed = parseAlerts(response);
                        treatingRequests.addAll(parsed);
                        if (isLoadingMore) {
                            pageStatus.totalTreatingItemsLoaded += parsed.size();
                            pageStatus.hasMoreTreatingData = parsed.size() == PAGE_SIZE;
                        } else {
                            pageStatus.totalTreatingItemsLoaded = parsed.size();
                            pageStatus.hasMoreTreatingData = parsed.size() == PAGE_SIZE;
                        }
                    }
                    coresSynced.add(pageStatus.core);
                    if (coresSynced.size() == paging.size()) {
                        if (isLoadingMore) {
                            treatingRequests.addAll(treatingMedicalRequests);
                        }
                        treatingMedicalRequests.clear();
                        for (TitanMedicalRequest medicalRequest : treatingRequests) {
                            if (!medicalRequest.getSenderId().equals(user.id) && !user.orgUnitsWithMedicalProviderPermissions().contains(medicalRequest.getOrgUnit())) {
                                continue;
                            }
                            treatingMedicalRequests.add(medicalRequest);
                        }
                        sortAlerts();
                        for (TitanMedicalRequest medicalRequest : treatingMedicalRequests) {
                            medicalRequestMap.put(medicalRequest.getId(), medicalRequest);
                        }

                        dataUpdateCompletion.dataUpdated(new ArrayList<>(getTreatingMedicalRequests()));
                    }
                });
            } else if (statusType == MedicalRequestStatusType.DISCHARGED) {
                // Same flow as the waiting branch, using the discharged offset, flag and list.
                api.getMedicalRequests((isLoadingMore? pageStatus.totalDischargedItemsLoaded : 0), PAGE_SIZE, MedicalRequestStatusType.DISCHARGED, (success, response) -> {
                    if (success && response != null) {
                        List<TitanMedicalRequest> parsed = parseAlerts(response);
                        dischargedRequests.addAll(parsed);
                        if (isLoadingMore) {
                            pageStatus.totalDischargedItemsLoaded += parsed.size();
                            pageStatus.hasMoreDischargedData = parsed.size() == PAGE_SIZE;
                        } else {
                            pageStatus.totalDischargedItemsLoaded = parsed.size();
                            pageStatus.hasMoreDischargedData = parsed.size() == PAGE_SIZE;
                        }
                    }
                    coresSynced.add(pageStatus.core);
                    if (coresSynced.size() == paging.size()) {
                        if (isLoadingMore) {
                            dischargedRequests.addAll(dischargedMedicalRequests);
                        }
                        dischargedMedicalRequests.clear();
                        for (TitanMedicalRequest medicalRequest : dischargedRequests) {
                            if (!medicalRequest.getSenderId().equals(user.id) && !user.orgUnitsWithMedicalProviderPermissions().contains(medicalRequest.getOrgUnit())) {
                                continue;
                            }
                            dischargedMedicalRequests.add(medicalRequest);
                        }
                        sortAlerts();
                        for (TitanMedicalRequest medicalRequest : dischargedMedicalRequests) {
                            medicalRequestMap.put(medicalRequest.getId(), medicalRequest);
                        }

                        dataUpdateCompletion.dataUpdated(new ArrayList<>(getDischargedMedicalRequests()));
                    }
                });
            }
        }
        // When no core has more data or there is no core, no request is sent, so the completion is
        // called right away with the combined list. Its release then comes before the acquire in
        // importOnQueue, which therefore returns at once.
        if (!hasPages) {
            dataUpdateCompletion.dataUpdated(getItems());
        }
    }

    /**
     * Returns an empty list when "alerts" is missing. Each item needs _embedded.orgUnit.id, and
     * items whose org unit the user does not know are dropped silently. Items that throw while
     * parsing are printed and skipped, so one bad item does not lose the rest of the page.
     */
    private List<TitanMedicalRequest> parseAlerts(JSONObject json) {
        List<TitanMedicalRequest> result = new ArrayList<>();
        JSONArray jsonArray = json.optJSONArray("alerts");
        if (jsonArray == null) {
            return result;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonMedicalAlert = jsonArray.getJSONObject(i);
                JSONObject jsonOrgUnit = jsonMedicalAlert.getJSONObject("_embedded").getJSONObject("orgUnit");
                TitanOrgUnit orgUnit = user.getOrgUnit(jsonOrgUnit.getString("id"));
                if (orgUnit != null) {
                    TitanMedicalRequest medicalRequest = new TitanMedicalRequest(jsonMedicalAlert, orgUnit);
                    result.add(medicalRequest);
                }
            } catch (Exception exception) {
                System.out.println("Failed to parse alert: " + exception.getMessage());
            }
        }
        return result;
    }

    /**
     * Comparing o2 to o1 gives descending order, newest creation date first.
     */
    private void sortAlerts() {
        Collections.sort(waitingMedicalRequests,    (o1, o2) -> o2.getCreationDate().compareTo(o1.getCreationDate()));
        Collections.sort(treatingMedicalRequests,   (o1, o2) -> o2.getCreationDate().compareTo(o1.getCreationDate()));
        Collections.sort(dischargedMedicalRequests, (o1, o2) -> o2.getCreationDate().compareTo(o1.getCreationDate()));
    }

    /**
     * True if any core still has more pages for the status; false when there are no cores.
     */
    public boolean hasMoreToLoad(MedicalRequestStatusType statusType) {
        for (PagingStatus pageStatus : paging) {
            switch (statusType) {
                case WAITING:
                    if (pageStatus.hasMoreWaitingData) return true;
                    break;
                case TREATING:
                    if (pageStatus.hasMoreTreatingData) return true;
                    break;
                case DISCHARGED:
                    if (pageStatus.hasMoreDischargedData) return true;
                    break;
            }
        }
        return false;
    }

    /**
     * Refreshes start every core from offset 0 and replace the status list with what comes back.
     */
    public void refreshWaiting(DataUpdateCompletion dataUpdateCompletion) {
        importOnQueue(false, MedicalRequestStatusType.WAITING, dataUpdateCompletion);
    }

    public void refreshTreating(DataUpdateCompletion dataUpdateCompletion) {
        importOnQueue(false, MedicalRequestStatusType.TREATING, dataUpdateCompletion);
    }

    public void refreshDischarged(DataUpdateCompletion dataUpdateCompletion) {
        importOnQueue(false, MedicalRequestStatusType.DISCHARGED, dataUpdateCompletion);
    }

    /**
     * Load-more calls continue each core from its own offset and keep the alerts already held.
     */
    public void loadMoreWaiting(DataUpdateCompletion dataUpdateCompletion) {
        importOnQueue(true, MedicalRequestStatusType.WAITING, dataUpdateCompletion);
    }

    public void loadMoreTreating(DataUpdateCompletion dataUpdateCompletion) {
        importOnQueue(true, MedicalRequestStatusType.TREATING, dataUpdateCompletion);
    }

    public void loadMoreDischarged(DataUpdateCompletion dataUpdateCompletion) {
        importOnQueue(true, MedicalRequestStatusType.DISCHARGED, dataUpdateCompletion);
    }

    /**
     * Keyed by runtime class name, so a subclass gets its own thread. The HandlerThread is only
     * created here and is started later by importOnQueue.
     */
    private PagedDataThread getOrCreateThread() {
        String className = getClass().getName();
        PagedDataThread thread = threads.get(getClass().getName());
        if (thread == null) {
            thread = new PagedDataThread(className);
            threads.put(className, thread);
        }
        return thread;
    }

    protected void importOnQueue(boolean isLoadingMore, MedicalRequestStatusType statusType, DataUpdateCompletion dataUpdateCompletion) {
        PagedDataThread thread = getOrCreateThread();
        // The first import starts the HandlerThread and binds a Handler to its looper; getLooper
        // waits until that looper is ready.
        if (thread.handler == null) {
            thread.handlerThread.start();
            thread.handler = new Handler(thread.handlerThread.getLooper());
        }

        // For example, a waiting refresh requested while another waiting refresh is running gives
        // false. One requested while only a waiting load-more is running gives true, so both are
        // queued and run one after the other.
        boolean shouldImport = false;
        switch (statusType) {
            case WAITING:
                shouldImport = isLoadingMore && !isLoadingMoreWaiting || !isLoadingMore && !isRefreshingWaiting;
                if (isLoadingMore && shouldImport) {
                    isLoadingMoreWaiting = true;
                } else {
                    if (shouldImport) {
                        isRefreshingWaiting = true;
                    }
                }
                break;
            case TREATING:
                shouldImport = isLoadingMore && !isLoadingMoreTreating || !isLoadingMore && !isRefreshingTreating;
                if (isLoadingMore && shouldImport) {
                    isLoadingMoreTreating = true;
                } else {
                    if (shouldImport) {
                        isRefreshingTreating = true;
                    }
                }
                break;
            case DISCHARGED:
                shouldImport = isLoadingMore && !isLoadingMoreDischarged || !isLoadingMore && !isRefreshingDischarged;
                if (isLoadingMore && shouldImport) {
                    isLoadingMoreDischarged = true;
                } else {
                    if (shouldImport) {
                        isRefreshingDischarged = true;
                    }
                }
                break;
        }
        // The posted task calls doImport and then waits on the semaphore. The queue moves on to
        // the next posted task only once the completion below has released it.
        if (shouldImport) {
            thread.handler.post(() -> {
                doImport(isLoadingMore, statusType, data -> {
                    if (dataUpdateCompletion != null) {
                        // Only the caller's completion is moved to the main looper. The flags
                        // below are cleared on whichever thread invoked this completion.
                        new Handler(Looper.getMainLooper()).post(() -> dataUpdateCompletion.dataUpdated(data));
                    }

                    switch (statusType) {
                        case WAITING:
                            if (isLoadingMore) {
                                isLoadingMoreWaiting = false;
                            } else {
                                isRefreshingWaiting = false;
                            }
                            waitingHasLoaded = true;
                            break;
                        case TREATING:
                            if (isLoadingMore) {
                                isLoadingMoreTreating = false;
                            } else {
                                isRefreshingTreating = false;
                            }
                            treatingHasLoaded = true;
                            break;
                        case DISCHARGED:
                            if (isLoadingMore) {
                                isLoadingMoreDischarged = false;
                            } else {
                                isRefreshingDischarged = false;
                            }
                            dischargedHasLoaded = true;
                            break;
                    }
                    // Each release here pairs with the acquire in the posted task. If it comes
                    // first, the permit is held and that acquire returns at once.
                    thread.semaphore.release();
                });
                // Block the queue until this import has completed
                thread.semaphore.acquireUninterruptibly();
            });
        } else {
            // A skipped import still answers the caller, after anything already queued, but with
            // the combined list from getItems rather than the list for one status. getItems runs
            // when the main looper handles the post.
            if (dataUpdateCompletion != null) {
                thread.handler.post(() -> new Handler(Looper.getMainLooper()).post(() -> dataUpdateCompletion.dataUpdated(getItems())));
            }
        }
    }

    /**
     * Rebuilds the shared scratch list from all three lists, sorts it newest first and returns a
     * new copy, so callers can change the result without touching the store.
     */
    public List<TitanMedicalRequest> getItems() {
        medicalRequests.clear();
        medicalRequests.addAll(waitingMedicalRequests);
        medicalRequests.addAll(treatingMedicalRequests);
        medicalRequests.addAll(dischargedMedicalRequests);
        Collections.sort(medicalRequests, (o1, o2) -> o2.getCreationDate().compareTo(o1.getCreationDate()));
        return new ArrayList<>(medicalRequests);
    }

    /**
     * These getters return the internal lists themselves, so changes made by callers change the
     * store.
     */
    public List<TitanMedicalRequest> getWaitingMedicalRequests() {
        return waitingMedicalRequests;
    }

    public List<TitanMedicalRequest> getTreatingMedicalRequests() {
        return treatingMedicalRequests;
    }

    public List<TitanMedicalRequest> getDischargedMedicalRequests() {
        return dischargedMedicalRequests;
    }

    /**
     * Matches by id, not equals, and only in the waiting and treating lists; discharged alerts and
     * alerts never loaded count as inactive.
     */
    public boolean isAlertActive(TitanMedicalRequest medicalRequest) {
        for (TitanMedicalRequest titanMedicalRequest : waitingMedicalRequests) {
            if (titanMedicalRequest.getId().equals(medicalRequest.getId())) {
                return true;
            }
        }
        for (TitanMedicalRequest titanMedicalRequest : treatingMedicalRequests) {
            if (titanMedicalRequest.getId().equals(medicalRequest.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for ids never loaded by doImport, or for any id after clearData.
     */
    public TitanMedicalRequest getMedicalRequest(String medicalRequestId) {
        return medicalRequestMap.get(medicalRequestId);
    }

    public boolean hasLoadedWaitingItems() {
        return waitingHasLoaded;
    }

    public boolean hasLoadedTreatingItems() {
        return treatingHasLoaded;
    }

    public boolean hasLoadedDischargedItems() {
        return dischargedHasLoaded;
    }

    /**
     * True while any status refresh is in flight; load-more flags are not considered.
     */
    public boolean isRefreshing() {
        return isRefreshingTreating || isRefreshingWaiting || isRefreshingDischarged;
    }

    /**
     * Per-core paging state. The flags start true, so a load-more before any refresh asks each
     * core from offset 0.
     */
    public class PagingStatus implements Serializable {
        public final TitanCore core;
        public int totalWaitingItemsLoaded    = 0;
        public int totalDischargedItemsLoaded = 0;
        public int totalTreatingItemsLoaded   = 0;
        public boolean hasMoreWaitingData    = true;
        public boolean hasMoreTreatingData   = true;
        public boolean hasMoreDischargedData = true;

        public PagingStatus(TitanCore core) {
            this.core = core;
        }

        /**
         * Hash and equality use only the core, so the paging set holds at most one entry per core.
         */
        @Override
        public int hashCode() {
            return core.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PagingStatus)) {
                return false;
            }
            return ((PagingStatus) obj).core.equals(this.core);
        }
    }

    /**
     * The semaphore starts with no permits, so each acquire waits for a release. The handler stays
     * null until importOnQueue starts the thread.
     */
    private static class PagedDataThread {
        private Semaphore semaphore = new Semaphore(0);
        private HandlerThread handlerThread;
        private Handler handler;
        /**
         * Priority 0 is Android's default thread priority.
         */
        PagedDataThread(String tag) {
            handlerThread = new HandlerThread(tag, 0);
        }
    }

    public interface MedicalAlertsStoreListener {
        void alertStarted(TitanMedicalRequest medicalRequest);
        void alertEnded(TitanMedicalRequest medicalRequest);
    }

    /**
     * Given a list of alerts; through importOnQueue it is called on the main looper.
     */
    public interface DataUpdateCompletion {
        void dataUpdated(List<TitanMedicalRequest> data);
    }
}
