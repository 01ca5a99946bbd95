/*
 * Passes a TitanApi response to ZoneDensityNotificationStore's
 * _lambda$doImport$0$ZoneDensityNotificationStore. The response is preceded by a list, a boolean,
 * a paging status, an int, a set and a completion callback fixed when the listener is built.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;

public final class _$$Lambda$ZoneDensityNotificationStore$kzOYz7s5l3J3EbREkDdbPD3Fz4M implements TitanApi.TitanResponseListener {
    public final ZoneDensityNotificationStore f$0;
    public final List f$1;
    public final boolean f$2;
    /**
     * The paging status and completion callback are declared with ZoneDensityNotificationStore's
     * nested types rather than the model PagingStatus and PagedDataStore.DataUpdateCompletion used
     * by the AlertsStore and TipsStore listeners.
     */
    public final ZoneDensityNotificationStore.PagingStatus f$3;
    public final int f$4;
    public final Set f$5;
    public final ZoneDensityNotificationStore.DataUpdateCompletion f$6;

    public _$$Lambda$ZoneDensityNotificationStore$kzOYz7s5l3J3EbREkDdbPD3Fz4M(ZoneDensityNotificationStore zoneDensityNotificationStore, List list, boolean z, ZoneDensityNotificationStore.PagingStatus pagingStatus, int i, Set set, ZoneDensityNotificationStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = zoneDensityNotificationStore;
        this.f$1 = list;
        this.f$2 = z;
        this.f$3 = pagingStatus;
        this.f$4 = i;
        this.f$5 = set;
        this.f$6 = dataUpdateCompletion;
    }

    @Override
    public final void responseCompleted(boolean z, JSONObject jSONObject) {
        this.f$0._lambda$doImport$0$ZoneDensityNotificationStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, z, jSONObject);
    }
}
