/*
 * Paged, searchable list state shared by list screens. Items go into allItems, or into
 * searchResults while searchText is set, and activeItems selects between the two. Subclasses fill
 * the list in loadPage, using cursor and pageSize.
 */
package app.ui.base

import app.core.EventMessage

/**
 * T is the list item type and K the adapter type. Construction registers with EventMessage, so
 * release() must be called to unregister.
 */
open class BasePresenter<T, K>() {
    open var loading: Boolean = false
    open var endReached: Boolean = false
    open var lastLoadTime = 0L

    open var listener: ActionView? = null
    open var adapter: K? = null
    open val allItems = mutableListOf<T>()
    open val searchResults = mutableListOf<T>()

    open var cursor = ""
    open val pageSize = 25

    open val title = ""
    open val description = ""

    open var subtitle = ""
    open var searchText = ""

    /**
     * An empty searchText selects allItems, and any other value selects searchResults.
     */
    val activeItems: MutableList<T>
        get()= if (searchText.isEmpty()) allItems else searchResults

    protected open var canRefresh = true

    init {
        EventMessage.register(this)
    }

    open val itemCount: Int get() = activeItems.size

    open fun insertItem(pos: Int, ref: T) {
        activeItems.add(pos, ref)
    }

    /**
     * Subclasses must override this, because the base version throws.
     */
    open fun loadPage() {
        throw NullPointerException()
    }

    open fun clearItems() {
        cursor = ""
        canRefresh = true
        activeItems.clear()
    }

    fun getItem(index: Int): T? {
        return if (index >= 0 && index < itemCount) activeItems[index] else null
    }

    /**
     * True only if a load has happened, at least a full page is held, the end is not reached,
     * refreshing is allowed and 2000 ms have passed. For example, 25 items, pageSize 25 and a load
     * 3000 ms ago gives true, while 24 items gives false.
     */
    fun shouldRefresh(): Boolean
    {
        return lastLoadTime > 0 && activeItems.size > 0 && activeItems.size >= pageSize && !endReached &&
                canRefresh &&  System.currentTimeMillis()  - lastLoadTime >= 2000
    }


    fun isEmpty(): Boolean
    {
        return  itemCount == 0
    }

    fun hasSearchText(): Boolean
    {
        return searchText.isNotEmpty()
    }


    open fun release() {
        adapter = null
        listener = null
        activeItems.clear()
        EventMessage.unregister(this)
    }

    fun attachAdapter(adapter: K?): K? {
        this.adapter = adapter
        return adapter
    }

    open fun removeItem(pos: Int) {
        activeItems.removeAt(pos)
    }

    /**
     * Unlike search, this does not clear a list before calling loadPage. Once searchText is empty,
     * activeItems points at allItems again.
     */
    open fun clearSearch() {
        searchText = ""
        cursor = ""
        canRefresh = true
        loadPage()
    }

    fun search(q: String) {
        cursor = ""
        searchText = q
        canRefresh = true
        activeItems.clear()
        loadPage()
    }
}
