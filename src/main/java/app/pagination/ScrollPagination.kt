package app.pagination

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import app.resources.Dimens
import com.gardafen.members.sdk.views.ScreenScrollView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import org.json.JSONObject

/**
 * @param orientation The orientation of the scroll view. If default and we scroll to the bottom,
 * the scroll listener will be called. If reversed and we scroll to the top,
 * the scroll listener will be called.
 */
@Suppress("MemberVisibilityCanBePrivate")
abstract class ScrollPagination<T>(
        private val scrollView: ScreenScrollView,
        private val threshold: Int,
        private val orientation: ScrollOrientation,
        private val listener: PaginationListener<T>,
        private val itemsContainer: ViewGroup?,
        private val context: Context
) {

    /**
     * Once set, scrolling requests nothing until resetPageData clears it.
     */
    private var finished: Boolean = false
    private var spinner: ProgressSpinner? = null
    private var loading: Boolean = false
    private var pageData: JSONObject? = null

    fun getPageData(): JSONObject? {
        return pageData
    }

    fun setPageData(pageData: JSONObject?) {
        this.pageData = pageData
    }

    protected fun setFinished(finished: Boolean) {
        this.finished = finished
    }

    protected fun isFinished(): Boolean {
        return finished
    }

    fun attachScrollListener() {
        val scrollListener = getScrollListener()
        // Removing first keeps repeated calls from registering the listener twice. This relies on
        // getScrollListener returning the same instance.
        scrollView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        scrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    /**
     * Hide the progress spinner which may be showing.
     */
    fun cancelLoading() {
        hideSpinner()
    }

    fun markFinished() {
        finished = true
        hideSpinner()
    }

    fun detachScrollListener() {
        scrollView.viewTreeObserver.removeOnScrollChangedListener(getScrollListener())
    }

    /**
     * Subclasses update their finished state before calling this, which stores the data and hides
     * the spinner.
     */
    open fun onPageLoaded(pageData: JSONObject?) {
        this.pageData = pageData
        hideSpinner()
    }

    abstract fun buildRequestParams(): T

    fun resetPageData(json: JSONObject) {
        finished = false
        pageData = json
    }

    /**
     * Override. Should return a new or recycled listener.
     * The listener should check if the user has scrolled far enough to trigger another request
     * for data.
     */
    abstract fun getScrollListener(): ViewTreeObserver.OnScrollChangedListener

    inner class ScrollChangedListener : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            val child = scrollView.getChildAt(scrollView.childCount - 1)

            val remaining = when (orientation) {
                ScrollOrientation.DEFAULT -> {
                    // This is the number of pixels left below the viewport. For example, bottom
                    // 2000, height 800 and scrollY 900 leave 300, which is within a 400 threshold.
                    child.bottom - (scrollView.height + scrollView.scrollY)
                }
                ScrollOrientation.REVERSE -> {
                    // If we're reversed, then the viewed portion is at the start of the child
                    scrollView.scrollY
                }
            }

            if (!isFinished() && !loading && remaining <= threshold) {
                val params = buildRequestParams()
                // buildRequestParams may mark the pagination finished itself, so the flag is
                // checked again.
                if (isFinished()) {
                    // build request params may have marked the pagination as finished;
                    // in that case neither the spinner is shown nor the listener called
                    return
                }
                showSpinner()
                loading = true
                listener.onLoadMore(params)
            }
        }
    }

    private fun showSpinner() {
        // Only one spinner is shown at a time.
        if (this.spinner != null) return

        val spinnerView = ProgressSpinner(context)

        val spinnerWidthHeight = context.resources.getDimensionPixelSize(Dimens.spinnerSize)
        val margin = context.resources.getDimensionPixelSize(Dimens.spinnerMargin)

        val params = LinearLayout.LayoutParams(spinnerWidthHeight, spinnerWidthHeight)
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.setMargins(0, margin, 0, margin)
        spinnerView.layoutParams = params

        // Without a container no spinner is recorded, and hideSpinner has nothing to remove.
        itemsContainer?.let {
            when(orientation) {
                // The spinner goes before the last child. On an empty container the index is -1,
                // which appends.
                ScrollOrientation.DEFAULT -> spinnerView.let { itemsContainer.addView(it, itemsContainer.childCount - 1) }
                ScrollOrientation.REVERSE -> spinnerView.let { itemsContainer.addView(it, 0) }

            }

            spinner = spinnerView
        }
    }

    private fun hideSpinner() {
        loading = false
        spinner?.let {
            itemsContainer?.removeView(it)
            spinner = null
        }
    }

    enum class ScrollOrientation {
        DEFAULT,
        REVERSE
    }

    companion object PaginationCompanion {

    }
}
