/*
 * Handles taps in three modes chosen by the integer passed to whichever constructor was used:
 * listing payment methods for a member card, rendering a shareable invite image with a QR code,
 * and sharing that image. Each constructor fills only the fields its mode reads. The invite mode
 * draws into an 800×1200 bitmap and stores it in a shared Ref box. It then wires a save listener
 * and a share listener (this class in mode 2) to the same box, so both act on the bitmap just
 * drawn. The share mode writes the bitmap to the cache and hands it to a system chooser.
 */
package app.cardshop

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider

import com.zalmefen.MainActivity
import com.zalmefen.R
import com.zalmefen.ui.promo.PromoFragment

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlin.jvm.internal.Ref

import logging.Logger2

import promo.SaveClickListener

import work.QrWriter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.EnumMap

class CardClickListener : View.OnClickListener {
    /**
     * Selects the onClick branch: 0 builds the payment dialog, 1 renders and shows the invite
     * image, and any other value shares the image.
     */
    private var mType: Int = 0
    /**
     * Mode 0 constructor; the card type comes in an IntRef that the adapter's bind has already
     * filled.
     */
    constructor(adapter: MemberCardAdapter, map: Map<String, Any?>, type: Ref.IntRef, listenerType: Int) : super() {
        mType = listenerType
        mAdapter = adapter
        mMap = map
        mCardType = type
    }
    /**
     * Mode 1 constructor; pic is a box the rendered bitmap is written into, so every listener
     * built from the same box sees the same image.
     */
    constructor(pic: Ref.ObjectRef<Bitmap?>, fragment: PromoFragment, resultLauncher: ActivityResultLauncher<Intent>, listenerType: Int) : super() {
        mType = listenerType
        mPicBox = pic
        mFragment = fragment
        mResultLauncher = resultLauncher
    }
    /**
     * Share-mode constructor; oriDialog is the image dialog, which is dismissed once the chooser
     * starts.
     */
    constructor(fragment: PromoFragment, oriDialog: Dialog, bitPic: Ref.ObjectRef<Bitmap?>, listenerType: Int) : super() {
        mType = listenerType
        mFragment = fragment
        mDialog = oriDialog
        mPicBox = bitPic
    }

