// Stand-in for the VPN library (see com.github.shadowsocks.Core): the service's states.
package status

enum class ConnectionState { Idle, Connecting, Connected, Stopping, Stopped }
