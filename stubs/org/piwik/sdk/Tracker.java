// Stand-in for the Piwik Android SDK (not served by Maven Central): only the members this app calls.
// Tracked hits wait in a queue; dispatch() sends each as a GET to the tracker URL on a background thread.
// As the library does on its own, the queue is sent one dispatch interval (the library's default, two
// minutes, which the app keeps) after a hit; the interval runs on the main looper's clock.
package org.piwik.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Tracker {

    private final String apiUrl;
    private final int siteId;
    private final String visitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private final List<String> queue = new ArrayList<>();
    private final long dispatchInterval = 120 * 1000;

    Tracker(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    /** Queues one hit with the given parameters. */
    public synchronized void track(Map<String, String> params) {
        StringBuilder query = new StringBuilder("idsite=" + siteId + "&rec=1&_id=" + visitorId);
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) query.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        queue.add(query.toString());
        new Handler(Looper.getMainLooper()).postDelayed(this::dispatch, dispatchInterval);
    }

    public void dispatch() {
        final List<String> hits;
        synchronized (this) {
            hits = new ArrayList<>(queue);
            queue.clear();
        }
        new Thread(() -> {
            for (String hit : hits) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "?" + hit).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    // a hit that can't be sent is dropped
                }
            }
        }, "piwik-dispatch").start();
    }
}
