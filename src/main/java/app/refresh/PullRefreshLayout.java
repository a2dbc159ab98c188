package app.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds a screen's page. ScreenNavigator sets its margins below the nav bar and turns refreshing
 * on for screens with TDScreenOptionPullToRefresh.
 */
public class PullRefreshLayout extends FrameLayout {
    private boolean refreshing;

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setRefreshEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        return (ViewGroup.MarginLayoutParams) getLayoutParams();
    }

    public void setMarginLayoutParams(ViewGroup.MarginLayoutParams params) {
        setLayoutParams(params);
    }
}
