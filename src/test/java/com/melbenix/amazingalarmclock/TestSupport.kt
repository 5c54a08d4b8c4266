package com.melbenix.amazingalarmclock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Calendar

/** A canvas that keeps what the views draw on it: bitmaps with their matrices, and texts. */
class RecordingCanvas : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
    val bitmaps = mutableListOf<Bitmap>()
    val matrices = mutableMapOf<Bitmap, Matrix>()
    val texts = mutableListOf<String>()

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
        bitmaps += bitmap
    }

    override fun drawBitmap(bitmap: Bitmap, matrix: Matrix, paint: Paint?) {
        bitmaps += bitmap
        matrices[bitmap] = Matrix(matrix)
    }

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        texts += text
    }

    /** The values of the matrix that the bitmap was drawn with, indexed as Matrix.MSCALE_X and so on. */
    fun values(bitmap: Bitmap) = FloatArray(9).also { matrices.getValue(bitmap).getValues(it) }
}

/** The raw clips that media players were created with, in order; each plays for 200 ms. */
val clips = mutableListOf<DataSource>()

fun clip(rawId: Int): DataSource = DataSource.toDataSource("android.resource://com.melbenix.amazingalarmclock/$rawId")

fun isNatureSound(clip: DataSource) = clip in MainActivity.natureSoundsArray.map(::clip)

/** Starts MainActivity as the phone would, with these preferences stored before it starts. */
fun launch(vararg preferences: Pair<String, Any>): MainActivity {
    clips.clear()
    ShadowMediaPlayer.setMediaInfoProvider {
        clips += it
        ShadowMediaPlayer.MediaInfo(if (isNatureSound(it)) 4000 else 200, 0)
    }
    val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
    preferences.forEach { (key, value) ->
        if (value is Int) editor.putInt(key, value) else editor.putBoolean(key, value as Boolean)
    }
    editor.commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(0) }
}

fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Draws the view, again until the time of day, to the second, is the same before and after. */
fun drawAtSteadyTime(view: View): Pair<Calendar, RecordingCanvas> {
    while (true) {
        val before = Calendar.getInstance()
        val canvas = RecordingCanvas()
        view.draw(canvas)
        if (Calendar.getInstance().timeInMillis / 1000 == before.timeInMillis / 1000) return before to canvas
    }
}

/** Waits, if need be, until the minute has more than two seconds to run. */
fun awayFromMinuteEnd() {
    while (Calendar.getInstance()[Calendar.SECOND] >= 58) Thread.sleep(100)
}
