/*
 * Fetches the current user's groups and a user's questionnaires through version-1 core endpoints
 * given as relative paths.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import swipe.android.titanHst.model.TitanCore;

public class UserGroupsApi extends CoreApi
{
	public UserGroupsApi(TitanCore core)
	{
		super(core);
	}

	public void getUserGroups(TitanApi.TitanResponseListener listener)
	{
		makeV1Request(Request.Method.GET, "usergroups/me", null, listener);
	}

	public void getQuestionnairesForUser(String userId, boolean isCovidQuestionnaireRequest, TitanApi.TitanResponseListener listener)
	{
		// The query asks for at most 100 questionnaires, newest first; the covid flag adds
		// &type=covid. listener must be non-null because the method reference is evaluated at the
		// call.
		String endpoint = "questionnaires?orderBy=created&orderType=desc&limit=100&groupMember=" + userId;

		if (isCovidQuestionnaireRequest)
		{
			endpoint += "&type=covid";
		}

		makeV1Request(Request.Method.GET, endpoint, null, listener::responseCompleted);
	}
}
