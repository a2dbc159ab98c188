/*
 * Callback receiving the request parameters built whenever another page should load.
 */
package app.pagination

interface PaginationListener<T> {
    fun onLoadMore(page: T)
}
