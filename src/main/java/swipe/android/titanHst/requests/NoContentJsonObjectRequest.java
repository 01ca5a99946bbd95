/*
 * Volley JSON request that treats an empty response body as success with a null JSONObject instead
 * of a parse error; other bodies use normal JsonObjectRequest parsing.
 */
package swipe.android.titanHst.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class NoContentJsonObjectRequest extends JsonObjectRequest {
    public NoContentJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public NoContentJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the header charset, falling back to PROTOCOL_CHARSET, only to test for
            // emptiness.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            if (jsonString.length() == 0) {
                // Listeners must accept null; cache headers are still parsed as for any response.
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (Exception e) {
            // Use default handling
        }
        // Reached for non-empty bodies or any decoding exception; the superclass parses the raw
        // bytes itself.
        return super.parseNetworkResponse(response);
    }
}
