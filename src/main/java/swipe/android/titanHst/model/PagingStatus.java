package swipe.android.titanHst.model;

import java.io.Serializable;

/**
 * Paging state of one core in a paged data store. Equality and hash use the core alone, so a
 * store's set holds one status per core.
 */
public class PagingStatus implements Serializable {
    public final TitanCore core;
    public int totalItemsLoaded = 0;
    /**
     * Starts true, so the first load-more queries every core.
     */
    public boolean hasMoreData = true;

    public PagingStatus(TitanCore core) {
        this.core = core;
    }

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
