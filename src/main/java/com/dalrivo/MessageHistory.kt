package com.dalrivo

import android.content.Context

/**
 * Message history storage per room/channel
 */
class MessageHistory(private val context: Context) {
    
    private val prefs = context.getSharedPreferences("message_history", Context.MODE_PRIVATE)
    
    data class Message(
        val sender: String,
        val message: String,
        val encrypted: Boolean,
        val timestamp: Long
    )
    
    /**
     * The newest message goes first, so the list runs newest to oldest and trimming drops the
     * oldest.
     */
    fun saveMessage(channel: String, sender: String, message: String, encrypted: Boolean, timestamp: Long) {
        val key = "history_$channel"
        val messages = getMessages(channel).toMutableList()
        
        messages.add(0, Message(sender, message, encrypted, timestamp))
        
        // Keep last 500 messages per channel
        if (messages.size > 500) {
            // Entries past index 499 are dropped, keeping at most 500 per channel.
            messages.subList(500, messages.size).clear()
        }
        
        // Save as delimited string
        val stored = messages.joinToString("|||") { 
            "${it.sender}::${it.message}::${it.encrypted}::${it.timestamp}" 
        }
        prefs.edit().putString(key, stored).apply()
    }
    
    fun getMessages(channel: String): List<Message> {
        val key = "history_$channel"
        val stored = prefs.getString(key, "") ?: return emptyList()
        
        if (stored.isEmpty()) return emptyList()
        
        // The sender ends at the first "::", and the flag and timestamp follow the last two, so a
        // text holding "::" reads back whole. Entries with fewer than four parts are skipped, and a
        // text holding "|||" is still split into two entries.
        return stored.split("|||").mapNotNull { entry ->
            val first = entry.indexOf("::")
            val last = entry.lastIndexOf("::")
            val flag = entry.lastIndexOf("::", last - 1)
            if (first in 0 until flag) {
                // A timestamp that isn't a number makes toLong throw.
                Message(
                    entry.substring(0, first), entry.substring(first + 2, flag),
                    entry.substring(flag + 2, last).toBoolean(), entry.substring(last + 2).toLong()
                )
            } else null
        }
    }
}
