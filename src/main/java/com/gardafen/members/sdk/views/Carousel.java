package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The paging view of a carousel field: one page per view the page factory returns, swiped
 * sideways, as tall as its tallest page. It drives the page dots and tells its listeners about
 * scrolling, the position and page switches. With auto-scroll it moves to the next page every
 * few seconds until touched.
 */
public class Carousel extends ViewPager {

    /** Told the index of each page that becomes the current one. */
    public interface PageSwitchedListener {
        void onPageSwitched(int position);
    }

    /** Builds the carousel's pages. */
    public interface PageFactory {
        ArrayList<View> createPages();
    }

    private static final long AUTO_SCROLL_DELAY_MS = 5000;

    private final ArrayList<View> pageViews;
    private final boolean loop;
    private boolean autoScroll;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PageDotsView pageIndicator;
    private CarouselFieldView2.OnPositionChangedListener positionChangedListener;
    private CarouselFieldView2.OnScrollListener scrollListener;
    private PageSwitchedListener pageSwitchedListener;
    private int scrollState = SCROLL_STATE_IDLE;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            int next = getCurrentItem() + 1;
            if (next >= pageViews.size()) {
                if (!loop) return;
                next = 0;
            }
            setCurrentItem(next, true);
            handler.postDelayed(this, AUTO_SCROLL_DELAY_MS);
        }
    };

    /**
     * @param autoScroll moves to the next page every few seconds until the user touches it
     * @param loop       after the last page, auto-scroll starts again from the first
     */
    public Carousel(Activity activity, boolean autoScroll, boolean loop, PageFactory pages) {
        super(activity);
        this.autoScroll = autoScroll;
        this.loop = loop;
        this.pageViews = pages.createPages();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = pageViews.get(position);
                if (page.getParent() != null) ((ViewGroup) page.getParent()).removeView(page);
                container.addView(page);
                updatePage(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                int index = pageViews.indexOf(object);
                return index < 0 ? POSITION_NONE : index;
            }
        });
        // Every page stays attached, so the carousel can measure the tallest one.
        setOffscreenPageLimit(Math.max(1, pageViews.size()));
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateDots(position, positionOffset);
                if (positionChangedListener != null) {
                    positionChangedListener.onPositionChanged(position + positionOffset);
                }
                if (scrollState == SCROLL_STATE_DRAGGING && scrollListener != null) {
                    scrollListener.onScrolled();
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (View page : pageViews) updatePage(page);
                if (pageSwitchedListener != null) pageSwitchedListener.onPageSwitched(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE && positionChangedListener != null) {
                    positionChangedListener.onPageSettled();
                }
            }
        });
    }

    public void setOnPositionChangedListener(CarouselFieldView2.OnPositionChangedListener listener) {
        this.positionChangedListener = listener;
    }

    public void setOnScrollListener(CarouselFieldView2.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setPageSwitchedListener(PageSwitchedListener listener) {
        this.pageSwitchedListener = listener;
    }

    /** The dots follow the pages from now on, starting at the current one. */
    public void setPageIndicator(PageDotsView pageIndicator) {
        this.pageIndicator = pageIndicator;
        updateDots(getCurrentItem(), 0f);
    }

    public List<View> getPageViews() {
        return pageViews;
    }

    public int getCurrentPosition() {
        return getCurrentItem();
    }

    /** Jumps to the page at position without animation. */
    public void setCurrentPosition(int position) {
        setCurrentItem(position, false);
    }

    /** Only the current page is read by accessibility services; the others are hidden from them. */
    public void updatePage(View page) {
        boolean current = pageViews.indexOf(page) == getCurrentItem();
        page.setImportantForAccessibility(current
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /** Re-reads the pages after their content changed, and remeasures. */
    public void notifyPagesChanged() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        updateDots(getCurrentItem(), 0f);
        requestLayout();
    }

    /**
     * The dot of the page being left fades out as the next one fades in: at offset 0.25 between
     * pages 1 and 2, dot 1 is at 0.75 and dot 2 at 0.25.
     */
    private void updateDots(int position, float offset) {
        if (pageIndicator == null || pageViews.isEmpty()) return;
        float[] levels = new float[pageViews.size()];
        levels[position] = 1f - offset;
        if (position + 1 < levels.length) levels[position + 1] = offset;
        pageIndicator.setDotLevels(levels);
    }

    /** As tall as the tallest page, measured at the carousel's width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            int width = MeasureSpec.getSize(widthMeasureSpec);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll && pageViews.size() > 1) handler.postDelayed(advance, AUTO_SCROLL_DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    /** A touch stops auto-scroll for good. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && autoScroll) {
            autoScroll = false;
            handler.removeCallbacks(advance);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
