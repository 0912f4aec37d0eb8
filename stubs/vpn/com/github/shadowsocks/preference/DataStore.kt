// Stand-in for the VPN library (see com.github.shadowsocks.Core): its key-value settings, kept in
// memory as typed messages.
package com.github.shadowsocks.preference

import dao.MessageChannel
import database.ProfileMessage
import java.nio.ByteBuffer

object DataStore {
    class Store {
        val channel = MessageChannel()
        val listeners = mutableListOf<(String) -> Unit>()

        fun putLong(key: String, value: Long) {
            val message = ProfileMessage()
            message.key = key
            message.valueType = ProfileMessage.TYPE_LONG
            message.value = ByteBuffer.allocate(8).putLong(value).array()
            channel.put(message)
            notifyChanged(key)
        }

        fun getLong(key: String): Long? = channel[key]?.let { ByteBuffer.wrap(it.value).long }

        fun notifyChanged(key: String) = listeners.forEach { it(key) }
    }

    val publicStore = Store()
    val profileId: Long get() = publicStore.getLong("profileId") ?: 0
}
