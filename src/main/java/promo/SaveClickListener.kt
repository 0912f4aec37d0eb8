package promo

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.zalmefen.ui.promo.PromoFragment
import kotlin.jvm.internal.Ref

// Saves the poster to the gallery; where storage may not be written yet, the app settings open first
// and the result callback saves it on return.
class SaveClickListener(
    private val dialog: Dialog,
    private val picture: Ref.ObjectRef<Bitmap?>,
    private val fragment: PromoFragment,
    private val launcher: ActivityResultLauncher<Intent>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val context = fragment.requireContext()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
        } else {
            PromoFragment.saveImage(fragment, context, picture.element!!)
        }
        dialog.dismiss()
    }
}
