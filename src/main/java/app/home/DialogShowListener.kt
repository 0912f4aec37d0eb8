package app.home

import android.content.DialogInterface
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

// Hands the dialog's continue button to the holder that homeButtonCoroutine disables while connecting.
class DialogShowListener(private val button: Ref.ObjectRef<Button>, private val dialog: AlertDialog) :
    DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface) {
        button.element = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
    }
}
