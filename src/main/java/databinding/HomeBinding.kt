package databinding

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

// View binding of fragment_home.
class HomeBinding(
    val root: ConstraintLayout,
    val btnVPN: ImageView,
    val clayout: CoordinatorLayout,
    val fab: FloatingActionButton,
    val note: TextView,
)
