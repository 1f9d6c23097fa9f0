/*
 * Watches the upload queue and refreshes drive items as soon as a newer completed upload appears,
 * then schedules one follow-up refresh. The last-seen timestamp and the pending job sit in shared
 * Ref holders, so they persist across emissions.
 */
package com.zallaro

import com.zallaro.data.transfer.upload.UploadQueueItem
import com.zallaro.data.transfer.upload.UploadQueueState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

private class CompletedUploadsCollector(
    private val lastCompletedUploadAt: Ref.LongRef,
    private val viewModel: MainViewModel,
    private val delayedCompletedRefreshJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
) : FlowCollector<List<UploadQueueItem>> {

    override suspend fun emit(value: List<UploadQueueItem>) {
        // Takes the newest updatedAt among COMPLETED items, or 0 if there are none. For example,
        // COMPLETED at 500 and pending at 900 gives 500.
        val newestCompleted = value
            .filter { it.uploadState == UploadQueueState.COMPLETED }
            .maxOfOrNull { it.updatedAt }
            ?: 0L
        // Because the check is strict, a repeated emission with the same newest timestamp triggers
        // no refresh.
        if (newestCompleted > lastCompletedUploadAt.element) {
            lastCompletedUploadAt.element = newestCompleted
            viewModel.refreshDriveItems(false)
            // Cancelling first keeps at most one delayed refresh pending, so a burst of
            // completions pushes it to 2.5 s after the latest one.
            delayedCompletedRefreshJob.element?.cancel()
            delayedCompletedRefreshJob.element = scope.launch {
                delay(2_500)
                viewModel.refreshDriveItems(false)
            }
        }
    }

}
