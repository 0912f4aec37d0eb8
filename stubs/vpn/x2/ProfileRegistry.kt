// Stand-in for the VPN library (see com.github.shadowsocks.Core): hands out profile ids.
package x2

object ProfileRegistry {
    private var lastId = 0L

    fun nextId(): Long = ++lastId

    fun reset() {
        lastId = 0
    }
}
