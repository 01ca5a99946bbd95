/*
 * Searches people through the core API. It builds a GET query string from paging, org unit, search
 * text and a manage flag, then passes the result to the caller's listener.
 */
package swipe.android.titanHst.api;

import android.net.Uri;

import com.android.volley.Request;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanOrgUnit;

public class PeopleApi extends CoreApi {

    public PeopleApi(TitanCore coreToUse) {
        super(coreToUse);
    }

    public void searchPeople(TitanOrgUnit orgUnit, String searchValue, int limit, int offset, boolean forManage, TitanResponseListener responseListener) {
        String endpoint = "people?limit=" + limit;
        // Offset is added only when positive, so offset 0 sends no offset parameter.
        if(offset > 0) { endpoint += "&offset=" + offset; }

        if (orgUnit != null) {
            endpoint += "&orgUnit=" + orgUnit.id;
        }

        // Blank or whitespace-only text adds no search term; e.g. "ann" becomes &search=%25ann%25.
        if (StringUtils.isNotBlank(searchValue)) {
            // %25 is an encoded '%' wildcard on each side
            endpoint += "&search=%25" + Uri.encode(searchValue) + "%25";
        }

        if (forManage) {
            endpoint += "&manage=1";
        }

        // Both branches forward success and response unchanged.
        makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
            if (success) {
                responseListener.responseCompleted(success, response);
                return;
            }
            responseListener.responseCompleted(success, response);
        });
    }
}
