/*
 * Drives the upload queue through enqueue, pause, resume, cancel, retry and factory reset, using
 * the UploadCoordinator that AppContainer builds over the test Telegram backend. The backend is
 * tuned by system properties: tdlib.standin.uploadMillis slows each send, and
 * tdlib.standin.failSends makes sends get refused. setUp signs in with a per-test phone and starts
 * recording every published queue into history before anything is enqueued. Assertions poll rather
 * than wait on events: awaitState searches history, so a state the live queue has already moved
 * past still counts. Part counts are read from the account's folder under the cloud directory.
 */
package com.zallaro.data.transfer.upload

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import com.zallaro.AppContainer
import com.zallaro.data.transfer.TestDocumentsProvider
import com.zallaro.data.transfer.TransferFixture
import com.zallaro.data.transfer.chunkDocuments
import com.zallaro.data.transfer.stopProcess
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The upload queue's jobs through UploadCoordinator as AppContainer builds it, over the TDLib stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadCoordinatorTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var f: TransferFixture
    private val app get() = f.app
    private lateinit var container: AppContainer
    private val coordinator get() = container.uploadCoordinator
    /**
     * Written by a collector on another thread while tests read it, hence the copy-on-write list.
     */
    private val history = CopyOnWriteArrayList<UploadQueueItem>()

    // One stand-in account per test, so that sends still finishing for an earlier test's
    // container land elsewhere.
    private val phone = "+1 555 0${100 + testCount++}"

    @Before
    fun setUp() {
        f = TransferFixture(temp.newFolder("cloud"), temp.newFolder("docs"))
        container = f.container!!
        // Granted so the upload notification is posted and can be read back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        f.setUpVault()
        f.signIn(phone)
        recordQueue()
    }

    @After
    fun tearDown() {
        // Cancels the container's upload jobs and releases its stream cache so the next test's
        // container can use the folder; the cleared properties keep a slow or failing backend from
        // reaching the next test.
        stopProcess(container)
        System.clearProperty("tdlib.standin.failSends")
        System.clearProperty("tdlib.standin.uploadMillis")
    }

    @Test
    fun uploadsOneFileAndSeveralIntoAFolderShowingEachInTheQueue() = runBlocking<Unit> {
        val one = coordinator.enqueueUploads(listOf(document("one.txt", 3_000)), "")
        val several = coordinator.enqueueUploads(listOf(document("a.txt", 4_000), document("b.txt", 5_000)), "folder:trip")
        val ids = (one + several).map { it.uploadId }
        // Each upload is awaited in history, then must have shown UPLOADING at some point and end
        // at fraction 1.
        ids.forEach { id -> awaitState(id, UploadQueueState.COMPLETED) }

        ids.forEach { id ->
            val states = history.filter { it.uploadId == id }
            assertTrue(states.any { it.uploadState == UploadQueueState.UPLOADING })
            assertEquals(1f, states.last().fraction)
        }
        awaitThat { coordinator.queue.value.isEmpty() }
        // Keyed by filename, so the pair enqueued together can both be checked to land in
        // "folder:trip".
        val items = container.transferRepository.listDriveItems(forceRemote = true).associate { it.metadata.originalFilename to it.metadata.folderId }
        assertEquals("folder:trip", items["a.txt"])
        assertEquals("folder:trip", items["b.txt"])
        assertTrue("one.txt" in items)
    }

    @Test
    fun runsTheForegroundServiceWithTheQueueNotificationWhileUploading() = runBlocking<Unit> {
        // 600 ms per send keeps the upload running long enough for the service start and the
        // notification to be observed.
        System.setProperty("tdlib.standin.uploadMillis", "600")
        val id = coordinator.enqueueUploads(listOf(document("one.txt", 3_000)), "").single().uploadId
        val started = await { shadowOf(app).nextStartedService }
        assertEquals(UploadForegroundService::class.java.name, started.component?.className)
        val shown = await { notification()?.takeIf { it.extras.getString(Notification.EXTRA_TITLE) == "Uploading 1 of 1 files" } }
        // Robolectric only records the start request, so the service is built here from that
        // intent to compare its foreground notification with the one shown.
        val service = Robolectric.buildService(UploadForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(UploadNotificationManager.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(shown.extras.getString(Notification.EXTRA_TITLE), shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        awaitState(id, UploadQueueState.COMPLETED)
        val stopped = await { shadowOf(app).nextStoppedService }
        assertEquals(UploadForegroundService::class.java.name, stopped.component?.className)
        assertEquals(null, notification())
    }

    @Test
    fun pausesAndResumesAnUploadKeepingItsUploadedChunks() = runBlocking<Unit> {
        System.setProperty("tdlib.standin.uploadMillis", SLOW_SEND)
        val id = coordinator.enqueueUploads(listOf(document("song.mp3", 5 * MIB, "audio/mpeg")), "").single().uploadId
        // Waits until the database records at least one sent part, so the pause lands after some
        // progress is saved.
        awaitSentChunks(id)
        coordinator.pause(id)
        assertEquals(UploadQueueState.PAUSED, item(id)?.uploadState)
        delay(1_000)
        assertEquals(UploadQueueState.PAUSED, item(id)?.uploadState)
        val kept = sentChunks(id).size
        // Counts caption-less part documents already in the account's folder, to compare with
        // after the resume.
        val sentBefore = chunkDocuments()

        coordinator.resume(id)
        awaitState(id, UploadQueueState.COMPLETED)
        // The three parts less those kept are sent after the resume.
        assertEquals(3 - kept, chunkDocuments() - sentBefore)
    }

    @Test
    fun cancelsAnUploadAndDeletesItsSentChunks() = runBlocking<Unit> {
        System.setProperty("tdlib.standin.uploadMillis", SLOW_SEND)
        // Over 8 MiB, so that its parts are sent in parallel.
        val id = coordinator.enqueueUploads(listOf(document("song.mp3", 9 * MIB, "audio/mpeg")), "").single().uploadId
        awaitSentChunks(id)
        coordinator.cancel(id)
        // The state is CANCELLED as soon as cancel returns; the item leaves the queue after that.
        assertEquals(UploadQueueState.CANCELLED, item(id)?.uploadState)
        awaitThat { coordinator.queue.value.isEmpty() }
        // The parts sent are deleted and those still sending are stopped, so none is left once a send time has passed.
        delay(SLOW_SEND.toLong() + 500)
        assertEquals(0, chunkDocuments())
    }

    @Test
    fun retriesAnUploadThatFailedWhenTelegramRefusedItsSends() = runBlocking<Unit> {
        // RetryManager makes three attempts per chunk; all of them are refused.
        System.setProperty("tdlib.standin.failSends", "1000")
        val id = coordinator.enqueueUploads(listOf(document("one.txt", 3_000)), "").single().uploadId
        val failed = awaitState(id, UploadQueueState.FAILED)
        assertEquals(1, failed.retryCount)

        System.clearProperty("tdlib.standin.failSends")
        // With sends allowed again, retryFailed takes the same upload id on to COMPLETED.
        coordinator.retryFailed(id)
        awaitState(id, UploadQueueState.COMPLETED)
        assertTrue(container.transferRepository.listDriveItems(forceRemote = true).any { it.metadata.originalFilename == "one.txt" })
    }

    @Test
    fun factoryResetClearsTheQueue() = runBlocking<Unit> {
        System.setProperty("tdlib.standin.uploadMillis", SLOW_SEND)
        coordinator.enqueueUploads(listOf(document("song.mp3", 5 * MIB, "audio/mpeg"), document("two.mp3", 5 * MIB, "audio/mpeg")), "")
        // Waits until one of the two uploads is sending, so the wipe happens mid-upload.
        await { coordinator.queue.value.firstOrNull { it.uploadState == UploadQueueState.UPLOADING } }
        container.wipeAllLocalData()
        assertTrue(coordinator.queue.value.isEmpty())
        // Nothing is left after the wipe for recovery to restore.
        coordinator.recoverUnfinishedUploads()
        assertTrue(coordinator.queue.value.isEmpty())
    }

    @Test
    fun refusesEmptyFilesAndFailsWhenTheSourceIsGoneBeforeResume() = runBlocking<Unit> {
        val refused = runCatching { coordinator.enqueueUploads(listOf(document("empty.txt", 0)), "") }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
        assertTrue(coordinator.queue.value.isEmpty())

        System.setProperty("tdlib.standin.uploadMillis", SLOW_SEND)
        val uri = document("song.mp3", 5 * MIB, "audio/mpeg")
        val id = coordinator.enqueueUploads(listOf(uri), "").single().uploadId
        awaitSentChunks(id)
        coordinator.pause(id)
        // Drops the source from the provider and deletes its file while paused, so the resumed
        // upload cannot read the rest and must end FAILED.
        TestDocumentsProvider.files.remove(uri.toString())!!.delete()
        coordinator.resume(id)
        awaitState(id, UploadQueueState.FAILED)
    }

    /**
     * Seeded by size, so documents of equal size carry identical bytes, as the two 5 MiB files in
     * the reset test do.
     */
    private fun document(name: String, size: Int, mimeType: String = "text/plain"): Uri =
        f.document(name, mimeType, Random(size).nextBytes(size))

    /** Keeps every queue state the coordinator publishes, in order. */
    private fun recordQueue() {
        val queue = coordinator.queue
        // += adds every item of a published list, so a queue of three uploads adds three entries;
        // this collector is never cancelled here.
        CoroutineScope(Dispatchers.Default).launch { queue.collect { history += it } }
    }

    /** The parts of [id] the upload database holds as sent, read as a second app process would. */
    private fun sentChunks(id: String) = runBlocking { probe.loadUploadedChunks(id) }

    /**
     * Its own UploadSessionStore over a new UploadDatabase, built on first use and separate from
     * the container's.
     */
    private val probe by lazy { UploadSessionStore(UploadDatabase(app)) }

    private fun awaitSentChunks(id: String) = await { sentChunks(id).takeIf { it.isNotEmpty() } }

    private fun item(id: String) = coordinator.queue.value.firstOrNull { it.uploadId == id }

    /**
     * Searches history from the newest entry and returns that recorded item.
     */
    private fun awaitState(id: String, state: UploadQueueState): UploadQueueItem =
        await { history.lastOrNull { it.uploadId == id && it.uploadState == state } }

    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(UploadNotificationManager.NOTIFICATION_ID)

    /**
     * The account's folder is named by the phone's digits: "+1 555 0100" gives "15550100".
     */
    private fun account() = File(f.cloud, phone.filter(Char::isDigit))

    private fun chunkDocuments(): Int = chunkDocuments(account())

    private fun awaitThat(condition: () -> Boolean) = await { condition().takeIf { it } }

    /**
     * Polls every 25 ms and throws a timeout exception after 60 s, blocking the calling thread
     * even inside a test's runBlocking.
     */
    private fun <T : Any> await(what: () -> T?): T = runBlocking {
        withTimeout(60_000) {
            var value = what()
            while (value == null) {
                delay(25)
                value = what()
            }
            value
        }
    }

    companion object {
        private const val MIB = 1024 * 1024
        /**
         * Counts instances: JUnit builds one per test, so the first instance signs in as "+1 555
         * 0100", the next as "+1 555 0101".
         */
        private var testCount = 0

        /** Each part's send takes this long in the stand-in, so that a pause, cancel or stop lands mid-upload. */
        private const val SLOW_SEND = "1000"
    }
}
