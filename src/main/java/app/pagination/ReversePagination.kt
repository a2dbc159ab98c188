package app.pagination

import android.content.Context
import android.view.ViewGroup
import app.forms.JsonArrayUtils
import app.forms.JsonArrayUtils.filterKeys
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONObject

/**
 * Pagination that requests more items when the scroll view is scrolled to the top. The
 * progress spinner is inserted at the start of the items container.
 */
class ReversePagination(
    scrollView: ScreenScrollView,
    paginationListener: PaginationListener<JSONObject?>,
    itemsContainer: ViewGroup,
    context: Context
) : ScrollPagination<JSONObject?>(
    scrollView,
    200,
    ScrollOrientation.REVERSE,
    paginationListener,
    itemsContainer,
    context
) {

    private val scrollListener = ScrollChangedListener()

    init {
        attachScrollListener()
    }

    private fun updateHasMore(pageData: JSONObject?) {
        // A missing record_id, or null page data, leaves no value and marks the pagination
        // finished.
        val recordId = pageData?.optInt("record_id", -1)
        val pages = if (recordId != -1) recordId else null
        setFinished(pages == null)
    }

    /**
     * Keys holding JSON null are dropped so they are not sent as request parameters.
     */
    private fun filterNonNull(pageData: JSONObject?) = pageData?.filterKeys { key -> !isNull(key) }

    /**
     * In this override, the "hasMore" state is applied to the reverse orientation scrolling mechanism.
     */
    override fun onPageLoaded(pageData: JSONObject?) {
        // This uses the incoming data, so the finished state is set before super stores it.
        updateHasMore(pageData)
        super.onPageLoaded(pageData)
    }

    /**
     * Merges the given pagination data into the current page data and updates the finished state.
     *
     * @param paginationData pagination data to merge into the current page data.
     */
    fun mergePaginationData(paginationData: JSONObject) {
        // With no page data yet, nothing is merged and updateHasMore marks the pagination
        // finished.
        getPageData()?.let {
            JsonArrayUtils.merge(it, paginationData)
        }
        updateHasMore(getPageData())
    }

    override fun buildRequestParams() = if (isFinished()) {
        // A null result goes with the finished state, so the scroll listener returns before
        // calling onLoadMore.
        null
    } else {
        filterNonNull(getPageData())
    }

    /**
     * Override. Should return the same scrollListener on every call.
     */
    override fun getScrollListener() = scrollListener

    companion object {

    }
}
