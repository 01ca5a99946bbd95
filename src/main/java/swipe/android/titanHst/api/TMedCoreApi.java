/*
 * Sends the medical alert calls (create, fetch, list, end, acknowledge, invite providers, start
 * video calls) through makeV1Request, inherited from CoreApi, which is built with a TitanCore.
 * Each method assembles a relative path with its query string and passes it on with an HTTP
 * method, an optional JSON body and a listener. The list calls wrap the listener so that a success
 * passes on only the "_embedded" object of the reply, while a failure passes the reply unchanged.
 * Two builders compose the list query: the status filter first, then an optional org-unit filter
 * appended with "&".
 */
package swipe.android.titanHst.api;

import java.util.Set;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.tmed.MedicalRequestStatusType;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.user.TitanUser;

public class TMedCoreApi extends CoreApi {

    private final static String TAG = "TMedCoreApi";

    /**
     * The TitanCore is handed to CoreApi; the class adds no field beyond its log tag.
     */
    public TMedCoreApi(TitanCore titanCore) {
        super(titanCore);
    }

    /**
     * A null params skips the request and reports (false, null) straight away; otherwise the body
     * is posted to alerts/medical as given.
     */
    public void sendMedicalRequest(JSONObject params, final TitanApi.TitanResponseListener titanResponseListener) {
        if (params != null) {
            String sendMedicalRequestEndpoint = "alerts/medical";
            makeV1Request(Request.Method.POST, sendMedicalRequestEndpoint, params, titanResponseListener);
        } else {
            titanResponseListener.responseCompleted(false, null);
        }

    }

    /**
     * With recording on, the path gains "?record=1", e.g. id 42 gives
     * "alerts/42/videocall?record=1"; otherwise no query is added. The call uses GET.
     */
    public void startVideoCall(TitanMedicalRequest medicalRequest, boolean enableRecording, final TitanApi.TitanResponseListener titanResponseListener) {
        String recordingKey = "";
        if (enableRecording) {
            recordingKey = "?record=1";
        }
        String startVideoCall = "alerts/" + medicalRequest.getId() + "/videocall" + recordingKey;
        makeV1Request(Request.Method.GET, startVideoCall, null, titanResponseListener);
    }

    public void getMedicalRequest(String requestId, final TitanApi.TitanResponseListener titanResponseListener) {
        String medicalRequestEndpoint = "alerts/" + requestId;
        makeV1Request(Request.Method.GET, medicalRequestEndpoint, null, titanResponseListener);
    }

    /**
     * Lists the user's active alerts; on success only the "_embedded" child is passed on, and
     * optJSONObject yields null when that key is missing or is not an object.
     */
    public void getActiveMedicalRequests(TitanUser user, final TitanApi.TitanResponseListener titanResponseListener) {
        String getActiveMedicalRequestsEndpoint = "alerts/medical?active=1&user=" + user.id;
        makeV1Request(Request.Method.GET, getActiveMedicalRequestsEndpoint, null, (responseSuccess, response) -> {
            if (responseSuccess) {
                titanResponseListener.responseCompleted(responseSuccess, response.optJSONObject("_embedded"));
            } else {
                titanResponseListener.responseCompleted(responseSuccess, response);
            }
        });
    }

    public void endAlert(TitanMedicalRequest medicalRequest, final TitanApi.TitanResponseListener titanResponseListener) {
        String endAlertEndpoint = "alerts/" + medicalRequest.getId();
        makeV1Request(Request.Method.DELETE, endAlertEndpoint, null, titanResponseListener);
    }

    /**
     * The query comes from buildGetMedicalRequestsEndpoint, and the reply is unwrapped to
     * "_embedded" as in getActiveMedicalRequests.
     */
    public void getMedicalRequests(int offset, int limit, MedicalRequestStatusType status, final TitanApi.TitanResponseListener titanResponseListener) {
        String medicalRequestsEndpoint = buildGetMedicalRequestsEndpoint(offset, limit, status);

        makeV1Request(Request.Method.GET, medicalRequestsEndpoint, null, (responseSuccess, response) -> {
            if (responseSuccess) {
                titanResponseListener.responseCompleted(responseSuccess, response.optJSONObject("_embedded"));
            } else {
                titanResponseListener.responseCompleted(responseSuccess, response);
            }
        });
    }

