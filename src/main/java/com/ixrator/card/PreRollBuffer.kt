package com.ixrator.card

import kotlin.collections.ArrayDeque

/**
 * Thread-safe bounded buffer of recent PCM frames; the oldest frame is dropped when full.
 */
class PreRollBuffer(private val capacityFrames: Int) {
    init {
        require(capacityFrames > 0) { "capacityFrames must be positive" }
    }

    private val frames = ArrayDeque<PcmFrame>(capacityFrames)

    @Synchronized
    fun add(frame: PcmFrame) {
        // At capacity the oldest frame is dropped, so at most capacityFrames are held.
        if (frames.size == capacityFrames) {
            frames.removeFirst()
        }
        // Samples are copied on insert and in snapshot, so callers never share arrays with the
        // buffer.
        frames.addLast(frame.copyWithSamples())
    }

    @Synchronized
    fun snapshot(): List<PcmFrame> = frames.map { it.copyWithSamples() }

    @Synchronized
    fun clear() {
        frames.clear()
    }

    @Synchronized
    fun size(): Int = frames.size
}
