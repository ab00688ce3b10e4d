package com.brarivan.student

import android.content.Intent
import android.os.Looper

import com.brarivan.plugin.downloader.DownloadService

import downloads.DownloadEventBus
import downloads.DownloadStatusEvent

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What a channel call answered: "success" with its value, "error" with its code, or "notImplemented". */
data class Answer(val kind: String, val value: Any?, val message: String? = null)

/** Makes a call on a channel as the Dart side does, through the engine's messenger. */
fun MainActivity.call(channel: String, method: String): Answer {
    var answer: Answer? = null
    // As Flutter does, a second reply to one call throws.
    fun reply(first: Answer) {
        check(answer == null) { "Reply already submitted" }
        answer = first
    }
    flutterEngine.dartExecutor.send(channel, MethodCall(method, null), object : MethodChannel.Result {
        override fun success(result: Any?) = reply(Answer("success", result))

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            reply(Answer("error", errorCode, errorMessage))

        override fun notImplemented() = reply(Answer("notImplemented", null))
    })
    idleUntil { answer != null }
    return answer!!
}

/** Runs the main looper's tasks until the condition holds. */
fun idleUntil(timeoutMillis: Long = 20_000, poll: () -> Unit = {}, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        poll()
        Thread.sleep(10)
    }
}

/**
 * Delivers intents to DownloadService as Android's startService does: it creates the service when
 * none runs, and destroys it once it has stopped itself. It keeps every DownloadStatusEvent posted.
 */
class ServiceDriver {
    val events: MutableList<DownloadStatusEvent> = CopyOnWriteArrayList()
    private var controller: ServiceController<DownloadService>? = null
    private var startId = 0

    init {
        CoroutineScope(Dispatchers.Unconfined).launch { DownloadEventBus.events.collect { events.add(it) } }
    }

    fun download(url: String, saveLocation: String, fileType: String) =
        deliver(Intent().putExtra("url", url).putExtra("saveLocation", saveLocation).putExtra("fileType", fileType))

    fun cancel(url: String) = deliver(Intent(DownloadService.ACTION_CANCEL_DOWNLOAD).putExtra("url", url))

    fun deliver(intent: Intent) {
        if (stopped()) destroy()
        val running = controller ?: Robolectric.buildService(DownloadService::class.java).create()
        controller = running
        running.get().onStartCommand(intent, 0, ++startId)
    }

    /** Runs the main looper until the service has stopped itself. */
    fun waitForStop(poll: () -> Unit = {}) {
        idleUntil(poll = poll) { stopped() }
        destroy()
    }

    private fun stopped() = controller?.let { shadowOf(it.get()).isStoppedBySelf } == true

    private fun destroy() {
        controller?.destroy()
        controller = null
    }
}
