// Stand-in for the VPN library (see com.github.shadowsocks.Core): a server profile and its store,
// kept in memory.
package com.github.shadowsocks.database

import x2.ProfileRegistry

class Profile(val id: Long) {
    var ip = ""
    var port = 0
    var password = ""
    var method = ""
    var country = ""
    var city = ""

    companion object {
        fun find(id: Long): Profile? = ProfileManager.getProfile(id)

        fun save(profile: Profile) = ProfileManager.updateProfile(profile)

        fun createDefault(): Profile = ProfileManager.createProfile()
    }
}

object ProfileManager {
    /**
     * Profiles are kept in memory only, so they are lost with the process. The library keeps them
     * in its Room database, which outlives the process.
     */
    internal val profiles = LinkedHashMap<Long, Profile>()

    fun createProfile(): Profile = Profile(ProfileRegistry.nextId()).also { profiles[it.id] = it }

    fun getProfile(id: Long): Profile? = profiles[id]

    fun updateProfile(profile: Profile) {
        profiles[profile.id] = profile
    }
}

object PrivateDatabase {
    object profileDao {
        fun deleteAll() = ProfileManager.profiles.clear()

        fun isNotEmpty(): Boolean = ProfileManager.profiles.isNotEmpty()
    }
}
