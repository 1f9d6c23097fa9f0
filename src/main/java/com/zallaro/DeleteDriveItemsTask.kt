/*
 * Suspending task that deletes the given drive item ids through the transfer repository and
 * returns its TransferResult.
 */
package com.zallaro

import com.zallaro.data.transfer.TransferResult
import kotlinx.coroutines.CoroutineScope

private class DeleteDriveItemsTask(
    private val viewModel: MainViewModel,
    private val ids: Set<String>,
) : suspend (CoroutineScope) -> TransferResult {

    override suspend fun invoke(scope: CoroutineScope): TransferResult = viewModel.container.transferRepository.deleteDriveItems(ids)

}
