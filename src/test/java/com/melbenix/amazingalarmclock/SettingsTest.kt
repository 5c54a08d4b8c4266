/*
 * Drives MainActivity's settings screens in Robolectric by clicking views, then checks the clock
 * screen and the stored preferences. One test picks a colour and clock type and reads back the
 * shared clock bitmaps; the other checks switch defaults, stores choices and reopens the screens
 * to see them shown again.
 */
package com.melbenix.amazingalarmclock

import android.graphics.BitmapFactory
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun chosenColourAndClockTypeShowOnTheClockScreen() {
        // launch stores no preferences here, so every row starts from its default.
        val activity = launch()
        activity.click(R.id.btn_settings)
        activity.click(R.id.selector_red)
        activity.click(R.id.icon_analog)
        activity.back()

        assertEquals(View.GONE, activity.requireViewById<View>(R.id.textClock1).visibility)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.analogClock1).visibility)
        // clockFace and hmArray are read from MainActivity itself; sameAs compares them pixel by
        // pixel with the red drawables.
        assertTrue(MainActivity.clockFace.sameAs(BitmapFactory.decodeResource(activity.resources, R.drawable.dial_red)))
        assertTrue(MainActivity.hmArray[7].sameAs(BitmapFactory.decodeResource(activity.resources, R.drawable.hm_7_red)))
    }

    @Test
    fun rowsStoreWhatTheViewsReadAndShowItAgain() {
        val activity = launch()
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        activity.click(R.id.btn_settings)
        activity.click(R.id.btn_general)
        // unset, each switch shows the default that the views read
        assertEquals(listOf(false, true, false), (1..3).map { activity.box(1, it).isChecked })
        assertEquals(View.GONE, activity.box(1, 4).visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.tv_section2_title).visibility)
        // Tapping the first General row is what stores time24 as true.
        activity.click(activity.box(1, 1).id)
        assertEquals(true, preferences.getBoolean("time24", false))

        activity.click(R.id.btn_talking_clock)
        assertEquals("Frequency", activity.requireViewById<TextView>(R.id.tv_section2_title).text)
        // The Frequency section has four rows, and the last is checked while nothing is stored.
        assertEquals(listOf(false, false, false, true), (1..4).map { activity.box(2, it).isChecked })
        // a choice stays the one row shown checked, even when tapped again
        activity.click(activity.box(2, 1).id)
        activity.click(activity.box(2, 1).id)
        // After two taps on row 1, 5 is still stored; 60 is returned only if the key were missing.
        assertEquals(5, preferences.getInt("Frequency", 60))
        assertEquals(listOf(true, false, false, false), (1..4).map { activity.box(2, it).isChecked })

        // Leaving and reopening settings rebuilds the rows, so these checks show the choices came
        // from storage.
        activity.back()
        activity.click(R.id.btn_settings)
        activity.click(R.id.btn_talking_clock)
        assertEquals(listOf(true, false, false, false), (1..4).map { activity.box(2, it).isChecked })
        activity.click(R.id.btn_general)
        assertEquals(listOf(true, true, false), (1..3).map { activity.box(1, it).isChecked })
    }

    @Suppress("DEPRECATION")
    private fun MainActivity.back() = onBackPressed()

    private fun MainActivity.click(id: Int) = requireViewById<View>(id).performClick()

    /**
     * Row 1 of section 2 resolves to "cb_section2_checkbox1"; an unknown name gives id 0, and
     * requireViewById then throws.
     */
    private fun MainActivity.box(section: Int, row: Int): CompoundButton =
        requireViewById(resources.getIdentifier("cb_section${section}_checkbox$row", "id", packageName))
}
