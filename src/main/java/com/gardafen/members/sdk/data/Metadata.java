package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

/** The stored authentication_sso object of the last login reply, sent back as authentication-sso. */
@Table(name = "metadata")
public final class Metadata extends Model {
	@Column(name = "authentication")
	public String authentication;

	public Metadata() {
	}

	public Metadata(JSONObject authentication) {
		this.authentication = authentication == null ? null : authentication.toString();
	}
}
