// Stand-in for the VPN library (see com.github.shadowsocks.Core): the current profile's settings.
package datastore

import com.github.shadowsocks.preference.DataStore

object ProfileRepository {
    val store get() = DataStore.publicStore

    fun getCurrentId(): Long = DataStore.profileId
}
