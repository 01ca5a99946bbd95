/*
 * Parses a user JSON object with top-level "email" and "id" and a nested "name" object holding
 * "firstName" and "lastName". A missing key or wrong type raises JSONException, which is rethrown
 * as TitanObjectCreationException, so a partly filled user is never produced.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

/***
 * Object representing a user
 */
public class TitanRelatedUser implements Serializable {

    public final String userId;

    public final String lastName;

    public final String firstName;

    public final String email;

    /***
     *
     * @param json Object to be parsed
     */
    public TitanRelatedUser(JSONObject json) {
        try {
            this.email = json.getString("email");
            this.userId = json.getString("id");
            JSONObject name = json.getJSONObject("name");
            this.lastName = name.getString("lastName");
            this.firstName = name.getString("firstName");
        } catch (JSONException e) {
            throw new TitanObjectCreationException(TitanRelatedUser.class);
        }
    }
}
