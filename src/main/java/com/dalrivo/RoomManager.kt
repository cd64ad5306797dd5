package com.dalrivo

import android.content.Context

/**
 * Keeps the rooms, each a name and its members, in SharedPreferences as ChannelManager keeps the
 * channels, so they survive a restart.
 */
class RoomManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("room_manager", Context.MODE_PRIVATE)

    /**
     * One entry per room name, its members joined by commas; a name given again replaces the room.
     */
    fun createRoom(name: String, members: List<String>) {
        prefs.edit().putString(name, members.joinToString(",")).apply()
    }

    /**
     * Rooms by name, in alphabetical order.
     */
    fun getRooms(): Map<String, RoomInfo> {
        return prefs.all.toSortedMap().mapValues { (name, members) ->
            RoomInfo(name, members.toString().split(",").filter { it.isNotEmpty() })
        }
    }
}
