/*
 * Holds one user's tips, either unresolved or resolved depending on the active flag, and loads
 * them page by page from every core in the inherited paging list. doImport asks each core for a
 * page and collects the replies in state shared by the callbacks. Only after the last core answers
 * does it replace the list, sort it newest first and rebuild the id index. The list and the id map
 * are kept in step by clearData, tipEnded and that merge, while refreshTip reloads one indexed tip
 * and may drop it.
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

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TipsApi;
import swipe.android.titanHst.model.PagingStatus;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.tips.TitanTip;
import swipe.android.titanHst.model.user.TitanUser;

public class TipsStore extends PagedDataStore<TitanTip> implements Serializable {

    public static final String TAG = "TipsStore";
    /**
     * Page length asked of each core; a reply of exactly this many tips marks that core as having
     * more, so 20 tips back sets hasMoreData and 13 clears it.
     */
    private static final int PAGE_SIZE = 20;

    public interface TipStoreListener {
        void tipStarted(TitanTip tip);
        void tipEnded(TitanTip tip);
    }
    public interface TipStoreUpdateListener {
        void tipUpdated(TitanTip tip);
    }
    /**
     * Sorted newest first after each import; getItems hands out copies of it.
     */
    private List<TitanTip> tips = new ArrayList<>();
    /**
     * Index by tip id over the same objects as tips, used by getTip and refreshTip.
     */
    private Map<String, TitanTip> tipMap = new HashMap<>();
    /**
     * True for the store of unresolved tips; sent to the server as the request filter and checked
     * again in refreshTip.
     */
    public final boolean active;

    public TipsStore(TitanUser user, boolean active) { super(user); this.active = active; }

    /**
     * Drops the tip from both the list and the id index; list removal relies on TitanTip equality,
     * map removal on its id.
     */
    public void tipEnded(TitanTip tip) {
        tips.remove(tip);
        tipMap.remove(tip.getId());
    }

    /**
     * Does nothing when the id is not indexed or no listener is given; otherwise the listener is
     * called once after the request, even on failure, when the tip comes back unchanged.
     */
    public void refreshTip(String tipId, TipStoreUpdateListener listener) {
        TitanTip tip = tipMap.get(tipId);
        if (tip != null && listener != null) {
            TipsApi api = ApiCache.coreApi(tip.getOrgUnit().core, TipsApi.class);
            api.getTip(tip.getId(), (success, response) -> {
                if (success && response != null) {
                    tip.update(response);
                    // A tip that is now resolved leaves an active store, but the listener still
                    // gets it.
                    if (active && tip.isResolved()) {
                        tipEnded(tip);
                    }
                }
                listener.tipUpdated(tip);
            });
        }
    }

    @Override
    protected void clearData() {
        tips.clear();
        tipMap.clear();
    }

    @Override
    protected void doImport(boolean appendNext, DataUpdateCompletion<TitanTip> completion) {
        // Cores that have answered or were skipped in this import; the merge runs once it is as
        // large as the paging list.
        final Set<TitanCore> pending = new HashSet<>();
        final List<TitanTip> newTips = new ArrayList<>();
        boolean requested = false;
        // A fresh load asks every core from index 0; an append asks only cores still marked as
        // having more, starting after what they already loaded, so a core with 40 loaded is asked
        // from 40.
        for (final PagingStatus status : paging) {
            if (!appendNext || status.hasMoreData) {
                int startIndex = 0;
                if (appendNext) {
                    startIndex = status.totalItemsLoaded;
                }
                requested = true;
                TipsApi api = ApiCache.coreApi(status.core, TipsApi.class);
                api.getTips(startIndex, PAGE_SIZE, active, (success, response) -> {
                    // A failed reply leaves the core's paging state as it was but still counts the
                    // core as answered below, so one failure cannot stall the completion.
                    if (success && response != null) {
                        final List<TitanTip> tps = parseTips(response);
                        newTips.addAll(tps);
                        if (appendNext) {
                            status.totalItemsLoaded += tps.size();
                            status.hasMoreData = (tps.size() == PAGE_SIZE);
                        } else {
                            // A fresh load resets the count to this page alone instead of adding
                            // to it.
                            status.totalItemsLoaded = tps.size();
                            status.hasMoreData = (tps.size() == PAGE_SIZE);
                        }
                    }
                    pending.add(status.core);
                    // Every core has answered: merge, sort and publish
                    if (pending.size() == paging.size()) {
                        if (appendNext) {
                            // On append the new pages go in front of the tips already held and
                            // sorting restores date order; a fresh load discards the old list.
                            newTips.addAll(tips);
                        }
                        tips.clear();
                        tips.addAll(newTips);
                        sortTips();
                        tipMap.clear();
                        for (TitanTip t : tips) {
                            tipMap.put(t.getId(), t);
                        }
                        completion.dataUpdated(getItems());
                    }
                });
            } else {
                // A core with nothing more is counted as done at once, so the size check can still
                // reach the paging size.
                pending.add(status.core);
            }
        }
        // If nothing was requested, the completion runs at once with the current items.
        if (!requested) {
            completion.dataUpdated(getItems());
        }
    }

    /**
     * Builds one tip per array entry for the store's user; an entry that throws is logged and
     * skipped, so the rest of the page still loads.
     */
    private List<TitanTip> parseTips(JSONArray response) {
        final List<TitanTip> result = new ArrayList<>();
        if (response == null) {
            return result;
        }
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject tipData = response.getJSONObject(i);
                final TitanTip tip = new TitanTip(tipData, user);
                result.add(tip);
            } catch (Exception e) {
                System.out.println("Failed to parse tip: " + e.getMessage());
            }
        }
        return result;
    }

    private void sortTips() {
        // Compares rhs to lhs, giving descending creation date, newest first.
        Collections.sort(tips, (lhs, rhs) -> rhs.getCreationDate().compareTo(lhs.getCreationDate()));
    }

    @Override
    public List<TitanTip> getItems() {
        // Returns a copy so callers cannot change the store's list.
        return new ArrayList<>(tips);
    }

    public TitanTip getTip(String id) {
        return this.tipMap.get(id);
    }
}
