package com.melbenix.amazingalarmclock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * Starts the app in its host, Robolectric, on a 720 x 1280 phone screen: launches MainActivity, lets
 * the clock screen draw for three seconds and saves it as target/screenshot.png.
 * Run it with: mvn -q test -Dtest=StartExample
 * It supplies only the phone's parts: the media players' clip lengths in place of its decoder, a
 * battery level, and a software drawing of the window in place of its screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
class StartExample {

    @Test
    fun start() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        val batteryManager = RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE)
        shadowOf(batteryManager as BatteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 75)

        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        repeat(30) {
            idle(100)
            screen.draw(Canvas(bitmap))
        }
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${File("target/screenshot.png").absolutePath}")
    }
}
