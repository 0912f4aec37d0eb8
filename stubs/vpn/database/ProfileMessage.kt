// Stand-in for the VPN library (see com.github.shadowsocks.Core): one typed setting.
package database

class ProfileMessage {
    var key = ""
    var valueType = 0
    var value = ByteArray(0)

    companion object {
        const val TYPE_LONG = 4
    }
}
