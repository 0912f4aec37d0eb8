package callbacks

import android.graphics.Bitmap
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.zalmefen.ui.promo.PromoFragment
import kotlin.jvm.internal.Ref

// Back from the app settings: saves the poster that was waiting.
class PromoResultCallback(private val fragment: PromoFragment, private val picture: Ref.ObjectRef<Bitmap?>) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        picture.element?.let { PromoFragment.saveImage(fragment, fragment.requireContext(), it) }
    }
}
