/*
 * Builds a swipeable carousel from a form field's options. The constructor passes the option count
 * to the base class's setUpCarousel. createPages turns each option into a PageItem, and createPage
 * turns each PageItem into a vertical page with a centred bold title and a body-font subtitle.
 * attach builds the view and places it at the given index in the parent; commit does nothing.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.typography.FieldRenderer;
import app.ui.ColorUtils;
import app.ui.FontStyles;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.TextStyle;

/**
 * Carousel of text pages: one page per option of the field, with the option's name as the title
 * and its text below it. It holds no value.
 */
public class CarouselFieldView extends CarouselFieldView2 {
    public static String typeName = "carousel";

    public CarouselFieldView(Activity activity, FormField field) {
        super(activity, field);
        // The page count is read from the same options list that createPages walks, so the count
        // and the pages built match.
        setUpCarousel(field.options.size());
    }

    @Override
    ArrayList<View> createPages() {
        FormField field = getField();
        ArrayList<View> pages = new ArrayList<>();
        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = field.options.get(i);
            // The index records the option's position in the field's order; the third option, for
            // example, gets index 2.
            PageItem item = new PageItem(option.name, option.text, i);
            pages.add(createPage(item));
        }
        return pages;
    }

    private View createPage(PageItem item) {
        FormField field = getField();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(activity);
        TextStyle.setFont(title, FontStyles.boldFont());
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setText(item.title);
        TextView subtitle = new TextView(activity);
        TextStyle.setFont(subtitle, FontStyles.regularBodyFont());
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitle.setText(item.subtitle);
        // An empty textColor keeps the TextViews' default colour; otherwise one resolved colour is
        // shared by the title and subtitle.
        if (!field.textColor.isEmpty()) {
            int color = ColorUtils.resolveNamedColor(activity, field.textColor);
            title.setTextColor(color);
            subtitle.setTextColor(color);
        }
        // An empty title or subtitle takes no space.
        if (item.title.length() == 0) title.setVisibility(View.GONE);
        if (item.subtitle.length() == 0) subtitle.setVisibility(View.GONE);
        page.addView(title);
        page.addView(subtitle);
        // Screen readers hear the title and subtitle as one phrase. When one of them is empty, the
        // description still contains the joining space.
        page.setContentDescription(item.title + " " + item.subtitle);
        return page;
    }

    @Override
    public void commit() {
    }

    /** Always returns true. Padding is applied only when the parent is a ConstraintLayout. */
    public static boolean attach(Activity activity, ViewGroup root, FormField field, int index) {
        CarouselFieldView view = new CarouselFieldView(activity, field);
        FieldRenderer.ViewPlacer.addToParent(view, root, index);
        if (root instanceof androidx.constraintlayout.widget.ConstraintLayout) {
            FieldRenderer.ViewPlacer.applyPadding(activity, field);
        }
        return true;
    }
}
