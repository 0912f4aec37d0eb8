package app.account

import android.app.Dialog
import android.content.DialogInterface
import app.cardshop.MemberCardAdapter

// Closes the app from the start-up error dialog.
class ErrorDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        with(MemberCardAdapter.Extension) { (dialog as Dialog).context.findActivity() }?.finish()
    }
}
