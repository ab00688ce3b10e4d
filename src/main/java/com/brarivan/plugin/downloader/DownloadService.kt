/*
 * Runs URL downloads as a foreground service, one at a time, with later requests held in a queue.
 * Start intents carry url, saveLocation and fileType, while an intent with the cancel action
 * carries only the url to drop. Each download runs as a coroutine on the IO scope. While it runs,
 * progress goes to DownloadEventBus, the shared progress notification and the method channel. When
 * a download finishes, fails or is cancelled, processNextDownload runs on the main thread and
 * either starts the next queued entry or stops the service. activeDownload marks which job still
 * owns that hand-off.
 */
package com.brarivan.plugin.downloader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import downloads.DownloadEventBus
import downloads.DownloadStatusEvent
import downloads.HlsDownloader

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadService : Service() {
    private val tag = "DownloadService"
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var notificationManager: NotificationManager? = null
    /**
     * One id is shared by the ongoing progress notification of both download kinds, so each new
     * download replaces the previous one's progress notification.
     */
    private val notificationId = 847
    private val channelId = "download_channel"
    private var methodChannel: MethodChannel? = null
    /**
     * SupervisorJob keeps one failed download from cancelling the scope. The IO dispatcher suits
     * the blocking stream reads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the job of the active download, which cancelDownload cancels.
     */
    private var downloadJob: Job? = null
    private val hlsDownloader = HlsDownloader()
    /**
     * Holds pending downloads in arrival order. The active download is never in this queue.
     */
    private val downloadQueue = ConcurrentLinkedQueue<DownloadInfo>()
    /**
     * Null when nothing runs. Jobs compare themselves against it to decide whether they may
     * advance the queue.
     */
    private var activeDownload: DownloadInfo? = null

    companion object {
        const val ACTION_CANCEL_DOWNLOAD = "CANCEL_DOWNLOAD"
    }

    /**
     * Equality is structural, so two requests for the same url from different start commands
     * differ by startId and are not equal.
     */
    data class DownloadInfo(
        val url: String,
        val saveLocation: String,
        val fileType: String,
        val startId: Int
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "Service created")
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist before startForeground posts a notification on it on Android O
        // and later.
        createNotificationChannel()
        initialize()
    }

    override fun onDestroy() {
        Log.d(tag, "Service being destroyed")
        super.onDestroy()
        // Cancelling the scope also cancels downloadJob, because the job is its child.
        scope.cancel()
        downloadJob?.cancel()
        activeDownload = null
        downloadQueue.clear()
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service to
     * redeliver a missing intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(tag, "onStartCommand called with startId: $startId")

        // With a null intent the action is null, so control falls through and fails the
        // missing-parameter check.
        if (intent?.action == ACTION_CANCEL_DOWNLOAD) {
            val urlToCancel = intent.getStringExtra("url")
            if (!urlToCancel.isNullOrEmpty()) {
                Log.d(tag, "Received cancel download request for URL: $urlToCancel")
                cancelDownload(urlToCancel)
            }
            return START_NOT_STICKY
        }

        val url = intent?.getStringExtra("url")
        val saveLocation = intent?.getStringExtra("saveLocation")
        val fileType = intent?.getStringExtra("fileType")

        if (url == null || saveLocation == null || fileType == null) {
            Log.e(tag, "Missing required parameters for download")
            return START_NOT_STICKY
        }

        // Duplicates are matched by url alone, so the same url with a different saveLocation is
        // rejected too.
        if (activeDownload?.url == url || downloadQueue.any { it.url == url }) {
            Log.d(tag, "Download already in progress or queued for: $url")
            return START_NOT_STICKY
        }

        Log.d(tag, "Starting download - URL: $url, SaveLocation: $saveLocation, FileType: $fileType")
        val downloadInfo = DownloadInfo(url, saveLocation, fileType, startId)

        if (activeDownload == null) {
            // activeDownload is set before the job starts, so a cancel for this url arriving right
            // away finds it.
            activeDownload = downloadInfo
            startDownload(downloadInfo)
        } else {
            Log.d(tag, "Download already in progress, adding to queue")
            downloadQueue.add(downloadInfo)
            updateQueueNotification()
        }

        return START_NOT_STICKY
    }

    private fun initialize() {
    }

    private fun createNotificationChannel() {
        Log.d(tag, "Creating notification channel")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Download Progress",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows download progress"
            }
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun startDownload(info: DownloadInfo) {
        Log.d(tag, "Starting download for file type: ${info.fileType}")
        // Only the exact string "videoHls" selects the HLS path, and any other fileType is fetched
        // as a single file.
        if (info.fileType == "videoHls") {
            startHlsDownload(info)
        } else {
            startSingleFileDownload(info)
        }
    }

    private fun startSingleFileDownload(info: DownloadInfo) {
        Log.d(tag, "Starting single file download: ${info.url}")
        notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Downloading file")
            .setContentText("Starting download...")
            .setSmallIcon(android.R.drawable.stat_sys_download)

        // The bar stays indeterminate until the first chunk reports a percentage.
        notificationBuilder?.setProgress(100, 0, true)?.setOngoing(true)

        // From Android R the data-sync foreground type is passed, and older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceCompat.startForeground(this, notificationId, notificationBuilder?.build()!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ServiceCompat.startForeground(this, notificationId, notificationBuilder?.build()!!, 0)
        }

        downloadJob = scope.launch {
            try {
                Log.d(tag, "Connecting to URL: ${info.url}")
                val url = java.net.URL(info.url)
                val connection = url.openConnection()
                // URLConnection reports -1 when the length is unknown or larger than Int, and
                // progress then stays -1.
                val totalBytes = connection.contentLength
                val inputStream = connection.getInputStream()
                val outputFile = File(info.saveLocation)
                val output = FileOutputStream(outputFile)

                var bytesRead = 0
                var bytesDownloaded = 0L
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

                // isActive is checked before each read, so a cancel stops the loop between chunks.
                // The withContext below then throws CancellationException on the cancelled job,
                // which sends it to the cancel handler instead of completion.
                while (isActive && inputStream.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    bytesDownloaded += bytesRead

                    // For example, 512 of 2048 bytes gives 25, while an unknown length gives -1.
                    val progress = if (totalBytes > 0) {
                        ((bytesDownloaded.toFloat() / totalBytes) * 100).roundToInt()
                    } else {
                        -1
                    }

                    // A value of -1 gives -1 % 10 = -1, so it is never logged. A multiple of 10 is
                    // logged once per chunk that lands on it.
                    if (progress % 10 == 0) {
                        Log.d(tag, "Download progress: $progress%")
                    }

                    // This runs on an IO thread after every chunk, posting a bus event and a
                    // notification update each time.
                    updateProgress(progress, info.url)
                    broadcastProgress(progress, info)
                }

                output.close()
                inputStream.close()

                // Completion runs on the main thread so activeDownload and the queue change on the
                // same thread as onStartCommand.
                withContext(Dispatchers.Main) {
                    notificationBuilder?.setContentText("Download complete")?.setProgress(0, 0, false)
                    notificationManager?.notify(notificationId, notificationBuilder?.build())
                    broadcastProgress(100, info)
                    // showCompletedNotification reads activeDownload's saveLocation, so it must
                    // run before processNextDownload replaces it.
                    showCompletedNotification(false)
                    processNextDownload()
                }

                Log.d(tag, "Download completed successfully")

            } catch (e: CancellationException) {
                Log.d(tag, "Download cancelled by user")
                endCancelledDownload(info)
            } catch (e: Exception) {
                Log.e(tag, "Download failed", e)
                // A job cancelled before its request failed no longer holds activeDownload, and ends
                // as a cancelled one.
                withContext(NonCancellable + Dispatchers.Main) {
                    if (activeDownload != info) return@withContext endCancelledDownload(info)
                    notificationBuilder?.setContentText("Download failed")?.setProgress(0, 0, false)
                    notificationManager?.notify(notificationId, notificationBuilder?.build())
                    // Progress -1 tells the Flutter side that the download failed.
                    broadcastProgress(-1, info)
                    processNextDownload()
                }
            }
        }
    }

    /**
     * This is called from onStartCommand, so it runs on the main thread.
     */
    private fun cancelDownload(urlToCancel: String) {
        if (activeDownload?.url == urlToCancel) {
            Log.d(tag, "Cancelling currently active download: $urlToCancel")
            // The active entry is cleared here; the job's own catch handler advances the queue,
            // unless a download has started since.
            downloadJob?.cancel(CancellationException("cancelled by user"))
            downloadJob = null
            // If a start command arrives before the job's handler runs, it finds activeDownload
            // null and starts directly. endCancelledDownload then sees a non-null activeDownload
            // and skips the hand-off.
            activeDownload = null
        } else {
            val existingQueueItem = downloadQueue.find { it.url == urlToCancel }
            if (existingQueueItem != null) {
                Log.d(tag, "Removed download from queue: $urlToCancel")
                val queuedUrls = downloadQueue.map { it.url }
                // The event is built before removal, so its queue size and url list still include
                // the cancelled entry. Progress -2 marks a cancellation.
                val event = DownloadStatusEvent("cancelled", -2, downloadQueue.size, existingQueueItem.url, queuedUrls)
                DownloadEventBus.post(event)
                downloadQueue.remove(existingQueueItem)
                updateQueueNotification()
            } else {
                Log.w(tag, "Download not found: $urlToCancel when trying to cancel")
            }
        }
    }

    /**
     * Follows the same foreground setup, job and hand-off as the single-file path, with
     * HlsDownloader doing the fetching.
     */
    private fun startHlsDownload(info: DownloadInfo) {
        Log.d(tag, "Starting HLS download: ${info.url}")
        notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Downloading Video")
            .setContentText("Starting download...")
            .setSmallIcon(android.R.drawable.stat_sys_download)

        notificationBuilder?.setProgress(100, 0, true)?.setOngoing(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceCompat.startForeground(this, notificationId, notificationBuilder?.build()!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ServiceCompat.startForeground(this, notificationId, notificationBuilder?.build()!!, 0)
        }

        downloadJob = scope.launch {
            try {
                Log.d(tag, "Processing HLS manifest")
                val outputFile = File(info.saveLocation)
                // For saveLocation "/x/lesson.mp4", chunks go to a "lesson_media_chunks" directory
                // in "/x" and the final file is named "lesson.mp4". A path without a parent makes
                // parentFile!! throw, which reaches the generic failure handler.
                val success = hlsDownloader.download(
                    m3u8Url = info.url,
                    finalOutputDirName = outputFile.nameWithoutExtension + "_media_chunks",
                    parentOutputDir = outputFile.parentFile!!,
                    finalOutputFileNameWithExt = outputFile.name,
                    onHlsDLStatusChange =  { progress ->
                        if (progress % 10 == 0) {
                            Log.d(tag, "HLS download progress: $progress%, Url: ${info.url}")
                        }
                        updateProgress(progress, info.url)
                        broadcastProgress(progress, info)
                    }
                )

                Log.d(tag, "HLS download ${if (success) "completed successfully" else "failed"}")

                withContext(Dispatchers.Main) {
                    // Only success broadcasts 100 and shows the completion notification. A false
                    // result is only logged and sends no -1 event before the queue moves on.
                    if (success) {
                        broadcastProgress(100, info)
                        showCompletedNotification(true)
                    } else {
                        Log.e(tag, "Failed to download: ${info.url}")
                    }
                    processNextDownload()
                }
            } catch (e: CancellationException) {
                Log.d(tag, "Download cancelled by user")
                endCancelledDownload(info)
            } catch (e: Exception) {
                Log.e(tag, "HLS download failed", e)
                withContext(NonCancellable + Dispatchers.Main) {
                    if (activeDownload != info) return@withContext endCancelledDownload(info)
                    broadcastProgress(-1, info)
                    processNextDownload()
                }
            }
        }
    }

    /**
     * Ends a cancelled job: posts its "cancelled" event, then hands on the queue on the main thread,
     * unless a download has started since the cancel. NonCancellable lets the cancelled job reach
     * the main thread.
     */
    private suspend fun endCancelledDownload(info: DownloadInfo) {
        // The queue snapshot is taken on the job's thread, when the cancellation is handled.
        val queuedUrls = downloadQueue.map { it.url }
        val event = DownloadStatusEvent("cancelled", -2, downloadQueue.size, info.url, queuedUrls)
        DownloadEventBus.post(event)
        withContext(NonCancellable + Dispatchers.Main) { if (activeDownload == null) processNextDownload() }
    }

    /**
     * Callers reach this on the main thread. The null branch after poll covers a queue emptied
     * between the isEmpty check and poll.
     */
    private fun processNextDownload() {
        Log.d(tag, "Processing next download from queue. Queue size: ${downloadQueue.size}")
        if (downloadQueue.isEmpty()) {
            activeDownload = null
            // Only stop the service when all downloads are complete
            stopSelf()
        } else {
            val nextDownload = downloadQueue.poll()
            if (nextDownload != null) {
                activeDownload = nextDownload
                startDownload(nextDownload)
            } else {
                activeDownload = null
                stopSelf()
            }
        }
    }

    /**
     * For example, progress 40 with two queued gives "Downloading: 40% (2 in queue)". Negative
     * progress switches to an indeterminate bar. The bus event is posted whether or not a builder
     * exists.
     */
    private fun updateProgress(progress: Int, url: String) {
        val queuedUrls = downloadQueue.map { it.url }
        val event = DownloadStatusEvent("downloading", progress, downloadQueue.size, url, queuedUrls)
        DownloadEventBus.post(event)
        notificationBuilder?.let { builder ->
            if (progress >= 0) {
                val queueSize = downloadQueue.size
                val text = buildString {
                    append("Downloading: $progress%")
                    if (queueSize > 0) append(" ($queueSize in queue)")
                }
                builder.setContentText(text)
                    .setProgress(100, progress, false)
            } else {
                builder.setContentText("Downloading...")
                    .setProgress(0, 0, true)
            }
            notificationManager?.notify(notificationId, builder.build())
        }
    }

    /**
     * The text changes only when the queue is non-empty, but the notification is re-posted either
     * way.
     */
    private fun updateQueueNotification() {
        val queueSize = downloadQueue.size
        Log.d(tag, "Updating notification with queue size: $queueSize")
        notificationBuilder?.let { builder ->
            if (queueSize > 0) {
                builder.setContentText("$queueSize download(s) in queue")
            }
            notificationManager?.notify(notificationId, builder.build())
        }
    }

    private fun showCompletedNotification(isVideo: Boolean) {
        // The view intent carries the finished file's path as an extra.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = Uri.parse("exampleapp://downloads?folder=courses")
            putExtra("download_completed", true)
            putExtra("file_path", activeDownload?.saveLocation)
        }

        // FLAG_IMMUTABLE is added from Android M. Every completion uses request code 0 and an
        // equal intent, so with FLAG_UPDATE_CURRENT all completion notifications share one
        // PendingIntent holding the latest extras.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_IMMUTABLE
                } else 0
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags)


        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(if (isVideo) "Video downloaded" else "File downloaded")
            .setContentText("Tap to open downloads")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        Log.d(tag, "Showing download completed notification")
        // A random id from 0 to 999 keeps successive completion notifications from normally
        // replacing one another.
        notificationManager?.notify((Math.random() * 1000).toInt(), notification.build())
    }

    private fun broadcastProgress(progress: Int, info: DownloadInfo) {
        val progressData = mapOf(
            "progress" to progress,
            "url" to info.url,
            "saveLocation" to info.saveLocation,
            "fileType" to info.fileType
        )
        // The call is posted to the main looper because Flutter platform channels must be invoked
        // on the platform thread, and the progress callers run on IO threads. A null methodChannel
        // makes the call a no-op.
        Handler(Looper.getMainLooper()).post {
            methodChannel?.invokeMethod("onDownloadProgress", progressData)
        }
    }
}
