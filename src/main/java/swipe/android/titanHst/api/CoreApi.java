/*
 * Serves as the base for API classes bound to one core server. It turns relative endpoints into
 * full URLs under core.url, with "/api/v1/" or "/api/v3/" between them. It sends each request
 * through the JSON request methods inherited from TitanApi. It also adapts their Volley success
 * and error callbacks to a single TitanResponseListener: success yields (true, response), and an
 * error yields (false, the result of extractErrorResponse(error)). Subclasses such as the alert
 * and broadcast APIs only build paths and bodies and call these helpers.
 */
package swipe.android.titanHst.api;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;

public class CoreApi extends TitanApi {
    /**
     * Fixed at construction. Its url is the prefix of every URL this object builds.
     */
    public final TitanCore core;

    public CoreApi(TitanCore core) {
        this.core = core;
    }

    protected void makeV1RequestIgnoreResponse(final int method, String endpoint, JSONObject requestParams, TitanResponseListener listener) {
        String api_endpoint = v1UrlWithEndpoint(endpoint);

        // The only difference from makeV1Request is the extra true argument passed to
        // makeJsonRequest.
        makeJsonRequest(method,
                api_endpoint,
                requestParams,
                true,
                (JSONObject response) -> listener.responseCompleted(true, response),
                (VolleyError error) -> listener.responseCompleted(false, extractErrorResponse(error)));
    }

    protected void makeV1RequestSpecifyToken(final int method, String endpoint, JSONObject requestParams, String headerToken, TitanResponseListener listener) {
        String api_endpoint = v1UrlWithEndpoint(endpoint);

        // Passes headerToken on to makeJsonRequestSpecifyToken. The callbacks are adapted to the
        // listener the same way as in the other helpers.
        makeJsonRequestSpecifyToken(method,
                api_endpoint,
                requestParams,
                headerToken,
                (JSONObject response) -> listener.responseCompleted(true, response),
                (VolleyError error) -> listener.responseCompleted(false, extractErrorResponse(error)));
    }

    protected void makeV1Request(final int method, String endpoint, JSONObject requestParams, TitanResponseListener listener) {
        String api_endpoint = v1UrlWithEndpoint(endpoint);

        makeJsonRequest(method,
                api_endpoint,
                requestParams,
                (JSONObject response) -> listener.responseCompleted(true, response),
                (VolleyError error) -> listener.responseCompleted(false, extractErrorResponse(error)));
    }

    protected void makeV3Request(final int method, String endpoint, JSONObject requestParams, TitanResponseListener listener) {
        String api_endpoint = v3UrlWithEndpoint(endpoint);

        makeJsonRequest(method,
                api_endpoint,
                requestParams,
                (JSONObject response) -> listener.responseCompleted(true, response),
                (VolleyError error) -> listener.responseCompleted(false, extractErrorResponse(error)));
    }

    /**
     * Adds the base url and api version to endpoint.
     *
     * @param endpoint REST API endpoint
     * @return base url with api version and specified endpoint
     */
    @Override
    public String urlWithEndpoint(String endpoint) {
        // Resolving a generic endpoint uses v1. For a core url U, "alerts" becomes U +
        // "/api/v1/alerts".
        return v1UrlWithEndpoint(endpoint);
    }

    private String v3UrlWithEndpoint(String endpoint) {
        // Same shape as the v1 form but with "/api/v3/". It is used only by makeV3Request.
        return core.url + "/api/v3/" + endpoint;
    }

    private String v1UrlWithEndpoint(String endpoint) {
        return core.url + "/api/v1/" + endpoint;
    }

}
