/*
 * Plays one recording file at a time through a single MediaPlayer held by this singleton. play
 * stops any earlier player first, and playingPath names the file now playing, or null.
 */
package com.ixrator.card

import android.media.MediaPlayer
import java.io.IOException

object RecordingPlaybackController {
    private var mediaPlayer: MediaPlayer? = null
    var playingPath: String? = null
        private set

    @Throws(IOException::class)
    fun play(path: String, onFinished: () -> Unit) {
        stop()
        val player = MediaPlayer()
        // A player whose file cannot be read or prepared is released before the error goes on.
        runCatching { player.setDataSource(path) }.onFailure { player.release(); throw it }
        player.setOnCompletionListener {
            player.stop()
            onFinished()
        }
        player.setOnErrorListener { _, _, _ ->
            player.stop()
            onFinished()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        runCatching { player.prepare() }.onFailure { player.release(); throw it }
        player.start()
        // Player and path are stored only after start, so a failed prepare leaves both null from
        // the earlier stop.
        mediaPlayer = player
        playingPath = path
    }

    fun stop() {
        val player = mediaPlayer
        // Fields are cleared before stop and release, whose exceptions are swallowed.
        mediaPlayer = null
        playingPath = null
        runCatching { player?.stop() }
        runCatching { player?.release() }
    }
}
