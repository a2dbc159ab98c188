/*
 * Tracks horizontal drag samples to estimate a fling speed. Each instance is one sample of raw x
 * position and creation time. trackVelocity appends samples to a caller-owned list on down and
 * move events and clears the list on any other action. It returns the first-to-last displacement
 * scaled by screen width, or null. pruneOldSamples drops samples older than 100 ms from the head
 * of the same list.
 */
package app.ui;

import android.view.MotionEvent;

import java.util.LinkedList;

public final class VelocityTracker {
	public float position;
	public long timestamp;

	/**
	 * Each new sample calls the listener's onSample once.
	 */
	public VelocityTracker(float position, float y, VelocityTracker.Listener onActionListener) {
		this.position = position;
		this.timestamp = System.currentTimeMillis();
		onActionListener.onSample();
	}

	public static Float trackVelocity(MotionEvent event, LinkedList<VelocityTracker> velocityTrackers, Listener onActionListener, float screenWidth) {
		switch(event.getAction() & 255) {
		case MotionEvent.ACTION_MOVE:
			velocityTrackers.add(new VelocityTracker(event.getRawX(), event.getY(), onActionListener));
			break;
		case MotionEvent.ACTION_DOWN:
			velocityTrackers.add(new VelocityTracker(event.getRawX(), event.getY(), onActionListener));
			break;
		default:
			velocityTrackers.clear();
			break;
		}

		if(velocityTrackers.size() < 2) {
			return null;
		} else {
			float firstPosition = velocityTrackers.peekFirst().position;
			float lastPosition = velocityTrackers.peekLast().position;
			boolean increasing = lastPosition > firstPosition;
			boolean lastIncreasing = lastPosition > velocityTrackers.get(velocityTrackers.size() - 2).position;
			// A change of direction resets the samples
			if(increasing != lastIncreasing) {
				velocityTrackers.clear();
				return null;
			} else {
				// Elapsed time is not used: moving 200 px on a 1000 px screen gives 1.0.
				return (lastPosition - firstPosition) / screenWidth * 5.0F;
			}
		}
	}

	public static void pruneOldSamples(LinkedList<VelocityTracker> velocityTrackers) {
		long cutoffTimestamp = System.currentTimeMillis() - 100L;

		// Samples are appended in time order, so removal from the head stops at the first recent
		// one.
		while(velocityTrackers.peekFirst() != null && velocityTrackers.peekFirst().timestamp < cutoffTimestamp) {
			velocityTrackers.poll();
		}

	}

	public interface Listener {
		void onSample();
	}
}
