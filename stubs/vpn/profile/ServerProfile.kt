// Stand-in for the VPN library (see com.github.shadowsocks.Core).
package profile

typealias ServerProfile = com.github.shadowsocks.database.Profile
