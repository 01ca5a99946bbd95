/*
 * Builds media-service requests and sends uploads, copies and status checks through inherited
 * request helpers, reporting each result to a listener. URLs resolve against the media base URL,
 * not the one the other API classes use. An upload goes to the persist endpoint when permanent is
 * true. It uses the progress-reporting upload only when a progress listener is given.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.requests.VolleyMultipartRequest;
import swipe.android.titanHst.utils.TitanUtils;

public class MediaApi extends TitanApi {

    private static final String TAG = "MediaApi";

    /**
     * Overrides the inherited URL builder so every endpoint in this class resolves against the
     * media base URL read from the application context; e.g. endpoint "upload" becomes base +
     * "/upload".
     */
    @Override
    public String urlWithEndpoint(String endpoint) {
        String baseUrl = TitanUtils.getMediaUrl(TitanApplication.getContext());
        return baseUrl + "/" + endpoint;
    }

    /**
     * Returns the Call of the progress upload so the caller can hold on to it. With a null
     * progress listener it falls back to the multipart overload and returns null, so callers must
     * handle a null Call.
     */
    public Call uploadMedia(byte[] data, String mimeType, boolean permanent, ProgressUIListener listener, TitanResponseListener responseListener) {
        // permanent or persisted
        String endpoint = permanent ? "upload/persist" : "upload";

        if (listener != null) {
            return makeUploadProgressRequest(urlWithEndpoint(endpoint), mimeType, data, listener, responseListener);
        } else {
            // no progress listener: plain multipart upload
            uploadMedia(data, mimeType, permanent, responseListener);
            return null;
        }
    }

    public void uploadMedia(byte[] data, String mimeType, boolean permanent, TitanResponseListener responseListener) {
        // permanent or persisted
        String endpoint = permanent ? "upload/persist" : "upload";

        // The bytes go in as a single multipart part named "file", carrying the given MIME type.
        Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
        params.put("file", new VolleyMultipartRequest.DataPart(mimeType, data));

        makeMultiPartRequest(urlWithEndpoint(endpoint), params, null, responseListener);
    }

    /**
     * Copy and status lookups both put the id in the path and pass failures through
     * extractErrorResponse, so the listener receives (false, extracted error) instead of the
     * Volley error object.
     */
    public void copyMedia(String mediaId, TitanResponseListener completion) {
        makeJsonRequest(
            Request.Method.POST,
            urlWithEndpoint("media/" + mediaId + "/copy"),
            null,
            response -> completion.responseCompleted(true, response),
            error -> completion.responseCompleted(false, extractErrorResponse(error))
        );
    }

    public void getMediaStatus(String blobId, TitanResponseListener completion) {
        makeJsonRequest(
            Request.Method.GET,
            urlWithEndpoint("media/" + blobId + "/status"),
            null,
            response -> completion.responseCompleted(true, response),
            error -> completion.responseCompleted(false, extractErrorResponse(error))
        );
    }

}
