/*
 * Wraps a payload and its signature as raw bytes and converts them to and from a JSON object whose
 * two fields hold unwrapped Base64 text. The string constructor reverses what build produces.
 */
package swipe.android.titanHst.model.peers;

import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanPeerPacket {

	public final byte[] payload;
	public final byte[] signature;

	public TitanPeerPacket(byte[] payload, byte[] signature) {
		this.payload = payload;
		this.signature = signature;
	}

	public TitanPeerPacket(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// A missing field or bad Base64 goes to the catch, which logs the whole input and
			// throws TitanObjectCreationException, so no half-built packet is returned.
			payload = Base64.decode(json.getString("payload"), Base64.NO_WRAP);
			signature = Base64.decode(json.getString("signature"), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TitanPeerPacket.class.getSimpleName(), "Failed to create peerpacket from: " + jsonString.length() + " --- " + jsonString);
			throw new TitanObjectCreationException(TitanPeerPacket.class);
		}
	}

	public byte[] build() {
		try {
			JSONObject json = new JSONObject();
			json.put("payload", Base64.encodeToString(payload, Base64.NO_WRAP));
			json.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
			return json.toString().getBytes();
		} catch (Exception e) {
			Log.e(TitanPeerPacket.class.getSimpleName(), "Failed to build peer packet: " + e);
			// Callers must check for null when serialization fails.
			return null;
		}
	}
}