    public void getMedicalRequestsForOrgs(int offset, int limit, Set<TitanOrgUnit> orgs, MedicalRequestStatusType status, final TitanApi.TitanResponseListener titanResponseListener) {
        // The org filter is appended after the status query; it begins with "&", which works
        // because the base path always already contains "?".
        String getMedicalRequestsEndpoint = buildGetMedicalRequestsEndpoint(offset, limit, status) + buildFilterByOrgsList(orgs);

        makeV1Request(Request.Method.GET, getMedicalRequestsEndpoint, null, (responseSuccess, response) -> {
            if (responseSuccess) {
                titanResponseListener.responseCompleted(responseSuccess, response.optJSONObject("_embedded"));
            } else {
                titanResponseListener.responseCompleted(responseSuccess, response);
            }
        });
    }

    /**
     * Removes an acknowledgement with DELETE on the same path that acknowledgeAlert posts to.
     */
    public void unacknowledgeAlert(TitanMedicalRequest request, final TitanApi.TitanResponseListener titanResponseListener) {
        String unackEndpoint = "alerts/medical/" + request.getId() + "/acknowledge";
        makeV1Request(Request.Method.DELETE, unackEndpoint, null, titanResponseListener);
    }

    /**
     * force adds "?force=1"; both branches share the same base path.
     */
    public void acknowledgeAlert(TitanMedicalRequest medicalRequest, boolean force, final TitanApi.TitanResponseListener titanResponseListener) {
        String ackEndpoint = "";
        if (force) {
            ackEndpoint = "alerts/medical/" + medicalRequest.getId() + "/acknowledge?force=1";
        } else {
            ackEndpoint = "alerts/medical/" + medicalRequest.getId() + "/acknowledge";
        }
        makeV1Request(Request.Method.POST, ackEndpoint, null, titanResponseListener);
    }

    /**
     * PUT on alerts/medical/{id}/invitation/{memberId}, with no body.
     */
    public void inviteProvider(TitanMedicalRequest request, String memberId, final TitanApi.TitanResponseListener responseListener) {
        String inviteEndpoint = "alerts/medical/" + request.getId() + "/invitation/" + memberId;
        makeV1Request(Request.Method.PUT, inviteEndpoint, null, responseListener);
    }

    /**
     * @param request the active request
     * @param doctorId a medical provider id
     */
    public void acknowledgeAlertForUser(TitanMedicalRequest request, String doctorId, final TitanApi.TitanResponseListener responseListener) {
        // The body is {"acknowledgement":{"user":doctorId,"force":true}}, posted to the
        // acknowledge path, so force is always set here. A JSON failure reports (false, null)
        // without sending anything.
        JSONObject params = new JSONObject();
        JSONObject ack = new JSONObject();

        try {
            ack.put("user", doctorId);
            ack.put("force", true);
            params.put("acknowledgement", ack);
        } catch (JSONException e) {
            responseListener.responseCompleted(false, null);
            return;
        }
        String inviteEndpoint = "alerts/medical/" + request.getId() + "/acknowledge";
        makeV1Request(Request.Method.POST, inviteEndpoint, params, responseListener);
    }

    public void getMedicalProviders(String orgUnitId, final TitanApi.TitanResponseListener titanResponseListener) {
        // orgUnitId goes into the query as given.
        String providerEndpoint = "people/medicalproviders?orgUnit=" + orgUnitId;
        makeV1Request(Request.Method.GET, providerEndpoint, null, titanResponseListener);
    }

    /**
     * Returns "" for a null or empty set, so no filter is added; otherwise ids 7 and 9, for
     * example, give "&orgUnits=7,9", listed in the set's iteration order.
     */
    private String buildFilterByOrgsList(Set<TitanOrgUnit> orgUnits) {
        String orgsList = "";
        if (orgUnits == null || orgUnits.size() == 0) {
            return orgsList;
        }

        orgsList = "&orgUnits=";
        for (TitanOrgUnit orgUnit : orgUnits) {
            orgsList += orgUnit.id + ",";
        }
        // drop the trailing comma
        orgsList = orgsList.substring(0, orgsList.length() - 1);
        return orgsList;
    }

    /**
     * Example: offset 20, limit 10 and WAITING give
     * "alerts/medical?offset=20&limit=10&active=1&acknowledged=0"; TREATING asks for
     * acknowledged=1; any other status, null included, asks only for active=0.
     */
    public String buildGetMedicalRequestsEndpoint(int offset, int limit, MedicalRequestStatusType status) {
        String getMedicalRequestsEndpoint = "alerts/medical?offset=" + offset + "&limit=" + limit;
        if (status == MedicalRequestStatusType.WAITING) {
            getMedicalRequestsEndpoint += "&active=1&acknowledged=0";
        } else if (status == MedicalRequestStatusType.TREATING) {
            getMedicalRequestsEndpoint += "&active=1&acknowledged=1";
        } else {
            getMedicalRequestsEndpoint += "&active=0";
        }
        return getMedicalRequestsEndpoint;
    }
}
