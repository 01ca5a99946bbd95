/*
 * Forwards a completed TitanApi response to ScreeningsStore's _lambda$doImport$2$ScreeningsStore,
 * together with six captured values followed by the result flag and JSONObject.
 */
package swipe.android.titanHst.data;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.PagingStatus;

public final class _$$Lambda$ScreeningsStore$GupaDlK3LQcmOmHzXRKk8AzrqOI implements TitanApi.TitanResponseListener {
    public final ScreeningsStore f$0;
    public final PagingStatus f$1;
    public final List f$2;
    public final boolean f$3;
    public final int f$4;
    public final Set f$5;
    public final PagedDataStore.DataUpdateCompletion f$6;

    /**
     * The PagingStatus is taken first here, ahead of the list, boolean, int, set and completion
     * callback, and is passed on in that same position, unlike the AlertsStore listener that
     * places the list before it.
     */
    public _$$Lambda$ScreeningsStore$GupaDlK3LQcmOmHzXRKk8AzrqOI(ScreeningsStore screeningsStore, PagingStatus pagingStatus, List list, boolean z, int i, Set set, PagedDataStore.DataUpdateCompletion dataUpdateCompletion) {
        this.f$0 = screeningsStore;
        this.f$1 = pagingStatus;
        this.f$2 = list;
        this.f$3 = z;
        this.f$4 = i;
        this.f$5 = set;
        this.f$6 = dataUpdateCompletion;
    }

    @Override
    public final void responseCompleted(boolean z, JSONObject jSONObject) {
        this.f$0._lambda$doImport$2$ScreeningsStore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, z, jSONObject);
    }
}
