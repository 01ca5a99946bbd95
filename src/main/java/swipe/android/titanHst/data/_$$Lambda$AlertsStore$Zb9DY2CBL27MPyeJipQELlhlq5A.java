/*
 * Carries the arguments for AlertsStore's _lambda$doImport$1$AlertsStore across a TitanApi
 * request. Nine values are fixed at construction, and responseCompleted appends the boolean result
 * flag and JSONObject before calling that method once.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.PagingStatus;

public final class _$$Lambda$AlertsStore$Zb9DY2CBL27MPyeJipQELlhlq5A implements TitanApi.TitanResponseListener {
    public final AlertsStore f$0;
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
     * Unlike the other AlertsStore listener, this one also captures a boolean, a PagingStatus and
     * an int, which reach the store method in that order right after the first list.
     */
    public _$$Lambda$AlertsStore$Zb9DY2CBL27MPyeJipQELlhlq5A(AlertsStore alertsStore, List list, boolean z, PagingStatus pagingStatus, int i, Set set, Set set2, Set set3, List list2, PagedDataStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = alertsStore;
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
        this.f$0._lambda$doImport$1$AlertsStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, z, jSONObject);
    }
}
