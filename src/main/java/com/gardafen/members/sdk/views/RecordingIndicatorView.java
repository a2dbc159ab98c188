package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

/**
 * Shown over the composer's mic button while speech is being recorded: a pulsing red dot in the
 * space on each side of the mic (the view is the mic's width plus one dot space a side).
 */
public class RecordingIndicatorView extends View {

    private final MicButtonView micButton;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator pulse = ValueAnimator.ofInt(255, 60);

    public RecordingIndicatorView(MainActivity activity, MicButtonView micButton) {
        super(activity);
        this.micButton = micButton;
        dotPaint.setColor(0xFFC9311A);
        pulse.setDuration(600L);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(animation -> {
            dotPaint.setAlpha((Integer) animation.getAnimatedValue());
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

    /** Stops the pulse and hides the dots. */
    public void stopAnimation() {
        pulse.cancel();
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float side = (getWidth() - micButton.getWidth()) / 2f;
        if (side <= 0) {
            return;
        }
        float radius = side / 4f;
        float y = getHeight() / 2f;
        canvas.drawCircle(side / 2f, y, radius, dotPaint);
        canvas.drawCircle(getWidth() - side / 2f, y, radius, dotPaint);
    }
}
