/*
 * Paints a fixed-height strip filled by a clamped BitmapShader. setScrollOffset moves the shader
 * up by the scroll offset, so the visible slice of the image follows scrolling. Both painting and
 * offsetting need two things: setBitmap must have received a non-null bitmap, and the activity's
 * backgroundBitmap must be non-null.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

import app.resources.Dimens;

/**
 * Draws the bitmap given to setBitmap through a shader shifted by the scroll offset.
 */
public final class ScrollingBitmapView extends View {
    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();
    private Shader shader;
    private Bitmap bitmap;
    private MainActivity activity;

    public ScrollingBitmapView(MainActivity activity) {
        super(activity);
        this.activity = activity;

        // Renders the view through a hardware layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void setScrollOffset(int offsetY) {
        if (activity.backgroundBitmap == null || bitmap == null) {
            return;
        }

        // A negative Y shift means an offset of 100 puts image row 100 at the top edge of the
        // view.
        matrix.setTranslate(0, -offsetY);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // These are the same two conditions as setScrollOffset, so nothing of its own is drawn
        // until both hold.
        if (activity.backgroundBitmap != null && bitmap != null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height spec is ignored, and the height is always this dimension; the width comes
        // from the normal measure.
        int height = getResources().getDimensionPixelSize(Dimens.SCROLLING_BITMAP_HEIGHT);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    public void setBitmap(Bitmap originalBitmap) {
        // A null argument keeps the previous bitmap and shader.
        if (originalBitmap == null) {
            return;
        }

        // The original is kept only as the marker that a bitmap is set; the shader draws from the
        // result of createBitmap.
        this.bitmap = originalBitmap;
        Bitmap copy = Bitmap.createBitmap(originalBitmap);
        // CLAMP repeats the edge pixels where the view reaches past the bitmap. A new shader has
        // no local matrix, so any earlier offset is lost until setScrollOffset runs again.
        shader = new BitmapShader(copy, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        invalidate();
    }
}
