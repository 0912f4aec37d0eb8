// Stand-in for the VPN library (see com.github.shadowsocks.Core): what a bound client is told.
package service

import status.ConnectionState

interface ServiceCallbacks {
    fun updateConnectionState(state: ConnectionState, msg: String?)
}
