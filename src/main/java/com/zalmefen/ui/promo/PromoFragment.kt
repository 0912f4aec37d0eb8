/*
 * Builds the invitation screen. It binds eight required child views, colours parts of the
 * invitation note and wires the share buttons to their listeners. saveImage adds a row to the
 * shared image collection through MediaStore and writes the bitmap into it as a JPEG at quality
 * 90, then shows a toast. onCreateView also sets the host activity's shareIconTinted flag and
 * fills the counters from static values on MainActivity. binding is valid only between
 * onCreateView and onDestroyView.
 */
package com.zalmefen.ui.promo

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBindings

import callbacks.PromoResultCallback

import app.cardshop.CardClickListener

import com.zalmefen.MainActivity
import com.zalmefen.R

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult

import databinding.FragmentPromoBinding

import kotlin.jvm.internal.Ref

import promo.PromoViewModel
import promo.TaggedClickListener

class PromoFragment : Fragment() {

    @JvmField
    var binding: FragmentPromoBinding? = null

    companion object {
        const val baseIndex = 0

        @JvmStatic
        fun saveImage(fragment: PromoFragment, context: Context, image: Bitmap) {
            val contentResolver: ContentResolver = context.contentResolver
            val values = ContentValues()
            values.put("title", "com.zalmefen")
            values.put("description", "邀请码")
            values.put("mime_type", "image/jpeg")
            // date_added is stored in seconds and datetaken in milliseconds, so 5,250 ms becomes 5
            // here.
            values.put("date_added", System.currentTimeMillis() / 1000)
            values.put("datetaken", System.currentTimeMillis())
            try {
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    // use closes the stream after compress, even when compress throws.
                    contentResolver.openOutputStream(uri)?.use { stream ->
                        image.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                    }
                }
                Toast.makeText(context, fragment.getString(R.string.qrcodesaved), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val promoViewModel = ViewModelProvider(this).get(PromoViewModel::class.java)

        val view = inflater.inflate(R.layout.fragment_promo, group, false)

        // Error for the first required view missing from the inflated layout
        fun missingView(id: Int): NullPointerException =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Lookups run in this order, so the error names the first required view that is absent.
        val buttons = ViewBindings.findChildViewById<LinearLayout>(view, R.id.buttons) ?: throw missingView(R.id.buttons)
        val imageView2 = ViewBindings.findChildViewById<ImageView>(view, R.id.imageView2) ?: throw missingView(R.id.imageView2)
        val note = ViewBindings.findChildViewById<TextView>(view, R.id.note) ?: throw missingView(R.id.note)
        val shareHour = ViewBindings.findChildViewById<TextView>(view, R.id.shareHour) ?: throw missingView(R.id.shareHour)
        val shareImage = ViewBindings.findChildViewById<Button>(view, R.id.shareImage) ?: throw missingView(R.id.shareImage)
        val shareLink = ViewBindings.findChildViewById<Button>(view, R.id.shareLink) ?: throw missingView(R.id.shareLink)
        val shareNum = ViewBindings.findChildViewById<TextView>(view, R.id.shareNum) ?: throw missingView(R.id.shareNum)
        val title = ViewBindings.findChildViewById<TextView>(view, R.id.title) ?: throw missingView(R.id.title)
        // The layout root must be a ConstraintLayout; otherwise this cast throws after all child
        // lookups have already succeeded.
        val root = view as ConstraintLayout
        binding = FragmentPromoBinding(
            root, buttons, imageView2, note, shareHour, shareImage, shareLink, shareNum, title
        )

        (requireActivity() as MainActivity).shareIconTinted = true

        val bannerText = MainActivity.bannerText
        // bannerText is interpolated into the note, so the lookup below finds it inside this text.
        val builder = "好友安装后，输入您的邀请码：\n${bannerText}\n即邀请成功，您立得七天会员。当好友购买会员卡或邀请他人时，您均可薅取20%时长！\n永久有效！"
        val spannableString = SpannableString(builder)
        val foreColorSpan = ForegroundColorSpan(Color.RED)
        val foreColorPercentageSpan = ForegroundColorSpan(Color.RED)
        // The span runs from the first occurrence of bannerText to start plus its length, with the
        // end excluded.
        var start = builder.indexOf(bannerText)
        spannableString.setSpan(
            foreColorSpan,
            start,
            start + bannerText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // "20%" is three characters long, hence start + 3. A second span object is needed because
        // calling setSpan again with the same object would move the first highlight instead of
        // adding one.
        start = builder.indexOf("20%")
        spannableString.setSpan(
            foreColorPercentageSpan,
            start,
            start + 3,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding!!.note.text = spannableString

        binding!!.shareLink.setOnClickListener(TaggedClickListener(0, this))

        val picture = Ref.ObjectRef<Bitmap?>()
        // The same picture holder goes to both the result callback and the share-image listener.
        val launcher = registerForActivityResult(StartActivityForResult(), PromoResultCallback(this, picture))
        binding!!.shareImage.setOnClickListener(CardClickListener(picture, this, launcher, 1))

        // Both counters come from format-string resources, with the static values passed in as
        // format arguments.
        binding!!.shareNum.text = resources.getString(R.string.share_num, MainActivity.promoNum)
        binding!!.shareHour.text = resources.getString(R.string.share_hour, MainActivity.invHours)

        // The same view that was inflated, now typed as ConstraintLayout.
        return root
    }

    override fun onDestroyView() {
        // Binding is non-null only between onCreateView and onDestroyView; later access through binding!! throws.
        super.onDestroyView()
        binding = null
    }
}
