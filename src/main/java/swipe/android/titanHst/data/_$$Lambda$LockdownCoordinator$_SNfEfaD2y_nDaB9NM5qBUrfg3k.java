/*
 * Lets LockdownCoordinator handle a TitanApi response in
 * _lambda$updateLockdowns$0$LockdownCoordinator with values supplied at construction. A set, the
 * TitanCore, two maps, another set and the LockdownUpdateCompletion are kept here until
 * responseCompleted passes them on with the flag and JSONObject.
 */
package swipe.android.titanHst.data;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.TitanCore;

public final class _$$Lambda$LockdownCoordinator$_SNfEfaD2y_nDaB9NM5qBUrfg3k implements TitanApi.TitanResponseListener {
    public final LockdownCoordinator f$0;
    public final Set f$1;
    public final TitanCore f$2;
    public final Map f$3;
    public final Map f$4;
    public final Set f$5;
    public final LockdownCoordinator.LockdownUpdateCompletion f$6;

    /**
     * Both maps and both sets are held by reference, so any change made to them before the
     * callback fires is visible to the coordinator method.
     */
    public _$$Lambda$LockdownCoordinator$_SNfEfaD2y_nDaB9NM5qBUrfg3k(LockdownCoordinator lockdownCoordinator, Set set, TitanCore titanCore, Map map, Map map2, Set set2, LockdownCoordinator.LockdownUpdateCompletion lockdownUpdateCompletion) {
        this.f$0 = lockdownCoordinator;
        this.f$1 = set;
        this.f$2 = titanCore;
        this.f$3 = map;
        this.f$4 = map2;
        this.f$5 = set2;
        this.f$6 = lockdownUpdateCompletion;
    }

    @Override
    public final void responseCompleted(boolean z, JSONObject jSONObject) {
        this.f$0._lambda$updateLockdowns$0$LockdownCoordinator(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, z, jSONObject);
    }
}
