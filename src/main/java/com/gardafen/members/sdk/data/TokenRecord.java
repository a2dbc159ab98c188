package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Stored OAuth-style tokens of a login: the access (JWT) token and its refresh token. */
@Table(name = "tokens")
public final class TokenRecord extends Model {
	@Column(name = "accessToken")
	public String accessToken;
	@Column(name = "refreshToken")
	public String refreshToken;
}
