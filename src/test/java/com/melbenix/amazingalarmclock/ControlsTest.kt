/*
 * Robolectric tests of the clock screen's controls: the tap-for-report clock, the hourly beep, the
 * nature sounds button and the set alarm button. Each test launches the activity with stored
 * preferences, then clicks views and draws frames on a RecordingCanvas. Between frames it lets
 * time pass with idle. It checks the clips recorded in clips, leaving out nature sounds, or the
 * Robolectric state of the MediaPlayers that MainActivity's companion holds.
 */
package com.melbenix.amazingalarmclock

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Matrix
import android.media.MediaPlayer
import android.provider.AlarmClock
import android.text.format.DateFormat
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ControlsTest {

    @Test
    fun tapOnTheClockReportsTheTime() {
        for (clockType in listOf(1, 2)) for (time24 in listOf(false, true)) {
            // This comes before each launch, so that the minute read into now below is the one the
            // clock speaks.
            awayFromMinuteEnd()
            val activity = launch(
                "clockType" to clockType, "time24" to time24,
                "voiceReportsTime" to true, "tapOnClockForAdHocVoiceReport" to true
            )
            val clock = activity.requireViewById<View>(if (clockType == 1) R.id.textClock1 else R.id.analogClock1)
            val now = Calendar.getInstance()
            clock.performClick()
            // Twenty frames 100 ms apart give the clock's drawing two seconds to step through the
            // report.
            repeat(20) {
                clock.draw(RecordingCanvas())
                idle(100)
            }
            val hour = MainActivity.hundredArray[DateFormat.format(if (time24) "kk" else "h", now).toString().toInt()]
            val minute = now[Calendar.MINUTE]
            // Examples: 14:00 in 24-hour form gives d14 then hundred_hours, and 14:05 gives d14
            // then m05. In 12-hour form, 2:05 pm gives d2, m05 and pm, while 2:00 pm gives d2 and
            // pm.
            val expected = when {
                time24 && minute == 0 -> listOf(hour, R.raw.hundred_hours)
                time24 -> listOf(hour, MainActivity.twoDigitArray[minute])
                else -> listOf(hour) + (if (minute == 0) emptyList() else listOf(MainActivity.twoDigitArray[minute])) +
                    MainActivity.amPmArray[if (now[Calendar.HOUR_OF_DAY] >= 12) 1 else 0]
            }
            assertEquals("clockType $clockType, time24 $time24", expected.map(::clip), clips.filterNot(::isNatureSound))
            // The flag must be cleared once the report is spoken.
            assertFalse(MainActivity.reportNow)
        }

        // Without tapOnClockForAdHocVoiceReport stored, the tap must play no clip.
        val withoutOption = launch("voiceReportsTime" to true).requireViewById<View>(R.id.textClock1)
        withoutOption.performClick()
        withoutOption.draw(RecordingCanvas())
        idle(1000)
        assertEquals(emptyList<DataSource>(), clips.filterNot(::isNatureSound))
    }

    @Test
    fun hourlyBeepPlaysOnceAtTheTopOfTheHour() {
        val clock = launch("hourly" to true).requireViewById<View>(R.id.textClock1)
        // the first player and the first frame take long to make; made here, they keep out of the 51 ms
        MediaPlayer.create(clock.context, R.raw.beepbeep).release()
        clock.draw(RecordingCanvas())
        clips.clear()
        val zone = TimeZone.getDefault()
        try {
            // a time zone in which the next second begins an hour; three frames fall in its first 51 ms
            val next = System.currentTimeMillis() / 1000 * 1000 + 1000
            // The raw offset is minus the milliseconds that next lies past an hour. Example: if
            // next % 3,600,000 is 1,234,000, the offset is −1,234,000, and next falls exactly on a
            // local hour.
            TimeZone.setDefault(SimpleTimeZone(-(next % 3_600_000).toInt(), "hour begins"))
            Thread.sleep(next - System.currentTimeMillis())
            repeat(3) { clock.draw(RecordingCanvas()) }
        } finally {
            // The default zone is restored even on failure, so other tests keep the machine's
            // zone.
            TimeZone.setDefault(zone)
        }
        // The beep plays once, though three frames fall in the hour's first 51 ms.
        assertEquals(listOf(clip(R.raw.beepbeep)), clips.filterNot(::isNatureSound))
    }

    @Test
    fun natureSoundsButtonPlaysTheChosenTrackUntilStoppedOrOver() {
        val activity = launch("NsTrack" to 3)
        val view = activity.requireViewById<View>(R.id.natureSounds)
        val button = activity.requireViewById<View>(R.id.btn_nature_sounds)
        // This first frame runs before any click, so the click below is what starts the session.
        view.draw(RecordingCanvas())

        button.performClick()
        view.draw(RecordingCanvas())
        assertTrue(MainActivity.nsPlayStarted)
        // NsTrack 3 is the third entry of natureSoundsArray, so the stored track number counts
        // from 1.
        assertEquals(R.raw.ns_rain, shadowOf(MainActivity.mpNatureSounds).sourceResId)
        assertTrue(MainActivity.mpNatureSounds.isPlaying)
        idle(100)
        val start = RecordingCanvas().also { view.draw(it) }
        assertEquals(0f, start.overlayShift(), 1f)
        idle(60_000)
        val later = RecordingCanvas().also { view.draw(it) }
        // a fifth of the default five minutes has passed
        assertEquals(view.width / 5f, later.overlayShift(), view.width / 100f)

        // The players are captured before the stop, so the ones released are the ones that were
        // playing.
        var players = listOf(MainActivity.mpNatureSounds, MainActivity.mpNatureSounds2)
        // A click while a session runs sets nsStop; the next frame ends the session.
        button.performClick()
        view.draw(RecordingCanvas())
        assertReleased(players)

        button.performClick()
        view.draw(RecordingCanvas())
        players = listOf(MainActivity.mpNatureSounds, MainActivity.mpNatureSounds2)
        // The default NsDuration is 5 minutes, so the session must end on its own.
        idle(5 * 60_000)
        view.draw(RecordingCanvas())
        assertReleased(players)
    }

    @Test
    fun setAlarmButtonOpensTheFirstAlarmScreenThatExists() {
        val activity = launch()
        // With this on, a start only succeeds when some activity resolves the intent; none does
        // yet, so a toast is expected.
        shadowOf(activity.application).checkActivities(true)
        val button = activity.requireViewById<View>(R.id.btn_set_alarm)

        button.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Unable to open alarm settings.", ShadowToast.getTextOfLatestToast())

        for (action in listOf(AlarmClock.ACTION_SET_ALARM, AlarmClock.ACTION_SHOW_ALARMS)) {
            val clockApp = ComponentName("clock", "clock.Alarms$action")
            shadowOf(activity.packageManager).addActivityIfNotPresent(clockApp)
            shadowOf(activity.packageManager).addIntentFilterForActivity(
                clockApp, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) }
            )
            button.performClick()
            // Once both actions resolve, SHOW_ALARMS is expected, so that action is tried before
            // SET_ALARM.
            assertEquals(action, shadowOf(activity).nextStartedActivity.action)
        }
    }

    /**
     * The overlay's x translation is how far it has slid.
     */
    private fun RecordingCanvas.overlayShift() = values(MainActivity.mpProgressOverlay)[Matrix.MTRANS_X]

    private fun assertReleased(players: List<MediaPlayer>) {
        assertFalse(MainActivity.nsPlayStarted)
        // END is the state that release leaves a MediaPlayer in.
        players.forEach { assertEquals(ShadowMediaPlayer.State.END, shadowOf(it).state) }
    }
}
