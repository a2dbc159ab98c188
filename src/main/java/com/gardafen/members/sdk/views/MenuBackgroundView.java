package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.gardafen.members.sdk.utils.TextureOverlay;

/**
 * The side menu's backdrop: a dimmed, reduced copy of the content behind the menu. SideMenu hands
 * it to the content layout (ContentRelativeLayout.attachOverlay), which draws itself into the
 * canvas this view lends out; SideMenu moves it by -menuOffset so the copy stays over the content
 * it mirrors. A new copy is asked for whenever the view gets a size or is shown again.
 */
public class MenuBackgroundView extends View implements TextureOverlay {

    /** The copy is kept at this fraction of the view's size and stretched back when drawn. */
    private static final int REDUCTION = 4;

    /** Laid over the copy to dim it. */
    private static final int DIM_COLOR = 0x99000000;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final Rect target = new Rect();
    private Bitmap bitmap;
    private boolean hasCopy;
    private TextureReadyListener listener;

    public MenuBackgroundView(Context context) {
        super(context);
    }

    public MenuBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bitmap is already the reduced size, so the content is scaled by it alone. */
    @Override
    public float getScaleDown() {
        return 1f;
    }

    /** Finished once the view has left the window; the content then stops drawing into it. */
    @Override
    public boolean isFinished() {
        return !isAttachedToWindow();
    }

    /** A fresh canvas over the copy's bitmap, or null while the view has no size yet. */
    @Override
    public Canvas lockCanvas() {
        return bitmap == null ? null : new Canvas(bitmap);
    }

    @Override
    public void setOnTextureViewReadyListener(TextureReadyListener listener) {
        this.listener = listener;
        notifyReady();
    }

    /**
     * The content has drawn a width x height area from the bitmap's top left corner; what lies
     * past the bitmap's edges (content wider than the menu) was cut off.
     */
    @Override
    public void submitCanvas(int width, int height) {
        if (bitmap == null) {
            return;
        }
        source.set(0, 0, Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));
        hasCopy = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        releaseBitmap();
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(Math.max(1, w / REDUCTION), Math.max(1, h / REDUCTION), Bitmap.Config.ARGB_8888);
            notifyReady();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE && isShown()) {
            notifyReady();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && hasCopy) {
            // The drawn area was the content reduced to the bitmap's scale; stretching it by the
            // same factor lines it up with the content again.
            target.set(0, 0, source.width() * getWidth() / bitmap.getWidth(), source.height() * getHeight() / bitmap.getHeight());
            canvas.drawBitmap(bitmap, source, target, paint);
        }
        canvas.drawColor(DIM_COLOR);
    }

    private void notifyReady() {
        if (listener != null && bitmap != null) {
            listener.onTextureViewReady();
        }
    }

    private void releaseBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        hasCopy = false;
    }
}
