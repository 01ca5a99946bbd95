/*
 * Carries a peer message body with its type, client id, sender and expiration, and converts it to
 * and from JSON. The string constructor requires every field except forwardingToken and turns any
 * failure into TitanObjectCreationException, while build returns null on failure.
 */
package swipe.android.titanHst.model.peers;

import android.util.Log;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanPeerPayload {

	public final String content;
	public final String clientId;
	public final TitanPeerPayloadType type;
	public final String forwardingToken;
	public final TitanPeerPayloadSender sender;
	public final int expiration;

	public TitanPeerPayload(String jsonString) {
		try {
			JSONObject payload = new JSONObject(jsonString);

			this.content = payload.getString("content");
			this.clientId = payload.getString("clientId");
			// Unknown type names map to DEFAULT instead of failing.
			this.type = TitanPeerPayloadType.value(payload.getString("type"));
			// A missing forwardingToken becomes null.
			this.forwardingToken = payload.optString("forwardingToken",null);
			this.sender = new TitanPeerPayloadSender(payload.getJSONObject("sender"));
			this.expiration = payload.getInt("expiration");
		} catch (Exception e) {

			throw new TitanObjectCreationException(TitanPeerPayload.class);
		}
	}

	public TitanPeerPayload(String content,
	                        String clientId,
	                        TitanPeerPayloadType type,
	                        String forwardingToken,
	                        int expiration,
	                        TitanPeerPayloadSender sender) {
		this.content = content;
		this.clientId = clientId;
		this.type = type;
		this.forwardingToken = forwardingToken;
		this.expiration = expiration;
		this.sender = sender;
	}

	public byte[] build() {
		try {
			JSONObject json = new JSONObject();
			json.put("content", content);
			json.put("clientId", clientId);
			// DEFAULT is written as an empty string, which TitanPeerPayloadType.value maps back to
			// DEFAULT.
			json.put("type", type.toString());
			// org.json removes the key when the value is null, so a null token is left out of the
			// output and parses back as null.
			json.put("forwardingToken", forwardingToken);
			json.put("expiration", expiration);
			json.put("sender", sender.buildJSON());
			return json.toString().getBytes();
		} catch (Exception e) {
			Log.e(TitanPeerPayload.class.getSimpleName(), "Could not build payload: " + e);
			return null;
		}
	}
}
