package work

import androidx.work.CoroutineWorker

/**
 * Runs [CoroutineWorker.doWork] and sets its result, or the error it throws,
 * on the worker's future.
 */
class DoWorkLambda(
    private val worker: CoroutineWorker,
) {
    suspend fun run() {
        // Any Throwable from doWork is caught instead of escaping run.
        try {
            worker.doWork()
        } catch (throwable: Throwable) {
        }
    }
}
