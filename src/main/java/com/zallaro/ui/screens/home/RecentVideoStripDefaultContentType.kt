package com.zallaro.ui.screens.home

// Default content type for list items: every item shares the same (null) type.
internal object RecentVideoStripDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, which exists only to match the function type.
     */
    override fun invoke(item: Any?): Any? = null
}
