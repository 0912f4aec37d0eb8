// Stand-in for the VPN library (see com.github.shadowsocks.Core): the service's state and the
// callbacks that follow it.
package vpn

import com.github.shadowsocks.bg.VpnService
import status.ConnectionState

object VpnServices {
    fun interface StateCallback {
        fun stateChanged(state: ConnectionState, msg: String?)
    }

    var state = ConnectionState.Stopped
        private set
    private val callbacks = mutableListOf<StateCallback>()

    fun serviceClass(): Class<*> = VpnService::class.java

    // A new callback is told the current state at once.
    fun register(callback: StateCallback) {
        callbacks.add(callback)
        callback.stateChanged(state, null)
    }

    fun unregister(callback: StateCallback) {
        callbacks.remove(callback)
    }

    fun changeState(newState: ConnectionState, msg: String?) {
        state = newState
        callbacks.toList().forEach { it.stateChanged(newState, msg) }
    }
}
