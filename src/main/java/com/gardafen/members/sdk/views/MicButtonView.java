/*
 * Draws a round microphone button on a canvas: a filled circle, an optional radial glow, and an on
 * or off mic bitmap positioned through one shared Matrix. Touches are handled by hand: press and
 * move tint the button, and release either reports the mic unavailable to the MicCallback when
 * offline or, if the mic is off, plays a rise-then-fall bitmap animation that ends by calling
 * setMicMode(true), then fires the click. setMicMode animates the fill between two fixed colors,
 * and the animating flag blocks touches while an animation runs. The mic can only be on when the
 * callback is a ConsultHost.
 */
package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.SdkCore;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.ViewCompat;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.utils.FieldUtils;

import app.accessibility.ViewAccessibilityBase;
import callbacks.MicCallback;
import app.resources.Drawables;
import app.screens.ConsultHost;
import app.ui.ColorUtils;

@Instrumented
public class MicButtonView extends View{

	/**
	 * Supplies spoken text: a localized "button" role, a disabled hint only while the view is
	 * disabled, a double-tap action hint, and the content description (or an empty string) as
	 * label.
	 */
	private static class MicButtonAccessibilityHelper extends ViewAccessibilityBase<MicButtonView> {

		public MicButtonAccessibilityHelper(MicButtonView view) {
			super(view);

		}

		@Override
		protected String getRoleDescription() {

			return  SdkCore.sdkHelper.getLocalizedString("button");

		}

		@Override
		protected String getStateDescription() {

            if (!getView().isEnabled()) {
                return SdkCore.sdkHelper.getLocalizedString("Disabled. Type message to enable");
            }else{
            	return null;
			}
		}

		@Override
		protected String getActionHint() {
		    return SdkCore.sdkHelper.getLocalizedString("Double tap to send");

        }

		@Override
		protected String getLabelText() {
			CharSequence contentDescription = getView().getContentDescription();
			return !TextUtils.isEmpty(contentDescription) ? contentDescription.toString() : "";
		}
	}



	private Paint fillPaint;
	private Matrix drawMatrix;
	private Paint bitmapPaint;
	private Bitmap micOffBitmap;
	private Bitmap micOnBitmap;
	/**
	 * Resting fill color; updateColor moves it during mode changes, and touch release restores
	 * fillPaint to it after the pressed tint.
	 */
	private int currentColor;
	/**
	 * Selects the bitmap in onDraw; it starts true even when the mic is not allowed, so
	 * isMicActive also checks micAllowed.
	 */
	private boolean micOn;
    private boolean micAllowed;
	private ValueAnimator micAnimator;
	private Paint glowPaint;
	/**
	 * While true, onTouchEvent ignores touches; set by animateUp and setMicMode, cleared when the
	 * fall animation or the mode animator ends.
	 */
	private boolean animating;
	private RadialGradient gradient;
	private MicCallback callback;

