/*
 * Process-wide relay between chat code and a fullscreen chat view, which registers callbacks.
 * onExit, onChannelSelected and onSendMessage forward to those callbacks and do nothing while one
 * is unset. Messages added before a message callback exists are queued, then delivered in order
 * once one is set. isActive reports whether that callback is registered.
 */
package com.dalrivo

object ChatFullscreenManager {
    private var messageCallback: ((String) -> Unit)? = null
    private var exitCallback: (() -> Unit)? = null
    private var channelCallback: ((String) -> Unit)? = null
    private var sendMessageCallback: ((String) -> Unit)? = null
    
    private val messageQueue = mutableListOf<String>()
    
    fun setMessageCallback(callback: (String) -> Unit) {
        // Flush queued messages
        synchronized(messageQueue) {
            // The callback is assigned and the queue flushed under the same lock that
            // addMessageToQueue takes. A concurrent message is therefore either queued before the
            // flush or delivered directly, and none is lost.
            messageCallback = callback
            for (msg in messageQueue) {
                messageCallback?.invoke(msg)
            }
            messageQueue.clear()
        }
    }
    
    fun setExitCallback(callback: () -> Unit) {
        exitCallback = callback
    }
    
    fun setChannelCallback(callback: (String) -> Unit) {
        channelCallback = callback
    }
    
    fun setSendMessageCallback(callback: (String) -> Unit) {
        sendMessageCallback = callback
    }
    
    fun addMessageToQueue(msg: String) {
        synchronized(messageQueue) {
            if (messageCallback != null) {
                messageCallback?.invoke(msg)
            } else {
                messageQueue.add(msg)
            }
        }
    }
    
    fun onExit() {
        exitCallback?.invoke()
    }
    
    fun onChannelSelected(channel: String) {
        channelCallback?.invoke(channel)
    }
    
    fun onSendMessage(msg: String) {
        sendMessageCallback?.invoke(msg)
    }
    
    fun isActive(): Boolean = messageCallback != null
}
