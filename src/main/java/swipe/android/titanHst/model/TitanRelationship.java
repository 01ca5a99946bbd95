package swipe.android.titanHst.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

/***
 * Class representing a user relationship
 */
public class TitanRelationship implements Serializable {

    /***
     * Relationship unique identifier
     */
    public final String id;

    /***
     * The first user within this relationship
     */
    public final TitanRelatedUser userOne;

    /***
     * The second user within this relationship
     */
    public final TitanRelatedUser userTwo;

    /***
     * The user currently taking action (either sending or receiving)
     */
    public final TitanRelatedUser actionUser;

    /***
     * The current status of this relationship
     */
    public final TitanRelationshipStatus status;

    /**
     * Every field is required, and the three users follow the TitanRelatedUser rules, so one bad
     * user fails the whole relationship.
     */
    public TitanRelationship(JSONObject json) {
        try {
            this.id = json.getString("id");
            this.userOne = new TitanRelatedUser(json.getJSONObject("userOne"));
            this.userTwo = new TitanRelatedUser(json.getJSONObject("userTwo"));
            this.actionUser = new TitanRelatedUser(json.getJSONObject("actionUser"));
            // valueOf needs an exact, case-sensitive match such as "PENDING". "pending" throws
            // IllegalArgumentException, which is caught below.
            this.status = TitanRelationshipStatus.valueOf(json.getString("status"));
        } catch (JSONException| IllegalArgumentException e) {
            throw new TitanObjectCreationException(TitanRelationship.class);
        }
    }
}
