package app.account

import android.app.Dialog
import android.content.DialogInterface

// Closes the app from the start-up error dialog.
class ErrorDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        (dialog as Dialog).ownerActivity?.finish()
    }
}
