package downloads

import android.util.Log

import java.io.File
import java.net.URL

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

/**
 * Downloads an HLS video: the segments of its playlist, in order, into a chunk folder, then joined
 * into one file.
 */
class HlsDownloader {
    private val tag = "HlsDownloader"

    /**
     * Reports the percent done after each segment. A cancelled coroutine ends at the next segment in
     * a CancellationException. Returns false when the playlist has no segments.
     */
    suspend fun download(
        m3u8Url: String,
        finalOutputDirName: String,
        parentOutputDir: File,
        finalOutputFileNameWithExt: String,
        onHlsDLStatusChange: (Int) -> Unit
    ): Boolean {
        val segmentUrls = segmentUrls(URL(m3u8Url))
        if (segmentUrls.isEmpty()) {
            Log.e(tag, "No segments in playlist: $m3u8Url")
            return false
        }

        val chunkDir = File(parentOutputDir, finalOutputDirName)
        chunkDir.mkdirs()
        val chunks = segmentUrls.mapIndexed { index, segmentUrl ->
            coroutineContext.ensureActive()
            val chunk = File(chunkDir, "$index.ts")
            segmentUrl.openStream().use { input -> chunk.outputStream().use { input.copyTo(it) } }
            onHlsDLStatusChange((index + 1) * 100 / segmentUrls.size)
            chunk
        }

        Log.d(tag, "Joining ${chunks.size} segments")
        File(parentOutputDir, finalOutputFileNameWithExt).outputStream().use { output ->
            chunks.forEach { chunk -> chunk.inputStream().use { it.copyTo(output) } }
        }
        chunkDir.deleteRecursively()
        return true
    }

    /**
     * The segment URLs of a media playlist. A master playlist leads to its variant with the highest
     * BANDWIDTH. URIs resolve against the playlist's URL.
     */
    private fun segmentUrls(playlistUrl: URL): List<URL> {
        val lines = playlistUrl.readText().lines().map { it.trim() }.filter { it.isNotEmpty() }
        val variants = lines.zipWithNext().filter { (tagLine, _) -> tagLine.startsWith("#EXT-X-STREAM-INF") }
        if (variants.isNotEmpty()) {
            val bandwidth = Regex("[:,]BANDWIDTH=(\\d+)")
            val (_, uri) = variants.maxBy { (tagLine, _) ->
                bandwidth.find(tagLine)?.groupValues?.get(1)?.toLong() ?: 0L
            }
            Log.d(tag, "Master playlist: taking variant $uri")
            return segmentUrls(URL(playlistUrl, uri))
        }
        return lines.filter { !it.startsWith("#") }.map { URL(playlistUrl, it) }
    }
}
