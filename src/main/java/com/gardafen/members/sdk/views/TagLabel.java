/*
 * Builds a horizontal row of outlined text tags, one for each flag that is set, all in a single
 * tint resolved from the colour name. The tags are kept in a list so that refresh can apply the
 * tag font to them again later. With no flags the row is set to GONE and takes no space in the
 * layout.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;

import java.util.ArrayList;

import app.ui.ColorUtils;
import app.ui.DimensionHelper;
import app.ui.FontStyles;

/**
 * The badges of a pharmacy: "24 Hours" and "Mail Order", each drawn in the given colour on an
 * outlined tag. With neither flag it shows nothing.
 */
public class TagLabel extends LinearLayout {
    private final ArrayList<TextView> tags = new ArrayList<>();

    public TagLabel(Context context, boolean is24hr, String color, boolean isMailOrder) {
        super(context);
        setOrientation(HORIZONTAL);
        // Both tags share this tint for their text and their outline.
        int tint = ColorUtils.resolveNamedColor(context, color);
        if (is24hr) {
            addTag(SdkCore.sdkHelper.getLocalizedString("24 Hours"), tint);
        }
        if (isMailOrder) {
            addTag(SdkCore.sdkHelper.getLocalizedString("Mail Order"), tint);
        }
        // GONE rather than INVISIBLE, so an empty label leaves no gap.
        setVisibility(tags.isEmpty() ? GONE : VISIBLE);
        // Called here to apply the tag font the first time; later calls apply it again.
        refresh();
    }

    private void addTag(String text, int tint) {
        TextView tag = new TextView(getContext());
        // This 4 dp unit sets the whole tag: its vertical padding and corner radius equal the
        // unit, while its side padding and right margin are twice the unit.
        int padding = DimensionHelper.dpToPx(getContext(), 4);
        tag.setPadding(padding * 2, padding, padding * 2, padding);
        tag.setText(text);
        tag.setTextColor(tint);
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(padding);
        outline.setStroke(DimensionHelper.dpToPx(getContext(), 1), tint);
        tag.setBackground(outline);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = padding * 2;
        params.topMargin = padding;
        addView(tag, params);
        // Only tags added here are re-fonted by refresh.
        tags.add(tag);
    }

    /** Applies the tag font again (after a font size change). */
    public void refresh() {
        for (TextView tag : tags) {
            TextStyle.setFont(tag, FontStyles.tagLabelFont());
        }
    }
}
