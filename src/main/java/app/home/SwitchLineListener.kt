package app.home

import android.content.DialogInterface
import com.zalmefen.MainActivity
import com.zalmefen.ui.home.HomeFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Switch line: forgets the server in use and connects to the one the server hands out next.
class SwitchLineListener(private val fragment: HomeFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        MainActivity.serverId = ""
        CoroutineScope(Dispatchers.Main).launch { fragment.awaitConnection() }
    }
}