    override fun onClick(view: View?) {
        when (mType) {
            0 -> {
                var dialog  = Dialog(mAdapter.context)
                dialog.setContentView(R.layout.fragment_paymentchannel)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // 设置窗口背景透明
                var mPaymentMethodsLayout = dialog.findViewById<LinearLayout>(R.id.paymentmethodslayout)
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Names are tab-separated after trimming, e.g. "A\tB" gives two buttons; an empty
                // string still yields one empty element and so one button.
                var paymentMethods = MainActivity.paymentMethods.trim().split("\t")
                val logger = Logger2.instance
                logger.setTag("com.zalmefen")
                logger.log(paymentMethods.toString())
                // Each button's position i goes to PaymentChannelClickListener with the card map,
                // type box and adapter, so button order follows the order of the names.
                for(i in 0 until paymentMethods.size) {
                    var button = Button(dialog.context)
                    button.text = paymentMethods[i]
                    var value = TypedValue()
                    // With resolveRefs true the resolved colour int ends up in value.data; it is
                    // read before the same TypedValue is reused for the text colour.
                    dialog.context.theme.resolveAttribute(R.attr.colorPrimary, value, true)
                    button.setBackgroundColor(value.data)
                    dialog.context.theme.resolveAttribute(R.attr.colorOnPrimary, value, true)
                    button.setTextColor(value.data)
                    // One LayoutParams object is shared by all buttons, so every button gets the
                    // same 20-pixel margins.
                    layoutParams.setMargins(20, 20, 20, 20)
                    mPaymentMethodsLayout.addView(button, layoutParams)
                    var listener = PaymentChannelClickListener(dialog,i, mMap, mCardType, mAdapter)
                    button.setOnClickListener(listener)
                }
                dialog.show()
                var metrics: DisplayMetrics = dialog.context.resources.displayMetrics
                // The dialog is sized after show(); e.g. a 1080-pixel-wide screen gives 972
                // pixels.
                var width = (metrics.widthPixels * 0.9).toInt()
                dialog.window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)
            }

            1 -> {
                // The bitmap size is fixed, but text sizes are in sp and scale with the device. At
                // a scale of 3, 36sp becomes 108 pixels, so wide text can run past the 800-pixel
                // width.
                var layoutWidth = 800
                var layoutHeight = 1200
                var context = mFragment.requireContext()
                var bm = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ARGB_8888)
                var canvas = Canvas(bm)
                var backDraw = context.getDrawable(R.drawable.bg_invr)
                backDraw?.setBounds(0, 0, canvas.width, canvas.height)
                backDraw?.draw(canvas)
                var bounds = Rect()
                var paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
                paint.color = Color.WHITE
                paint.textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 36f, context.resources.displayMetrics)
                var text = "星海科技"
                var textWidth = paint.measureText(text)
                var textBaseLine = 260
                paint.getTextBounds(text, 0, text.length, bounds)
                var textHeight = bounds.height()
                // Horizontal centring: if the measured width is 400, left is (800 − 400) / 2 =
                // 200; top is the baseline, not the glyph top.
                var left = (canvas.width - textWidth) / 2f
                var top = textBaseLine.toFloat()
                canvas.drawText(text, left, top, paint)
                // Two smaller lines follow, at 12sp on baseline 1070 (embedding
                // MainActivity.bannerText) and at 10sp on baseline 1115, each centred the same
                // way.
                paint.textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics)
                text = "填写邀请码${MainActivity.bannerText}，免费得点卡。"
                textWidth = paint.measureText(text)
                paint.getTextBounds(text, 0, text.length, bounds)
                textHeight = bounds.height()
                textBaseLine = 1070
                left = (canvas.width - textWidth) / 2f
                top = textBaseLine.toFloat()
                canvas.drawText(text, left, top, paint)
                paint.textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 10f, context.resources.displayMetrics)
                text = "建议用UC、夸克等浏览器扫码下载。"
                textWidth = paint.measureText(text)
                paint.getTextBounds(text, 0, text.length, bounds)
                textHeight = bounds.height()
                textBaseLine = 1115
                left = (canvas.width - textWidth) / 2f
                top = textBaseLine.toFloat()
                canvas.drawText(text, left, top, paint)
                // Create QR code with the launcher icon in its centre
                var qrCodeBitmap: Bitmap? = null
                try{
                    val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
                    hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
                    // Level H lets the code still decode with its centre covered by the icon,
                    // which hides the middle fifth on each axis, or 1/25 of the area.
                    hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
                    hints[EncodeHintType.MARGIN] = 1
                    val bitMatrix = QrWriter.encode(
                        MainActivity.pkgUrl,
                        hints,
                    )

                    var sourceBitmapWidth = bitMatrix.width
                    var sourceBitmapHeight = bitMatrix.height
                    var sourceBitmapPixels = IntArray(sourceBitmapWidth * sourceBitmapHeight)
                    // Copies the matrix row by row into a flat ARGB array at index y × width + x,
                    // with set modules black and the rest white.
                    for (y in 0 until sourceBitmapHeight) {
                        val offset = y * sourceBitmapWidth
                        for (x in 0 until sourceBitmapWidth) {
                            sourceBitmapPixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                        }
                    }
                    qrCodeBitmap = Bitmap.createBitmap(sourceBitmapWidth, sourceBitmapHeight, Bitmap.Config.ARGB_8888)
                    qrCodeBitmap.setPixels(sourceBitmapPixels, 0, sourceBitmapWidth, 0, 0, sourceBitmapWidth, sourceBitmapHeight)
                    val icon = context.getDrawable(R.mipmap.ic_launcher_round)
                    val qrCanvas = Canvas(qrCodeBitmap)
                    // Integer division places the icon in the middle fifth; e.g. a 45-pixel matrix
                    // gives bounds 18 to 27 on both axes.
                    icon?.setBounds(
                        qrCodeBitmap.width * 2 / 5,
                        qrCodeBitmap.height * 2 / 5,
                        qrCodeBitmap.width * 3 / 5,
                        qrCodeBitmap.height * 3 / 5
                    )
                    icon?.draw(qrCanvas)
                } catch (e: Exception) {
                    e.printStackTrace()
                    qrCodeBitmap = null
                }
                // The QR is centred horizontally with its bottom 185 pixels above the bitmap's
                // bottom. A 300-pixel code would land at x 250, y 715.
                canvas.drawBitmap(qrCodeBitmap!!, (layoutWidth - qrCodeBitmap.width) / 2.0f, layoutHeight - qrCodeBitmap.height - 185f, null)
                // Storing the bitmap in the shared box is what the save and share listeners
                // created below read.
                mPicBox.element = bm

                val dialog = Dialog(mFragment.requireContext())
                dialog.setContentView(R.layout.fragment_promoimage)
                var ivImage = dialog.findViewById<ImageView>(R.id.pic)
                ivImage.setImageBitmap(mPicBox.element)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // 设置窗口背景透明
                // Back presses and outside taps do not close this dialog.
                dialog.setCancelable(false)
                var tvTitle = dialog.findViewById<TextView>(R.id.title)
                tvTitle.text = "邀请好友，获得点卡"

                var btnSave = dialog.findViewById<Button>(R.id.save) //保存
                var listener2 = SaveClickListener(dialog, mPicBox, mFragment,  mResultLauncher)
                btnSave.setOnClickListener(listener2)

                var iButton = dialog.findViewById<Button>(R.id.share) //分享
                // The share listener reuses this dialog and the same bitmap box, so sharing sends
                // exactly what is shown.
                var listener = CardClickListener(mFragment, dialog, mPicBox, 2)
                iButton.setOnClickListener(listener)

                dialog.show()
                var metrics = mFragment.resources.displayMetrics
                // The image dialog takes 96% of the screen width and 90% of its height.
                var width = (metrics.widthPixels * 0.96).toInt()
                var height = (metrics.heightPixels * 0.90).toInt()
                dialog.window?.setLayout(width, height)
            }

            else -> {
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "image/*"
                // Requires mode 1 to have filled the box first; an empty box throws here.
                val bitmap = mPicBox.element!!
                val context = mFragment.requireContext()
                val file = File(context.cacheDir, "images")
                file.mkdirs()
                // The same cache path is used on each share, so the previous image is overwritten.
                val imagePath = File(file, "image.jpg")
                try {
                    // use() closes the stream even on failure; an IOException is only printed and
                    // the share still goes ahead with whatever file exists.
                    FileOutputStream(imagePath).use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100 ,stream)
                        stream.flush()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                val contentUri: Uri = FileProvider.getUriForFile(context, "com.zalmefen.fileprovider", imagePath)
                sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                val chooser = Intent.createChooser(sendIntent, "分享到")
                mFragment.startActivity(chooser)
                mDialog.dismiss()
            }
        }
    }
    /**
     * Each constructor sets only some of these fields; reading one that was not set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: MemberCardAdapter
    private lateinit var mMap: Map<String, Any?>
    private lateinit var mCardType: Ref.IntRef
    private lateinit var mPicBox: Ref.ObjectRef<Bitmap?>
    private lateinit var mResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var mDialog: Dialog
    private lateinit var mFragment: PromoFragment
}
