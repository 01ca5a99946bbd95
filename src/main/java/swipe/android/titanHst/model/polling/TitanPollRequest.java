/*
 * Describes a poll question with its choices, target roles and options. It is either built locally
 * for sending or parsed from a server JSON object. A locally built request is active and has no
 * creation date, and getJSON produces the body to send. Server parsing reads the choices first
 * because parseResults matches result counts to choice ids. Any missing required field ends in
 * TitanObjectCreationException.
 */
package swipe.android.titanHst.model.polling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanPollRequest implements Serializable {

	public final String id;
	public final boolean active;
	public final Date creationDate;
	public TitanOrgUnit orgUnit;
	public String senderId;
	public String senderName;
	public String senderRole;
    private String senderEmail;
    private String senderPhone;
	public String question;
	public int noReplies;
	public boolean replied;
	public List<TitanPollChoice> choices;
	public Set<TitanIdentifier> roles;

	/**
	 * Null unless the server JSON had a results object. Otherwise it holds one entry per choice,
	 * in choice order, plus a final No Reply entry.
	 */
	public ArrayList<TitanPollResult> results;

	public boolean requestLocation;
	public boolean allowMultipleChoice;

	public TitanPollRequest(String id,
	                        String question,
	                        boolean requestLocation,
	                        boolean allowMultipleChoice,
	                        TitanOrgUnit orgUnit,
	                        Set<TitanRole> roles,
	                        List<TitanPollChoice> choicesList) {

		this.question = question;
		this.requestLocation = requestLocation;
		this.id = id;
        this.orgUnit = orgUnit;
        this.allowMultipleChoice = allowMultipleChoice;

        // Roles are stored as identifiers, not as the role objects themselves.
        this.roles = TitanIdentifier.convertRolesListToIdentifiers(roles);

		this.choices = choicesList;

		this.active = true;
        // A locally built request has no server timestamp yet.
        this.creationDate = null;
	}

	public TitanPollRequest(JSONObject request, TitanOrgUnit orgUnit) {

		this.orgUnit = orgUnit;

		try {
			this.id = request.getString("id");
			this.creationDate = TitanUtils.extractDate(request.getString("timestamp"));
			this.active = request.getBoolean("active");
			this.allowMultipleChoice = request.getBoolean("allowMultipleChoice");
			this.requestLocation = request.getBoolean("requestLocation");
			this.question = request.getString("question");

			JSONArray choiceJsonArray = request.getJSONArray("choices");
			List<TitanPollChoice> choices = new ArrayList<>();
			for (int i = 0; i < choiceJsonArray.length(); i++) {

				// Each choice element must be a JSON object; anything else fails the cast and the
				// whole request.
				JSONObject jsonObject = (JSONObject) (choiceJsonArray.get(i));
				String id = jsonObject.getString("id");
				String value = jsonObject.getString("value");
				choices.add(new TitanPollChoice(id,value));
			}

			this.choices = choices;
			// The sender block is optional. When it is present, optString turns each missing
			// sender field into an empty string.
			JSONObject senderObject = request.optJSONObject("user");
			if (senderObject != null) {
                senderId = senderObject.optString("id");
                senderName = senderObject.optString("name");
                senderRole = senderObject.optString("role");
                senderEmail = senderObject.optString("email");
                senderPhone = senderObject.optString("phone");
            }

            Map<String, Integer> results = new HashMap<>();
            JSONObject resultsJSON = request.optJSONObject("results");

			if(resultsJSON != null){
			    // Must run after this.choices is set, because parseResults looks up one count per
			    // choice id.
			    this.results = parseResults(resultsJSON);
            }
            // roles and replied are required; if either is missing, construction fails.
            JSONArray rolesArray = request.getJSONArray("roles");

			Set<TitanIdentifier> roles = new HashSet<>();
			for (int j = 0; j < rolesArray.length(); j++) {

				JSONObject jsonObject = (JSONObject) (rolesArray.get(j));
				roles.add(new TitanIdentifier(jsonObject));
			}
			this.roles = roles;
            this.replied = request.getBoolean("replied");
        } catch (Exception e) {
			throw new TitanObjectCreationException(TitanPollRequest.class);
		}
	}


	/**
	 * With choice ids "1" and "2" and results {"1":3,"2":5,"noReply":2}, the list becomes [choice
	 * 1 → 3, choice 2 → 5, No Reply → 2]. A choice id without a count, or a missing noReply, fails
	 * the whole parse. The No Reply entry has an empty id.
	 */
	public ArrayList<TitanPollResult> parseResults(JSONObject jsonObject){
	    ArrayList<TitanPollResult> results = new ArrayList<>();
	    try {
            for (TitanPollChoice choice : choices) {
                int number = jsonObject.getInt(String.valueOf(choice.id));
                results.add(new TitanPollResult(choice, number));
            }
            results.add(new TitanPollResult(new TitanPollChoice("", "No Reply"), jsonObject.getInt("noReply")));
        }catch (Exception e){
            throw new TitanObjectCreationException(TitanPopulationStatusRequest.class);
        }
        return results;
    }

	public Set<TitanIdentifier> getRoles() {
		// Returns a copy, so callers cannot change the stored role set.
		return new HashSet<>(roles);
	}

	public JSONObject getJSON(){
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();
		JSONArray choicesArray = new JSONArray();
		try {
			for (TitanIdentifier r : roles) {
                array.put(r.id);
            }

			obj.put("question", question);
			obj.put("requestLocation", requestLocation);
			obj.put("allowMultipleChoice", allowMultipleChoice);
			obj.put("roles", array);
			// orgUnit must be non-null here; the JSONException handler does not catch a
			// NullPointerException.
			obj.put("orgUnit",orgUnit.id);

            for (int i = 0; i < choices.size(); i++) {
                TitanPollChoice choice = choices.get(i);
                JSONObject choiceObject = new JSONObject();
                // Choice ids are assigned from list position starting at 1, ignoring any existing
                // id, so the second choice is sent as "2".
                choiceObject.put("id",String.valueOf(i+1
                ));
                choiceObject.put("type",choice.type.toString());
                choiceObject.put("value",choice.value);
                choicesArray.put(choiceObject);
            }
            obj.put("choices",choicesArray);
		} catch (JSONException e) {
			// On a JSON error the partly filled object is still returned.
			e.printStackTrace();
		}

		return obj;
	}
}
