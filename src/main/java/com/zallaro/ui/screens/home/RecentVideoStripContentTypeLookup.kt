/*
 * Turns a per-item content-type function into an index-based lookup over `items`.
 */
package com.zallaro.ui.screens.home

internal class RecentVideoStripContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside the bounds of `items` makes `List.get` throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
