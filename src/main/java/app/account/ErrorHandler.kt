package app.account

import com.zalmefen.MainActivity
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import logging.Logger2

// Logs what a coroutine of the activity throws, so a failed server call does not end the app.
class ErrorHandler(private val activity: MainActivity) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger2.tag("com.zalmefen")
        Logger2.error(exception)
    }
}
