/*
 * Implements TitanApi.TitanArrayResponseListener, so the response arrives as a JSONArray rather
 * than a JSONObject. It forwards that array and the success flag to TipsStore's
 * _lambda$doImport$1$TipsStore, after six values captured at construction.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.PagingStatus;

/**
 * The captured list, boolean, PagingStatus, int, set and completion callback match the
 * MedicalAlertsStore listeners in order, though here the types come from the model package and
 * PagedDataStore.
 */
public final class _$$Lambda$TipsStore$n8hEBUWl0i3ZHeps0YhxMW1Ldas implements TitanApi.TitanArrayResponseListener {
    public final TipsStore f$0;
    public final List f$1;
    public final boolean f$2;
    public final PagingStatus f$3;
    public final int f$4;
    public final Set f$5;
    public final PagedDataStore.DataUpdateCompletion f$6;

    public _$$Lambda$TipsStore$n8hEBUWl0i3ZHeps0YhxMW1Ldas(TipsStore tipsStore, List list, boolean z, PagingStatus pagingStatus, int i, Set set, PagedDataStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = tipsStore;
        this.f$1 = list;
        this.f$2 = z;
        this.f$3 = pagingStatus;
        this.f$4 = i;
        this.f$5 = set;
        this.f$6 = dataUpdateCompletion;
    }

    @Override
    public final void responseCompleted(boolean z, JSONArray jSONArray) {
        this.f$0._lambda$doImport$1$TipsStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, z, jSONArray);
    }
}
