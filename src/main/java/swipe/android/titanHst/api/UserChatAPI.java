/*
 * Wraps the chat REST calls as asynchronous Volley JSON requests. Each public method builds a URL,
 * either under the hub URL from TitanUtils or under a chat server base URL the caller passes in.
 * It may also build a JSON body, then hands both to the inherited makeJsonRequest with a pair of
 * listener lambdas. On success the caller's TitanResponseListener receives true and the response;
 * on failure it receives false and whatever extractErrorResponse derives from the Volley error.
 * The class holds no fields, so calls share no state and results arrive only through the callback.
 */
package swipe.android.titanHst.api;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.userchat.ChatSearchUser;
import swipe.android.titanHst.model.userchat.UserChatConversationContext;
import swipe.android.titanHst.utils.TitanUtils;

public class UserChatAPI extends TitanApi
{
	/**
	 * POSTs with no body to the conversation's audioconference path. getConferenceCallParticipants
	 * uses the same URL with GET, so only the HTTP method tells the two calls apart.
	 */
	public void getConferenceCallAccessToken(String conversationId, String chatServerV1Url, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/audioconference";
		// A null responseListener turns both callbacks into no-ops, so the request is still sent
		// but its outcome is dropped. Each listener pair below repeats this guard.
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			// The failure path reports through the same callback, with false as the flag and the
			// object extractErrorResponse builds from the Volley error in place of a response
			// body.
			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.POST, url, null, successListener, errorListener);
	}

	/**
	 * Sends a GET to the same audioconference URL that getConferenceCallAccessToken POSTs to.
	 */
	public void getConferenceCallParticipants(String conversationId, String chatServerV1Url, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/audioconference";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.GET, url, null, successListener, errorListener);
	}

	/**
	 * POSTs to the videoconference path; endCallForAll sends DELETE to this same URL.
	 */
	public void getVideoConferenceCallAccessToken(String conversationId, String chatServerV1Url, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/videoconference";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.POST, url, null, successListener, errorListener);
	}

	/**
	 * Uses the hub URL rather than a chat server base URL, so this call does not need a
	 * chatServerV1Url argument.
	 */
	public void getChatServers(TitanApi.TitanResponseListener responseListener)
	{
		String url = TitanUtils.getHubUrl(TitanApplication.getContext()) + "/chat/endpoints";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.GET, url, null, successListener, errorListener);
	}

	/**
	 * A null language is sent as the literal value original rather than being left out of the
	 * query.
	 */
	public void getMessage(String chatServerV1Url, String conversationId, String messageId, TitanLanguage language, TitanApi.TitanResponseListener responseListener)
	{
		// Example: with conversation c1, message m9 and a null language, the URL ends in
		// /v1/conversations/c1/messages/m9?language=original.
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/messages/" + messageId + "?language=" + (language == null ? "original" : language.code());
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.GET, url, null, successListener, errorListener);
	}

	/**
	 * Unlike getMessage, a null language drops the parameter entirely. Example: size 20 with a
	 * null language gives .../messages?size=20, and a language appends &language= followed by its
	 * code.
	 */
	public void getConversationMessages(String chatServerV1Url, String conversationId, int size, TitanLanguage language, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/messages?size=" + size;
		if (language != null)
		{
			url += "&language=" + language.code();
		}

		getMessages(url, responseListener);
	}

	/**
	 * Pages backwards from a cursor. Example: before m50 and size 20 give
	 * .../messages?before=m50&size=20, with &language= appended only when a language is given; the
	 * cursor is inserted exactly as passed.
	 */
	public void getConversationMessagesBefore(String chatServerV1Url, String conversationId, String before, int size, TitanLanguage language, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/messages?before=" + before + "&size=" + size;
		if (language != null)
		{
			url += "&language=" + language.code();
		}

		getMessages(url, responseListener);
	}

	/**
	 * Mirror of getConversationMessagesBefore: the cursor goes into after=, so the page runs
	 * forward from the given message.
	 */
	public void getConversationMessagesAfter(String chatServerV1Url, String conversationId, String after, int size, TitanLanguage language, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/messages?after=" + after + "&size=" + size;
		if (language != null)
		{
			url += "&language=" + language.code();
		}

		getMessages(url, responseListener);
	}

	/**
	 * Shared sender for the three message-list variants. It sends a GET with no body, so the whole
	 * query must already be in the url.
	 */
	private void getMessages(String url, TitanApi.TitanResponseListener responseListener)
	{
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.GET, url, null, successListener, errorListener);
	}

	/**
	 * Fetches the conversation's participant list from the chat server with a bodyless GET.
	 */
	public void getConversationParticipants(String chatServerV1Url, String conversationId, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/participants";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.GET, url, null, successListener, errorListener);
	}

	/**
	 * Searches by free text. Uri.encode percent-escapes the query, so for example ann lee is sent
	 * as search=ann%20lee.
	 */
	public void searchChatUsers(String query, TitanApi.TitanResponseListener responseListener)
	{
		String url = TitanUtils.getHubUrl(TitanApplication.getContext()) + "/chat/users?search=" + Uri.encode(query);
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.GET, url, null, successListener, errorListener);
	}

	/**
	 * Overload that filters by org unit and role instead of text. Both arguments must be non-null
	 * because their id fields are read directly, and the ids are inserted without encoding.
	 */
	public void searchChatUsers(TitanRole role, TitanOrgUnit orgUnit, TitanApi.TitanResponseListener responseListener)
	{
		String url = TitanUtils.getHubUrl(TitanApplication.getContext()) + "/chat/users?orgUnit=" + orgUnit.id + "&role=" + role.id;
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.GET, url, null, successListener, errorListener);
	}

	/**
	 * Builds a body of the form {"conversation":{"context":…,"name":…,"tokens":[…]}} and POSTs it
	 * to the hub's /chat path.
	 */
	public void createChatConversation(String name, List<ChatSearchUser> selectedUserChat, UserChatConversationContext context, TitanOrgUnit tmedOrgUnit, TitanApi.TitanResponseListener responseListener)
	{
		String url = TitanUtils.getHubUrl(TitanApplication.getContext()) + "/chat";
		JSONObject requestJson = new JSONObject();
		JSONObject conversation = new JSONObject();
		JSONArray personTokens = new JSONArray();

		try {

			// selectedUserChat must be non-null because it is iterated. Tokens are added in list
			// order, and duplicates are kept as they are.
			for (ChatSearchUser chatSearchUser : selectedUserChat) {
				personTokens.put(chatSearchUser.token);
			}

			conversation.put("context", context);
			conversation.put("name", name);

			// orgUnitId is included only when the context is TMED and an org unit is given; in
			// every other case the key is absent from the body.
			if (context == UserChatConversationContext.TMED) {

				if (tmedOrgUnit != null) {
					conversation.put("orgUnitId", tmedOrgUnit.id);
				}
			}

			conversation.put("tokens", personTokens);

			requestJson.put("conversation", conversation);
		} catch (JSONException e) {
			responseListener.responseCompleted(false, null);
			return;
		}

		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.POST, url, requestJson, successListener, errorListener);
	}

	/**
	 * POSTs a body of the form {"token": token} to the conversation's participants collection.
	 */
	public void addUserToConversation(String chatServerV1Url, String conversationId, String token, TitanApi.TitanResponseListener responseListener)
	{
		JSONObject requestJson = new JSONObject();
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/participants";

		try {
			requestJson.put("token", token);
		} catch (JSONException e) {
			responseListener.responseCompleted(false, null);
			return;
		}

		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.POST, url, requestJson, successListener, errorListener);
	}

	public void toggleReceiveNotificationsForConversation(String chatServerV1Url, String conversationId, boolean shouldReceiveNotifications, TitanApi.TitanResponseListener responseListener)
	{
		// true selects POST and false selects DELETE; both go to the same mute URL.
		int method = shouldReceiveNotifications ? Request.Method.POST : Request.Method.DELETE;
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/mute";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(method, url, null, successListener, errorListener);
	}

	/**
	 * PATCHes the conversation with a body of the form {"conversation":{"name":name}}.
	 * JSONObject.put removes the key when the value is null, so a null name sends an empty
	 * conversation object.
	 */
	public void setConversationName(String chatServerV1Url, String conversationId, String name, TitanApi.TitanResponseListener responseListener)
	{
		JSONObject requestJson = new JSONObject();
		JSONObject conversationJson = new JSONObject();
		String url = chatServerV1Url + "/v1/conversations/" + conversationId;

		try {
			conversationJson.put("name", name);
			requestJson.put("conversation", conversationJson);
		} catch (JSONException e) {
			responseListener.responseCompleted(false, null);
			return;
		}

		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.PATCH, url, requestJson, successListener, errorListener);
	}

	/**
	 * Sends POST to the participant's admin URL through setConversationAdmin.
	 */
	public void addConversationAdmin(String chatServerV1Url, String conversationId, String participantId, TitanApi.TitanResponseListener responseListener)
	{
		setConversationAdmin(Request.Method.POST, chatServerV1Url, conversationId, participantId, responseListener);
	}

	/**
	 * Sends DELETE to the same admin URL that addConversationAdmin POSTs to.
	 */
	public void removeConversationAdmin(String chatServerV1Url, String conversationId, String participantId, TitanApi.TitanResponseListener responseListener)
	{
		setConversationAdmin(Request.Method.DELETE, chatServerV1Url, conversationId, participantId, responseListener);
	}

	private void setConversationAdmin(int method, String chatServerV1Url, String conversationId, String participantId, TitanApi.TitanResponseListener responseListener)
	{
		// Example: conversation c1 and participant p7 give
		// .../v1/conversations/c1/participants/p7/admin. No body is sent, so the HTTP method alone
		// decides the effect.
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/participants/" + participantId + "/admin";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(method, url, null, successListener, errorListener);
	}

	/**
	 * Sends DELETE to the participant resource itself, which is one level above the admin URL used
	 * by setConversationAdmin.
	 */
	public void leaveChatConversation(String chatServerV1Url, String conversationId, String participantId, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/participants/" + participantId;
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.DELETE, url, null, successListener, errorListener);
	}

	/**
	 * POSTs to the conversation's archive path; unarchiveConversation sends DELETE to the same
	 * URL.
	 */
	public void archiveConversation(String chatServerV1Url, String conversationId, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/archive";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.POST, url, null, successListener, errorListener);
	}

	/**
	 * Sends DELETE to the same archive URL that archiveConversation POSTs to.
	 */
	public void unarchiveConversation(String chatServerV1Url, String conversationId, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/archive";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.DELETE, url, null, successListener, errorListener);
	}

	public void getArchivedConversations(String chatServerV1Url, TitanApi.TitanResponseListener responseListener)
	{
		// The archived=1 filter is fixed, so this call lists only archived conversations from the
		// given chat server.
		String url = chatServerV1Url + "/v1/conversations?archived=1";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.GET, url, null, successListener, errorListener);
	}

	/**
	 * Sends DELETE to the videoconference URL that getVideoConferenceCallAccessToken POSTs to.
	 */
	public void endCallForAll(String chatServerV1Url, String conversationId, TitanApi.TitanResponseListener responseListener)
	{
		String url = chatServerV1Url + "/v1/conversations/" + conversationId + "/videoconference";
		Response.Listener<JSONObject> successListener = response ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(true, response);
		};

		Response.ErrorListener errorListener = volleyError ->
		{
			if (responseListener == null)
			{
				return;
			}

			responseListener.responseCompleted(false, extractErrorResponse(volleyError));
		};

		makeJsonRequest(Request.Method.DELETE, url, null, successListener, errorListener);
	}
}
