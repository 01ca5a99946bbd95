/*
 * Adapts the TitanApi.TitanResponseListener callback to AlertsStore's
 * _lambda$doImport$2$AlertsStore. The constructor captures the store and seven values, and
 * responseCompleted passes them on with the response flag and JSONObject in a single call, doing
 * no work of its own.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.TitanCore;

public final class _$$Lambda$AlertsStore$IyBCZ1yahoknHwAoezIk5XIveu4 implements TitanApi.TitanResponseListener {
    public final AlertsStore f$0;
    public final List f$1;
    public final Set f$2;
    public final TitanCore f$3;
    public final Set f$4;
    public final Set f$5;
    public final List f$6;
    public final PagedDataStore.DataUpdateCompletion f$7;

    /**
     * The references are stored as given, not copied, so the store method sees the lists and sets
     * as they stand when the response arrives.
     */
    public _$$Lambda$AlertsStore$IyBCZ1yahoknHwAoezIk5XIveu4(AlertsStore alertsStore, List list, Set set, TitanCore titanCore, Set set2, Set set3, List list2, PagedDataStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = alertsStore;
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
        this.f$0._lambda$doImport$2$AlertsStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, z, jSONObject);
    }
}
