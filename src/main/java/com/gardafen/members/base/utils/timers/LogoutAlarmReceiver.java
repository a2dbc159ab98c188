/*
 * Wakes the app when the logout alarm fires and hands the work to LogoutTimerAlarmService, doing
 * nothing while MainActivity.alarmsDisabled is set.
 */
package com.gardafen.members.base.utils.timers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardafen.members.sdk.MainActivity;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class LogoutAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainActivity.alarmsDisabled) {
            return;
        }
        Intent serviceIntent = new Intent(context, LogoutTimerAlarmService.class);
        // From Android O a foreground service start is used; older versions take a wake lock that
        // the service releases through completeWakefulIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            startWakefulService(context, serviceIntent);
        }
    }
}
