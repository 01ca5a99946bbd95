/*
 * Loads zone population-density notifications for each of a user's accounts in pages of 20 and
 * keeps them as one combined list. Refresh and load-more calls go through importOnQueue, which
 * posts work to a HandlerThread shared per class name in a static map; each posted task blocks on
 * a semaphore until its import completes, so imports run one after another. doImport sends one
 * request per account, with a PagingStatus per account tracking its page and whether more data
 * exists, and merges the results once every account has replied. Callbacks are delivered on the
 * main looper; when an import of the same kind is already running, the caller gets the current
 * list after queued work finishes.
 */
package swipe.android.titanHst.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.LocationApi;
import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.TitanZoneDensityNotification;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class ZoneDensityNotificationStore implements Serializable {
    /**
     * A reply with exactly this many items is taken to mean more may exist.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Keyed by class name, so all stores of one class share one worker thread; each new store with
     * a user replaces the entry.
     */
    private static Map<String, PagedDataThread> threads = new HashMap<>();

    private List<TitanZoneDensityNotification> allNotifications;       // cached local copy of all notifications
    private List<TitanZoneDensityNotification> unreadNotifications;    // cached local copy of unread notifications

    private TitanUser user;
    /**
     * Becomes true after the first import finishes.
     */
    private boolean hasLoaded;

    protected boolean isRefreshing;
    protected boolean isLoadingMore;
    /**
     * One status per account; PagingStatus equality by account keeps duplicates out.
     */
    protected Set<PagingStatus> paging;

    public ZoneDensityNotificationStore(TitanUser user) {
        allNotifications = new ArrayList<>();
        unreadNotifications = new ArrayList<>();
        hasLoaded = false;
        isRefreshing = false;
        isLoadingMore = false;
        paging = new HashSet<>();

        this.user = user;
        // With no user there are no paging entries, so imports report the current list at once.
        if (user == null) return;

        for (TitanAccount acc : user.getAccounts()) {
            paging.add(new PagingStatus(acc));
        }

        String name = getClass().getName();
        PagedDataThread previous = threads.put(name, new PagedDataThread(name));
        // The old thread is quit only if it was started, because its handler is set only after
        // start; quitSafely lets messages already due finish.
        if (previous != null && previous.handler != null) previous.handlerThread.quitSafely();
    }

    public void refresh(final DataUpdateCompletion<TitanZoneDensityNotification> callback) {
        importOnQueue(false, callback);
    }

    public void loadMore(final DataUpdateCompletion<TitanZoneDensityNotification> callback) {
        importOnQueue(true, callback);
    }

    protected void clearData() {
        allNotifications.clear();
        unreadNotifications.clear();
    }

    protected void doImport(final boolean loadingMore, final DataUpdateCompletion<TitanZoneDensityNotification> callback) {
        final Set<TitanAccount> finished = new HashSet<>();
        final List<TitanZoneDensityNotification> nots = new ArrayList<>();

        boolean anyWork = false;
        final LocationApi api = ApiCache.getLocationApi();
        // On load-more, accounts with no more data count as finished at once and send no request.
        for (final PagingStatus p : paging) {
            if (loadingMore && !p.hasMoreData) {
                finished.add(p.account);
                continue;
            }

            anyWork = true;

            // Refresh passes 0 and load-more passes the page counter: after a refresh page is 1,
            // so the next load-more passes 1 and then sets page to 2.
            final int skip = loadingMore ? p.page : 0;
            api.getPopulationDensityNotifications(p.account, skip, PAGE_SIZE, (success, result) -> {
                if (success && result != null) {
                    List<TitanZoneDensityNotification> entities = parseNotifications(result);
                    nots.addAll(entities);
                    if (loadingMore) {
                        p.totalItemsLoaded += entities.size();
                        p.page++;
                        // For example, 20 items mean more may exist, while 13 mean this account is
                        // exhausted.
                        p.hasMoreData = entities.size() == PAGE_SIZE;
                    } else {
                        p.totalItemsLoaded = entities.size();
                        p.page = 1;
                        p.hasMoreData = entities.size() == PAGE_SIZE;
                    }

                } else {
                    // A failed request stops load-more for this account until a refresh succeeds
                    // again.
                    p.hasMoreData = false;
                }

                finished.add(p.account);
                // Only the reply that completes the set of accounts merges and reports, whatever
                // order replies arrive in.
                if (finished.size() == paging.size()) {
                    if (loadingMore) {
                        // Newly fetched items go ahead of those already held; a refresh replaces
                        // the list entirely.
                        nots.addAll(allNotifications);
                    }

                    allNotifications.clear();
                    allNotifications.addAll(nots);
                    callback.dataUpdated(getItems());
                }
            });
        }

        // Covers no accounts, or load-more with every account exhausted: the callback fires at
        // once, which also releases the worker's semaphore before it is acquired.
        if (!anyWork) {
            callback.dataUpdated(getItems());
        }
    }

    protected void importOnQueue(final boolean loadingMore, final DataUpdateCompletion<TitanZoneDensityNotification> callback) {
        final PagedDataThread thread = getOrCreateThread();

        // The thread is started on first use and its handler is bound to that thread's looper.
        if (thread.handler == null) {
            thread.handlerThread.start();
            thread.handler = new Handler(thread.handlerThread.getLooper());
        }

        // One refresh and one load-more may be pending together, but a second call of the same
        // kind while one runs does no new import.
        boolean doWork = (loadingMore && !isLoadingMore) || (!loadingMore && !isRefreshing);
        if (loadingMore && doWork) isLoadingMore = true;
        else if (doWork) isRefreshing = true;

        if (doWork) {
            // An update is necessary
            thread.handler.post(() -> {
                doImport(loadingMore, items -> {
                    // These flags are cleared on whichever thread delivered the last reply.
                    if (loadingMore) isLoadingMore = false;
                    else isRefreshing = false;
                    if (callback != null) {
                        new Handler(Looper.getMainLooper()).post(() -> callback.dataUpdated(items));
                    }

                    hasLoaded = true;
                    thread.semaphore.release();
                });
                // The semaphore starts at zero, so the worker waits here until the completion
                // above releases it and only then takes the next task.
                thread.semaphore.acquireUninterruptibly();
            });
        }

        /* Queue one more event to be triggered once all the above are processed.  This
		 * means that clients who want to reload at the end of their operation don't
		 * have to worry about reloading multiple times - just in case the above queue
		 * had any items in it.
		 */
        if (!doWork && callback != null) {
            // Posting through the worker puts this callback behind any pending imports, so it sees
            // the list after they finish.
            thread.handler.post(() -> new Handler(Looper.getMainLooper()).post(() -> callback.dataUpdated(getItems())));
        }
    }

    /**
     * A missing "notifications" array gives an empty list, and each entry that fails to parse is
     * skipped on its own.
     */
    public List<TitanZoneDensityNotification> parseNotifications(JSONObject response) {
        JSONArray nots = response.optJSONArray("notifications");
        List<TitanZoneDensityNotification> notifications = new ArrayList<>();
        if (nots == null) return notifications;
        for (int i = 0; i < nots.length(); i++) {
            try {
                JSONObject not = nots.getJSONObject(i);
                notifications.add(new TitanZoneDensityNotification(not));
            } catch (Exception e) {
                System.out.println("Failed to parse notification: " + e.getMessage());
            }
        }
        return notifications;
    }

    public List<TitanZoneDensityNotification> getItems()
    {
        // A copy, so callers cannot change the stored list.
        return new ArrayList<>(allNotifications);
    }

    public boolean hasMoreToLoad() {
        for (PagingStatus p : paging) {
            // False when there are no accounts or every account has run out.
            if (p.hasMoreData) return true;
        }

        return false;
    }

    /**
     * The read state of each notification comes from TitanUtils; a null context gives an empty
     * list.
     */
    public List<TitanZoneDensityNotification> getUnreadNotifications(Context ctx) {
        List<TitanZoneDensityNotification> unreadNotifications = new ArrayList<>();
        if (ctx == null) return unreadNotifications;
        for (TitanZoneDensityNotification not : allNotifications) {
            boolean read = TitanUtils.getReadZoneDensityNotification(ctx, not);
            if (!read) {
                unreadNotifications.add(not);
            }
        }
        return unreadNotifications;
    }

    private PagedDataThread getOrCreateThread() {
        String name = getClass().getName();
        PagedDataThread thread = threads.get(getClass().getName());
        // Recreates the entry when it is absent, such as after a constructor that returned early
        // for a null user.
        if (thread == null) {
            thread = new PagedDataThread(name);
            threads.put(name, thread);
        }
        return thread;
    }

    public boolean hasLoadedItems() {
        return hasLoaded;
    }

    public boolean isRefreshing() { return isRefreshing; }

    public boolean isLoadingMore() { return isLoadingMore; }

    public interface DataUpdateCompletion<T> {
        void dataUpdated(List<T> items);
    }

    /**
     * Equality and hash use only the account, so the paging set keeps one status per account.
     */
    class PagingStatus implements Serializable {
        public final TitanAccount account;

        public int totalItemsLoaded = 0;
        public int page = 0;
        public boolean hasMoreData = true;

        public PagingStatus(TitanAccount account) {
            this.account = account;
        }

        @Override
        public int hashCode() { return account.hashCode(); }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PagingStatus)) return false;
            return ((PagingStatus)o).account.equals(account);
        }
    }

    /**
     * handler stays null until importOnQueue first starts handlerThread; the semaphore hands each
     * finished import to the next queued task.
     */
    private static class PagedDataThread {
        private Semaphore semaphore;
        private HandlerThread handlerThread;
        private Handler handler;

        PagedDataThread(String name) {
            semaphore = new Semaphore(0);
            handlerThread = new HandlerThread(name, Process.THREAD_PRIORITY_DEFAULT);
        }
    }

}