	public MicButtonView(Context ctx, MicCallback callback)
	{
		super(ctx);
		this.callback = callback;
		fillPaint = new Paint();
		drawMatrix = new Matrix();
		bitmapPaint = new Paint();
		currentColor = 0xFF969696;
		micOn = true;
        micAllowed = false;
        glowPaint = new Paint();
        // Only a ConsultHost callback lets the mic turn on; setMicMode forces it off otherwise.
        micAllowed = callback instanceof ConsultHost;


		fillPaint.setAntiAlias(true);
		fillPaint.setColor(currentColor);

		glowPaint.setAntiAlias(true);
		glowPaint.setAlpha(0);

		micOffBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), Drawables.MIC_OFF);
		micOnBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), Drawables.MIC_ON);


		ViewCompat.setAccessibilityDelegate(this, new MicButtonAccessibilityHelper(this));
	}

	private void drawGlow(Canvas canvas){
		// Zero alpha skips drawing, so the gradient is not built until setShadeAlpha raises it.
		if(glowPaint.getAlpha() == 0) return;
		float h = (float)getHeight() / 2;
		// Built once from the view size at the first visible glow and reused afterwards, keeping
		// that center and radius.
		if(gradient == null) {
			//the third argument is the radial distance from the center to the edge of the shade
			//it is supposed to span the whole button view
			gradient = new RadialGradient((float) getWidth() / 2, h, h, new int[] {0x00000000, 0x505B2F91, 0xFF5B2F91}, new float[] {0.55f, 0.75f, 1.0f}, Shader.TileMode.MIRROR);
			glowPaint.setShader(gradient);
		}

		canvas.drawCircle((float)getWidth() / 2, h, h, glowPaint);

	}

	/**
	 * Moves the bitmap by the animator's offset and fades it as the fraction grows: fraction 0.5
	 * gives alpha round(127.5) = 128.
	 */
	private void updateFadeOut(ValueAnimator updatedAnimation) {
		drawMatrix.setTranslate(0.0f, (float)updatedAnimation.getAnimatedValue());

		bitmapPaint.setAlpha(Math.round(255 * (1.0f  - updatedAnimation.getAnimatedFraction())));
		this.invalidate( );
	}

	private void updateFadeIn(ValueAnimator updatedAnimation) {
		drawMatrix.setTranslate(0.0f, (float)updatedAnimation.getAnimatedValue());

		bitmapPaint.setAlpha(Math.round(255 * updatedAnimation.getAnimatedFraction()));
		this.invalidate();
	}

	/**
	 * The animated value runs 0 to 1 when switching on and 1 to 0 when switching off, and is the
	 * blend weight between the two fixed colors.
	 */
	private void updateColor(ValueAnimator updatedAnimation) {
		currentColor = ColorUtils.blendColors(0xFF5B2F91, 0xFF969696, (float)updatedAnimation.getAnimatedValue());
		fillPaint.setColor(currentColor);
		this.invalidate( );
	}

	/**
	 * Slides the bitmap up by 65% of the height (0 to -65 px for a 100 px view) while fading it
	 * out over 300 ms; its end starts the fade-in from 65% below rest and switches the mode, so
	 * the image that returns is the on bitmap.
	 */
	private void animateUp() {
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, (float)-getHeight() * 0.65f);
		valueAnimator.setDuration(300);
		valueAnimator.setInterpolator(new AccelerateInterpolator(1.1f));
		valueAnimator.start();
		animating = true;
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				updateFadeOut(animation);
			}
		});

		valueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animateDown();
				setMicMode(true);
			}
		});
	}

	private void animateDown() {
		ValueAnimator valueAnimator = ValueAnimator.ofFloat((float)getHeight() * 0.65f, 0.0f);
		valueAnimator.setDuration(300);
		valueAnimator.setInterpolator(new DecelerateInterpolator(1.1f));
		valueAnimator.start();
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				updateFadeIn(animation);
			}
		});

		valueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
			}
		});
	}

	/**
	 * True only when the callback allows the mic and it is currently on.
	 */
	public boolean isMicActive() {
		return (micAllowed && micOn);
	}

	/**
	 * Drops any offset or scale left by the animations or setMicScale, so the bitmap draws at the
	 * view origin again.
	 */
	public void resetMatrix() {
		drawMatrix.reset();
		this.invalidate( );
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float halfWidth = (float)getWidth() / 2;
		// The fill circle is sized from the width alone, while the glow uses the height.
		canvas.drawCircle(halfWidth, halfWidth, halfWidth, fillPaint);

		drawGlow(canvas);

		if (micOn)
			canvas.drawBitmap(micOnBitmap, drawMatrix, bitmapPaint );
		else
			canvas.drawBitmap(micOffBitmap, drawMatrix, bitmapPaint );
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false during an animation leaves the gesture unconsumed, so the rest of it is
		// not delivered here.
		if (animating) {
			return false;
		}

		if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
				(event.getAction() == MotionEvent.ACTION_MOVE)) {
		   fillPaint.setColor(0xFF9168C4);
			bitmapPaint.setAlpha(175);
		}
		else {
			fillPaint.setColor(currentColor);
			bitmapPaint.setAlpha(255);
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Offline release skips both the animation and the click; the fill was already
			// restored by the else branch above.
			if (!FieldUtils.isNetworkAvailable(getContext())) {
				callback.onMicUnavailable();
				this.invalidate( );
				return true;
			}
			// An off mic plays the rise and fall, whose end turns it on; the click fires
			// immediately either way.
			if (!micOn)
				animateUp();
			this.callOnClick();
			fillPaint.setColor(currentColor);
			bitmapPaint.setAlpha(255);
		}

		this.invalidate( );
		return true;
	}

	/**
	 * A disallowed mic is forced off, and an unchanged mode returns without animating; a running
	 * color animation is cancelled first, so the latest mode wins.
	 */
	public void setMicMode(boolean isOn) {
		if(!micAllowed) isOn = false;
		if (micOn == isOn) return;

		if (micAnimator != null)
			if (micAnimator.isRunning())
				micAnimator.cancel();

		micOn = isOn;

		if (isOn)
			micAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
		else
			micAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
		micAnimator.setDuration(300);
		micAnimator.start();
		animating = true;
		micAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				updateColor(animation);
			}
		});

		micAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
				micAnimator = null;
			}
		});
	}

	/**
	 * Clamps the input to -10..15 and maps it to a scale of 1 + percent/50: 30 becomes 15 and 1.3,
	 * -20 becomes -10 and 0.8. The scale is taken about (halfWidth, halfWidth) and replaces any
	 * offset left by animations.
	 */
	public void setMicScale(float percent) {
		if (percent > 15.0f)
			percent = 15.0f;
		else if (percent < -10.0f)
			percent = -10.0f;

		percent = (percent/50.0f) + 1.0f;

		float halfWidth = (float)getWidth() / 2;

		drawMatrix.setTranslate(-halfWidth, -halfWidth);
		drawMatrix.postScale(percent, percent);
		drawMatrix.postTranslate(halfWidth, halfWidth);
		this.invalidate();
	}

	/**
	 * Glow visibility; 0 hides it because drawGlow returns early.
	 */
	public void setShadeAlpha(int alpha){
		glowPaint.setAlpha(alpha);
		invalidate();
	}
}
