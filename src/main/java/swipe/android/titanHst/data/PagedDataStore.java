package swipe.android.titanHst.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import swipe.android.titanHst.model.PagingStatus;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.user.TitanUser;

/**
 * Abstract generalization of a data store capable of refreshing or loading more items
 * from paged API calls.
 *
 * This uses its own disconnected thread queue so that no more than one import operation is
 * running at a time.
 */
public abstract class PagedDataStore<T> implements Serializable {

    public interface DataUpdateCompletion<T> {
        void dataUpdated(List<T> objs);
    }

    private boolean hasLoaded = false;
    protected boolean isRefreshing = false;
    protected boolean isLoadingMore = false;

    public final TitanUser user;

    protected Set<PagingStatus> paging = new HashSet<>();

    private static class PagedDataThread {
        private HandlerThread handlerThread;
        private Handler handler;
        /**
         * Starts at zero permits. Each posted import blocks the handler thread until its doImport
         * completion releases a permit, so imports run one at a time even when doImport finishes
         * asynchronously.
         */
        private Semaphore semaphore = new Semaphore(0);

        PagedDataThread(String name) { handlerThread = new HandlerThread(name, 0); }
    }

    /**
     * Keyed by the concrete class name, so all instances of one subclass share one thread and
     * queue. Each constructor replaces the entry with a new, unstarted thread, and the replaced
     * thread quits once the imports already queued on it have run.
     */
    private static Map<String, PagedDataThread> threads = new HashMap<>();

    public PagedDataStore(TitanUser user) {
        this.user = user;
        if (user == null) return;
        for (TitanCore core : user.allCores()) {
            paging.add(new PagingStatus(core));
        }

        String name = getClass().getName();
        PagedDataThread previous = threads.put(name, new PagedDataThread(name));
        if (previous != null && previous.handler != null) previous.handlerThread.quitSafely();
    }

    /**
     * When usePaging is false, paging stays empty and hasMoreToLoad returns false.
     */
    protected PagedDataStore(TitanUser user, boolean usePaging) {
        this.user = user;
        if (user == null) return;
        for (TitanMembership membership : user.memberships) {
            if (usePaging && filterMembershipForPaging(membership)) {
                paging.add(new PagingStatus(membership.orgUnit.core));
            }
        }

        String name = getClass().getName();
        PagedDataThread previous = threads.put(name, new PagedDataThread(name));
        if (previous != null && previous.handler != null) previous.handlerThread.quitSafely();
    }

    /**
     * Returns true while any core still reports more data.
     */
    public boolean hasMoreToLoad() {
        for (PagingStatus pagingStatus : paging) {
            if (pagingStatus.hasMoreData) return true;
        }
        return false;
    }

    protected abstract void clearData();
    public abstract List<T> getItems();

    public void refresh(DataUpdateCompletion<T> completion) {
        importOnQueue(false, completion);
    }

    public void loadMore(DataUpdateCompletion<T> completion) {
        importOnQueue(true, completion);
    }

    /**
     * Method used for getting or creating a thread for a paging data store using
     * the current class name to find or create the thread in a utility map.
     * @return A PagedDataThread
     */
    private PagedDataThread getOrCreateThread() {
        String name = getClass().getName();
        PagedDataThread pagedDataThread = threads.get(getClass().getName());

        if (pagedDataThread == null) {
            pagedDataThread = new PagedDataThread(name);
            threads.put(name, pagedDataThread);
        }

        return pagedDataThread;
    }

    protected void importOnQueue(boolean loadMore, DataUpdateCompletion<T> completion) {
        PagedDataThread dataThread = getOrCreateThread();

        // The thread starts on the first import, not in the constructor.
        if (dataThread.handler == null) {
            dataThread.handlerThread.start();
            dataThread.handler = new Handler(dataThread.handlerThread.getLooper());
        }

        // Refresh and load-more are tracked separately, so one of each can be queued at the same
        // time.
        boolean start = (loadMore && !isLoadingMore) || (!loadMore && !isRefreshing);
        if (start && loadMore) isLoadingMore = true;
        else if (start) isRefreshing = true;

        if (start) {
            dataThread.handler.post(() -> {
                doImport(loadMore, (objs) -> {
                    if (loadMore) isLoadingMore = false;
                    else isRefreshing = false;
                    if (completion != null) {
                        // Completions are always delivered on the main thread.
                        Handler mainAppHandler = new Handler(Looper.getMainLooper());
                        mainAppHandler.post(() -> completion.dataUpdated(objs));
                    }
                    hasLoaded = true;
                    dataThread.semaphore.release();
                });
                // If doImport completes synchronously, the permit is already available and this
                // returns at once.
                dataThread.semaphore.acquireUninterruptibly(); //wait until unlocked
            });
       } else {
            // A repeated request starts no import. Its completion is queued behind any running
            // import and then receives the current getItems().
            if (completion != null) {
                dataThread.handler.post(() -> {
                    Handler mainAppHandler = new Handler(Looper.getMainLooper());
                    mainAppHandler.post(() -> completion.dataUpdated(getItems()));
                });
            }
        }
    }

    protected abstract void doImport(boolean loadMore, DataUpdateCompletion<T> completion);

    protected boolean filterMembershipForPaging(TitanMembership membership) { return true; }

    public boolean hasLoadedItems() { return hasLoaded; }
    public boolean isRefreshing() { return isRefreshing; }
    public boolean isLoadingMore() { return isLoadingMore; }
}
