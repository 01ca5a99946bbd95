/*
 * Sends the app's HTTP calls and passes their results to callbacks. JSON object and array requests
 * go through Volley: makeRequest hands each one from the main thread to a single background
 * handler thread, which adds it to the application's request queue. Each request attaches a bearer
 * header when the user is authenticated. When a JSON request fails with 401 while credentials
 * exist and no logout is underway, the retry is posted to that same handler thread, which starts a
 * token refresh and blocks on a shared semaphore until the refresh callback releases it, so any
 * requests queued behind it wait too. Uploads with progress use OkHttp, and file sizes come from a
 * raw HttpURLConnection on a new thread.
 */
package swipe.android.titanHst.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.auth.TitanAuthentication;
import swipe.android.titanHst.requests.VolleyMultipartRequest;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanApi {

    /**
     * Passed as the retry count to each Volley DefaultRetryPolicy, so a request that times out is
     * sent at most twice.
     */
    protected final static int REQUEST_RETRIES = 1;

    /**
     * Shared by all instances and used here only for the token refresh and its confirmation.
     */
    private static LoginApi loginApi = new LoginApi();
    /**
     * Checked at the start of refreshAuthentication, which returns at once while it is true. It is
     * cleared when a refresh ends, either in success or after giving up.
     */
    private boolean isRefreshingAuthentication = false;
    /**
     * Starts with no permits, so each refresh-and-retry task blocks until refreshAuthentication
     * releases one, whether the refresh succeeded, gave up, or found no credentials.
     */
    private static Semaphore semaphore = new Semaphore(0);

    /**
     * Background thread that adds requests to the queue and runs refresh-and-retry tasks in the
     * order they were posted. It is started on first use in makeRequest.
     */
    private static HandlerThread handlerThread = new HandlerThread("com.titanhst.authHandler", -1);

    /**
     * Created on the main thread the first time makeRequest runs. The refresh-and-retry methods
     * rely on it being set, which holds because every failing Volley JSON request here went
     * through makeRequest first.
     */
    private static Handler handler;

    /**
     * Resolves the endpoint through urlWithEndpoint and reports through the listener, which may be
     * null. On failure the listener gets the parsed error body with its status code, or null when
     * the body is missing or not JSON.
     */
    protected void makeRequestToEndpoint(int method, String endpoint, JSONObject jsonObject, TitanApi.TitanResponseListener listener) {

        String url = this.urlWithEndpoint(endpoint);
        makeJsonRequest(method, url, jsonObject, response -> {
            if (listener != null) {
                listener.responseCompleted(true, response);
            }
        }, error -> {
            if (listener != null) {
                listener.responseCompleted(false, extractErrorResponse(error));
            }
        });
    }

    protected void makeJsonArrayRequest(int method, final String url, final Response.Listener<JSONArray> listener, final Response.ErrorListener errorListener) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(method, url, null, response -> {
            System.out.println("Finished request to: " + url);
            listener.onResponse(response);

        }, error -> {
            // A 401 while credentials exist, unless the user is logging out, starts a token
            // refresh and a full rebuild of this request instead of reporting the error.
            if (this.invalidCredentials(error) && !UserManager.getInstance().isUserIsLoggingOut()) {
                this.refreshAndRetryJsonArrayRequest(method, url, listener, errorListener);
            } else {
                logError(url, error);
                errorListener.onErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Unauthenticated requests go out with no extra headers. Otherwise the token is
                // read when Volley asks for headers, so a retry built after a refresh carries the
                // new token.
                if (!UserManager.getInstance().isAuthenticated()) {
                    return new HashMap<>();
                }
                String accessToken = UserManager.getInstance().getCredentials().getAccessToken();
                return TitanUtils.authenticationHeader(accessToken);
            }

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    // An empty body would make the default JSON parse fail, so it is turned into a
                    // success with a null array. Any exception in this check falls through to the
                    // normal parse.
                    String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    if (data.length() == 0)
                        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return super.parseNetworkResponse(response);
            }
        };

        // Uses a 30-second first timeout, one retry and a backoff multiplier of 1, so Volley adds
        // 30 × 1 seconds and the retry waits 60 seconds.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                REQUEST_RETRIES,
                1));

        makeRequest(jsonArrayRequest);
    }

    // Reads the file size from the Content-Range header of a one-byte range request
    protected void makeFileSizeRequest(final String url,
                                       final Response.Listener<JSONObject> listener,
                                       final Response.ErrorListener errorListener) {

        // Runs on a new plain thread, so both listeners are called off the main thread.
        new Thread(() -> {

            HttpURLConnection conn = null;
            try {
                URL connURL = new URL(url);
                conn = (HttpURLConnection) connURL.openConnection();
                conn.setRequestMethod("GET");
                // Asking for only the first byte makes a server that supports ranges reply with a
                // Content-Range that carries the total length.
                conn.setRequestProperty("Range", "bytes=0-0");
                conn.connect();

                String contentRange = conn.getHeaderField("Content-Range");

                if (contentRange == null) {
                    // A server that ignores the range sends no Content-Range, and the error
                    // listener is then called with null instead of a VolleyError.
                    errorListener.onErrorResponse(null);
                    return;
                } else {
                    // For a header of bytes 0-0/5120, the part after the slash is 5120 and is
                    // stored as fileSize. A header with no slash, or a total that is not a number,
                    // throws and ends in the catch.
                    String fileSizeString = contentRange.split("/")[1];
                    long fileSizeLong = Long.valueOf(fileSizeString);
                    JSONObject response = new JSONObject();
                    response.put("fileSize", fileSizeLong);
                    listener.onResponse(response);
                }
            } catch (Exception e) {
                // Disconnecting and clearing conn here keeps the finally block from disconnecting
                // a second time.
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
                errorListener.onErrorResponse(null);
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Sends with a token supplied by the caller instead of the stored one, and the reply is still
     * parsed.
     */
    protected void makeJsonRequestSpecifyToken(int method,
                                               String url,
                                               JSONObject body,
                                               String accessToken,
                                               Response.Listener<JSONObject> listener,
                                               Response.ErrorListener errorListener) {
        makeJsonRequest(method, url, body, false, accessToken, listener, errorListener);
    }

    protected void makeJsonRequest(int method,
                                   String url,
                                   JSONObject body,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {

        // The token is captured now, or left empty when nothing is stored, and this value is what
        // the header of this request will use.
        String accessToken = "";

        if (UserManager.getInstance() != null && UserManager.getInstance().getCredentials() != null) {
            String token = UserManager.getInstance().getCredentials().getAccessToken();
            accessToken = token;
        }

        makeJsonRequest(method, url, body, false, accessToken, listener, errorListener);
    }

    /**
     * Works like the five-argument form but lets the caller skip parsing the reply. The token
     * comes from the stored credentials, or is empty.
     */
    protected void makeJsonRequest(int method,
                                   String url,
                                   JSONObject body,
                                   boolean ignoreResponse,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        makeJsonRequest(method, url, body, ignoreResponse,
                UserManager.getInstance() != null && UserManager.getInstance().getCredentials() != null
                        ? UserManager.getInstance().getCredentials().getAccessToken() : "",
                listener, errorListener);
    }

    protected void makeJsonRequest(int method,
                                   String url,
                                   JSONObject body,
                                   boolean ignoreResponse,
                                   String accessToken,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                method,
                url,
                body,
                response -> {
                    System.out.println("Finished request to: " + url);
                    listener.onResponse(response);
                },
                error -> {
                    // On a 401 that qualifies, the retry goes through the five-argument
                    // makeJsonRequest, so it reads the newly stored token and is rebuilt with
                    // ignoreResponse false.
                    if (invalidCredentials(error) && !UserManager.getInstance().isUserIsLoggingOut()) {
                        refreshAndRetryJsonRequest(method, url, body, listener, errorListener);
                    } else {
                        logError(url, error);
                        errorListener.onErrorResponse(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The header uses the token captured when this request was built, not the token
                // stored at send time.
                if (!UserManager.getInstance().isAuthenticated()) {
                    return new HashMap<>();
                }
                return TitanUtils.authenticationHeader(accessToken);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // With ignoreResponse set, the body is never parsed and the listener receives
                // null. Otherwise only an empty body is mapped to null before the normal JSON
                // parse.
                if (ignoreResponse) {
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    try {
                        String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        if (data.length() == 0)
                            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                    } catch (Exception e) {
                    }
                }
                return super.parseNetworkResponse(response);
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                REQUEST_RETRIES,
                1));

        makeRequest(jsonObjectRequest);
    }

    /**
     * Turns off Volley caching so every call reaches the server. Routing through the main looper
     * means the lazy thread start and handler creation always happen on one thread, so they run
     * only once. The request is then added from the handler thread, in order behind any refresh
     * task that is blocking it.
     */
    private void makeRequest(Request request) {
        request.setShouldCache(false);
        new Handler(Looper.getMainLooper())
                .post(() -> {
                    if (handler == null) {
                        handlerThread.start();
                        handler = new Handler(handlerThread.getLooper());
                    }
                    handler.post(() -> {
                        TitanApplication.requestQueue().add(request);
                    });
                });
    }

    /**
     * Builds a new OkHttp client for each call, with 60-second read and write timeouts. It needs
     * stored credentials, because the bearer token is read without a null check. The file goes in
     * a multipart part named file with no media type, wrapped so that progressListener sees upload
     * progress. Both callbacks post the result to the main thread, and the returned Call lets the
     * caller cancel the upload.
     */
    protected Call makeUploadProgressRequest(String url, String filename, byte[] file, ProgressUIListener progressListener, TitanResponseListener listener) {

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        okhttp3.Request.Builder newRequest = new okhttp3.Request.Builder();
        newRequest.url(url);
        newRequest.header("Authorization", "Bearer " + UserManager.getInstance().getCredentials().getAccessToken());

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        RequestBody mRequest = RequestBody.create(null, file);
        requestBodyBuilder.addFormDataPart("file", filename, mRequest);

        RequestBody requestBody = requestBodyBuilder.build();
        requestBody = ProgressHelper.withProgress(requestBody, progressListener);
        newRequest.post(requestBody);

        Call call = httpClient.newCall(newRequest.build());
        call.enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "=============onFailure===============");
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> listener.responseCompleted(false, null));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    String res;
                    res = response.body().string();
                    JSONObject rspObject;
                    rspObject = new JSONObject(res);
                    // The success flag comes from the HTTP status (2xx) whether or not the body
                    // was JSON, and a body that fails to parse is reported as null.
                    new Handler(Looper.getMainLooper()).post(() -> listener.responseCompleted(response.isSuccessful(), rspObject));
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> listener.responseCompleted(response.isSuccessful(), null));
                }
            }
        });

        return call;
    }

    /**
     * Posts params and file parts through Volley, using the token stored at send time. Unlike the
     * JSON requests, a 401 here is not refreshed and retried. A success reply that is not JSON is
     * reported as a failure, and an error reply is passed on as JSON when its body parses, or as
     * null otherwise.
     */
    protected void makeMultiPartRequest(String url, Map<String, VolleyMultipartRequest.DataPart> byteData, Map<String, String> params, TitanResponseListener listener) {
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                response -> {
                    String resultResponse = new String(response.data);
                    try {
                        listener.responseCompleted(true, new JSONObject(resultResponse));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.responseCompleted(false, null);
                    }
                },
                error -> {
                    logError(url, error);
                    if (error != null && error.networkResponse != null) {
                        String responseBody = new String(error.networkResponse.data);
                        try {
                            listener.responseCompleted(false, new JSONObject(responseBody));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.responseCompleted(false, null);
                        }
                    } else {
                        listener.responseCompleted(false, null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (!UserManager.getInstance().isAuthenticated()) {
                    return new HashMap<>();
                }
                String accessToken = UserManager.getInstance().getCredentials().getAccessToken();
                return TitanUtils.authenticationHeader(accessToken);
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return byteData;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                REQUEST_RETRIES,
                1));

        makeRequest(multipartRequest);
    }

    /**
     * Builds the message from the URL, then either the status code or, when there was no response
     * and the error is a NoConnectionError, the connection detail, then any JSON error body. URLs
     * that contain beacons are not logged.
     */
    private void logError(String url, VolleyError error) {

        String errorMessage = "\nFAILURE ON REQUEST: " + url;

        JSONObject response = extractErrorResponse(error);

        if (error.networkResponse != null) {
            errorMessage += "\n" + error.networkResponse.statusCode;

        } else if (error instanceof NoConnectionError) {
            errorMessage += "\n No Connection Error: " + error.getLocalizedMessage();
            errorMessage += "\nDoes device have internet: " + TitanUtils.doesDeviceHaveInternet();
        }
        if (response != null) {
            errorMessage += "\n" + response.toString();
        }

        if (url.contains("beacons")) {
            return;
        }

        TitanApplication.log(errorMessage);
    }

    /**
     * Parses the error body as JSON and adds the HTTP status under code. For a 404 with body
     * {"error":"x"}, the result is {"error":"x","code":404}. A missing or non-JSON body gives
     * null, and the error itself must not be null.
     */
    protected JSONObject extractErrorResponse(VolleyError error) {

        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null && networkResponse.data != null) {
            String response = new String(networkResponse.data);

            try {
                JSONObject json = new JSONObject(response);
                json.put("code", networkResponse.statusCode);
                return json;
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Works like extractErrorResponse but for an array body, and does not add the status code.
     */
    protected JSONArray extractArrayErrorResponse(VolleyError error) {

        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null && networkResponse.data != null) {
            String response = new String(networkResponse.data);

            try {
                return new JSONArray(response);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only a 401 while credentials are still stored counts, and an error with no network response
     * never does.
     */
    private boolean invalidCredentials(VolleyError error) {
        return error != null && error.networkResponse != null && error.networkResponse.statusCode == 401
                && UserManager.getInstance().getCredentials() != null;
    }

    /**
     * Runs on the handler thread: it starts the refresh, blocks there until a permit is released,
     * then rebuilds the request with the current stored token and the original listeners. While it
     * is blocked, anything else posted to the handler waits.
     */
    private void refreshAndRetryJsonRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        handler.post(() -> {
            refreshAuthentication(0);
            semaphore.acquireUninterruptibly();
            makeJsonRequest(method, url, body, listener, errorListener);
        });
    }

    /**
     * Array version of refreshAndRetryJsonRequest, with the same blocking on the semaphore.
     */
    private void refreshAndRetryJsonArrayRequest(int method, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        handler.post(() -> {
            refreshAuthentication(0);
            semaphore.acquireUninterruptibly();
            makeJsonArrayRequest(method, url, listener, errorListener);
        });
    }

    private void refreshAuthentication(int attempt) {

        if (isRefreshingAuthentication) {
            return;
        }

        TitanAuthentication credentials = UserManager.getInstance().getCredentials();
        if (credentials == null) {
            semaphore.release();
            return;
        }

        // A non-null response holds new credentials. They are stored, the waiting task is
        // released, and the refresh token read before the call is then confirmed.
        loginApi.refreshAuthentication(credentials.getRefreshToken(), response -> {
            if (response != null) {
                UserManager.getInstance().updateCredentials(response);
                isRefreshingAuthentication = false;
                semaphore.release();
                loginApi.confirmRefreshAuthentication(credentials.getRefreshToken());
            } else {
                // A null response retries with attempt 1 and then 2, so up to three refresh calls
                // are made. After the third failure the stored credentials are cleared, and the
                // waiting task is still released.
                if (attempt < 2) {
                    refreshAuthentication(attempt + 1);
                } else {
                    UserManager.getInstance().updateCredentials(null);
                    isRefreshingAuthentication = false;
                    semaphore.release();
                }
            }
        });
    }

    // The base implementation has no server URL; subclasses supply one
    public String urlWithEndpoint(String endpoint) {
        return "";
    }

    /**
     * Callback for single-object results. rsp can be null on failure, on an empty body, or when
     * the reply cannot be parsed.
     */
    public interface TitanResponseListener {
        void responseCompleted(boolean success, JSONObject rsp);
    }

    /**
     * Callback for array results. getTips passes null on any error.
     */
    public interface TitanArrayResponseListener {
        void responseCompleted(boolean success, JSONArray rsp);
    }

}
