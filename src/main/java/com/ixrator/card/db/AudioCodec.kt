/*
 * Names the two audio encodings; a segment stores one by its name string.
 */
package com.ixrator.card.db

enum class AudioCodec { PCM_WAV, OPUS_OGG }
