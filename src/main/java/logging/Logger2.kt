package logging

import timber.log.Timber

/** The app's tagged logger: each message goes to Timber under the tag set last. */
object Logger2 {
    private var currentTag: String = "com.zalmefen"

    val log: Logger2 get() = this
    val logger: Logger2 get() = this
    val instance: Logger2 get() = this

    fun tag(tag: String) {
        currentTag = tag
    }

    fun setTag(tag: String) = tag(tag)

    fun log(message: String?) = Timber.tag(currentTag).d(message)

    fun debug(message: String?) = Timber.tag(currentTag).d(message)

    fun info(message: String?) = Timber.tag(currentTag).i(message)

    fun warn(error: Throwable) = Timber.tag(currentTag).w(error)

    fun error(error: Throwable) = Timber.tag(currentTag).e(error)
}
