/*
 * Runs a bounded queue of chunked, encrypted file uploads. enqueue inspects and validates files,
 * creates stored sessions and publishes items in a StateFlow, then schedule launches up to
 * maxActiveFiles jobs, smallest files first. Each job decides whether earlier chunks can be
 * resumed and calls encryptAndUpload with a per-file worker budget. Progress comes back through
 * publishProgress into updateItem, which stamps items, throttles session writes and drives the
 * foreground notification. Pause, cancel and the stall watchdog take a job out of activeJobs
 * before cancelling it, and a relaunch for the same upload waits for the stopped job through
 * stoppedJobs.
 */
package com.zallaro.data.transfer.upload

import android.content.Context
import android.net.Uri
import com.zallaro.data.transfer.ChunkedUploadPlanner
import com.zallaro.data.transfer.TransferDeviceProfile
import com.zallaro.data.transfer.TransferProgress
import com.zallaro.data.transfer.TransferRepository
import com.zallaro.data.transfer.TransferStage
import com.zallaro.data.transfer.label
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class UploadQueueManager(
    private val context: Context,
    private val transferRepository: TransferRepository,
    private val sessionStore: UploadSessionStore,
    private val notificationManager: UploadNotificationManager,
    private val maxActiveFiles: Int = DEFAULT_MAX_ACTIVE_FILES
) {
    /**
     * SupervisorJob keeps one failing upload, watchdog or cleanup coroutine from cancelling the
     * others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The running job per uploadId. Its size is the slot count schedule checks, and comparing an
     * entry with the current job tells a job whether it was stopped from outside.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()
    /**
     * Remote chunk cleanup started by cancel. The terminal-session deletion in updateItem joins
     * and removes it first, so the chunk records are still there when the cleanup reads them.
     */
    private val chunkCleanups = ConcurrentHashMap<String, Job>()
    /**
     * Jobs cancelled by stopJob that may still be running. A relaunch of the same upload joins the
     * entry, and the job's own finally removes it.
     */
    private val stoppedJobs = ConcurrentHashMap<String, Job>()
    private val speedMeters = ConcurrentHashMap<String, UploadSpeedMeter>()
    /**
     * Time of the last session write per upload, which updateItem uses to throttle writes. It is
     * seeded with updatedAt on recovery and enqueue.
     */
    private val lastPersistedSessionAt = ConcurrentHashMap<String, Long>()
    /**
     * Time the processed bytes last grew; the stall watchdog measures from it.
     */
    private val lastProgressAtMillis = ConcurrentHashMap<String, Long>()
    private val lastProgressBytes = ConcurrentHashMap<String, Long>()
    /**
     * Serializes schedule, so two callers can't read the same activeJobs size and together launch
     * more than maxActiveFiles jobs.
     */
    private val scheduleLock = Any()
    private val _queue = MutableStateFlow<List<UploadQueueItem>>(emptyList())
    val queue: StateFlow<List<UploadQueueItem>> = _queue
    private val recoveredOnce = AtomicBoolean(false)
    /**
     * Orders session writes against clear and session deletion, so a write can't land after its
     * session was removed.
     */
    private val sessionWriteLock = Mutex()

    suspend fun recoverUnfinishedUploads() {
        // Only what an earlier process left is recovered; a later ready state (an unlock) keeps the queue it runs.
        if (!recoveredOnce.compareAndSet(false, true)) return
        // The loaded sessions replace the queue wholesale, and each seeds the write throttle with
        // its stored updatedAt.
        val recovered = sessionStore.loadRecoverableSessions()
        _queue.value = recovered
        recovered.forEach { item ->
            lastPersistedSessionAt[item.uploadId] = item.updatedAt
        }
        schedule()
    }

    suspend fun enqueue(uris: List<Uri>, folderId: String): List<UploadQueueItem> {
        return withContext(Dispatchers.IO) {
            // Duplicate URIs are dropped before inspection. validateUploadLimits throws through
            // require before any session is created, so a rejected batch adds nothing.
            val descriptors = uris.distinct().map { uri -> transferRepository.inspectUploadFile(uri) }
            validateUploadLimits(descriptors)
            val items = sessionStore.createSessions(descriptors, folderId)
            items.forEach { item -> lastPersistedSessionAt[item.uploadId] = item.updatedAt }
            // Existing items come first in the sum, so distinctBy keeps the existing entry when an
            // uploadId repeats.
            _queue.update { current -> (current + items).distinctBy { it.uploadId } }
            schedule()
            items
        }
    }

    fun pause(uploadId: String) {
        // stopJob runs first so the job's catch finds itself gone from activeJobs and does not
        // requeue. The PAUSED state is written after, and it is set even when no job was running.
        stopJob(uploadId)
        scope.launch { transferRepository.cancelInFlightUpload(uploadId) }
        updateItem(uploadId) { item -> item.copy(uploadState = UploadQueueState.PAUSED, speedBytesPerSecond = 0, etaSeconds = null, message = "Paused") }
    }

    fun resume(uploadId: String) {
        // The item becomes QUEUED whatever its prior state. If a stopped job still exists, the new
        // job joins it before sending.
        updateItem(uploadId) { item -> item.copy(uploadState = UploadQueueState.QUEUED, message = "Waiting for an upload slot.", speedBytesPerSecond = 0, etaSeconds = null) }
        schedule()
    }

    fun retryFailed(uploadId: String) {
        // Progress counters and retryCount are reset, but the chunk records are kept. The new job
        // decides through canTrustSourceForResume whether they are reused.
        updateItem(uploadId) { item -> item.copy(uploadState = UploadQueueState.QUEUED, message = "Retry queued.", uploadedBytes = 0, completedChunks = 0, retryCount = 0, speedBytesPerSecond = 0, etaSeconds = null) }
        schedule()
    }

    fun cancel(uploadId: String) {
        // Takes the running job, or one already stopped by pause or the watchdog, so the cleanup
        // waits for whichever may still be sending.
        val job = stopJob(uploadId) ?: stoppedJobs[uploadId]
        scope.launch { transferRepository.cancelInFlightUpload(uploadId) }
        lastPersistedSessionAt.remove(uploadId)
        chunkCleanups[uploadId] = scope.launch {
            // The records are read once the job has stopped sending.
            job?.join()
            val uploadedChunks = sessionStore.loadUploadedChunks(uploadId)
            // A failed remote delete is ignored, and the local chunk records are cleared anyway.
            runCatching { transferRepository.deleteRemoteUploadChunks(uploadedChunks) }
            sessionStore.clearChunks(uploadId)
        }
        // The cleanup is registered before this state change, so a terminal update that joins
        // chunkCleanups finds it.
        updateItem(uploadId) { item ->
            item.copy(
                uploadState = UploadQueueState.CANCELLED,
                message = "Cancelled",
                speedBytesPerSecond = 0,
                etaSeconds = null
            )
        }
    }

    suspend fun clear() {
        // Jobs are cancelled without stopJob, so stoppedJobs gains nothing here.
        activeJobs.values.forEach(Job::cancel)
        activeJobs.clear()
        speedMeters.clear()
        lastPersistedSessionAt.clear()
        // Emptied before the store, so a cancelled job no longer finds its item to requeue and
        // write back after the store is cleared; a session write still pending finds it gone.
        sessionWriteLock.withLock {
            _queue.value = emptyList()
            sessionStore.clear()
        }
        // Lets recoverUnfinishedUploads run again after the reset.
        recoveredOnce.set(false)
        // Forced, so the notification and service stop follows the emptied queue at once.
        updateForegroundNotification(force = true)
    }

    private fun schedule() {
        synchronized(scheduleLock) {
            // With maxActiveFiles 2 and one job running, slots is 1.
            val slots = (maxActiveFiles - activeJobs.size).coerceAtLeast(0)
            if (slots == 0) return
            val queued = _queue.value.filter { item ->
                item.uploadState == UploadQueueState.QUEUED && !activeJobs.containsKey(item.uploadId)
            }
            // Smaller files first (unknown sizes last), then oldest first.
            val next = queued
                .sortedWith(
                    compareBy<UploadQueueItem> { item -> item.fileSize.takeIf { size -> size > 0L } ?: Long.MAX_VALUE }
                        .thenBy { item -> item.createdAt }
                )
                .take(slots)
            // Each new file's budget counts the jobs running after this launch. With one running
            // and two starting the count is 3, so the fair share is 12 / 3 = 4. Running jobs keep
            // their earlier budget.
            val activeWorkerCountAfterLaunch = activeJobs.size + next.size
            next.forEach { item ->
                launchUpload(item, perFileChunkWorkerBudget(item, activeWorkerCountAfterLaunch))
            }
        }
    }

    /** Cancels the upload's job; a later job for it first waits for this one, whose cleanup deletes the upload's chunk folder. */
    private fun stopJob(uploadId: String): Job? =
        activeJobs.remove(uploadId)?.also { job -> job.cancel(); stoppedJobs[uploadId] = job }

    private fun launchUpload(item: UploadQueueItem, chunkWorkerBudget: Int) {
        // A job stopped earlier for this upload that the new job must outlast.
        val previous = stoppedJobs[item.uploadId]
        // Started once registered, so a job that ends at once still finds its own entry to remove.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Starting from the bytes already uploaded keeps resumed bytes out of the speed.
            speedMeters[item.uploadId] = UploadSpeedMeter(item.uploadedBytes)
            lastProgressAtMillis[item.uploadId] = System.currentTimeMillis()
            lastProgressBytes[item.uploadId] = item.uploadedBytes
            updateItem(item.uploadId) { current ->
                current.copy(
                    uploadState = UploadQueueState.PREPARING,
                    message = "Preparing encrypted chunks.",
                    speedBytesPerSecond = 0,
                    etaSeconds = null
                )
            }
            try {
                // NonCancellable lets the wait for the old job finish even if this job is
                // cancelled meanwhile. ensureActive then ends the job if it was.
                withContext(NonCancellable) { previous?.join() }
                ensureActive()
                val uri = Uri.parse(item.sourceUri)
                val currentDescriptor = transferRepository.inspectUploadFile(uri)
                // When the source can't be trusted, the chunk records are cleared and the item
                // takes the current metadata with progress zeroed.
                val canResumeSourceUnchanged = sessionStore.canTrustSourceForResume(item, currentDescriptor)
                if (!canResumeSourceUnchanged) {
                    // Previously uploaded chunks can't be trusted; start over from the current source.
                    sessionStore.clearChunks(item.uploadId)
                    updateItem(item.uploadId) { current ->
                        current.copy(
                            sourceModifiedAtMillis = currentDescriptor.modifiedAtMillis,
                            sourceFingerprint = UploadSessionStore.sourceFingerprintFor(currentDescriptor),
                            fileName = currentDescriptor.displayName,
                            mimeType = currentDescriptor.mimeType,
                            fileSize = currentDescriptor.sizeBytes.coerceAtLeast(0),
                            uploadedBytes = 0,
                            completedChunks = 0,
                            message = "Source changed or cannot be verified; restarting safely."
                        )
                    }
                }
                val uploadedChunks = if (canResumeSourceUnchanged) sessionStore.loadUploadedChunks(item.uploadId) else emptyList()
                val result = transferRepository.encryptAndUpload(
                    uploadId = item.uploadId,
                    uri = uri,
                    folderId = item.folderId,
                    maxParallelChunks = chunkWorkerBudget,
                    resumableChunks = uploadedChunks,
                    onChunkUploaded = sessionStore::recordUploadedChunk,
                    onProgress = { progress -> publishProgress(item.uploadId, progress) }
                )
                if (!result.ok) {
                    // A failure reported in the result counts as a retry, like a thrown error.
                    updateItem(item.uploadId) { current ->
                        current.copy(
                            uploadState = UploadQueueState.FAILED,
                            message = result.message,
                            retryCount = current.retryCount + 1,
                            speedBytesPerSecond = 0,
                            etaSeconds = null
                        )
                    }
                } else {
                    // On success the chunk records and the throttle entry go. Bytes and chunks are
                    // raised to at least their totals, so the item shows full.
                    sessionStore.clearChunks(item.uploadId)
                    lastPersistedSessionAt.remove(item.uploadId)
                    updateItem(item.uploadId) { current ->
                        current.copy(
                            uploadState = UploadQueueState.COMPLETED,
                            uploadedBytes = maxOf(current.totalBytes, current.uploadedBytes),
                            completedChunks = maxOf(current.completedChunks, current.totalChunks),
                            message = result.message,
                            speedBytesPerSecond = 0,
                            etaSeconds = null
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                // Only requeue when the cancellation didn't come from pause, cancel or the stall watchdog:
                // they take the job out of activeJobs before cancelling it and set the state after.
                if (activeJobs[item.uploadId] == coroutineContext.job) {
                    updateItem(item.uploadId) { current ->
                        current.copy(
                            uploadState = UploadQueueState.QUEUED,
                            message = "Interrupted; queued for recovery.",
                            speedBytesPerSecond = 0,
                            etaSeconds = null
                        )
                    }
                }
            } catch (error: Throwable) {
                // Any other exception marks the item FAILED, with a fallback message when the
                // error has none.
                updateItem(item.uploadId) { current ->
                    current.copy(
                        uploadState = UploadQueueState.FAILED,
                        message = error.message ?: "Upload failed.",
                        retryCount = current.retryCount + 1,
                        speedBytesPerSecond = 0,
                        etaSeconds = null
                    )
                }
            } finally {
                // Bookkeeping is removed before schedule() so the finished job no longer holds a
                // slot; a job started by a resume meanwhile keeps its own entry.
                activeJobs.remove(item.uploadId, coroutineContext.job)
                stoppedJobs.remove(item.uploadId, coroutineContext.job)
                speedMeters.remove(item.uploadId)
                lastProgressAtMillis.remove(item.uploadId)
                lastProgressBytes.remove(item.uploadId)
                // Forced so the notification reflects the finished job. schedule then fills the
                // freed slot.
                updateForegroundNotification(force = true)
                schedule()
            }
        }
        // The lazy job is registered before start, so its finally removes its own entry even if it
        // ends at once.
        activeJobs[item.uploadId] = job
        job.start()
        // Watches this exact job, so a stall check ends when the job ends.
        startNoProgressWatchdog(item.uploadId, job)
        updateForegroundNotification(force = true)
    }

    private fun publishProgress(uploadId: String, progress: TransferProgress) {
        // Progress still reported after pause, cancel or the stall watchdog stopped the job would
        // turn the item back to UPLOADING.
        if (activeJobs[uploadId]?.isActive != true) return
        // Encrypting and uploading share one visible state, and Finalizing shows as COMPLETING,
        // which the watchdog does not time out.
        val state = when (progress.stage) {
            TransferStage.Preparing -> UploadQueueState.PREPARING
            TransferStage.Encrypting,
            TransferStage.Uploading -> UploadQueueState.UPLOADING
            TransferStage.Finalizing -> UploadQueueState.COMPLETING
        }
        val speedMeter = speedMeters.getOrPut(uploadId) { UploadSpeedMeter(progress.processedBytes) }
        val current = _queue.value.firstOrNull { it.uploadId == uploadId }
        // Neither total nor bytes go backwards. For example, a stored total of 100 MB with a
        // reported total of 90 MB keeps 100 MB. With 40 MB processed and fraction 0.5, the bytes
        // become 50 MB.
        val totalBytes = progress.totalBytes.coerceAtLeast(current?.totalBytes ?: 0L)
        val progressBytes = progress.processedBytes.coerceAtLeast(0L)
            .coerceAtLeast((totalBytes * progress.fraction).toLong())
        // The stall clock only advances when bytes grow, so repeated reports with no new bytes
        // still count as a stall.
        if (progressBytes > (lastProgressBytes[uploadId] ?: 0L)) {
            lastProgressBytes[uploadId] = progressBytes
            lastProgressAtMillis[uploadId] = System.currentTimeMillis()
        }
        val speed = speedMeter.record(progressBytes)
        // 30 MB left at 3 MB/s gives an ETA of 10 s. With no measured speed the ETA is null.
        val eta = if (speed > 0L) {
            ((totalBytes - progressBytes).coerceAtLeast(0L) / speed).coerceAtLeast(0L)
        } else {
            null
        }
        updateItem(uploadId) { item ->
            // Checked again here, as a pause can land between the check above and this update.
            if (activeJobs[uploadId]?.isActive != true) return@updateItem item
            item.copy(
                uploadState = state,
                fileName = progress.fileName,
                uploadedBytes = progressBytes,
                totalBytes = totalBytes.coerceAtLeast(item.totalBytes),
                completedChunks = progress.completedChunks,
                totalChunks = progress.totalChunks.coerceAtLeast(1),
                message = progress.stage.label(),
                speedBytesPerSecond = speed,
                etaSeconds = eta
            )
        }
    }

    /**
     * Applies transform to the one matching item and stamps updatedAt. An unknown uploadId changes
     * nothing, though the notification update still runs.
     */
    private fun updateItem(
        uploadId: String,
        transform: (UploadQueueItem) -> UploadQueueItem
    ) {
        var updatedItem: UploadQueueItem? = null
        var shouldPersist = false
        var shouldForceNotification = false
        val now = System.currentTimeMillis()
        // MutableStateFlow.update may run this lambda more than once under contention, so the
        // flags hold the values from the run that was stored.
        _queue.update { current ->
            current.map { item ->
                if (item.uploadId != uploadId) return@map item
                transform(item)
                    .copy(updatedAt = now)
                    .also { updated ->
                        updatedItem = updated
                        shouldPersist = true
                        // A state change or a terminal item forces both the notification update
                        // and the session write.
                        shouldForceNotification = updated.uploadState != item.uploadState || updated.isTerminal
                        // Plain progress updates are persisted at most once per interval.
                        val previousPersistedAt = lastPersistedSessionAt[uploadId] ?: 0L
                        // If the last write was at 10_000 ms, a progress update at 11_500 is
                        // skipped (1_500 < 2_000) and one at 12_100 is written.
                        if (!shouldForceNotification && now - previousPersistedAt < SESSION_PERSIST_INTERVAL_MS) {
                            shouldPersist = false
                        }
                    }
            }
        }
        updatedItem?.let { item ->
            if (shouldPersist) {
                if (item.isTerminal) {
                    // A terminal session is deleted instead of updated, after any cancel cleanup
                    // has read its chunk records.
                    lastPersistedSessionAt.remove(item.uploadId)
                    // Keep finished items visible briefly before dropping them from the queue.
                    scope.launch {
                        // A cancel reads the sent chunks before their records go with the session.
                        chunkCleanups.remove(item.uploadId)?.join()
                        sessionWriteLock.withLock { sessionStore.deleteSession(item.uploadId) }
                        delay(TERMINAL_QUEUE_RETENTION_MS)
                        // Only a still-terminal entry is removed, so an item set back to QUEUED
                        // during the delay stays.
                        _queue.update { current -> current.filterNot { it.uploadId == item.uploadId && it.isTerminal } }
                        updateForegroundNotification(force = true)
                    }
                } else {
                    // The throttle is stamped before the asynchronous write, so updates arriving
                    // meanwhile are throttled against it.
                    lastPersistedSessionAt[item.uploadId] = item.updatedAt
                    scope.launch {
                        // Skipped once the item has ended or left the queue, so a late write never brings its session back.
                        sessionWriteLock.withLock {
                            if (_queue.value.any { it.uploadId == item.uploadId && !it.isTerminal }) sessionStore.updateSession(item)
                        }
                    }
                }
            }
        }
        updateForegroundNotification(force = shouldForceNotification)
    }

    @Volatile
    private var foregroundServiceRunning = false

    @Volatile
    private var lastNotificationAtMillis = 0L

    /**
     * Starts the service when any item becomes active and throttles notifications to one per
     * second unless forced. With nothing active, it cancels the notification and stops the
     * service.
     */
    private fun updateForegroundNotification(force: Boolean = false) {
        val current = _queue.value
        val active = current.any { item -> item.isActive }
        if (active && !foregroundServiceRunning) {
            // A failed start is ignored, and the flag is still set, so the start is not retried
            // while uploads stay active.
            runCatching { UploadForegroundService.start(context) }
            foregroundServiceRunning = true
        }
        if (active) {
            val now = System.currentTimeMillis()
            if (!force && now - lastNotificationAtMillis < NOTIFICATION_UPDATE_INTERVAL_MS) return
            lastNotificationAtMillis = now
            notificationManager.show(current)
        } else if (foregroundServiceRunning) {
            notificationManager.cancel()
            runCatching { UploadForegroundService.stop(context) }
            foregroundServiceRunning = false
        }
    }

    private fun perFileChunkWorkerBudget(item: UploadQueueItem, activeFileCount: Int): Int {
        val profile = TransferDeviceProfile.from(context)
        // Splits the 12 global workers across active files. Three files get 4 each, and twenty
        // files get max(0, 1) = 1.
        val fairShare = (MAX_GLOBAL_UPLOAD_WORKERS / activeFileCount.coerceAtLeast(1)).coerceAtLeast(1)
        val plannedWorkers = ChunkedUploadPlanner.parallelUploadCountFor(
            plaintextSize = item.fileSize.coerceAtLeast(item.totalBytes),
            mimeType = item.mimeType,
            maxWorkers = minOf(profile.maxUploadWorkers, fairShare),
            stableNetwork = profile.stableNetwork
        )
        // Whatever the planner returns is clamped to between 1 and the fair share. With a profile
        // maximum of 6 and a fair share of 4, the planner's limit is 4.
        return plannedWorkers.coerceIn(1, fairShare)
    }

    private fun validateUploadLimits(descriptors: List<UploadFileDescriptor>) {
        // Counts only non-terminal items. For example, 49 pending files plus 2 new is 51, which
        // exceeds 50 and rejects the whole batch.
        require(_queue.value.count { item -> !item.isTerminal } + descriptors.size <= MAX_QUEUE_ITEMS) {
            "Upload queue limit is $MAX_QUEUE_ITEMS files. Wait for current uploads or cancel queued files."
        }
        descriptors.forEach { descriptor ->
            require(descriptor.sizeBytes in 1..MAX_FILE_BYTES) {
                "${descriptor.displayName} is outside the supported upload size. Limit: ${MAX_FILE_BYTES / 1024 / 1024} MB."
            }
            val estimatedChunks = ChunkedUploadPlanner.estimatedUploadChunkCount(
                plaintextSize = descriptor.sizeBytes,
                mimeType = descriptor.mimeType
            )
            require(estimatedChunks <= MAX_CHUNKS_PER_FILE) {
                "${descriptor.displayName} would require $estimatedChunks chunks; limit is $MAX_CHUNKS_PER_FILE."
            }
        }
        val itemsForPendingLimit = _queue.value.filter { item -> !item.isTerminal }
        // Existing items count the larger of totalBytes and fileSize. The sum with the new files
        // must stay within 8192 MB.
        val pendingBytes = itemsForPendingLimit.sumOf { item -> maxOf(item.totalBytes, item.fileSize).coerceAtLeast(0L) } +
            descriptors.sumOf { descriptor -> descriptor.sizeBytes.coerceAtLeast(0L) }
        require(pendingBytes <= MAX_PENDING_BYTES) {
            "Pending upload limit is ${MAX_PENDING_BYTES / 1024 / 1024} MB. Let existing uploads finish first."
        }
    }

    // Marks an upload as stalled and cancels it when no progress has been seen for too long.
    private fun startNoProgressWatchdog(uploadId: String, job: Job) {
        scope.launch {
            // Checks every 15 s, so a stall is caught between 90 and about 105 s after the last
            // growth in bytes.
            while (job.isActive) {
                delay(STALL_WATCHDOG_INTERVAL_MS)
                val item = _queue.value.firstOrNull { it.uploadId == uploadId } ?: return@launch
                // Items not active, and those in COMPLETING, are never timed out.
                if (!item.isActive || item.uploadState == UploadQueueState.COMPLETING) continue
                // Falls back to updatedAt when the job has not set a progress time yet.
                val lastProgress = lastProgressAtMillis[uploadId] ?: item.updatedAt
                if (System.currentTimeMillis() - lastProgress < STALL_TIMEOUT_MS) continue
                // Stopping before the state change keeps the job's catch from requeueing it, and
                // the item ends STALLED.
                stopJob(uploadId)
                transferRepository.cancelInFlightUpload(uploadId)
                updateItem(uploadId) { current ->
                    current.copy(
                        uploadState = UploadQueueState.STALLED,
                        message = "Upload stalled. Check the network, then retry or cancel.",
                        speedBytesPerSecond = 0,
                        etaSeconds = null
                    )
                }
                return@launch
            }
        }
    }

    /**
     * Smooths upload speed with an exponential moving average. record is synchronized because
     * progress callbacks may arrive on several threads.
     */
    private class UploadSpeedMeter(initialBytes: Long) {
        private var lastBytes = initialBytes
        private var lastTimestampMillis = System.currentTimeMillis()
        private var ewmaBytesPerSecond = 0.0

        @Synchronized
        fun record(bytes: Long): Long {
            val now = System.currentTimeMillis()
            val elapsedMillis = now - lastTimestampMillis
            val deltaBytes = bytes - lastBytes
            // A sample needs at least 350 ms and new bytes; otherwise the previous average is
            // returned unchanged. So the speed never decays during a stall.
            if (elapsedMillis >= MIN_SPEED_SAMPLE_MS && deltaBytes > 0) {
                val instantBytesPerSecond = deltaBytes.toDouble() * 1_000.0 / elapsedMillis.toDouble()
                ewmaBytesPerSecond = if (ewmaBytesPerSecond == 0.0) {
                    instantBytesPerSecond
                } else {
                    // For example, an average of 2 MB/s and a new sample of 1 MB/s give 0.72 × 2 +
                    // 0.28 × 1 = 1.72 MB/s.
                    ewmaBytesPerSecond * 0.72 + instantBytesPerSecond * 0.28
                }
                lastBytes = bytes
                lastTimestampMillis = now
            }
            return ewmaBytesPerSecond.toLong().coerceAtLeast(0L)
        }
    }

    companion object {
        private const val DEFAULT_MAX_ACTIVE_FILES = 2
        private const val MAX_GLOBAL_UPLOAD_WORKERS = 12
        private const val MAX_QUEUE_ITEMS = 50
        private const val MAX_CHUNKS_PER_FILE = 2_000
        /**
         * 4096 MiB per file; the error message divides by 1024 twice to show 4096 MB.
         */
        private const val MAX_FILE_BYTES = 4096L * 1024L * 1024L
        private const val MAX_PENDING_BYTES = 8192L * 1024L * 1024L
        private const val NOTIFICATION_UPDATE_INTERVAL_MS = 1_000L
        private const val MIN_SPEED_SAMPLE_MS = 350L
        private const val SESSION_PERSIST_INTERVAL_MS = 2_000L
        private const val STALL_WATCHDOG_INTERVAL_MS = 15_000L
        private const val STALL_TIMEOUT_MS = 90_000L
        private const val TERMINAL_QUEUE_RETENTION_MS = 1_500L
    }
}
