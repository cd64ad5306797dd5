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
        val json = messages.joinToString("|||") { 
            "${it.sender}::${it.message}::${it.encrypted}::${it.timestamp}" 
        }
        prefs.edit().putString(key, json).apply()
    }
    
    fun getMessages(channel: String): List<Message> {
        val key = "history_$channel"
        val json = prefs.getString(key, "") ?: return emptyList()
        
        if (json.isEmpty()) return emptyList()
        
        // Entries that don't split into exactly four parts are skipped, so a sender or text
        // holding "::" or "|||" is lost on reading.
        return json.split("|||").mapNotNull { entry ->
            val parts = entry.split("::")
            if (parts.size == 4) {
                // A fourth field that isn't a number makes toLong throw.
                Message(parts[0], parts[1], parts[2].toBoolean(), parts[3].toLong())
            } else null
        }
    }
}
