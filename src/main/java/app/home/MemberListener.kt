package app.home

import android.content.DialogInterface
import com.zalmefen.ui.home.HomeFragment
import status.ConnectionState

// The line-choice dialog was cancelled: the connect button is usable again.
class MemberListener(private val fragment: HomeFragment) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        fragment.updateConnectionState(ConnectionState.Stopped, "cancel")
    }
}
