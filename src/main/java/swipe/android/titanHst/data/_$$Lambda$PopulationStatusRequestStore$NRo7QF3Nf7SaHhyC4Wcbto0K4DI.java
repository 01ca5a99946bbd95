/*
 * Connects a TitanApi response to PopulationStatusRequestStore's
 * _lambda$doImport$4$PopulationStatusRequestStore. It hands over a list, a set, a TitanCore, two
 * sets, a second list and the completion callback captured at construction, then the response flag
 * and JSONObject.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.TitanCore;

public final class _$$Lambda$PopulationStatusRequestStore$NRo7QF3Nf7SaHhyC4Wcbto0K4DI implements TitanApi.TitanResponseListener {
    public final PopulationStatusRequestStore f$0;
    public final List f$1;
    public final Set f$2;
    public final TitanCore f$3;
    public final Set f$4;
    public final Set f$5;
    public final List f$6;
    public final PagedDataStore.DataUpdateCompletion f$7;

    public _$$Lambda$PopulationStatusRequestStore$NRo7QF3Nf7SaHhyC4Wcbto0K4DI(PopulationStatusRequestStore populationStatusRequestStore, List list, Set set, TitanCore titanCore, Set set2, Set set3, List list2, PagedDataStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = populationStatusRequestStore;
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
        this.f$0._lambda$doImport$4$PopulationStatusRequestStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, z, jSONObject);
    }
}
