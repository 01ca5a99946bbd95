/*
 * Routes a TitanApi response to _lambda$doImport$1$MedicalAlertsStore, capturing the same six
 * values as the other MedicalAlertsStore listener. The list, boolean, paging status, int, set and
 * completion callback go first, and the flag and JSONObject from the API go last.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;

public final class _$$Lambda$MedicalAlertsStore$d9L507W4uUYS6EbRN2ZS6n_HXV4 implements TitanApi.TitanResponseListener {
    public final MedicalAlertsStore f$0;
    public final List f$1;
    public final boolean f$2;
    public final MedicalAlertsStore.PagingStatus f$3;
    public final int f$4;
    public final Set f$5;
    public final MedicalAlertsStore.DataUpdateCompletion f$6;

    public _$$Lambda$MedicalAlertsStore$d9L507W4uUYS6EbRN2ZS6n_HXV4(MedicalAlertsStore medicalAlertsStore, List list, boolean z, MedicalAlertsStore.PagingStatus pagingStatus, int i, Set set, MedicalAlertsStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = medicalAlertsStore;
        this.f$1 = list;
        this.f$2 = z;
        this.f$3 = pagingStatus;
        this.f$4 = i;
        this.f$5 = set;
        this.f$6 = dataUpdateCompletion;
    }

    @Override
    public final void responseCompleted(boolean z, JSONObject jSONObject) {
        this.f$0._lambda$doImport$1$MedicalAlertsStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, z, jSONObject);
    }
}
