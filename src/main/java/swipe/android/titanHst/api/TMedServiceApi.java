/*
 * Talks to the TMed service instead of the hub or core: it overrides urlWithEndpoint so that
 * endpoints resolve against the TMed base URL, then fetches consent agreements through the
 * inherited makeRequestToEndpoint.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.utils.TitanUtils;

public class TMedServiceApi extends TitanApi {

    private final static String TAG = "TMedServiceApi";

    /**
     * Joins base and endpoint with "/", so endpoints here carry no leading slash, e.g.
     * "v1/consentagreements?orgUnitId=5".
     */
    @Override
    public String urlWithEndpoint(String endpoint) {
        String titanPrefix = TitanUtils.getTMedUrl(TitanApplication.getContext());
        return titanPrefix + "/" + endpoint;
    }

    public void getTMedConsentAgreement(TitanOrgUnit orgUnit, TitanLanguage language, final TitanApi.TitanResponseListener responseListener) {
        // Without an org unit nothing is sent, and the listener gets (false, null) at once.
        if (orgUnit == null) {
            responseListener.responseCompleted(false, null);
            return;
        }
        String consentEndpoint = "v1/consentagreements?orgUnitId=" + orgUnit.id;
        if (language != null) {
            consentEndpoint += "&language=" + language.code();
        }
        makeRequestToEndpoint(Request.Method.GET, consentEndpoint, null, responseListener);
    }
}
