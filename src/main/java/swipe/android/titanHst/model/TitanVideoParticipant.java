package swipe.android.titanHst.model;

import com.twilio.video.Participant;

import org.json.JSONObject;

/**
 * Id and display name of a video room participant. A remote participant's identity is a JSON
 * object with "id" and "name"; an identity that is not JSON serves as both.
 */
public class TitanVideoParticipant {
    public final String id;
    public final String name;

    public TitanVideoParticipant(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Throws NullPointerException for a null participant.
     */
    public TitanVideoParticipant(Participant participant) {
        String identity = participant.getIdentity();
        JSONObject json = null;
        try {
            json = new JSONObject(identity);
        } catch (Exception e) {
            // not JSON: the identity is the id and the name
        }
        if (json != null) {
            this.id = json.optString("id", identity);
            this.name = json.optString("name", identity);
        } else {
            this.id = identity;
            this.name = identity;
        }
    }
}
