package work

import androidx.work.CoroutineWorker
import androidx.work.impl.utils.futures.SettableFuture as q_2

/**
 * Completes the job future with the worker's foreground information. That information
 * is not implemented, so running this always fails.
 */
class ResultSetterLambda(
    private val completer: q_2<*>,
    private val worker: CoroutineWorker
) {
    /**
     * Callers must expect IllegalStateException; completer and worker are never read.
     */
    suspend fun run() {
        throw IllegalStateException("Not implemented")
    }
}
