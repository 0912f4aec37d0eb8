/*
 * Drives MainActivity's promotion screen under Robolectric against the AppServer replacement,
 * checking the invite text and its two share paths. Each test opens the screen the same way: it
 * waits until MainActivity.bannerText is non-empty, clicks the promo menu item, then settles the
 * main looper so the promo views exist before they are read. Shares are checked on the intent the
 * activity started last. That intent is Android's chooser intent, which carries the real share
 * intent in EXTRA_INTENT, and chooserTarget reads it out.
 */
package com.zalmefen

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import host.AppHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PromoTest : AppTestBase() {
    private fun openPromo(): MainActivity {
        val activity = launch()
        // The invite text is expected to mark MainActivity.bannerText as the code, so the menu is
        // opened only once that value has been set.
        AppHost.waitUntil { MainActivity.bannerText.isNotEmpty() }
        shadowOf(activity).clickMenuItem(R.id.promo)
        // This uses settle rather than idle because settle keeps running the looper until 400 ms
        // pass with nothing queued, which also handles replies that arrive after the click.
        AppHost.settle()
        return activity
    }

    /**
     * Robolectric's nextStartedActivity removes the intent from its queue, so each call checks a
     * new start. The !! fails the test when the started intent has no EXTRA_INTENT.
     */
    private fun chooserTarget(activity: MainActivity): Intent =
        shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun theInviteTextMarksCodeAndShareAndTheLinkIsCopiedOrShared() {
        val activity = openPromo()
        val note = activity.findViewById<TextView>(R.id.note).text as Spanned
        val code = MainActivity.bannerText
        // The code and "20%" must each have exactly one red span that starts where the text first
        // occurs and covers its full length. single throws when no span, or more than one, starts
        // there.
        for (marked in listOf(code, "20%")) {
            val span = note.getSpans(0, note.length, ForegroundColorSpan::class.java).single { note.getSpanStart(it) == note.indexOf(marked) }
            assertEquals(Color.RED, span.foregroundColor)
            assertEquals(marked.length, note.getSpanEnd(span) - note.getSpanStart(span))
        }
        // AppServer gives every new user a promoNum of 0, which this label is expected to show.
        assertEquals("已邀请：0人", activity.findViewById<TextView>(R.id.shareNum).text.toString())
        // This is the one expected string for both paths: invatation_sentence formatted with the
        // APK URL and the code.
        val sentence = activity.getString(R.string.invatation_sentence, MainActivity.pkgUrl, code)
        // The dialog's negative button takes the copy path; a second dialog, opened below, takes
        // the share path through its positive button.
        activity.findViewById<Button>(R.id.shareLink).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the work the click posted, so the clipboard is filled before it is read.
        AppHost.idle()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(sentence, clipboard.primaryClip!!.getItemAt(0).text.toString())
        activity.findViewById<Button>(R.id.shareLink).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals(sentence, chooserTarget(activity).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun thePosterIsSavedToTheGalleryOrSharedThroughTheFileProvider() {
        val activity = openPromo()
        activity.findViewById<Button>(R.id.shareImage).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        val poster = (dialog.findViewById<ImageView>(R.id.pic).drawable as BitmapDrawable).bitmap
        assertEquals(800 to 1200, poster.width to poster.height)
        // Saving must end in this toast; the toast is read straight after the click, without
        // running the looper.
        dialog.findViewById<Button>(R.id.save).performClick()
        assertEquals("邀请图片已保存到相册", ShadowToast.getTextOfLatestToast())
        // A second click opens another dialog, which is fetched again for the share path.
        activity.findViewById<Button>(R.id.shareImage).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.share).performClick()
        val uri = chooserTarget(activity).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream must come through the app's FileProvider authority, and the JPEG behind it
        // must already be written to the cache's images folder.
        assertEquals("com.zalmefen.fileprovider", uri.authority)
        assertTrue(File(activity.cacheDir, "images/image.jpg").length() > 0)
        // Sharing must also dismiss the poster dialog.
        assertTrue(!dialog.isShowing)
    }
}
