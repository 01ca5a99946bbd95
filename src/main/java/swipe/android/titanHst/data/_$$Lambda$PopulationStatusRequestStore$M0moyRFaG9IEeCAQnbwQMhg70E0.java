/*
 * Waits for a TitanApi request and then calls PopulationStatusRequestStore's
 * _lambda$doImport$3$PopulationStatusRequestStore. It supplies first the nine values fixed by the
 * constructor, then the boolean flag and JSONObject from the response.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.PagingStatus;

public final class _$$Lambda$PopulationStatusRequestStore$M0moyRFaG9IEeCAQnbwQMhg70E0 implements TitanApi.TitanResponseListener {
    public final PopulationStatusRequestStore f$0;
    public final List f$1;
    public final boolean f$2;
    public final PagingStatus f$3;
    public final int f$4;
    public final Set f$5;
    public final Set f$6;
    public final Set f$7;
    public final List f$8;
    public final PagedDataStore.DataUpdateCompletion f$9;

    /**
     * Takes a list, a boolean, a PagingStatus, an int, three sets, a second list and a
     * PagedDataStore.DataUpdateCompletion, the same shape as the PollRequestStore listener for
     * doImport$3.
     */
    public _$$Lambda$PopulationStatusRequestStore$M0moyRFaG9IEeCAQnbwQMhg70E0(PopulationStatusRequestStore populationStatusRequestStore, List list, boolean z, PagingStatus pagingStatus, int i, Set set, Set set2, Set set3, List list2, PagedDataStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = populationStatusRequestStore;
        this.f$1 = list;
        this.f$2 = z;
        this.f$3 = pagingStatus;
        this.f$4 = i;
        this.f$5 = set;
        this.f$6 = set2;
        this.f$7 = set3;
        this.f$8 = list2;
        this.f$9 = dataUpdateCompletion;
    }

    @Override
    public final void responseCompleted(boolean z, JSONObject jSONObject) {
        this.f$0._lambda$doImport$3$PopulationStatusRequestStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, z, jSONObject);
    }
}
