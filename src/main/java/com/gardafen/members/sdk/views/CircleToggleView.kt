package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.gardafen.members.sdk.data.FieldLayout2

/**
 * The radio-button shape of [CheckMarkButton] for options in radio mode: a round background and
 * border with a dot in the middle instead of the check mark. Checking, colours, errors and the
 * fade work as in the base.
 */
@SuppressLint("ViewConstructor")
internal class CircleToggleView(
    context: Context,
    tintColor: String,
    layout: FieldLayout2?
) : CheckMarkButton(context, tintColor, layout) {

    override fun drawBackground(canvas: Canvas) {
        backgroundPaint.style = Paint.Style.FILL
        canvas.drawOval(border, backgroundPaint)
    }

    override fun drawBorder(canvas: Canvas) {
        canvas.drawOval(border, borderPaint)
    }

    /** The dot's radius is a quarter of the circle's width. */
    override fun drawCheckMark(canvas: Canvas) {
        canvas.drawCircle(border.centerX(), border.centerY(), border.width() / 4, checkPaint)
    }

    override fun configureCheckPaint() {
        checkPaint.style = Paint.Style.FILL
    }
}
