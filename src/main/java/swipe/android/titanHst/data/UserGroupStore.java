/*
 * Loads user groups from every core whose org units have groups enabled, and keeps the merged
 * list. The constructor builds one paging status per such core. doImport sends a group request for
 * each core that still needs loading and gathers the replies in sets shared by the callbacks. Once
 * every status has answered, successfully or not, the merged list replaces the stored one and the
 * completion receives a copy.
 */
package swipe.android.titanHst.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserGroupsApi;
import swipe.android.titanHst.model.PagingStatus;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.usergroups.TitanUserGroup;

public class UserGroupStore extends PagedDataStore<TitanUserGroup> implements Serializable {
    public final static String TAG = "UserGroupStore";
    private Set<TitanCore> userGroupCores = new HashSet<>();
    private List<TitanUserGroup> userGroups = new ArrayList<>();
    private boolean userGroupsLoaded = false;

    /**
     * Existing paging entries are dropped so paging holds exactly one status per groups-enabled
     * core, which doImport relies on when it compares answers against paging.size().
     */
    public UserGroupStore(TitanUser user) {
        super(user);
        userGroupCores = user.getCoreWithOrgunitsWithGroupsEnabled();
        paging.clear();
        for (TitanCore core : userGroupCores) {
            paging.add(new PagingStatus(core));
        }
    }

    /**
     * False before the first import delivers at least one group, even when groups-enabled cores
     * exist.
     */
    public boolean hasGroupsEnabled() {
        return !userGroupCores.isEmpty() && userGroups.size() > 0;
    }

    @Override
    protected void clearData() {
        userGroupCores.clear();
        userGroups.clear();
    }

    /**
     * With loadMore false every core is asked again and its count is reset. With loadMore true,
     * cores whose status has no more data count as answered at once, without a request.
     */
    @Override
    protected void doImport(boolean loadMore, final DataUpdateCompletion<TitanUserGroup> completion) {
        final Set<TitanCore> requestsCompleted = new HashSet<>();
        final List<TitanUserGroup> newItems = new ArrayList<>();

        boolean loading = false;
        for (final PagingStatus status : paging) {
            if (loadMore && !status.hasMoreData) {
                requestsCompleted.add(status.core);
                continue;
            }
            loading = true;
            UserGroupsApi pagingApi = ApiCache.coreApi(status.core, UserGroupsApi.class);
            // A failed reply or a null response adds no items but still marks the core as
            // answered, so one failing core cannot block publication.
            pagingApi.getUserGroups(((success, response) -> {
                if (success && response != null) {
                    List<TitanUserGroup> items = parseUserGroups(response.optJSONArray("userGroups"));
                    newItems.addAll(items);
                    if (loadMore)
                        status.totalItemsLoaded += items.size();
                    else
                        status.totalItemsLoaded = items.size();
                }

                // publish once every core has answered
                requestsCompleted.add(status.core);
                if (requestsCompleted.size() == paging.size()) {
                    userGroupsLoaded = true;
                    // On loadMore the stored groups are appended after the new ones. For example,
                    // 3 stored plus 2 new gives 5, with the 2 new first. Otherwise the old list is
                    // dropped.
                    if (loadMore) {
                        newItems.addAll(userGroups);
                    }
                    userGroups.clear();
                    userGroups.addAll(newItems);
                    completion.dataUpdated(getItems());
                }
            }));
        }
        // No request was sent, either because there are no cores or every core was already
        // exhausted, so no callback will fire. Publish the current items here instead.
        if (!loading)
            completion.dataUpdated(getItems());
    }

    private List<TitanUserGroup> parseUserGroups(JSONArray array){
        List<TitanUserGroup> result = new ArrayList<>();
        // A missing array yields an empty list. Each element is parsed on its own, and one that
        // throws is logged and skipped.
        if(array == null) return result;

        for(int i = 0; i < array.length(); i++) {
            try {
                JSONObject groupJson = array.getJSONObject(i);
                result.add(new TitanUserGroup(groupJson, this.user));
            } catch (Exception e) {
                System.out.println("Failed to parse user group: " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public List<TitanUserGroup> getItems() {
        return new ArrayList<>(userGroups);
    }
}
