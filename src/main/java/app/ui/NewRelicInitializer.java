/*
 * Starts New Relic crash reporting once, using an application token read from string resources.
 */
package app.ui;

import android.content.Context;

import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;

import app.resources.ResourceIds;

public class NewRelicInitializer {
    public static void initNewRelic(Context context) {
        String token = context.getString(ResourceIds.new_relic_token);
        // An empty token leaves New Relic off, and the isStarted check stops a second start.
        if (!token.isEmpty()) {
            if (!NewRelic.isStarted()) {
                TdLog.infoChunked(NewRelic.class, "initializing new relic");
                NewRelic.enableFeature(FeatureFlag.CrashReporting);
                NewRelic.withApplicationToken(token).withCrashReportingEnabled(true).start(context);
            }
        }
    }
}
