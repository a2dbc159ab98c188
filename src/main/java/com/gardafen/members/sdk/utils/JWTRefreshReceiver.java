package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * The JWT refresh alarm set by MembersSdk.scheduleTokenRefresh: starts JWTRefreshService, holding
 * a wake lock that the service releases when its job is complete.
 */
public class JWTRefreshReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, JWTRefreshService.class));
    }
}
