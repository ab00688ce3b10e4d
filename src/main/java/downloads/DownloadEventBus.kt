package downloads

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Carries DownloadService's status events to the rest of the app, which collects events. post never
 * blocks, since the service posts from the main thread as well as from IO threads.
 */
object DownloadEventBus {
    private val mutableEvents = MutableSharedFlow<DownloadStatusEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<DownloadStatusEvent> = mutableEvents.asSharedFlow()

    fun post(event: DownloadStatusEvent) {
        mutableEvents.tryEmit(event)
    }
}
