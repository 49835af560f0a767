package com.ixrator.card

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixrator.card.stubs.StandInServer
import com.ixrator.card.upload.UploadConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * README's start command (not a test: surefire runs it only when named with -Dtest=AppStart).
 * Starts the server stand-in, points the app at it, lets Robolectric create MainActivity and settle,
 * and writes what the screen shows to target/start-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val app: Context = ApplicationProvider.getApplicationContext()
        val server = StandInServer(System.getProperty("pairingCode", "123456")).start()
        UploadConfig.setBaseUrl(app, server.baseUrl)
        println("server stand-in at ${server.baseUrl}, pairing code ${server.pairingCode}")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }
}
