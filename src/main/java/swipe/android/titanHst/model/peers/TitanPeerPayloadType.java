/*
 * Names the kinds of peer payload and maps each one to and from its wire string, with DEFAULT as
 * the catch-all.
 */
package swipe.android.titanHst.model.peers;

public enum TitanPeerPayloadType {

	BROADCAST_MESSAGE,
	CHAT_MESSAGE,
	ALERT_START,
	ALERT_END,
	ALERT_MESSAGE,
	DEFAULT;

	/**
	 * Matching is exact and case-sensitive, so "chat_message" gives DEFAULT. A null name throws
	 * NullPointerException from the string switch.
	 */
	public static TitanPeerPayloadType value(String typeName) {
		switch (typeName) {
			case "BROADCAST_MESSAGE":
				return BROADCAST_MESSAGE;
			case "CHAT_MESSAGE":
				return CHAT_MESSAGE;
			case "ALERT_START":
				return ALERT_START;
			case "ALERT_END":
				return ALERT_END;
			case "ALERT_MESSAGE":
				return ALERT_MESSAGE;
			default:
				return DEFAULT;
		}
	}

	@Override
	public String toString() {
		switch (this) {
			case BROADCAST_MESSAGE:
				return "BROADCAST_MESSAGE";
			case CHAT_MESSAGE:
				return "CHAT_MESSAGE";
			case ALERT_START:
				return "ALERT_START";
			case ALERT_END:
				return "ALERT_END";
			case ALERT_MESSAGE:
				return "ALERT_MESSAGE";
			// Only DEFAULT reaches this branch, and it gives an empty wire string.
			default:
				return "";
		}
	}
}
