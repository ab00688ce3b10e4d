package downloads

/**
 * One status of a download: "downloading" with its percent (-1 while the length is unknown), or
 * "cancelled" with -2. queueSize and queuedUrls describe the downloads that wait behind it.
 */
data class DownloadStatusEvent(
    val status: String,
    val progress: Int,
    val queueSize: Int,
    val url: String,
    val queuedUrls: List<String>
)
