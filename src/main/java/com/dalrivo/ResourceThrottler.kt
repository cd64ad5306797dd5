package com.dalrivo

/**
 * Resource throttler that scales with the throttle percentage.
 * - Low percentage : small buffers, short artificial delays
 * - 100%: large buffers, no artificial delay
 *
 * Uses memory-based buffer sizing and pauses when free memory runs low.
 */
class ResourceThrottler(var throttlePercent: Int = 20) {
    
    companion object {
        private const val MIN_BUFFER_SIZE = 4096           // 4 KB minimum
        private const val MAX_BUFFER_SIZE = 262144         // 256 KB maximum
        private const val SCAN_INTERVAL_MS = 5000L         // Refresh resources every 5s
        private const val MEMORY_THRESHOLD_PERCENT = 10    // Yield when free mem < 10%
    }
    
    // Cached resource values (refreshed periodically)
    private var cachedBufferSize = MAX_BUFFER_SIZE
    private var cachedFreeMemory: Long = 0
    private var cachedMaxMemory: Long = 0
    private var lastScanTime: Long = 0
    private var initialized = false
    
    /**
     * Refresh resource measurements if enough time has passed.
     */
    private fun updateResourcesIfNeeded() {
        val now = System.currentTimeMillis()
        // Measurements are reused for up to 5 seconds; the first call always measures.
        if (initialized && now - lastScanTime < SCAN_INTERVAL_MS) return
        
        val runtime = Runtime.getRuntime()
        cachedMaxMemory = runtime.maxMemory()
        // Free within the current heap plus what the heap may still grow by
        cachedFreeMemory = runtime.freeMemory() + cachedMaxMemory - runtime.totalMemory()
        
        // Calculate buffer size based on throttle percentage
        // Base: use available memory, then scale by throttle percent
        val availableForBuffers = minOf(cachedFreeMemory / 4, MAX_BUFFER_SIZE.toLong())
        // Scaled by throttle percent: at 20% and 256 KB this gives 52428 bytes; at 100% the full
        // amount.
        val scaledBuffer = (throttlePercent * availableForBuffers) / 100
        // Clamped to 4 KB to 256 KB, so a tiny heap or a 0% throttle still gets 4096 bytes.
        cachedBufferSize = scaledBuffer.toInt().coerceIn(MIN_BUFFER_SIZE, MAX_BUFFER_SIZE)
        
        lastScanTime = now
        initialized = true
    }
    
    /**
     * Get the appropriate buffer size for file transfers.
     * Scales with the throttle percentage, kept between MIN_BUFFER_SIZE and MAX_BUFFER_SIZE.
     */
    fun getBufferSize(): Int {
        updateResourcesIfNeeded()
        return cachedBufferSize
    }
    
    /**
     * Check if resources are critically low and we should yield.
     */
    fun shouldPause(): Boolean {
        updateResourcesIfNeeded()
        // Guards the division when maxMemory reported zero.
        if (cachedMaxMemory == 0L) return false
        // Percentage of free heap against maxMemory, e.g. 20 MB free of 256 MB gives 7%, under the
        // 10% threshold.
        val freePercent = (cachedFreeMemory * 100) / cachedMaxMemory
        return freePercent < MEMORY_THRESHOLD_PERCENT
    }
    
    /**
     * Get the pause duration in milliseconds based on throttle and memory state.
     * Returns 0 when not under resource pressure and throttle is at least 30%.
     */
    fun getPauseDurationMs(): Long {
        // Memory pressure outranks throttle level, so the pause is 100 ms whatever the percentage.
        return when {
            shouldPause() -> 100L  // Memory pressure: brief pause
            throttlePercent < 10 -> 50L   // Very low throttle: small delay
            throttlePercent < 30 -> 20L   // Low throttle: minimal delay
            else -> 0L  // Normal/high throttle: no artificial delay
        }
    }
    
    /**
     * Apply throttling - sleeps for the current pause duration, if any.
     */
    fun applyThrottle() {
        val pauseMs = getPauseDurationMs()
        if (pauseMs > 0) {
            try {
                Thread.sleep(pauseMs)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so callers can still see the interruption after the
                // pause ends early.
                Thread.currentThread().interrupt()
            }
        }
    }
    
    /**
     * Get current resource status.
     */
    fun getStatus(): ThrottleStatus {
        updateResourcesIfNeeded()
        val runtime = Runtime.getRuntime()
        // Used memory is measured fresh here, while free and maximum come from the cache and can be
        // up to 5 seconds old.
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        
        return ThrottleStatus(
            throttlePercent = throttlePercent,
            bufferSizeKb = cachedBufferSize / 1024,
            freeMemoryMb = cachedFreeMemory / (1024 * 1024),
            totalMemoryMb = cachedMaxMemory / (1024 * 1024),
            usedMemoryMb = usedMemory / (1024 * 1024),
            memoryFreePercent = if (cachedMaxMemory > 0) ((cachedFreeMemory * 100) / cachedMaxMemory).toInt() else 0,
            shouldPause = shouldPause(),
            pauseMs = getPauseDurationMs()
        )
    }
    
    data class ThrottleStatus(
        val throttlePercent: Int,
        val bufferSizeKb: Int,
        val freeMemoryMb: Long,
        val totalMemoryMb: Long,
        val usedMemoryMb: Long,
        val memoryFreePercent: Int,
        val shouldPause: Boolean,
        val pauseMs: Long
    )
}
