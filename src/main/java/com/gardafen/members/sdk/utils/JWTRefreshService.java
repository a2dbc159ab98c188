/*
 * Runs one JWT refresh per intent on the IntentService worker thread. It replaces
 * SdkCore.httpClient.jwtAuth with the token the server returns and schedules the next refresh. A
 * refresh is attempted only when a client and a token exist and a session start time within the
 * age limit is recorded.
 */
package com.gardafen.members.sdk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import app.api.ApiClient;
import app.api.AuthToken;
import app.ui.TdLog;

import com.gardafen.members.sdk.MembersSdk;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;

import androidx.legacy.content.WakefulBroadcastReceiver;

import org.json.JSONObject;

/**
 * Refreshes the JWT once per job. Every path calls WakefulBroadcastReceiver.completeWakefulIntent
 * so the job is always finished.
 */
public final class JWTRefreshService extends IntentService {
   public JWTRefreshService() {
      super("JWTRefreshService");
   }

   protected void onHandleIntent(Intent intent) {
      ApiClient client;
      if ((client = SdkCore.httpClient) != null && client.jwtAuth != null) {
         // -1 means no session start is recorded, so there is nothing to refresh.
         if (SdkCore.sessionStartTime == -1L) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
         } else if (System.currentTimeMillis() - SdkCore.sessionStartTime > 21600000L) {
            // sessions older than six hours are not refreshed
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
         } else {
            Pair response = SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, "authentication/token_refresh", null, false);
            if ((Boolean)response.first) {
               try {
                  client = SdkCore.httpClient;
                  JSONObject authJson = ((JSONObject)response.second).getJSONObject("authentication");
                  client.jwtAuth = new AuthToken(authJson);
                  // A member token also recreates the current session as a new User that holds
                  // only the token's member ID.
                  if (SdkCore.httpClient.jwtAuth.userType.equals("Member")) {
                     SdkCore.currentSession = new User();
                     SdkCore.currentSession.setMemberID(SdkCore.httpClient.jwtAuth.memberId);
                  }

                  TdLog.infoChunked(this, "successfully refreshed JDT");
                  // In this method only a successful refresh schedules another one.
                  MembersSdk.getInstance(this.getApplicationContext()).scheduleTokenRefresh();
               } catch (Exception e) {
                  // Any failure, including a missing authentication object, clears the token, so
                  // later jobs skip the refresh at the first check.
                  SdkCore.httpClient.jwtAuth = null;
                  TdLog.error(this, "tokenRefresh: Error: " + e.getMessage());
               }
            } else {
               SdkCore.httpClient.jwtAuth = null;
               TdLog.error(this, "tokenRefresh: Error: " + response.second);
            }

            WakefulBroadcastReceiver.completeWakefulIntent(intent);
         }
      } else {
         WakefulBroadcastReceiver.completeWakefulIntent(intent);
      }
   }
}
