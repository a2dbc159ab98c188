package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

/**
 * Shown behind the mic button while speech is being listened to: a ring in the mic's active
 * purple that grows from the mic's edge to the indicator's edge and fades, over and over, until
 * stopAnimation. It is centred where the mic is and takes no touches.
 */
@SuppressWarnings("ViewConstructor")
public class RecordingIndicatorView extends View {
    private static final int ACTIVE_COLOR = 0xFF5B2F91;
    private static final long PULSE_MS = 1200L;

    private final MicButtonView micButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
    private float progress;

    public RecordingIndicatorView(MainActivity activity, MicButtonView micButton) {
        super(activity);
        this.micButton = micButton;
        paint.setColor(ACTIVE_COLOR);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        pulse.setDuration(PULSE_MS);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        pulse.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        pulse.cancel();
        super.onDetachedFromWindow();
    }

    /** Stops the pulse and clears the ring. */
    public void stopAnimation() {
        pulse.cancel();
        progress = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!pulse.isRunning()) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring starts at the mic's edge; a mic not laid out yet starts it at the centre.
        float micRadius = Math.min(micButton.getWidth(), micButton.getHeight()) / 2f;
        float maxRadius = cx;
        float radius = micRadius + (maxRadius - micRadius) * progress;
        paint.setAlpha(Math.round(96 * (1f - progress)));
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
