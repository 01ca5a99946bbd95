/*
 * Checks an organisation unit by id with a single GET to orgunits/<id>?verify=1 through the core's
 * v1 request helper, handing the caller's listener straight to it.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import swipe.android.titanHst.model.TitanCore;

public class OrgUnitAPI extends CoreApi {

    public OrgUnitAPI(TitanCore coreToUse) {
        super(coreToUse);
    }

    public void verifyOrgUnit(String orgUnitId, TitanResponseListener responseListener) {
        String endpoint = "orgunits/" + orgUnitId + "?verify=1";

        makeV1Request(Request.Method.GET, endpoint, null, responseListener);
    }
}
