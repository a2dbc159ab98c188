package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.List;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;

/**
 * The bar of a slider field. Each option of the field is a stop along the bar, from the first at
 * the left to the last at the right; the bar snaps to the nearest stop when let go. The value is
 * the value of the option at the selected stop, or null until one is chosen. The stops and the
 * option texts under them are drawn by the parent through drawDecorations.
 */
@SuppressWarnings("ViewConstructor")
public class SliderSeekBar extends AppCompatSeekBar {
    private static final int MAX = 100;

    /** Set by code before a setProgress call, so that change is not taken for a user drag. */
    public boolean programmaticChange;

    private final FormField field;
    private int selectedIndex = -1;
    private SeekBarProgressListener listener;
    private SeekBar.OnSeekBarChangeListener changes;
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SliderSeekBar(Context context, FormField field) {
        super(context, null, android.R.attr.seekBarStyle);
        this.field = field;
        setMax(MAX);
        float density = getResources().getDisplayMetrics().density;
        tickPaint.setColor(Color.GRAY);
        tickPaint.setStrokeWidth(density);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12 * density * Math.max(1f, SdkCore.baseFontSize / 16f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Room under the bar for the option texts.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom() + Math.round(textPaint.getTextSize() * 2));

        // A preselected option starts the bar at its stop.
        List<FieldOption> options = field.options;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).selected) {
                selectedIndex = i;
                programmaticChange = true;
                setProgress(progressFor(i));
                programmaticChange = false;
            }
        }

        setOnSeekBarChangeListener(changes = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                boolean byUser = !programmaticChange;
                programmaticChange = false;
                if (field.options.isEmpty()) return;
                selectedIndex = indexFor(progress);
                if (byUser) setErrorStatus(false);
                if (listener != null) listener.onProgressChanged(selectedIndex, byUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (field.options.isEmpty()) return;
                // A touch on the first stop of a fresh bar moves no progress, and chooses that stop.
                if (selectedIndex < 0) onProgressChanged(seekBar, getProgress(), true);
                // Snap to the nearest stop.
                int snapped = progressFor(indexFor(getProgress()));
                if (snapped != getProgress()) {
                    programmaticChange = true;
                    setProgress(snapped);
                }
            }
        });
    }

    /** The nearest stop: with 3 options, progress 0-24 is stop 0, 25-74 stop 1, 75-100 stop 2. */
    private int indexFor(int progress) {
        int stops = field.options.size() - 1;
        if (stops <= 0) return 0;
        return Math.round((float) progress / MAX * stops);
    }

    /** The code's move to the progress the bar already has changes nothing, and is taken as a change all the same. */
    @Override
    public synchronized void setProgress(int progress) {
        if (programmaticChange && progress == getProgress() && changes != null) changes.onProgressChanged(this, progress, false);
        else super.setProgress(progress);
    }

    private int progressFor(int index) {
        int stops = field.options.size() - 1;
        if (stops <= 0) return 0;
        return Math.round((float) index / stops * MAX);
    }

    public void setOnSeekBarProgressChangeListener(SeekBarProgressListener listener) {
        this.listener = listener;
    }

    /** The value of the selected option, or null while none is selected. */
    public Object getFieldValue() {
        if (selectedIndex < 0 || selectedIndex >= field.options.size()) return null;
        return field.options.get(selectedIndex).value;
    }

    /** The score of the selected option; 0 while none is selected. */
    public int getFieldScore() {
        if (selectedIndex < 0 || selectedIndex >= field.options.size()) return 0;
        return field.options.get(selectedIndex).score;
    }

    /** Marks the selected option as the field's selected one. */
    public void commit() {
        for (int i = 0; i < field.options.size(); i++) {
            field.options.get(i).selected = i == selectedIndex;
        }
    }

    /** Whether an option is selected: the check a form makes (FormValidator), as the other form views name it. */
    public boolean isErrorShown() {
        return getFieldValue() != null;
    }

    /** An error colours the bar red until cleared (by the user's choice, or a valid Send). */
    public void setErrorStatus(boolean error) {
        getProgressDrawable().setColorFilter(error ? new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC) : null);
    }

    /**
     * Draws a tick at each stop across the bar and the option's text under it, moved in where it
     * would run past the bar's ends, on the parent's canvas; top is the bar's top in the parent.
     */
    public void drawDecorations(FormField field, Canvas canvas, int top) {
        List<FieldOption> options = field.options;
        if (options.size() < 2) return;
        float left = getLeft() + getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float trackY = top + getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float tickHalf = getResources().getDisplayMetrics().density * 6;
        float textY = top + getHeight() - getPaddingBottom() + textPaint.getTextSize() * 1.5f;
        for (int i = 0; i < options.size(); i++) {
            float x = left + width * i / (options.size() - 1);
            canvas.drawLine(x, trackY - tickHalf, x, trackY + tickHalf, tickPaint);
            String text = options.get(i).text;
            if (text == null) continue;
            float half = textPaint.measureText(text) / 2;
            canvas.drawText(text, Math.min(Math.max(x, getLeft() + half), getRight() - half), textY, textPaint);
        }
    }
}
