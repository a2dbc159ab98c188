// Stand-in for the Piwik Android SDK (not served by Maven Central): only the members this app calls.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {

    private static Piwik instance;

    private final Context context;

    private Piwik(Context context) {
        this.context = context;
    }

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
