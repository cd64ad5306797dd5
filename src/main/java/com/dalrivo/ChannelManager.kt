/*
 * Keeps a set of channel names and the selected channel in private shared preferences. Both fall
 * back to the default channel when nothing is stored, and getChannels returns the set sorted.
 */
package com.dalrivo

import android.content.Context

class ChannelManager(private val context: Context) {
    
    private val prefs = context.getSharedPreferences("channel_manager", Context.MODE_PRIVATE)
    
    companion object {
        const val DEFAULT_CHANNEL = "General"
    }
    
    fun getChannels(): List<String> {
        val channels = prefs.getStringSet("channels", setOf(DEFAULT_CHANNEL)) ?: setOf(DEFAULT_CHANNEL)
        return channels.toList().sorted()
    }
    
    fun addChannel(name: String) {
        // The stored set is copied before adding to it. On the first call nothing is stored, so
        // the default seeds the set: adding "News" stores {General, News}. A duplicate name leaves
        // the set unchanged.
        val channels = prefs.getStringSet("channels", mutableSetOf(DEFAULT_CHANNEL))?.toMutableSet() ?: mutableSetOf(DEFAULT_CHANNEL)
        channels.add(name)
        prefs.edit().putStringSet("channels", channels).apply()
    }
    
    fun getCurrentChannel(): String {
        return prefs.getString("current_channel", DEFAULT_CHANNEL) ?: DEFAULT_CHANNEL
    }
    
    fun setCurrentChannel(name: String) {
        prefs.edit().putString("current_channel", name).apply()
    }
}
