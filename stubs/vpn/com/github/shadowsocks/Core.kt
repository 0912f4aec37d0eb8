// Stand-in for the VPN library, which no registry serves: a device service, so this opens no tun
// device and moves no traffic. It keeps the profiles and the service state the app drives, and
// reports each state change to the callbacks bound through service.ServiceConnector.
package com.github.shadowsocks

import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import status.ConnectionState
import vpn.VpnServices

object Core {
    val currentProfile: Profile? get() = ProfileManager.getProfile(DataStore.profileId)

    // Starts the VPN with the current profile: Connecting, then Connected.
    fun startService() {
        val profile = currentProfile
        VpnServices.changeState(ConnectionState.Connecting, profile?.ip)
        VpnServices.changeState(ConnectionState.Connected, profile?.let { "${it.ip}:${it.port}" })
    }

    // Stops the VPN: Stopping, then Stopped.
    fun stopService() {
        if (VpnServices.state == ConnectionState.Stopped) return
        VpnServices.changeState(ConnectionState.Stopping, null)
        VpnServices.changeState(ConnectionState.Stopped, null)
    }

    // Takes up a changed profile: a running VPN restarts with it.
    fun refresh() {
        if (VpnServices.state == ConnectionState.Connected) startService()
    }
}
