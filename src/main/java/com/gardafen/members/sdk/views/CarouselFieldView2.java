/*
 * Builds a vertical form-field view that stacks a swipeable Carousel above a PageDotsView page
 * indicator. Subclasses supply the page views through createPages and call setUpCarousel with the
 * page count; only then do the carousel and indicator exist. The listener setters hand their
 * listeners straight to the carousel, so setOnPositionChangedListener and setPageSwitchedListener
 * need setUpCarousel to have run with a non-zero count first. The view registers itself as
 * field.view, and its form-value methods are no-ops.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import com.gardafen.members.sdk.data.FormField;

import app.ui.ColorUtils;
import app.ui.FormFieldView;

import app.resources.Dimens;

// Base class for carousel fields
public abstract class CarouselFieldView2 extends LinearLayout implements FormFieldView {
    /**
     * Kept so setUpCarousel can build the carousel and indicator after construction.
     */
    protected Activity activity;
    private FormField field;
    protected Carousel carousel;
    private PageDotsView pageIndicator;

    /**
     * Null title or subtitle becomes an empty string, so readers never need null checks.
     */
    public class PageItem {
        CharSequence title, subtitle;
        int position;

        PageItem(CharSequence title, CharSequence subtitle, int position) {
            this.title = title == null ? "" : title;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.position = position;
        }
    }

    public interface OnPositionChangedListener {
        void onPositionChanged(float newPosition);
        void onPageSettled();
    }

    public interface OnScrollListener{
        void onScrolled();
    }

    public CarouselFieldView2(Activity activity, FormField field) {
        super(activity);
        this.activity = activity;
        this.field = field;
        // Links the field back to this view.
        field.view = this;

        setOrientation(LinearLayout.VERTICAL);

        // Margins here scale by display density, e.g. padding.left 8 at density 2 gives 16 px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Only the padding is density-scaled; field.topMargin is added as raw pixels, so topMargin
        // 10 with padding.top 4 at density 2 gives 18 px.
        lp.setMargins(
                Math.round(field.padding.left * density),
                field.topMargin + Math.round(field.padding.top * density),
                Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));
        setLayoutParams(lp);
    }

    /**
     * The carousel and pageIndicator fields still hold the removed views afterwards.
     */
    public void removeCarousel() {
        removeView(carousel);
        removeView(pageIndicator);
    }

    @Override
    @androidx.annotation.NonNull
    public FormField getField() {
        return field;
    }

    public void setOnPositionChangedListener(OnPositionChangedListener onPositionChangedListener) {
        this.carousel.setOnPositionChangedListener(onPositionChangedListener);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        if (this.carousel != null) this.carousel.setOnScrollListener(onScrollListener);
    }

    public void setPageSwitchedListener(Carousel.PageSwitchedListener listener){this.carousel.setPageSwitchedListener(listener);}

    /**
     * Passed to Carousel as the method reference this::createPages rather than built here.
     */
    abstract ArrayList<View> createPages();

    void setUpCarousel(int pageCount) {
        // With zero pages nothing is added, and carousel and pageIndicator stay null.
        if (pageCount == 0) {
            return;
        }

        // The one option flag drives both boolean arguments of the carousel.
        boolean autoScroll = field.params.contains("TDFieldOptionAutoScroll");
        carousel = new Carousel(activity, autoScroll, autoScroll, this::createPages);
        addView(carousel);

        pageIndicator = new PageDotsView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = activity.getResources().getDimensionPixelSize(Dimens.CAROUSEL_TOP_MARGIN);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        pageIndicator.setLayoutParams(lp);
        pageIndicator.setPagesCount(pageCount);

        addView(pageIndicator);
        carousel.setPageIndicator(pageIndicator);

        // A single page keeps the indicator in the layout but hides it with GONE, so it takes no
        // space.
        if (pageCount < 2) {
            pageIndicator.setVisibility(View.GONE);
        }

        // An empty color or "white" in any letter case leaves the indicator at its default dot
        // color.
        if (!field.color.isEmpty() && !field.color.equalsIgnoreCase("white")) {
            pageIndicator.setDotColor(ColorUtils.resolveNamedColor(activity, field.color));
        }
    }

    /******************************************************************
     * FormField interface implementation.
     */

    @Override
    public String getFieldValue() {
        // The carousel holds no form value, so this returns null and the setter and refresh do
        // nothing.
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
