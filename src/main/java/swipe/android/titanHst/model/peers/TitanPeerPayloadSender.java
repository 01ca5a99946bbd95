package swipe.android.titanHst.model.peers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sender of a peer payload. The role may be null; it is then left out of the JSON.
 */
public class TitanPeerPayloadSender {

	public final String id;
	public final String name;
	public final String role;

	public TitanPeerPayloadSender(String id, String name, String role) {
		this.id = id;
		this.name = name;
		this.role = role;
	}

	/**
	 * id and name are required; a missing role stays null.
	 */
	public TitanPeerPayloadSender(JSONObject json) throws JSONException {
		this.id = json.getString("id");
		this.name = json.getString("name");
		this.role = json.optString("role", null);
	}

	public JSONObject buildJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("role", role);
		return json;
	}
}
