// Stand-in for the VPN library (see com.github.shadowsocks.Core): where settings are kept by key.
package dao

import database.ProfileMessage

class MessageChannel {
    private val messages = HashMap<String, ProfileMessage>()

    fun put(message: ProfileMessage) {
        messages[message.key] = message
    }

    operator fun get(key: String): ProfileMessage? = messages[key]
}
