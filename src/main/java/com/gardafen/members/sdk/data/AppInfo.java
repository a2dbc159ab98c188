package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

/** The stored "data" object of the last login reply, sent back in the authentication-data header. */
@Table(name = "app_info")
public final class AppInfo extends Model {
	@Column(name = "authData")
	public String authData;

	public AppInfo() {
	}

	public AppInfo(JSONObject authData) {
		this.authData = authData == null ? null : authData.toString();
	}
}
