// Stand-in for the VPN library (see com.github.shadowsocks.Core): the connection to the service,
// handing each state it reports to the callback.
package service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.github.shadowsocks.bg.VpnService
import vpn.VpnServices

class ServiceConnector : ServiceConnection, IBinder.DeathRecipient {
    var connectionActive = false
    var callbacksRegistered = false
    var callback: ServiceCallbacks? = null
    var binder: IBinder? = null
    var service: VpnService.StateBinder? = null
    val serviceCallback = VpnServices.StateCallback { state, msg -> callback?.updateConnectionState(state, msg) }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        this.binder = binder
        binder.linkToDeath(this, 0)
        val service = binder as VpnService.StateBinder
        this.service = service
        service.registerCallback(serviceCallback)
        callbacksRegistered = true
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        callbacksRegistered = false
        service = null
        binder = null
    }

    override fun binderDied() {
        onServiceDisconnected(null)
    }
}
