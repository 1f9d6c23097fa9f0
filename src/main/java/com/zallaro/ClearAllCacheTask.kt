/*
 * Suspending task that clears all cache through the view model's container and returns the
 * resulting Long.
 */
package com.zallaro

import kotlinx.coroutines.CoroutineScope

private class ClearAllCacheTask(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long = viewModel.container.clearAllCache()

}
