package app.api;

import org.json.JSONObject;

/**
 * A JWT session from a login or token-refresh reply: the token ("jwt_token", sent as a Bearer
 * header), the user type and the member id.
 */
public final class AuthToken {
	public String memberId;
	public String token;
	public String userType;

	public AuthToken(JSONObject json) {
		token = json.optString("jwt_token", null);
		userType = json.optString("userType", null);
		memberId = json.optString("memberId", null);
	}
}
