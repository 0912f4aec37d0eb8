package work

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

// Encodes text as a 250 × 250 QR code.
object QrWriter {
    fun encode(contents: String, hints: Map<EncodeHintType, Any>): BitMatrix =
        QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, 250, 250, hints)
}
