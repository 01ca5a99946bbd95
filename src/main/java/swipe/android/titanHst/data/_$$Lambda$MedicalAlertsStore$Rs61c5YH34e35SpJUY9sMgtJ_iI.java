/*
 * Bridges a TitanApi response to MedicalAlertsStore's _lambda$doImport$2$MedicalAlertsStore. It
 * passes a list, a boolean, a paging status, an int, a set and a completion callback fixed at
 * construction, then the response flag and JSONObject.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;

public final class _$$Lambda$MedicalAlertsStore$Rs61c5YH34e35SpJUY9sMgtJ_iI implements TitanApi.TitanResponseListener {
    public final MedicalAlertsStore f$0;
    public final List f$1;
    public final boolean f$2;
    /**
     * The paging status and completion fields are declared with MedicalAlertsStore's nested types
     * rather than the model PagingStatus and PagedDataStore.DataUpdateCompletion that the
     * AlertsStore listeners use.
     */
    public final MedicalAlertsStore.PagingStatus f$3;
    public final int f$4;
    public final Set f$5;
    public final MedicalAlertsStore.DataUpdateCompletion f$6;

    public _$$Lambda$MedicalAlertsStore$Rs61c5YH34e35SpJUY9sMgtJ_iI(MedicalAlertsStore medicalAlertsStore, List list, boolean z, MedicalAlertsStore.PagingStatus pagingStatus, int i, Set set, MedicalAlertsStore.DataUpdateCompletion dataUpdateCompletion) {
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
        this.f$0._lambda$doImport$2$MedicalAlertsStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, z, jSONObject);
    }
}
