// Stand-in for the video vendor SDK's call statistics hook (the vendor SDK is not served by Maven
// Central).
package core;

import java.util.HashMap;

/** Statistics of a video visit, handed to the app to send on. */
public final class VideoStats {

	private VideoStats() {
	}

	/**
	 * Gets each statistics report: one holding "conference_statistic" (the call's summary), or a
	 * log entry ("consultation_id", "event", "message").
	 */
	public interface StatsCallback {
		void onStats(HashMap<String, Object> params);
	}
}
