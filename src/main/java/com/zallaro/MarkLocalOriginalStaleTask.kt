/*
 * Suspending task that marks one record's local original as stale through the transfer repository.
 */
package com.zallaro

import kotlinx.coroutines.CoroutineScope

private class MarkLocalOriginalStaleTask(
    private val viewModel: MainViewModel,
    private val recordId: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.container.transferRepository.markLocalOriginalStale(recordId)
    }

}
