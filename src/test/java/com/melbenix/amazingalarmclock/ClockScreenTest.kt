/*
 * Robolectric tests of the clock screen's drawing. Each test launches the activity with the given
 * stored preferences and draws one view onto a RecordingCanvas through drawAtSteadyTime, which
 * also returns the time that was drawn. The test then works out what that time should look like
 * and compares it with the canvas's record. Bitmaps are checked by identity against the companion
 * bitmaps that MainActivity loads for the chosen colour. Turns and scales are read back from the
 * matrix each bitmap was drawn with.
 */
package com.melbenix.amazingalarmclock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.BatteryManager
import android.text.format.DateFormat
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import kotlin.math.atan2

@RunWith(RobolectricTestRunner::class)
class ClockScreenTest {

    @Test
    fun startsWithTheChosenClock() {
        // With no pairs given, clockType falls back to 1 in MainActivity, so this is the digital
        // clock.
        val digital = launch()
        assertEquals(View.VISIBLE, digital.requireViewById<View>(R.id.textClock1).visibility)
        assertEquals(View.GONE, digital.requireViewById<View>(R.id.analogClock1).visibility)

        val analog = launch("clockType" to 2)
        assertEquals(View.GONE, analog.requireViewById<View>(R.id.textClock1).visibility)
        assertEquals(View.VISIBLE, analog.requireViewById<View>(R.id.analogClock1).visibility)
        // A positive width shows the analog clock is laid out with a size, not merely made
        // visible.
        assertTrue(analog.requireViewById<View>(R.id.analogClock1).width > 0)
    }

    @Test
    fun digitalClockDrawsTheDigitsOfTheTime() {
        for (time24 in listOf(false, true)) {
            val clock = launch("time24" to time24).requireViewById<View>(R.id.textClock1)
            val (now, canvas) = drawAtSteadyTime(clock)
            // Example: at 9:05:07 with "h" the digits are 9, 0, 5, 0 and 7. The first three come
            // from hmArray, the last two from ssArray, followed by am.
            val hour = DateFormat.format(if (time24) "kk" else "h", now).toString()
            val digits = (hour + DateFormat.format("mmss", now)).map { it.digitToInt() }
            val expected = digits.dropLast(2).map { MainActivity.hmArray[it] } +
                digits.takeLast(2).map { MainActivity.ssArray[it] } +
                (if (time24) emptyList() else listOf(if (now[Calendar.HOUR_OF_DAY] >= 12) MainActivity.pm else MainActivity.am))
            // The colon is filtered out, so the comparison holds whether or not this frame draws
            // it.
            assertEquals(expected, canvas.bitmaps.filter { it != MainActivity.hmColon })
        }
    }

    @Test
    fun analogClockTurnsTheHandsToTheTime() {
        val clock = launch("clockType" to 2).requireViewById<View>(R.id.analogClock1)
        val (now, canvas) = drawAtSteadyTime(clock)
        val minutes = now[Calendar.MINUTE]
        // The hour hand moves 30 degrees an hour plus half a degree a minute, so 3:30 gives (3 +
        // 0.5) × 30 = 105. Calendar.HOUR runs 0 to 11, so noon gives 0.
        assertEquals((now[Calendar.HOUR] + minutes / 60f) * 30f, canvas.rotation(MainActivity.hourHand), 0.01f)
        assertEquals(minutes * 6f, canvas.rotation(MainActivity.minuteHand), 0.01f)
        assertEquals(now[Calendar.SECOND] * 6f, canvas.rotation(MainActivity.secondHand), 0.01f)
        // The face must be drawn unturned.
        assertEquals(0f, canvas.rotation(MainActivity.clockFace), 0.01f)
    }

    @Test
    fun calendarDrawsTheDayAndTheDate() {
        val calendar = launch().requireViewById<View>(R.id.customCalendar1)
        val (now, canvas) = drawAtSteadyTime(calendar)
        val date = "${now[Calendar.DAY_OF_MONTH]} ${DateFormat.format("MMM", now)} ${now[Calendar.YEAR]}"
        // Order matters: the weekday name first, then day, short month and year.
        assertEquals(listOf(DateFormat.format("EEEE", now).toString(), date), canvas.texts)
    }

    @Test
    fun moonPhaseDrawsTodaysPhaseTurnedForTheSouth() {
        for (hemisphere in listOf(1, 2)) {
            val moon = launch("hemisphere" to hemisphere).requireViewById<View>(R.id.moonPhase1)
            val (now, canvas) = drawAtSteadyTime(moon)
            // Calendar.MONTH is zero-based, so adding 1 passes a month from 1 to 12.
            val phase = MoonCalculation().moonPhase(now[Calendar.YEAR], now[Calendar.MONTH] + 1, now[Calendar.DATE])
            val image = MainActivity.moonPhases[phase]
            assertEquals(listOf(image), canvas.bitmaps)
            // the image's top-left corner stays, or turns to the bottom right of the view
            val corner = floatArrayOf(0f, 0f).also { canvas.matrices.getValue(image).mapPoints(it) }
            val expected = if (hemisphere == 1) 0f else moon.width.toFloat()
            assertEquals(expected, corner[0], 0.5f)
            assertEquals(expected, corner[1], 0.5f)
        }
    }

    @Test
    fun batteryLevelDrawsTheChargeAndItsPercentage() {
        for (showPercentage in listOf(true, false)) {
            val activity = launch("showPercentage" to showPercentage)
            val manager = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // The capacity is set before drawing, so the view reads 42.
            shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
            val view = activity.requireViewById<View>(R.id.batteryLevel)
            val (_, canvas) = drawAtSteadyTime(view)
            assertEquals(listOf(MainActivity.battery, MainActivity.batteryLevel), canvas.bitmaps)
            // The scale that stretches the battery bitmap to the view's width. The level bitmap
            // gets 42 percent of it across, e.g. 0.42 × 2 = 0.84 at scale 2.
            val scale = view.width / MainActivity.battery.width.toFloat()
            assertEquals(0.42f * scale, canvas.scaleX(MainActivity.batteryLevel), 0.001f)
            assertEquals(scale, canvas.scaleX(MainActivity.battery), 0.001f)
            assertEquals(if (showPercentage) listOf("42%") else emptyList<String>(), canvas.texts)
            // The view must also publish the level for the talking clock.
            assertEquals(42, MainActivity.currentBatteryLevel)
        }
    }

    /**
     * MSCALE_X equals the scale only while the bitmap is not turned.
     */
    private fun RecordingCanvas.scaleX(bitmap: Bitmap) = values(bitmap)[Matrix.MSCALE_X]

    /** The bitmap's turn in degrees, clockwise from 0 to 360. */
    private fun RecordingCanvas.rotation(bitmap: Bitmap): Float {
        val v = values(bitmap)
        // For a turned matrix, MSKEW_Y and MSCALE_X hold the sine and cosine times the scale.
        // atan2 gives −180 to 180 degrees, so −90 becomes 270.
        val degrees = Math.toDegrees(atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]).toDouble()).toFloat()
        return (degrees + 360f) % 360f
    }
}
