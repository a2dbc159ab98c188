/*
 * Keeps one process-wide MembersSdk and exposes static getters over the private SdkState values
 * and the shared SdkCore session state. The first getInstance call stores the application context
 * and runs initialize, which fills SdkCore with an analytics hook, the context, loaded typefaces,
 * a background flag from resources and the DataStore instance. hasActiveSession reads SdkCore's
 * HTTP client and current session. scheduleTokenRefresh uses the stored context to arm a one-shot
 * alarm that later broadcasts to JWTRefreshReceiver.
 */
package com.gardafen.members.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.gardafen.members.sdk.data.DataStore;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;

import java.util.HashMap;

import app.ui.TdLog;

import core.AnalyticsHook;
import app.resources.BoolResources;

public final class MembersSdk {
	/**
	 * Read and written only inside the synchronized getInstance, so two threads calling it at once
	 * cannot build two instances.
	 */
	private static MembersSdk instance = null;
	private Context context;

	/**
	 * Only the first call builds the instance and sets up the shared SdkCore state from the
	 * application context. Later calls return that instance and ignore their argument.
	 */
	public static synchronized MembersSdk getInstance(Context context) {
		if (instance == null) {
			instance = new MembersSdk(context.getApplicationContext());
			initialize(context.getApplicationContext());

		}
		return instance;
	}

	public static DataCallback getDataHandler() {
		return SdkState.dataHandler;
	}


	public static String getApiBaseUrl() {
		return SdkState.apiBaseUrl;
	}

	public static String getClientId() {
		return SdkState.clientId;

	}

	public static StatusCallback getStatusHandler() {
		return SdkState.statusHandler;

	}

	public static StringMapCallback getStringMapHandler() {
		return SdkState.stringMapHandler;
	}

	public static ViewLayoutCallback getViewHandler() {
		return SdkState.viewHandler;

	}

	public static String getWebBaseUrl() {
		return SdkState.webBaseUrl;
	}

	public static boolean hasActiveSession() {
		// True only when a client and a session both exist and at least one of the basic or JWT
		// credentials is set on the client. Example: a session with both credentials nulled counts
		// as inactive.
		return (SdkCore.httpClient != null && SdkCore.currentSession != null && (SdkCore.httpClient.basicAuth != null || SdkCore.httpClient.jwtAuth != null));

	}

	private static void initialize(Context context) {
		// If the application context is null, the method returns before touching SdkCore, so none
		// of its fields are set.
		Context applicationContext = context.getApplicationContext();
		if (applicationContext == null) {
			return;
		}
		// An analytics hook that already exists is kept, so its state survives repeated
		// initialization.
		if (SdkCore.analytics == null) {
			SdkCore.analytics = new AnalyticsHook();
		}
		SdkCore.context = applicationContext;
		SdkCore.loadTypefaces();
		SdkCore.isInBackground = applicationContext.getResources().getBoolean(BoolResources.isInBackground);
		SdkCore.dataStore = DataStore.getInstance();
	}

	public static boolean isTestMode() {
		return SdkState.testMode;
	}
	private MembersSdk(Context context) {
		RegistrationStatus registrationStatus = RegistrationStatus.TDRegistrationStatusUnknown;
		this.context = context;
	}


	public void scheduleTokenRefresh() {
		// With no stored context, no alarm is armed.
		if (this.context == null) {
			return;
		}
		TdLog.infoChunked(this, "setting JDT refresh timer");
		AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		Intent jwtRefreshIntent = new Intent(this.context, JWTRefreshReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call produce the same PendingIntent.
		// AlarmManager.set then replaces the earlier alarm instead of adding a second one.
		// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device when the
		// alarm fires.
		PendingIntent jwtAlarmIntent = PendingIntent.getBroadcast(this.context, 0, jwtRefreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 20 minutes
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1200000L, jwtAlarmIntent);
	}

	/**
	 * Registration states in declaration order. Code that compares ordinals depends on this order.
	 */
	public enum RegistrationStatus {
		TDRegistrationStatusUnknown,
		TDRegistrationStatusNotRegistered,
		TDRegistrationStatusNotValid,
		TDRegistrationStatusRegistered
	}

	public interface DataCallback {
		void onResult(HashMap data);
	}

	public interface StatusCallback {
		void onStatusChanged(String status, boolean value);
	}

	public interface StringMapCallback {
		void onResult(HashMap<String, String> data);
	}

	public interface ViewLayoutCallback {
		void onViewLayout(View view, float[] values);
	}

	/**
	 * Configuration and callback holders for the static getters above. Being private, the class
	 * can only be reached from inside MembersSdk.
	 */
	private static class SdkState {
		private static String apiBaseUrl;
		private static DataCallback dataHandler;
		private static StatusCallback statusHandler;
		private static StringMapCallback stringMapHandler;
		private static ViewLayoutCallback viewHandler;
		private static String clientId;
		private static String webBaseUrl;
		private static boolean testMode;
	}
}
