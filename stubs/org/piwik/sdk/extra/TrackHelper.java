// Stand-in for the Piwik Android SDK (not served by Maven Central): only the members this app calls.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackHelper {

    private final Map<String, String> params = new LinkedHashMap<>();

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper dimension(int id, String value) {
        params.put("dimension" + id, value);
        return this;
    }

    public EventBuilder event(String category, String action) {
        params.put("e_c", category);
        params.put("e_a", action);
        return new EventBuilder();
    }

    public ScreenBuilder screen(String path) {
        // The path is sent as given, unlike the Piwik SDK, whose tracker turns a relative path
        // into a full URL under the app's base URL.
        params.put("url", path);
        params.put("action_name", path);
        return new ScreenBuilder();
    }

    public class EventBuilder {
        public EventBuilder name(String name) {
            if (name != null) {
                params.put("e_n", name);
            }
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(params);
        }
    }

    public class ScreenBuilder {
        public void with(Tracker tracker) {
            tracker.track(params);
        }
    }
}
