/*
 * Packs six one-argument callbacks into one Function1 and chooses among them by kind: completing a
 * WorkManager future when a job ends, building a PendingIntent, cancelling a CancellationSignal,
 * rendering a collection element, indexing match groups and cutting out a match's text. target
 * holds the object the chosen kind works on. Kinds 0 and 2 go through onCompletion, which switches
 * on kind again.
 */
package work

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda
import kotlin.reflect.KClass
import androidx.work.impl.utils.futures.SettableFuture

class MultiCallbackLambda(
    val kind: Int,
    val target: Any,
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Kinds that produce a value return it directly, while kinds 0 and 2 only complete or cancel
     * something and then fall through to return Unit.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            COMPLETE_FUTURE -> onCompletion(p1 as Throwable?)
            PENDING_INTENT -> {
                val ctx = p1 as Context
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target
                // activity forward instead of stacking a new one.
                return PendingIntent.getActivity(
                    ctx,
                    0,
                    Intent(
                        ctx,
                        (target as KClass<*>).java
                    )
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
            CANCEL_SIGNAL -> onCompletion(p1 as Throwable?)
            ELEMENT_STRING -> {
                // The identity check prevents endless recursion when a collection contains itself.
                return if (p1 === target) {
                    "(this Collection)"
                } else {
                    p1.toString()
                }
            }
            GROUP -> {
                val i = (p1 as Number).toInt()
                // The result is null when group i took no part in the match.
                return (target as MatchGroupCollection)[i]
            }
            else -> {
                val match = p1 as IntRange
                // IntRange bounds are inclusive, so 2..4 on "abcdef" gives "cde".
                return (target as CharSequence).substring(match)
            }
        }
        return Unit
    }

    fun onCompletion(throwable: Throwable?) {
        when (kind) {
            COMPLETE_FUTURE -> {
                if (throwable == null) {
                    // A normal completion must already have completed the future
                    require((target as SettableFuture<*>).isDone)
                } else if (throwable is CancellationException) {
                    // If the job was cancelled, cancel the future too
                    (target as SettableFuture<*>).cancel(true)
                } else {
                    // Otherwise fail the future with the underlying cause
                    val resultFuture = target as SettableFuture<*>
                    // For example, a wrapper whose cause is an IOException fails the future with
                    // that IOException, and an exception with no cause is used as it is.
                    resultFuture.setException(throwable.cause ?: throwable)
                }
            }
            else -> (target as CancellationSignal).cancel()
        }
    }

    companion object {
        private const val COMPLETE_FUTURE = 0
        private const val PENDING_INTENT = 1
        private const val CANCEL_SIGNAL = 2
        private const val ELEMENT_STRING = 3
        private const val GROUP = 4
    }
}
