/*
 * Forwards a finished TitanApi response to BroadcastMessagesStore's
 * _lambda$doImport$8$BroadcastMessagesStore together with eight values captured at construction:
 * two lists, a boolean, a PagingStatus, an int, a set, a third list and the completion callback.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.PagingStatus;

public final class _$$Lambda$BroadcastMessagesStore$Pe_5l1lX79jrptUJlFwcu9wSRzc implements TitanApi.TitanResponseListener {
    public final BroadcastMessagesStore f$0;
    public final List f$1;
    public final List f$2;
    public final boolean f$3;
    public final PagingStatus f$4;
    public final int f$5;
    public final Set f$6;
    public final List f$7;
    public final PagedDataStore.DataUpdateCompletion f$8;

    public _$$Lambda$BroadcastMessagesStore$Pe_5l1lX79jrptUJlFwcu9wSRzc(BroadcastMessagesStore broadcastMessagesStore, List list, List list2, boolean z, PagingStatus pagingStatus, int i, Set set, List list3, PagedDataStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = broadcastMessagesStore;
        this.f$1 = list;
        this.f$2 = list2;
        this.f$3 = z;
        this.f$4 = pagingStatus;
        this.f$5 = i;
        this.f$6 = set;
        this.f$7 = list3;
        this.f$8 = dataUpdateCompletion;
    }

    @Override
    public final void responseCompleted(boolean z, JSONObject jSONObject) {
        this.f$0._lambda$doImport$8$BroadcastMessagesStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, z, jSONObject);
    }
}
