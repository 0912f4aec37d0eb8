package handlers

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import logging.Logger2

// Logs what an activity started from the fragment returned.
class ResultHandler(private val kind: Int, private val fragment: Fragment) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        Logger2.tag("com.zalmefen")
        Logger2.log("${fragment.javaClass.simpleName} result $kind: ${result.resultCode}")
    }
}
