/*
 * Wraps the core server's broadcast endpoints: reading single broadcasts and comments, paging
 * through sent and scheduled broadcasts, managing preset broadcasts, sending or rescheduling
 * broadcasts, recording reads and posting comments. Each public method builds an endpoint and, for
 * writes, a JSON body wrapped under one key, then issues a single request through CoreApi. Most
 * calls use v1, but the preset list is fetched with makeV3Request. For list calls the success path
 * passes on only an inner object, while the failure path passes on the error body. When building a
 * body throws a JSONException, the listener receives false with null and no request is made.
 */
package swipe.android.titanHst.api;

import java.util.Date;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.model.broadcasts.TitanNewBroadcast;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.utils.TitanUtils;

public class BroadcastMessagesApi extends CoreApi {

    public BroadcastMessagesApi(TitanCore core) {
        super(core);
    }

    public void getSingleBroadcast(String broadcastId, TitanLanguage language, final TitanApi.TitanResponseListener listener) {
        // With no language the server is asked for the "original" text.
        String languageString = "original";
        if (language != null) {
            languageString = language.code();
        }
        String endPoint = "broadcasts/" + broadcastId + "?language=" + languageString;
        makeV1Request(Request.Method.GET, endPoint, null, listener);
    }

    public void getSingleBroadcastComment(String broadcastId, String commentId, TitanLanguage language, final TitanResponseListener listener) {
        String languageString = "original";
        if (language != null) {
            languageString = language.code();
        }
        // A single comment is fetched through the comments list, filtered by its id, rather than
        // through a per-comment path.
        String endPoint = "broadcasts/" + broadcastId + "/comments?id=" + commentId + "&language=" + languageString;
        makeV1Request(Request.Method.GET, endPoint, null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                // The result is taken from _embedded.comments at index 0. For a response whose
                // comments array is empty, optJSONObject(0) yields null and the listener gets null
                // with success true.
                JSONObject comment = responseJSON.optJSONObject("_embedded").optJSONArray("comments").optJSONObject(0);
                listener.responseCompleted(success, comment);
            } else {
                listener.responseCompleted(success, responseJSON);
            }
        });
    }

    public void getBroadcastMessages(int skip, int limit, final TitanApi.TitanResponseListener listener) {
        // skip is sent as the offset. For example, skip 40 and limit 20 give
        // "broadcasts?offset=40&limit=20".
        makeV1Request(Request.Method.GET, "broadcasts?offset=" + skip + "&limit=" + limit, null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                JSONObject broadcasts = responseJSON.optJSONObject("_embedded");
                listener.responseCompleted(success, broadcasts);
            } else {
                listener.responseCompleted(success, responseJSON);
            }
        });
    }

    /**
     * Scheduled broadcasts live in their own "scheduledbroadcasts" collection and are paged the
     * same way as sent broadcasts.
     */
    public void getScheduledBroadcastMessages(int skip, int limit, final TitanResponseListener listener) {
        makeV1Request(Request.Method.GET, "scheduledbroadcasts?offset=" + skip + "&limit=" + limit, null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                JSONObject scheduledbroadcasts = responseJSON.optJSONObject("_embedded");
                listener.responseCompleted(success, scheduledbroadcasts);
            } else {
                listener.responseCompleted(success, responseJSON);
            }
        });
    }

    public void cancelBroadcastMessage(TitanBroadcastMessage broadcast, final TitanResponseListener listener) {
        final String endPoint = "broadcasts/" + broadcast.getId();
        // The listener always gets a null body here, whether the delete succeeds or fails, so only
        // the success flag is reported.
        makeV1Request(Request.Method.DELETE, endPoint, null, (boolean success, JSONObject response) -> listener.responseCompleted(success, null));
    }

    public void getPresetBroadcastMessages(final TitanApi.TitanResponseListener listener) {
        // This is the one v3 call in this class. Its result is unwrapped from "presetBroadcasts",
        // not "_embedded".
        makeV3Request(Request.Method.GET, "presetbroadcasts", null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                JSONObject broadcasts = responseJSON.optJSONObject("presetBroadcasts");
                listener.responseCompleted(success, broadcasts);
            } else {
                listener.responseCompleted(success, responseJSON);
            }
        });
    }

    public void createPresetBroadcastMessage(TitanPresetBroadcastMessage presetBroadcast, final TitanResponseListener listener) {
        JSONObject requestJSON = new JSONObject();
        try {
            // The preset's own JSON is nested under "presetBroadcast". Creating a preset goes to
            // the v1 collection even though listing uses v3.
            requestJSON.put("presetBroadcast", presetBroadcast.getJSON());
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        makeV1Request(Request.Method.POST, "presetbroadcasts", requestJSON, listener);
    }

    public void editPresetBroadcast(TitanPresetBroadcastMessage presetBroadcast, final TitanResponseListener listener) {
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put("presetBroadcast", presetBroadcast.getJSON());
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        // Editing is a PATCH on the preset's id path and sends the full preset JSON, the same body
        // used for creation.
        String endPoint = "presetbroadcasts/" + presetBroadcast.id;
        makeV1Request(Request.Method.PATCH, endPoint, requestJSON, listener);
    }

    public void deletePresetBroadcast(String presetBroadcastId, final TitanResponseListener listener) {
        final String endPoint = "presetbroadcasts/" + presetBroadcastId;
        makeV1Request(Request.Method.DELETE, endPoint, null, listener);
    }

    public void sendBroadcastMessage(TitanNewBroadcast broadcast, final TitanApi.TitanResponseListener listener) {
        JSONObject requestJSON = new JSONObject();
        try {
            // The broadcast's JSON goes under "broadcast". sendScheduledBroadcastMessage builds
            // the identical body and differs only by posting to "scheduledbroadcasts".
            requestJSON.put("broadcast", broadcast.getJSON());
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        makeV1Request(Request.Method.POST, "broadcasts", requestJSON, listener);
    }

    public void sendScheduledBroadcastMessage(TitanNewBroadcast broadcast, final TitanApi.TitanResponseListener listener) {
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put("broadcast", broadcast.getJSON());
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        makeV1Request(Request.Method.POST, "scheduledbroadcasts", requestJSON, listener);
    }

    /**
     * Rescheduling PATCHes the existing broadcast with only its schedule fields. fromTime is
     * formatted with TitanUtils.convertToCoreDateFormat. scheduledEndTime is left out entirely
     * when toTime is null, and interval is sent as given.
     */
    public void rescheduledBroadcastMessage(String broadcastId, String interval, Date fromTime, Date toTime, final TitanApi.TitanResponseListener listener) {
        final String endPoint = "broadcasts/" + broadcastId;
        JSONObject requestJSON = new JSONObject();
        JSONObject broadcastJSON = new JSONObject();
        try {
            final String scheduledTime = TitanUtils.convertToCoreDateFormat(fromTime);
            broadcastJSON.put("scheduledTime", scheduledTime);
            if (toTime != null) {
                final String formattedScheduledEndTime = TitanUtils.convertToCoreDateFormat(toTime);
                broadcastJSON.put("scheduledEndTime", formattedScheduledEndTime);
            }
            broadcastJSON.put("scheduleInterval", interval);
            requestJSON.put("broadcast", broadcastJSON);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        // Whatever the outcome, the listener receives the response object exactly as the request
        // helper delivered it.
        makeV1Request(Request.Method.PATCH, endPoint, requestJSON,
                (boolean success, JSONObject response) -> {
                    if (success) {
                        listener.responseCompleted(success, response);
                    } else {
                        listener.responseCompleted(success, response);
                    }
                });
    }

    /**
     * The caller supplies the broadcast object ready-made. The request goes through
     * makeV1RequestSpecifyToken with headerToken, not through the plain makeV1Request path.
     */
    public void sendBroadcastMessageSpecifyToken(JSONObject broadcast, String headerToken, final TitanResponseListener listener) {
        String endPoint = "broadcasts";
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put("broadcast", broadcast);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        makeV1RequestSpecifyToken(Request.Method.POST, endPoint, requestJSON, headerToken, listener);
    }

    public void getBroadcastComments(TitanBroadcastMessage broadcastMessage, int offset, int limit, final TitanResponseListener listener) {
        String endPoint = "broadcasts/" + broadcastMessage.getId() + "/comments?offset=" + offset + "&limit=" + limit;

        makeV1Request(Request.Method.GET, endPoint, null,
                (boolean success, JSONObject responseJSON) -> {
                    if (success) {
                        JSONObject comments = responseJSON.optJSONObject("_embedded");
                        listener.responseCompleted(success, comments);
                    } else {
                        listener.responseCompleted(success, responseJSON);
                    }
                });
    }

    public void markBroadcastAsRead(TitanBroadcastMessage broadcastMessage, final TitanApi.TitanResponseListener listener) {
        JSONObject broadcastDeliveryJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject();
        try {
            // A read is recorded by creating a broadcastDelivery record for the broadcast's id,
            // with clientType fixed to "android".
            broadcastDeliveryJSON.put("broadcast", broadcastMessage.getId());
            broadcastDeliveryJSON.put("clientType", "android");
            requestJSON.put("broadcastDelivery", broadcastDeliveryJSON);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        String endPoint = "broadcastdeliveries";
        makeV1Request(Request.Method.POST, endPoint, requestJSON, listener);
    }

    public void addComment(String message, TitanBroadcastMessage broadcastMessage, final TitanResponseListener listener) {
        JSONObject requestJSON = new JSONObject();
        JSONObject commentJSON = new JSONObject();
        // New comments are posted to the same comments path that getBroadcastComments reads from.
        String endPoint = "broadcasts/" + broadcastMessage.getId() + "/comments";
        try {
            commentJSON.put("message", message);
            requestJSON.put("comment", commentJSON);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        makeV1Request(Request.Method.POST, endPoint, requestJSON, listener);
    }

}
