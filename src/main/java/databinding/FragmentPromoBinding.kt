package databinding

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

// View binding of fragment_promo.
class FragmentPromoBinding(
    val root: ConstraintLayout,
    val buttons: LinearLayout,
    val imageView2: ImageView,
    val note: TextView,
    val shareHour: TextView,
    val shareImage: Button,
    val shareLink: Button,
    val shareNum: TextView,
    val title: TextView,
)
