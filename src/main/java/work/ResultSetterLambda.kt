package work

import androidx.work.CoroutineWorker
import androidx.work.impl.utils.futures.SettableFuture

/**
 * Completes the job future with the worker's foreground information. That information
 * is not implemented, so running this always fails.
 */
class ResultSetterLambda(
    private val completer: SettableFuture<*>,
    private val worker: CoroutineWorker
) {
    /**
     * Callers must expect IllegalStateException; completer and worker are never read.
     */
    suspend fun run() {
        throw IllegalStateException("Not implemented")
    }
}
