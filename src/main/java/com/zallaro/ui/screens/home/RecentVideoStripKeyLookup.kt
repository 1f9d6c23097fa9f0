/*
 * Turns a per-item key function into an index-based lookup over `items`.
 */
package com.zallaro.ui.screens.home

internal class RecentVideoStripKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
