package unnamed

import java.util.Locale

object ResultUtils {
    /** The raw kotlin.Result failure holding [exception], as Continuation.resumeWith takes it from Java. */
    @JvmStatic
    @JvmName("createFailure")
    fun createFailure(exception: Throwable): Result<Any?> = Result.failure(exception)

    /** Milliseconds as hours:minutes:seconds, e.g. 600000 gives "00:10:00". */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
