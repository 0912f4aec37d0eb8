package app.account

import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.zalmefen.MainActivity
import com.zalmefen.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// The confirm button of the register (0), login (1) and invite code (other) dialogs.
class DialogButtonListener(private val dialog: Dialog, private val kind: Int, private val activity: MainActivity) :
    View.OnClickListener {
    override fun onClick(view: View) {
        CoroutineScope(Dispatchers.Main + ErrorHandler(activity)).launch {
            when (kind) {
                0 -> registerUser(dialog.findViewById<EditText>(R.id.uname), dialog.findViewById(R.id.pwd), activity, dialog)
                1 -> loginCoroutine(dialog.findViewById<EditText>(R.id.uname), dialog.findViewById(R.id.pwd), activity, dialog)
                else -> inviteCodeCoroutine(dialog.findViewById(R.id.code), activity, dialog)
            }
        }
    }
}
