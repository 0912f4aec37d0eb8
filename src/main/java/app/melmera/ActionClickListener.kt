package app.melmera

import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.zalmefen.R
import com.zalmefen.ui.melmera.MelmeraFragment

// The card pack's buttons: 0 leads to the mall, 1 to the invite screen.
class ActionClickListener(private val fragment: MelmeraFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val navController = NavHostFragment.findNavController(fragment)
        if (kind == 0) {
            navController.navigate(R.id.nav_mall)
        } else {
            navController.navigate(R.id.action_global_nav_promo)
        }
    }
}
