/*
 * Robolectric tests that feed DownloadService intents through ServiceDriver and download from a
 * local HTTP server serving the files map, then check saved files, request order, posted events
 * and notifications. A held path makes its request wait after being recorded, so a test can cancel
 * a download while its request is in flight and release it after. Each test ends in waitForStop,
 * which idles the main looper until the service has stopped itself.
 */
package com.brarivan.plugin.downloader

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent

import com.brarivan.student.MainActivity
import com.brarivan.student.ServiceDriver
import com.brarivan.student.idleUntil

import com.sun.net.httpserver.HttpServer

import downloads.HlsDownloader

import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val driver = ServiceDriver()
    /**
     * Byte i holds i modulo 256 as a signed byte, so a dropped, repeated or reordered stretch
     * fails assertArrayEquals.
     */
    private val pdf = ByteArray(20_000) { it.toByte() }
    /**
     * Paths missing here, such as /missing.pdf, /c.pdf and /video/gone.ts, answer 404. The low
     * variant scores 400000, not 900000, because the hyphen before BANDWIDTH in AVERAGE-BANDWIDTH
     * fails the regex, so high at 800000 wins.
     */
    private val files = mapOf(
        "/a.pdf" to pdf,
        "/b.pdf" to "second".toByteArray(),
        "/video/master.m3u8" to ("#EXTM3U\n#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=900000,BANDWIDTH=400000\nlow/index.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=800000\nhigh/index.m3u8\n").toByteArray(),
        "/video/high/index.m3u8" to "#EXTM3U\n#EXTINF:4,\ns0.ts\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\ns2.ts\n#EXT-X-ENDLIST\n".toByteArray(),
        "/video/high/s0.ts" to "first ".toByteArray(),
        "/video/high/s1.ts" to "second ".toByteArray(),
        "/video/high/s2.ts" to "third".toByteArray(),
        "/empty.m3u8" to "#EXTM3U\n#EXT-X-ENDLIST\n".toByteArray(),
        "/video/broken.m3u8" to "#EXTM3U\n#EXTINF:4,\nhigh/s0.ts\n#EXTINF:4,\ngone.ts\n".toByteArray()
    )

    /** Serves files on 127.0.0.1 and records each request; a held path answers once released. */
    private val requests = CopyOnWriteArrayList<String>()
    private val held = ConcurrentHashMap<String, CountDownLatch>()
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            // The path is recorded before waiting, so idleUntil on requests sees a held request as
            // soon as it arrives.
            held[path]?.await()
            val body = files[path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    private fun file(name: String) = File(folder.root, name)

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun hold(vararg paths: String) = paths.forEach { held[it] = CountDownLatch(1) }
    private fun release(path: String) = held.getValue(path).countDown()

    /** Cancels active once the held request of path has arrived, then answers that request. */
    private fun cancelWhileFetching(path: String, active: String) {
        // Idling the looper lets the service reach the request; cancelling before release makes
        // the answer arrive after the cancel.
        idleUntil { path in requests }
        driver.cancel(url(active))
        release(path)
    }

    @After
    fun stopServer() {
        // Frees handler threads still blocked on a latch the test never released, so stopping the
        // server leaves none waiting.
        held.values.forEach { it.countDown() }
        server.stop(0)
    }

    @Test
    fun singleFileIsSavedAndNotified() {
        driver.download(url("/a.pdf"), file("a.pdf").path, "pdf")
        driver.waitForStop()

        assertArrayEquals(pdf, file("a.pdf").readBytes())
        val progress = driver.events.filter { it.status == "downloading" }.map { it.progress }
        assertEquals(100, progress.last())
        val done = notifications().single { it.title() == "File downloaded" }
        val tap = shadowOf(done.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
    }

    @Test
    fun queueTakesEachUrlOnceAndGoesOnAfterCancelAndFailure() {
        // This intent has no saveLocation; it is never fetched, since /bad.pdf is absent from the
        // requests asserted below.
        driver.deliver(Intent().putExtra("url", url("/bad.pdf")).putExtra("fileType", "pdf"))
        driver.download(url("/a.pdf"), file("a.pdf").path, "pdf")
        driver.download(url("/b.pdf"), file("b.pdf").path, "pdf")
        // The repeated request for b is taken once: b is fetched once and listed once in
        // queuedUrls.
        driver.download(url("/b.pdf"), file("b.pdf").path, "pdf")
        driver.download(url("/missing.pdf"), file("missing.pdf").path, "pdf")
        driver.download(url("/c.pdf"), file("c.pdf").path, "pdf")
        // c is cancelled while still queued behind a, so the cancelled event lists b, /missing.pdf
        // and c as queued, and c is never requested.
        driver.cancel(url("/c.pdf"))
        val texts = mutableSetOf<String>()
        // Texts are gathered at every poll, so a failure notification later replaced or removed
        // still counts.
        driver.waitForStop { notifications().mapTo(texts) { it.text() } }

        val cancelled = driver.events.single { it.status == "cancelled" }
        assertEquals(listOf(url("/b.pdf"), url("/missing.pdf"), url("/c.pdf")), cancelled.queuedUrls)
        assertEquals(listOf("/a.pdf", "/b.pdf", "/missing.pdf"), requests)
        assertEquals("second", file("b.pdf").readText())
        assertTrue("Download failed" in texts)
    }

    @Test
    fun cancellingTheActiveDownloadStartsTheNext() {
        hold("/a.pdf", "/missing.pdf")
        driver.download(url("/a.pdf"), file("a.pdf").path, "pdf")
        driver.download(url("/missing.pdf"), file("missing.pdf").path, "pdf")
        driver.download(url("/b.pdf"), file("b.pdf").path, "pdf")
        cancelWhileFetching("/a.pdf", "/a.pdf")
        // This request fails after the cancel.
        cancelWhileFetching("/missing.pdf", "/missing.pdf")
        driver.waitForStop()

        assertEquals(listOf(url("/a.pdf"), url("/missing.pdf")), driver.events.filter { it.status == "cancelled" }.map { it.url })
        assertEquals("second", file("b.pdf").readText())
    }

    @Test
    fun hlsVideoJoinsTheSegmentsOfTheHighestVariant() {
        driver.download(url("/video/master.m3u8"), file("video.mp4").path, "videoHls")
        driver.waitForStop()

        assertEquals("first second third", file("video.mp4").readText())
        assertFalse(file("video_media_chunks").exists())
        // Three segments give (i + 1) * 100 / 3, that is 33, 66 and 100; distinct over all events
        // also shows no other progress value was posted.
        assertEquals(listOf(33, 66, 100), driver.events.map { it.progress }.distinct())
        assertTrue(notifications().any { it.title() == "Video downloaded" })

        // Calls HlsDownloader directly: a playlist without URI lines gives no segments, so
        // download returns false before making the chunk folder.
        val empty = runBlocking { HlsDownloader().download(url("/empty.m3u8"), "e_media_chunks", folder.root, "e.mp4") {} }
        assertFalse(empty)
    }

    @Test
    fun cancellingHlsMidwayGoesOnWithTheQueue() {
        // gone.ts is the second segment of broken.m3u8, so the cancel arrives after s0 is saved
        // and before any join.
        hold("/video/gone.ts")
        driver.download(url("/video/broken.m3u8"), file("video.mp4").path, "videoHls")
        driver.download(url("/b.pdf"), file("b.pdf").path, "pdf")
        cancelWhileFetching("/video/gone.ts", "/video/broken.m3u8")
        driver.waitForStop()

        assertEquals(url("/video/broken.m3u8"), driver.events.single { it.status == "cancelled" }.url)
        assertFalse(file("video.mp4").exists())
        assertEquals("second", file("b.pdf").readText())
    }

    @Test
    fun downloadStartedWhileCancelledHlsEndsKeepsItsPlace() {
        // s1 is held so the cancel lands mid-video; b is held until the cancelled event appears,
        // so b is queued and requested while the cancelled video is still ending.
        hold("/video/high/s1.ts", "/b.pdf")
        driver.download(url("/video/master.m3u8"), file("video.mp4").path, "videoHls")
        idleUntil { "/video/high/s1.ts" in requests }
        driver.cancel(url("/video/master.m3u8"))
        driver.download(url("/b.pdf"), file("b.pdf").path, "pdf")
        release("/video/high/s1.ts")
        driver.waitForStop { if (driver.events.any { it.status == "cancelled" }) release("/b.pdf") }

        assertEquals("second", file("b.pdf").readText())
        assertTrue(notifications().any { it.title() == "File downloaded" })
    }
}
