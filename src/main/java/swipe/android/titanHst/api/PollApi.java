/*
 * Wraps the core API's poll endpoints: listing, reading, creating, resending and ending polls,
 * posting a reply, and reading replies and reports. Single-object calls go through makeV1Request
 * with a TitanResponseListener. Reply lists use makeJsonArrayRequest with a
 * TitanArrayResponseListener and report any failure as (false, null). List calls unwrap
 * "_embedded" on success. Several query builders append a roles filter from
 * buildFilterByRolesList, whose first flag must match whether the query string has already
 * started.
 */
package swipe.android.titanHst.api;

import android.net.Uri;

import com.android.volley.Request;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.polling.TitanPollChoice;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.model.polling.TitanPollResponse;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusSortByMethod;

public class PollApi extends CoreApi {

	public PollApi(TitanCore coreToUse) {
		super(coreToUse);
	}

	/**
	 * On success the listener gets only the "_embedded" object, which is null if the response
	 * lacks it; on failure it gets the whole response.
	 */
	public void getPollRequests(int offset, int limit, TitanResponseListener responseListener) {
		String endpoint = "polls?offset=" + offset + "&limit=" + limit;

		makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
			if (success) {
				JSONObject embedded = response.optJSONObject("_embedded");
				responseListener.responseCompleted(success, embedded);
				return;
			}

			responseListener.responseCompleted(success, response);
		});
	}

	public void getPollRequest(String pollId, TitanResponseListener responseListener) {
		String endpoint = "polls/" + pollId;

		makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
			if(success) {
				responseListener.responseCompleted(success, response);
				return;
			}

			responseListener.responseCompleted(success, response);
		});
	}

	/**
	 * The roles filter opens the query with "?" because the results path has none yet; with no
	 * roles the URL ends at /results.
	 */
	public void getPollResults(String pollId, Set<TitanIdentifier> rolesFilter, TitanResponseListener responseListener) {
		String endpoint = "polls/" + pollId + "/results" + buildFilterByRolesList(rolesFilter, true);

		makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
			if(success) {
				responseListener.responseCompleted(success, response);
				return;
			}

			responseListener.responseCompleted(success, response);
		});
	}

	/**
	 * Fixed to active polls with limit=100 and no offset parameter.
	 */
	public void getActivePollRequests(TitanResponseListener responseListener) {
		String endpoint = "polls?active=1&limit=100";

		makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
			if (success) {
				JSONObject embedded = response.optJSONObject("_embedded");
				responseListener.responseCompleted(success, embedded);
				return;
			}

			responseListener.responseCompleted(success, response);
		});
	}

	/**
	 * The poll's own JSON is wrapped under a "poll" key; a JSONException from getJSON or put
	 * reports (false, null) and sends no request.
	 */
	public void sendPollRequest(TitanPollRequest pollRequest, TitanResponseListener responseListener) {
		JSONObject params = new JSONObject();

		try {
			params.put("poll", pollRequest.getJSON());
		} catch (JSONException ignored) {
			responseListener.responseCompleted(false, null);
			return;
		}

		String endpoint = "polls";

		makeV1Request(Request.Method.POST, endpoint, params, responseListener);
	}

	public void resendPollRequest(TitanPollRequest pollRequest, TitanResponseListener responseListener) {
		String endpoint = "polls/" + pollRequest.id + "/resend";

		makeV1Request(Request.Method.PUT, endpoint, null, responseListener);

		//TODO what is the return data?
	}

	/**
	 * Uses the same resend endpoint as resendPollRequest but adds the body
	 * {"choices":["noReply"]}.
	 */
	public void resendPollRequest_ToNoReplyUsers(TitanPollRequest pollRequest, TitanResponseListener responseListener) {
		String endpoint = "polls/" + pollRequest.id + "/resend";

		try {
			JSONObject params = new JSONObject();
			JSONArray choices = new JSONArray();
			choices.put("noReply");
			params.put("choices", choices);

			makeV1Request(Request.Method.PUT, endpoint, params, responseListener);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		//TODO what is the return data?
	}

	/**
	 * Ending a poll is a PUT with no body to its deactivate path.
	 */
	public void endPollRequest(TitanPollRequest pollRequest, TitanResponseListener responseListener) {
		String endpoint = "polls/" + pollRequest.id + "/deactivate";

		makeV1Request(Request.Method.PUT, endpoint, null, responseListener);
	}

	/**
	 * An empty choices list fails at once with (false, null). Each choice id is sent as a string
	 * in a "choice" array, and location is always sent, as an empty object when null.
	 * urlForSnapshot becomes the reply's comment only when non-empty. E.g. choices with ids 3 and
	 * 7 give "choice":["3","7"] under "pollReply".
	 */
	public void sendPollResponse(List<TitanPollChoice> choices, TitanLocation location, String urlForSnapshot, TitanPollRequest pollRequest, TitanResponseListener responseListener) {
		if (choices.isEmpty()) {
			responseListener.responseCompleted(false, null);
			return;
		}

		String endpoint = "polls/" + pollRequest.id + "/replies";

		JSONObject params = new JSONObject();
		JSONObject response = new JSONObject();
		JSONObject locationInfo = new JSONObject();

		try {
			if (location != null) {
				locationInfo.put("latitude", location.latitude);
				locationInfo.put("longitude", location.longitude);
				locationInfo.put("altitude", location.altitude);
			}

			if (StringUtils.isNotEmpty(urlForSnapshot)) {
				response.put("comment", urlForSnapshot);
			}

			JSONArray choiceIds = new JSONArray();
			for (TitanPollChoice choice : choices) {
				choiceIds.put(String.valueOf(choice.id));
			}

			response.put("choice", choiceIds);
			response.put("location", locationInfo);
			params.put("pollReply", response);
		} catch (JSONException ignored) {
			responseListener.responseCompleted(false, null);
			return;
		}


		makeV1Request(Request.Method.POST, endpoint, params, responseListener);
	}

	/**
	 * searchName is appended URL-encoded, and the roles filter follows with "&" because the query has
	 * already started. Any error yields (false, null).
	 */
	public void getPollReport_SearchName(TitanPopulationStatusSortByMethod orderBy, Set<TitanIdentifier> rolesFilter, TitanPollRequest poll, String searchName, TitanArrayResponseListener responseListener) {
		String orderByVal = orderBy.orderBy();
		String orderType = orderBy.orderType();

		// orderBy supplies both the sort field and the direction. E.g. name "Jo Smith" with role
		// ids a and b ends in &limit=100&name=Jo%20Smith&roles=a,b.
		String endpoint = "polls/" + poll.id + "/replies?orderBy=" + orderByVal + "&orderType=" + orderType + "&limit=100&name=" + Uri.encode(searchName) + buildFilterByRolesList(rolesFilter, false);

		makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(endpoint), (response) -> {
			responseListener.responseCompleted(true, response);
		}, (error) -> {
			responseListener.responseCompleted(false, null);
		});
	}

	public void getPollReport_SearchNameForChoice(TitanPopulationStatusSortByMethod orderBy, Set<TitanIdentifier> rolesFilter, String choice, TitanPollRequest poll, String searchName, TitanArrayResponseListener responseListener) {
		String orderByVal = orderBy.orderBy();
		String orderType = orderBy.orderType();

		// An empty choice asks for replied=0 instead of a choice id. Either way the query opens
		// with "?", so later parameters and the roles filter use "&".
		String choiceQ = choice.isEmpty() ? "?replied=0" : "?choice=" + choice;

		String endpoint = "polls/" + poll.id + "/replies" + choiceQ + "&orderBy=" + orderByVal + "&orderType=" + orderType + "&limit=100&name=" + Uri.encode(searchName) + buildFilterByRolesList(rolesFilter, false);

		makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(endpoint), (response) -> {
			responseListener.responseCompleted(true, response);
		}, (error) -> {
			responseListener.responseCompleted(false, null);
		});
	}

	/**
	 * Asks only for replied=1 rows, with no sort, paging or role filter.
	 */
	public void getPollReplies(TitanPollRequest pollRequest, TitanArrayResponseListener responseListener) {
		String endpoint = "polls/" + pollRequest.id + "/replies?replied=1";
		makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(endpoint), (response) -> {
			responseListener.responseCompleted(true, response);
		}, (error) -> {
			responseListener.responseCompleted(false, null);
		});
	}

	/**
	 * Paged form of the choice report: same choice rule as the search variant, with explicit
	 * offset and limit in place of a name search. E.g. choice "" with offset 0 and limit 25 gives
	 * replies?replied=0&orderBy=…&offset=0&limit=25.
	 */
	public void getPollRepliesById(TitanPollRequest pollRequest, TitanPopulationStatusSortByMethod orderBy, Set<TitanIdentifier> rolesFilter, String choice, int offset, int limit, TitanArrayResponseListener arrayResponseListener) {
		String orderByVal = orderBy.orderBy();
		String orderType = orderBy.orderType();

		String choiceQ = choice.isEmpty() ? "?replied=0" : "?choice=" + choice;

		String endpoint = "polls/" + pollRequest.id + "/replies" + choiceQ + "&orderBy=" + orderByVal + "&orderType=" + orderType + "&offset=" + offset + "&limit=" + limit + buildFilterByRolesList(rolesFilter, false);

		makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(endpoint), (response) -> {
			arrayResponseListener.responseCompleted(true, response);
		}, (error) -> {
			arrayResponseListener.responseCompleted(false, null);
		});
	}

	public void getCurrentPollReply(TitanPollRequest pollRequest, TitanResponseListener responseListener) {
		String endpoint = "polls/" + pollRequest.id + "/current/reply";

		makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
			if (success) {
				responseListener.responseCompleted(success, response);
				return;
			}

			responseListener.responseCompleted(success, response);
		});
	}

	/**
	 * Fetches one reply by id and passes along only its "comments" array, on success and failure
	 * alike. The listener gets null when the body has no such array.
	 */
	public void getPollRequestComments(TitanPollRequest pollRequest, TitanPollResponse pollResponse, TitanArrayResponseListener responseListener) {
		String endpoint = "polls/" + pollRequest.id + "/replies/" + pollResponse.id;

		makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
			JSONArray comments = response.optJSONArray("comments");

			responseListener.responseCompleted(success, comments);
		});
	}

	/**
	 * Returns "" for a null or empty set. Otherwise it starts with "?roles=" or "&roles="
	 * depending on first, appends each id plus a comma, then cuts the last comma. E.g. ids 4 and 9
	 * with first false give "&roles=4,9", in the set's iteration order.
	 */
	private String buildFilterByRolesList(Set<TitanIdentifier> rolesFilter, boolean first) {
		if (rolesFilter == null || rolesFilter.size() == 0) {
			return "";
		}
		StringBuilder filterStr = new StringBuilder(first ? "?roles=" : "&roles=");
		for (TitanIdentifier iden : rolesFilter) {
			filterStr.append(iden.id).append(",");
		}

		// drop the trailing comma
		return filterStr.toString().substring(0, filterStr.toString().length() - 1);
	}
}
