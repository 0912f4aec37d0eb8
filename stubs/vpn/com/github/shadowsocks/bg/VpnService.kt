// Stand-in for the VPN library's service (see com.github.shadowsocks.Core): binding hands out a
// binder through which the app follows the connection state.
package com.github.shadowsocks.bg

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import vpn.VpnServices

class VpnService : Service() {
    class StateBinder : Binder() {
        fun registerCallback(callback: VpnServices.StateCallback) = VpnServices.register(callback)

        fun unregisterCallback(callback: VpnServices.StateCallback) = VpnServices.unregister(callback)

        fun stopListening(callback: VpnServices.StateCallback) = VpnServices.unregister(callback)
    }

    /**
     * Every intent gets a new StateBinder. The library's service answers binds with the
     * VpnService.SERVICE_INTERFACE action with a different binder.
     */
    override fun onBind(intent: Intent): IBinder = StateBinder()
}
