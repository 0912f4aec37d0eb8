/*
 * Groups several helpers around one open class that implements the menu presenter callback and the
 * ViewModel factory with default, do-nothing behaviour, so subclasses override only the hooks they
 * need. Its companion holds the shared instances and stateless utilities: emoji-aware deletion
 * around the cursor backed by two code-point scanners, navigator-name and resource-name lookup,
 * navigation argument type checking, rebuilding a SavedStateHandle from a Bundle, recursive
 * JSON-to-map conversion, and a setter for MainActivity.expire. None of the utilities reads
 * instance state, so they can be called in any order.
 */
package app.navigation

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.method.KeyListener
import android.text.method.TransformationMethod
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.emoji2.text.EmojiSpan
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zalmefen.MainActivity

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.navigation.NavType
import androidx.navigation.Navigator

import java.util.UUID

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException

import logging.Logger2

open class NavigationHelper() :
    MenuPresenter.Callback,
    ViewModelProvider.Factory,
    kotlin.jvm.internal.markers.KMappedMarker {
    /**
     * The extra constructors all delegate to the empty one and keep none of their arguments.
     */
    constructor(value: Int) : this()

    constructor(first: Int, second: Int) : this()

    constructor(states: IntArray, animator: ValueAnimator) : this()

    /**
     * Builds the ViewModel through its no-argument constructor by reflection; both reflective
     * failures are rethrown as RuntimeException naming the class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        try {
            modelClass.newInstance()
        } catch (e: InstantiationException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        }

    /**
     * Closing a menu does nothing, and sub-menus are never claimed because false is returned.
     */
    override fun onCloseMenu(
        menu: MenuBuilder,
        flag: Boolean,
    ) {}

    override fun onOpenSubMenu(menu: MenuBuilder): Boolean = false

    /**
     * The remaining open hooks are no-ops or return their argument unchanged, and isEnabledDefault
     * is false, so a subclass that overrides none of them changes nothing it is given.
     */
    open fun onVisibilityChanged(visible: Boolean) {}

    open fun isEnabledDefault(): Boolean = false

    open fun onFocusChanged(focused: Boolean) {}

    open fun onSelectionChanged(selected: Boolean) {}

    open fun applyInputFilters(filters: Array<InputFilter>): Array<InputFilter> = filters

    open fun applyKeyListener(listener: KeyListener): KeyListener = listener

    open fun wrapInputConnection(
        connection: InputConnection?,
        info: EditorInfo?,
    ): InputConnection? = connection

    open fun applyTransformation(method: TransformationMethod): TransformationMethod = method

    open fun onAttachedChanged(attached: Boolean) {}
    companion object {
        /**
         * Created on first read and cached in the backing field; assigning null makes the next
         * read build a fresh one.
         */
        var instance: NavigationHelper? = null
            get() {
                return field ?: NavigationHelper().also { field = it }
            }

        /**
         * Three separate instances built eagerly, distinct from instance and from each other.
         */
        val defaultInstance = NavigationHelper()
        val altInstance = NavigationHelper()
        val fallbackInstance = NavigationHelper()

        // Deletes the text around the cursor, widened so that no emoji span is cut in half.
        fun deleteSurroundingEmojis(
            inputConnection: InputConnection?,
            content: Editable?,
            beforeLength: Int,
            afterLength: Int,
            asCodePoints: Boolean,
        ): Boolean {
            if (content == null || inputConnection == null) {
                return false
            }
            if (beforeLength < 0 || afterLength < 0) {
                return false
            }
            // Both ends must exist and be equal: a missing cursor or a highlighted range returns
            // false and deletes nothing.
            var selectionStart: Int = Selection.getSelectionStart(content)
            var selectionEnd: Int = Selection.getSelectionEnd(content)
            if (selectionStart == -1 || selectionEnd == -1) {
                return false
            }
            if (selectionStart != selectionEnd) {
                return false
            }
            // In code-point mode the scanners step over whole surrogate pairs; in char mode the
            // range is only clamped to the text. Example: for "ab", a two-char emoji at 2..4, then
            // "c", a cursor at 4 and beforeLength 1 in char mode give the range 3..4.
            if (asCodePoints) {
                selectionStart = scanBack(content, selectionStart, max(beforeLength, 0))
                selectionEnd = scanForward(content, selectionEnd, max(afterLength, 0))
                if (selectionStart == -1 || selectionEnd == -1) {
                    return false
                }
            } else {
                selectionStart = max(selectionStart - beforeLength, 0)
                selectionEnd = min(selectionEnd + afterLength, content.length)
            }
            val spans: Array<out EmojiSpan>? =
                content.getSpans(selectionStart, selectionEnd, EmojiSpan::class.java)
            // Only ranges that touch an emoji span are handled here; otherwise false is returned
            // and the text is left untouched.
            if (spans == null || spans.isEmpty()) {
                return false
            }
            // Widens the range to each span's bounds: in the example the span covers 2..4, so the
            // range becomes 2..4 and the whole emoji is removed instead of only its low surrogate.
            for (span: EmojiSpan in spans) {
                val spanStart: Int = content.getSpanStart(span)
                val spanEnd: Int = content.getSpanEnd(span)
                selectionStart = min(spanStart, selectionStart)
                selectionEnd = max(spanEnd, selectionEnd)
            }
            selectionStart = max(selectionStart, 0)
            selectionEnd = min(selectionEnd, content.length)
            // The delete sits inside a batch edit so the editor reports it to the input method as
            // one update.
            inputConnection.beginBatchEdit()
            content.delete(selectionStart, selectionEnd)
            inputConnection.endBatchEdit()
            return true
        }

        // Moves forward over the given number of code points; -1 if a surrogate pair is broken or the input is invalid.
        private fun scanForward(
            s: CharSequence,
            start0: Int,
            maxEmojiCount: Int,
        ): Int {
            var start: Int = start0
            val length: Int = s.length
            // A start outside 0..length or a negative count is rejected before scanning.
            if (start < 0 || length < start || maxEmojiCount < 0) {
                return -1
            }
            var emojiCount: Int = 0
            var currentPos: Int = start
            var endHighSurrogate: Boolean = false
            // A non-surrogate char counts as one, and a high surrogate followed by a low one
            // counts as one together. Example: for "a" plus an emoji, starting at 0 with a count
            // of 2, 'a' moves to 1, the high surrogate moves to 2, the low one brings the count to
            // 2 at 3, and 3 is returned.
            while (emojiCount < maxEmojiCount) {
                if (currentPos >= length) {
                    // Running out of text before the count is reached stops at the end, unless the
                    // last char was an unpaired high surrogate.
                    return if (endHighSurrogate) {
                        -1
                    } else {
                        length
                    }
                }
                val currentChar: Char = s.get(currentPos)
                if (endHighSurrogate) {
                    if (!Character.isLowSurrogate(currentChar)) {
                        return -1
                    }
                    emojiCount++
                    ++currentPos
                    endHighSurrogate = false
                } else if (!Character.isSurrogate(currentChar)) {
                    emojiCount++
                    ++currentPos
                } else {
                    if (Character.isLowSurrogate(currentChar)) {
                        return -1
                    }
                    currentPos++
                    endHighSurrogate = true
                }
            }
            start = currentPos
            return start
        }

        // Moves backward over the given number of code points; -1 if a surrogate pair is broken or the input is invalid.
        private fun scanBack(
            s: CharSequence,
            start0: Int,
            maxEmojiCount: Int,
        ): Int {
            var start = start0
            val length: Int = s.length
            if (start < 0 || length < start || maxEmojiCount < 0) {
                return -1
            }
            var emojiCount: Int = 0
            var currentPos: Int = start
            var endHighSurrogate: Boolean = false
            while (emojiCount < maxEmojiCount) {
                // Steps back before reading, so the char just left of the cursor is examined
                // first; a low surrogate sets the flag and the high one before it completes the
                // pair. Reaching the start returns 0, or -1 in the middle of a pair.
                currentPos--
                if (currentPos < 0) {
                    return if (endHighSurrogate) {
                        -1
                    } else {
                        0
                    }
                }
                val currentChar: Char = s.get(currentPos)
                if (endHighSurrogate) {
                    if (!Character.isHighSurrogate(currentChar)) {
                        return -1
                    }
                    emojiCount++
                    endHighSurrogate = false
                } else if (!Character.isSurrogate(currentChar)) {
                    emojiCount++
                } else {
                    if (Character.isHighSurrogate(currentChar)) {
                        return -1
                    }
                    endHighSurrogate = true
                }
            }
            // currentPos now sits on the first char of the last code point counted.
            start = currentPos
            return start
        }

        fun isNonEmpty(s: String?): Boolean = s != null && s.isNotEmpty()

        fun getNavigatorName(`class`: Class<*>): String {
            // Throws when the class has no such annotation or its value is empty, so the !! below
            // cannot fail.
            val annotation: Navigator.Name? = `class`.getAnnotation(Navigator.Name::class.java)
            val value: String? = annotation?.value
            if (!isNonEmpty(value)) {
                throw IllegalArgumentException("No @Navigator.Name annotation found for ${`class`.simpleName}")
            }
            return value!!
        }

        fun resolveResourceName(
            context: Context,
            resId: Int,
        ): String {
            // Ids at or below 0xFFFFFF are printed as decimal without a lookup, so 42 gives "42";
            // larger ids go through Resources and fall back to the decimal string if the id is
            // unknown.
            if (resId <= 0xFFFFFF) {
                return resId.toString()
            } else {
                return try {
                    context.resources.getResourceName(resId)
                } catch (e: Resources.NotFoundException) {
                    resId.toString()
                }
            }
        }

        fun resolveType(
            value: TypedValue,
            type: NavType<*>?,
            type2: NavType<*>,
            argName: String,
            foundType: String,
        ): NavType<*> {
            // Identity comparison: a type already inferred for the argument must be the same
            // object as the one just found. A null type means nothing was inferred yet, so type2
            // is returned; a match returns type unchanged.
            if (type != null && type !== type2) {
                throw XmlPullParserException(
                    ("Type is ${argName} but found $foundType: ${value.data}"),
                )
            }
            return type ?: type2
        }

        fun restoreSavedState(
            inState: Bundle?,
            arg: Bundle?,
        ): SavedStateHandle {
            // With no saved state, the arguments Bundle alone fills the handle key by key; with
            // neither Bundle, the handle starts empty.
            if (inState == null) {
                return if (arg == null) {
                    SavedStateHandle()
                } else {
                    SavedStateHandle(arg.keySet().associateWith { key -> arg.get(key) })
                }
            }
            // Saved state is read as two parallel lists under "keys" and "values", paired by
            // index.
            val keys: ArrayList<Parcelable>? = inState.getParcelableArrayList("keys")
            val values: ArrayList<Parcelable>? = inState.getParcelableArrayList("values")
            // If lengths differ, throw exception
            if (keys != null && values != null && keys.size == values.size) {
                val m: Map<String, Any?> =
                    keys.indices.associate { i ->
                        val key: String? = keys[i] as String?
                        if (key == null) {
                            // Each key must be non-null; a null key stops the rebuild with a
                            // NullPointerException.
                            val exceptionString: String =
                                "null cannot be cast to non-null type kotlin.String"
                            throw NullPointerException(exceptionString)
                        }
                        key to values[i]
                    }
                return SavedStateHandle(m)
            }
            // Reached when either list is missing or their sizes differ.
            throw IllegalStateException("Invalid bundle passed as restored state".toString())
        }

        fun jsonToMap(obj: JSONObject): LinkedHashMap<String, Any?> {
            val keys = obj.keys()
            val map = LinkedHashMap<String, Any?>()
            for (key in keys) {
                var value: Any? = obj[key]
                // Arrays become a JSONObject keyed "0", "1", and so on, so the recursive call
                // converts their elements too, and only the values are kept as a List. Example:
                // {"a":[1,{"b":null}]} maps a to a list holding 1 and the map {b=null}.
                if (value is JSONArray) {
                    val array: JSONArray = value
                    // Convert JSONArray to Map with index as string keys
                    val indexedMap =
                        (0 until array.length()).associate { index -> index.toString() to array[index] }
                    value =
                        jsonToMap(JSONObject(indexedMap))
                            .values
                            .toList()
                } else if (value is JSONObject) {
                    value = jsonToMap(value)
                } else if (value == JSONObject.NULL) {
                    value = null
                }
                map[key] = value
            }
            return map
        }

        /**
         * The value goes into MainActivity.expire, which the home connect click compares with the
         * current Unix time in seconds, so it takes effect on the next click; it is logged under
         * the tag set just before.
         */
        fun setExpireTime(expireTime: Long) {
            val logger = Logger2.log
            logger.tag("com.zalmefen")
            logger.log("set Expire: $expireTime")
            MainActivity.expire = expireTime
        }
    }
}
