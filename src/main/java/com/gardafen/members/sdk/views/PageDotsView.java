/*
 * Draws a horizontal row of page indicator dots, each coloured between an inactive colour and the
 * active dot colour according to its level. setPagesCount sizes the row and resets the levels so
 * that only the first dot is fully active, and setDotLevels replaces the levels and redraws.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.ui.ColorUtils;

import app.resources.ColorRes;
import app.resources.Dimens;

/**
 * Used to show the current page of content.
 */
public final class PageDotsView extends View {
    private int dotSize;

    private int dotSpacing;

    private int dotColor;

    private int inactiveColor = 0xffbebebe;

    private float dotRadius;

    private android.graphics.Paint paint = new Paint();

    private int pagesCount = 1;

    /**
     * One level per dot; onDraw reads indexes 0 to pagesCount - 1, so any array passed to
     * setDotLevels needs at least pagesCount entries.
     */
    float[] dotLevels;

    public PageDotsView(Context context) {
        super(context);
        initDimensions(context);
    }

    private void initDimensions(Context context) {
        dotSize = context.getResources().getDimensionPixelSize(Dimens.DOT_SIZE);
        dotSpacing = context.getResources().getDimensionPixelSize(Dimens.DOT_SPACING);
        dotColor = context.getResources().getColor(ColorRes.ACTIVE_DOT);
        dotRadius = (float) dotSize / 2;
        paint.setAntiAlias(true);
    }

    public void setDotLevels(float[] levels) {
        dotLevels = levels;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < pagesCount; i++) {
            int currentCircleLeftPoint = i * (dotSize + dotSpacing);
            float x = currentCircleLeftPoint + dotSize / 2.0F;
            float y = dotSize / 2.0F;

            // The dot's level is passed to blendColors as the amount to mix between the inactive
            // and the active colour.
            int color = ColorUtils.blendColors(inactiveColor, dotColor, dotLevels[i]);

            paint.setColor(color);
            canvas.drawCircle(x, y, dotRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is n dots plus n - 1 gaps; 3 dots of 10px with 6px spacing measure 42px, and the
        // height is one dot.
        setMeasuredDimension(pagesCount * dotSize + (pagesCount - 1) * dotSpacing, dotSize);
    }

    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;
        invalidate();
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
        // Only the first dot starts at level 1; every other level starts at 0.
        dotLevels = new float[pagesCount];
        if (pagesCount > 0) {
            dotLevels[0] = 1;
        }
        requestLayout();
        invalidate();
    }
}
