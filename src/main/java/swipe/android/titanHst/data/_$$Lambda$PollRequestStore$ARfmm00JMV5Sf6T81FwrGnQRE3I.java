/*
 * Delivers a TitanApi response to PollRequestStore's _lambda$doImport$4$PollRequestStore along
 * with seven captured values: a list, a set, the TitanCore, two more sets, another list and the
 * completion callback.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.TitanCore;

/**
 * Compared with the listener for doImport$3 on the same store, this one carries a TitanCore but no
 * boolean, PagingStatus or int.
 */
public final class _$$Lambda$PollRequestStore$ARfmm00JMV5Sf6T81FwrGnQRE3I implements TitanApi.TitanResponseListener {
    public final PollRequestStore f$0;
    public final List f$1;
    public final Set f$2;
    public final TitanCore f$3;
    public final Set f$4;
    public final Set f$5;
    public final List f$6;
    public final PagedDataStore.DataUpdateCompletion f$7;

    public _$$Lambda$PollRequestStore$ARfmm00JMV5Sf6T81FwrGnQRE3I(PollRequestStore pollRequestStore, List list, Set set, TitanCore titanCore, Set set2, Set set3, List list2, PagedDataStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = pollRequestStore;
        this.f$1 = list;
        this.f$2 = set;
        this.f$3 = titanCore;
        this.f$4 = set2;
        this.f$5 = set3;
        this.f$6 = list2;
        this.f$7 = dataUpdateCompletion;
    }

    @Override
    public final void responseCompleted(boolean z, JSONObject jSONObject) {
        this.f$0._lambda$doImport$4$PollRequestStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, z, jSONObject);
    }
}
