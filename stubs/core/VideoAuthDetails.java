// Stand-in for the video vendor SDK's room credentials (the vendor SDK is not served by Maven
// Central).
package core;

import org.json.JSONObject;

/** The credentials that let a member into a video room: the room's name and an access token. */
public final class VideoAuthDetails {
	public final String room;
	public final String token;

	private VideoAuthDetails(String room, String token) {
		this.room = room;
		this.token = token;
	}

	/** The details in json ({"room": ..., "token": ...}), or null when either is missing or empty. */
	public static VideoAuthDetails parse(JSONObject json) {
		if (json == null) {
			return null;
		}
		String room = json.optString("room");
		String token = json.optString("token");
		if (room.isEmpty() || token.isEmpty()) {
			return null;
		}
		return new VideoAuthDetails(room, token);
	}
}
