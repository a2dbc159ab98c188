package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Stored login credentials: person or client id and token, refresh and two-factor tokens. */
@Table(name = "credentials")
public final class CredentialRecord extends Model {
	@Column(name = "password")
	public String password;
	@Column(name = "refreshToken")
	public String refreshToken;
	@Column(name = "twoFactorToken")
	public String twoFactorToken;
	@Column(name = "user")
	public String user;
}
