// Stand-in for the video vendor SDK's room controller. The vendor SDK and its video service are
// outside this project (not served by Maven Central), so this room connects no call: it lays out
// the room in the given container (a dark video area, a layer for the app's overlay views, a bar
// with leave / upload / help buttons), reveals the app's overlay, and reports the visit's length
// as conference statistics when the member leaves.
package core;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import app.core.StringLookup;

/** One video visit's room, shown in a container of the app's screen. */
public final class VideoController {

	/** Where the app's call-to-action spinner stood, so the room's spinner goes on from there. */
	private static float[] spinnerCenter;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Builder config;
	private final FrameLayout room;
	private final View videoArea;
	private final FrameLayout overlayLayer;
	private final ProgressBar spinner;
	private final Button exitButton;
	private final Button uploadButton;
	private final Button helpButton;
	private final long joinedAt = System.currentTimeMillis();
	/** The member tapped the video to see it whole; the overlay is put away. */
	private boolean videoFocused;
	private boolean callEnding;
	private boolean paused;

	public static void setSpinnerCenter(float[] center) {
		spinnerCenter = center;
	}

	private VideoController(Builder builder) {
		this.config = builder;
		Context context = builder.context;
		room = new FrameLayout(context);
		room.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		room.setBackgroundColor(Color.BLACK);

		videoArea = new View(context);
		videoArea.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		videoArea.setOnClickListener(v -> focusVideo());
		room.addView(videoArea);

		overlayLayer = new FrameLayout(context);
		overlayLayer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		room.addView(overlayLayer);

		spinner = new ProgressBar(context);
		FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
		spinner.setLayoutParams(spinnerParams);
		if (spinnerCenter != null) {
			spinnerParams.gravity = Gravity.NO_GRAVITY;
			spinner.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
				int[] origin = new int[2];
				room.getLocationOnScreen(origin);
				v.setX(spinnerCenter[0] - origin[0] - v.getWidth() / 2f);
				v.setY(spinnerCenter[1] - origin[1] - v.getHeight() / 2f);
			});
		}
		room.addView(spinner);

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER);
		bar.setLayoutParams(new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
		exitButton = addButton(bar, "Leave");
		uploadButton = addButton(bar, "Upload");
		helpButton = addButton(bar, "Help");
		room.addView(bar);
	}

	private Button addButton(LinearLayout bar, String label) {
		Button button = new Button(config.context);
		button.setText(config.translator != null ? config.translator.lookup(label) : label);
		button.setId(View.generateViewId());
		button.setVisibility(View.GONE);
		bar.addView(button);
		return button;
	}

	/** Puts the room into the container and reveals the app's overlay once it is laid out. */
	private void join() {
		if (config.screen == null) {
			log(Logger.Level.ERR, "No container for the video room");
			config.onError.run();
			return;
		}
		config.screen.addView(room);
		log(Logger.Level.INFO, "Joining video room " + config.details.room + " for consultation " + config.consultationId);
		report("joined", "Joined room " + config.details.room);
		handler.post(() -> {
			if (config.onFinishCta != null) {
				config.onFinishCta.run();
			}
			spinner.setVisibility(View.GONE);
			if (config.onReveal != null) {
				config.onReveal.run();
			}
		});
	}

	private void focusVideo() {
		videoFocused = true;
		overlayLayer.setVisibility(View.GONE);
	}

	private void log(Logger.Level level, String message) {
		if (config.logger != null) {
			config.logger.log(level, message);
		}
	}

	private void report(String event, String message) {
		if (config.statsCallback == null) {
			return;
		}
		HashMap<String, Object> params = new HashMap<>();
		params.put("consultation_id", config.consultationId);
		params.put("event", event);
		params.put("message", message);
		deliver(params);
	}

	/** Hands a report to the app off the main thread, as the vendor's SDK does (the app sends it on at once). */
	private void deliver(HashMap<String, Object> params) {
		new Thread(() -> config.statsCallback.onStats(params), "video-stats").start();
	}

	public void addOverlayView(View view) {
		overlayLayer.addView(view);
	}

	public void setOverlayVisible(boolean visible) {
		overlayLayer.setVisibility(visible && !videoFocused ? View.VISIBLE : View.GONE);
		room.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setExitClickListener(View.OnClickListener listener) {
		exitButton.setOnClickListener(listener);
		exitButton.setVisibility(View.VISIBLE);
	}

	public void setUploadClickListener(View.OnClickListener listener) {
		uploadButton.setOnClickListener(listener);
		uploadButton.setVisibility(View.VISIBLE);
	}

	public void setHelpClickListener(View.OnClickListener listener) {
		helpButton.setOnClickListener(listener);
		helpButton.setVisibility(View.VISIBLE);
	}

	/** The room's first control, where focus goes after the app's status text. */
	public int getNextFocusId() {
		return exitButton.getId();
	}

	/** The overlay is in front (not put away for the video). */
	public boolean isCarouselAtEnd() {
		return !videoFocused;
	}

	/** Nothing of the room's own is open, so back leaves the room. */
	public boolean canGoBack() {
		return !videoFocused;
	}

	/** Brings the overlay back in front of the video. */
	public void goBack() {
		videoFocused = false;
		overlayLayer.setVisibility(View.VISIBLE);
	}

	public boolean isCallEnding() {
		return callEnding;
	}

	/**
	 * Leaves the room: the visit's length goes out as conference statistics, the room leaves its
	 * container, then onLeft runs on the main thread.
	 */
	public void requestExit(Runnable onLeft) {
		if (callEnding) {
			return;
		}
		callEnding = true;
		long seconds = (System.currentTimeMillis() - joinedAt) / 1000;
		log(Logger.Level.INFO, "Leaving video room " + config.details.room + " after " + seconds + " s");
		if (config.statsCallback != null) {
			HashMap<String, Object> params = new HashMap<>();
			JSONObject statistic = new JSONObject();
			try {
				statistic.put("consultation_id", config.consultationId);
				statistic.put("room", config.details.room);
				statistic.put("duration_seconds", seconds);
			} catch (JSONException e) {
				log(Logger.Level.ERR, e.getMessage());
			}
			params.put("conference_statistic", statistic);
			deliver(params);
		}
		handler.post(() -> {
			if (room.getParent() instanceof FrameLayout) {
				((FrameLayout) room.getParent()).removeView(room);
			}
			if (onLeft != null) {
				onLeft.run();
			}
		});
	}

	public void pause() {
		if (!paused) {
			paused = true;
			log(Logger.Level.DEBUG, "Video paused");
		}
	}

	public void resume() {
		if (paused) {
			paused = false;
			log(Logger.Level.DEBUG, "Video resumed");
		}
	}

	/** Collects the room's settings; build() puts the room on screen. */
	public static final class Builder {
		private final Context context;
		private FrameLayout screen;
		private VideoAuthDetails details;
		private int color;
		private VideoStats.StatsCallback statsCallback;
		private Logger logger;
		private StringLookup translator;
		private Runnable onError;
		private Runnable onFinishCta;
		private Runnable onReveal;
		private long consultationId = -1;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder screen(FrameLayout screen) {
			this.screen = screen;
			return this;
		}

		public Builder details(VideoAuthDetails details) {
			this.details = details;
			return this;
		}

		/** The accent colour of the room's controls. */
		public Builder color(int color) {
			this.color = color;
			return this;
		}

		public Builder statsCallback(VideoStats.StatsCallback statsCallback) {
			this.statsCallback = statsCallback;
			return this;
		}

		public Builder logger(Logger logger) {
			this.logger = logger;
			return this;
		}

		public Builder translator(StringLookup translator) {
			this.translator = translator;
			return this;
		}

		public Builder onError(Runnable onError) {
			this.onError = onError;
			return this;
		}

		/**
		 * onFinishCta ends the app's call-to-action spinner when the room takes over; onReveal runs
		 * when the room is shown and the app's overlay can be built.
		 */
		public Builder onFinishCallbacks(Runnable onFinishCta, Runnable onReveal) {
			this.onFinishCta = onFinishCta;
			this.onReveal = onReveal;
			return this;
		}

		public Builder consultationId(long consultationId) {
			this.consultationId = consultationId;
			return this;
		}

		public VideoController build() {
			VideoController controller = new VideoController(this);
			for (Button button : new Button[]{controller.exitButton, controller.uploadButton, controller.helpButton}) {
				button.setTextColor(color);
			}
			controller.join();
			return controller;
		}
	}
}
