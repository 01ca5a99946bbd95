/*
 * Builds the tip endpoints and hands each one to the inherited request helpers, which pass the
 * server's answer to the caller's listener.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.tips.TitanTip;
import swipe.android.titanHst.model.user.TitanUser;

public class TipsApi extends CoreApi {

    public TipsApi(TitanCore titanCore) {
        super(titanCore);
    }

    /**
     * Active tips are requested with resolved=0, and getResolvedTips below uses resolved=1.
     */
    public void getActiveTips(TitanUser titanUser, TitanApi.TitanResponseListener titanResponseListener) {
        makeV1Request(Request.Method.GET, "tips?resolved=0", null, titanResponseListener);
    }

    public void getResolvedTips(TitanUser titanUser, TitanApi.TitanResponseListener titanResponseListener) {
        makeV1Request(Request.Method.GET, "tips?resolved=1", null, titanResponseListener);
    }

    public void resolveTip(TitanTip titanTip, TitanApi.TitanResponseListener titanResponseListener) {
        makeV1Request(Request.Method.PUT, "tips/" + titanTip.getId() + "/resolve", null, titanResponseListener);
    }

    public void getTip(String id, TitanApi.TitanResponseListener titanResponseListener) {
        makeV1Request(Request.Method.GET, "tips/" + id, null, titanResponseListener);
    }

    public void toggleReceiveNotificationsForTip(String tipId, boolean receive,
                                                 TitanApi.TitanResponseListener titanResponseListener) {
        // When receive is true the call sends POST, and when it is false it sends DELETE, both to
        // the same tips/{id}/mute path. For tipId 7 the path is tips/7/mute.
        int requestMethod = receive ? Request.Method.POST : Request.Method.DELETE;
        makeV1Request(requestMethod, "tips/" + tipId + "/mute", null, titanResponseListener);
    }

    public void getTips(int offset, int limit, boolean getActiveTips, TitanApi.TitanArrayResponseListener listener) {
        // getActiveTips is turned into the resolved flag the other way round, so true gives 0. For
        // example, offset 20, limit 10 and active true build tips?offset=20&limit=10&resolved=0.
        String active = getActiveTips ? "0" : "1";
        String tipEndpoint = "tips?offset=" + offset + "&limit=" + limit + "&resolved=" + active;
        // This call skips makeV1Request and uses the array request directly, with the full URL
        // from urlWithEndpoint.
        makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(tipEndpoint), response -> {
            listener.responseCompleted(true, response);
        }, error -> {
            // The error detail is dropped, so the listener gets only false and null.
            listener.responseCompleted(false, null);
        });
    }
}
