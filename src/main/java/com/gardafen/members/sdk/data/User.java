/*
 * ActiveAndroid model for the signed-in user in the "users" table. createUserWithData turns login
 * JSON into a user, either loaded from storage or newly built, and makes it SdkCore's current
 * session. logOutBackgroundTasks clears that session, the analytics state and the client
 * credentials. The name and ID getters prefer values held in SdkCore's DataStore, while the
 * *Direct getters read this row's own fields. setBiometricsEnabled moves DataStore data between
 * the database and memory before it saves the flag.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.ThreadUtils;

import app.api.ApiClient;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "users")
@Instrumented
public final class User extends Model {
	@Column(name = "data")
	public String data;
	@Column(name = "firstName")
	private String firstName;
	/**
	 * Stored under the column name "hasTouchIdEnabled". The field is package-private.
	 */
	@Column(name = "hasTouchIdEnabled")
	boolean hasBiometricsEnabled;
	@Column(name = "lastName")
	private String lastName;
	@Column(name = "memberID")
	private String memberID;
	@Column(name = "trackingData")
	public String trackingData;
	@Column(name = "userID")
	public int userID;
	@Column(name = "username")
	private String username;

	/**
	 * A null JSON returns null and leaves the current session unchanged. A missing "person_id"
	 * becomes -1, which is then used as the userID for the cleanup, the lookup and any new user.
	 */
	public static User createUserWithData(JSONObject json) {
		String trackingDataString = null;
		if (json == null) {
			return null;
		}
		User user = null;
		int personId = json.optInt("person_id", -1);
		// With storage enabled, stored users with another userID are deleted before the lookup by userID runs.
		if (!FieldUtils.isUserStorageDisabled()) {
			List storedUsers = new Select().from(User.class).execute();
			if (storedUsers != null) {
				Iterator iterator = storedUsers.iterator();
				while (iterator.hasNext()) {
					User storedUser = (User) iterator.next();
					if (storedUser.userID != personId) {
						storedUser.delete();
					}
				}
			}
			// A stored user that is found is returned as it is: the JSON values below are applied
			// only to a new user, and that new user is not saved in this method.
			user = new Select().from(User.class).where("userID = ?", Integer.valueOf(personId)).executeSingle();
		}
		if (user == null) {
			user = new User();
			user.userID = personId;
			// optString without a fallback gives an empty string for a missing name key.
			user.firstName = json.optString("first_nm");
			user.lastName = json.optString("last_nm");
			user.username = json.optString("user_nm");
			// "domain_id" is preferred, and "member_id" is used only when "domain_id" is missing.
			user.memberID = json.optString("domain_id", null);
			if (user.memberID == null) {
				user.memberID = json.optString("member_id", null);
			}
			JSONObject userData = json.optJSONObject("user_data");
			user.data = userData == null ? null : JSONObjectInstrumentation.toString(userData);
			JSONObject trackingDataObject = json.optJSONObject("tracking_data");
			if (trackingDataObject != null) {
				trackingDataString = JSONObjectInstrumentation.toString(trackingDataObject);
			}
			user.trackingData = trackingDataString;

		}
		// The current session is set on both paths, whether the user was found in storage or newly
		// built.
		SdkCore.currentSession = user;
		return user;
	}

	/**
	 * The session is cleared and analytics purged on the calling thread, so hasActiveSession turns
	 * false at once. The logout request and the credential clearing run later on a new thread, at
	 * the same time as the remaining steps here.
	 */
	public static void logOutBackgroundTasks() {
		SdkCore.currentSession = null;
		SdkCore.analytics.purgeOnLogout();
		ThreadUtils.Companion.newThread(new Runnable() {
			@Override
			public void run() {
				// Runs before the auth fields are nulled, so those fields are still set when the
				// logout call is made.
				SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.DELETE, "authentication/logout", null, false);
				SdkCore.analytics.clearCredentials();
				SdkCore.analytics.clearAppInfo();
				SdkCore.analytics.clearMetadata();
				ApiClient httpClient = SdkCore.httpClient;
				httpClient.jwtAuth = null;
				httpClient.accessToken = null;
				httpClient.refreshToken = null;
				httpClient.authenticationSso = null;
				httpClient.authenticationData = null;
				httpClient.basicAuth = null;
			}
		}, "User_logOutBackgroundTasks").start();
		SdkCore.analytics.clearConfig();
		// -1 resets both screen-retrieval timestamps.
		SdkCore.setLongPref("pref_last_screens_retrieval", -1L);
		SdkCore.setLongPref("pref_last_screens_logged_in__retrieval", -1L);

		SdkCore.dataStore = DataStore.getInstance();
		System.gc();
		if (SdkCore.sdkHelper != null) {
			SdkCore.sdkHelper.onAppBackgrounded();
		}
	}

	public String getFirstName() {
		// A non-null DataStore value wins, and this row's own field is the fallback.
		return (SdkCore.dataStore.firstName != null) ? SdkCore.dataStore.firstName : this.firstName;
	}

	public String getFirstNameDirect() {
		return this.firstName;
	}

	public String getLastName() {
		return (SdkCore.dataStore.lastName != null) ? SdkCore.dataStore.lastName : this.lastName;
	}

	public String getLastNameDirect() {
		return this.lastName;
	}

	public String getMemberID() {
		// Uses the dataInMemory flag instead of a null check, so while data is in memory the
		// store's memberID is returned even if it is null.
		return SdkCore.dataStore.dataInMemory ? SdkCore.dataStore.memberID : this.memberID;
	}

	public String getMemberIDDirect() {
		return this.memberID;
	}

	public String getUsername() {
		return (SdkCore.dataStore.username != null) ? SdkCore.dataStore.username : this.username;
	}

	public String getUsernameDirect() {
		return this.username;
	}

	public boolean hasBiometricsEnabled() {
		return this.hasBiometricsEnabled;
	}

	public void setBiometricsEnabled(boolean hasBiometricsEnabled) {
		// The DataStore migration starts before the flag is stored. Enabling starts an
		// asynchronous database migration with no callback, and disabling moves the data to
		// memory. The row is then saved.
		if (hasBiometricsEnabled) {
			SdkCore.dataStore.migrateToDbAsync(null);
		} else {
			SdkCore.dataStore.migrateToMemory();
		}
		this.hasBiometricsEnabled = hasBiometricsEnabled;
		this.save();
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMemberID(String memberID) {
		this.memberID = memberID;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
