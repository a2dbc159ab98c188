/*
 * Loads pages forward as the user scrolls toward the bottom, triggering within 400 of the end. The
 * scroll listener is attached once at construction. Each load request is built from the stored
 * page data's "page" and "total_pages".
 */
package app.pagination

import android.content.Context
import android.view.ViewGroup
import app.ui.TdLog
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONException
import org.json.JSONObject

class ForwardPagination (
        scrollView: ScreenScrollView,
        paginationListener: PaginationListener<JSONObject?>,
        itemsContainer: ViewGroup,
        context: Context
) : ScrollPagination<JSONObject?>(
        scrollView,
        400,
        ScrollOrientation.DEFAULT,
        paginationListener,
        itemsContainer,
        context
) {

    /**
     * This is a single instance, so that attaching and detaching in the base class both act on the
     * same listener.
     */
    private val scrollListener = ScrollChangedListener()

    init {
        attachScrollListener()
    }

    /**
     * Example: page 2 of 5 gives finished false and params {page 3, per_page 10}. Page 5 of 5 sets
     * finished, so the base listener stops before calling onLoadMore. Missing keys read as 0 and
     * 0, which also marks the pagination finished. With no page data, an empty object is returned.
     */
    override fun buildRequestParams(): JSONObject? {
        val params = JSONObject()
        val pageData = getPageData()
        if (pageData != null) {
            val pages = pageData.optInt("total_pages")
            val pageNumber = pageData.optInt("page")
            setFinished(pages == pageNumber)
            val nextPage = pageNumber + 1
            try {
                params.put("page", nextPage)
                params.put("per_page", 10)
            } catch (e: JSONException) {
                TdLog.error(this, e.message)
            }
        }
        return params
    }

    override fun getScrollListener() = scrollListener

    companion object ForwardPaginationCompanion {

    }
}
