// Stand-in for the VPN library (see com.github.shadowsocks.Core): its key-value settings, kept in
// memory as typed messages.
package com.github.shadowsocks.preference

import dao.MessageChannel
import database.ProfileMessage
import java.nio.ByteBuffer

object DataStore {
    class Store {
        val channel = MessageChannel()

        fun putLong(key: String, value: Long) {
            val message = ProfileMessage()
            message.key = key
            message.valueType = ProfileMessage.TYPE_LONG
            message.value = ByteBuffer.allocate(8).putLong(value).array()
            channel.put(message)
            notifyChanged(key)
        }

        fun getLong(key: String): Long? = channel[key]?.let { ByteBuffer.wrap(it.value).long }

        // Nothing in the stand-in caches a setting (Core reads the current profile each time), so
        // a change has no one to tell.
        fun notifyChanged(key: String) = Unit
    }

    /**
     * Settings are kept in memory and lost with the process. The library's publicStore is backed
     * by a Room database.
     */
    val publicStore = Store()
    val profileId: Long get() = publicStore.getLong("profileId") ?: 0
}
