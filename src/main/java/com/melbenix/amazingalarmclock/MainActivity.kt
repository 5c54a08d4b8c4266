package com.melbenix.amazingalarmclock

import android.app.Activity
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.util.Locale
import kotlin.math.min

/**
 * The app's one activity. It shows the clock screen (activity_main) and, from its Settings button,
 * the settings screen; back leaves settings for the clock screen, set up anew. The companion holds
 * what the views share: the bitmaps of the chosen colour, the sound clips, the screen's scale and
 * the state of the talking clock and of the nature sounds.
 */
class MainActivity : Activity() {

    companion object {
        /** Each view sizes itself as a number of design units times this. */
        var scaleFactor = 1f

        lateinit var clockFace: Bitmap
        lateinit var hourHand: Bitmap
        lateinit var minuteHand: Bitmap
        lateinit var secondHand: Bitmap
        lateinit var battery: Bitmap
        lateinit var batteryLevel: Bitmap
        /** Indexed by MoonCalculation.moonPhase. */
        lateinit var moonPhases: Array<Bitmap>
        lateinit var moonPhase0: Bitmap
        lateinit var mpProgressBar: Bitmap
        lateinit var mpProgressBarLevel: Bitmap
        lateinit var mpProgressOverlay: Bitmap
        lateinit var hmArray: Array<Bitmap>
        lateinit var hmColon: Bitmap
        lateinit var ssArray: Array<Bitmap>
        lateinit var am: Bitmap
        lateinit var pm: Bitmap

        // Sound clips, by the index that the clocks speak
        val hundredArray = intArrayOf(
            R.raw.d0, R.raw.d1, R.raw.d2, R.raw.d3, R.raw.d4, R.raw.d5, R.raw.d6, R.raw.d7, R.raw.d8, R.raw.d9,
            R.raw.d10, R.raw.d11, R.raw.d12, R.raw.d13, R.raw.d14, R.raw.d15, R.raw.d16, R.raw.d17, R.raw.d18, R.raw.d19,
            R.raw.d20, R.raw.d21, R.raw.d22, R.raw.d23, R.raw.d24, R.raw.d25, R.raw.d26, R.raw.d27, R.raw.d28, R.raw.d29,
            R.raw.d30, R.raw.d31, R.raw.d32, R.raw.d33, R.raw.d34, R.raw.d35, R.raw.d36, R.raw.d37, R.raw.d38, R.raw.d39,
            R.raw.d40, R.raw.d41, R.raw.d42, R.raw.d43, R.raw.d44, R.raw.d45, R.raw.d46, R.raw.d47, R.raw.d48, R.raw.d49,
            R.raw.d50, R.raw.d51, R.raw.d52, R.raw.d53, R.raw.d54, R.raw.d55, R.raw.d56, R.raw.d57, R.raw.d58, R.raw.d59,
            R.raw.d60, R.raw.d61, R.raw.d62, R.raw.d63, R.raw.d64, R.raw.d65, R.raw.d66, R.raw.d67, R.raw.d68, R.raw.d69,
            R.raw.d70, R.raw.d71, R.raw.d72, R.raw.d73, R.raw.d74, R.raw.d75, R.raw.d76, R.raw.d77, R.raw.d78, R.raw.d79,
            R.raw.d80, R.raw.d81, R.raw.d82, R.raw.d83, R.raw.d84, R.raw.d85, R.raw.d86, R.raw.d87, R.raw.d88, R.raw.d89,
            R.raw.d90, R.raw.d91, R.raw.d92, R.raw.d93, R.raw.d94, R.raw.d95, R.raw.d96, R.raw.d97, R.raw.d98, R.raw.d99,
            R.raw.d100
        )
        // d00 and m01 to m09 for 0 to 9, then the clips of hundredArray for 10 to 99
        val twoDigitArray = intArrayOf(
            R.raw.d00, R.raw.m01, R.raw.m02, R.raw.m03, R.raw.m04, R.raw.m05, R.raw.m06, R.raw.m07, R.raw.m08, R.raw.m09
        ) + hundredArray.copyOfRange(10, 100)
        val dateArray = intArrayOf(
            R.raw.d1st, R.raw.d2nd, R.raw.d3rd, R.raw.d4th, R.raw.d5th, R.raw.d6th, R.raw.d7th, R.raw.d8th,
            R.raw.d9th, R.raw.d10th, R.raw.d11th, R.raw.d12th, R.raw.d13th, R.raw.d14th, R.raw.d15th, R.raw.d16th,
            R.raw.d17th, R.raw.d18th, R.raw.d19th, R.raw.d20th, R.raw.d21st, R.raw.d22nd, R.raw.d23rd, R.raw.d24th,
            R.raw.d25th, R.raw.d26th, R.raw.d27th, R.raw.d28th, R.raw.d29th, R.raw.d30th, R.raw.d31st
        )
        val dayOfWeekArray = intArrayOf(
            R.raw.sunday, R.raw.monday, R.raw.tuesday, R.raw.wednesday, R.raw.thursday, R.raw.friday, R.raw.saturday
        )
        val monthArray = intArrayOf(
            R.raw.m_january, R.raw.m_february, R.raw.m_march, R.raw.m_april,
            R.raw.m_may, R.raw.m_june, R.raw.m_july, R.raw.m_august,
            R.raw.m_september, R.raw.m_october, R.raw.m_november, R.raw.m_december
        )
        val moonPhaseArray = intArrayOf(
            R.raw.mp_new_moon, R.raw.mp_waxing_crescent_moon, R.raw.mp_first_quarter_moon,
            R.raw.mp_waxing_gibbous_moon, R.raw.mp_full_moon, R.raw.mp_waning_gibbous_moon,
            R.raw.mp_last_quarter_moon, R.raw.mp_waning_crescent_moon
        )
        val amPmArray = intArrayOf(
            R.raw.am, R.raw.pm
        )
        val natureSoundsArray = intArrayOf(
            R.raw.ns_creek_ambience,
            R.raw.ns_peaceful_countryside_dawn_ambience_at_spring,
            R.raw.ns_rain,
            R.raw.ns_rain_and_thunder_loop,
            R.raw.ns_sea_waves_loop
        )

        // Talking clock: the steps of the report under way, set and read by the clocks
        lateinit var mpVoice: MediaPlayer
        var reportNow = false
        var tapAdHocReport = false
        var hourlyComplete = false
        var hourlyComplete2 = false
        var timeHourComplete = false
        var timeMinuteComplete = false
        var timeMinuteComplete2 = false
        var amPmComplete = false
        var timeReportComplete = false
        var dayOfWeekComplete = false
        var dayOfWeekComplete2 = false
        var dateComplete = false
        var dateComplete2 = false
        var monthComplete = false
        var monthComplete2 = false
        var year1Complete = false
        var year1Complete2 = false
        var year2Complete = false
        var year2Complete2 = false
        var dateReportComplete = false
        var moonPhaseComplete = false
        var moonPhaseComplete2 = false
        var moonPhaseReportComplete = false
        var batteryAtComplete = false
        var batteryAtComplete2 = false
        var batteryLevelComplete = false
        var batteryLevelComplete2 = false
        var percentComplete = false
        var percentComplete2 = false
        var batteryLevelReportComplete = false
        /** Published by MoonPhase and BatteryLevel for the talking clock. */
        var currentMoonPhase = 0
        var currentBatteryLevel = 0

        // Nature sounds: NatureSounds starts a session on nsPlayNow and ends it on nsStop
        var nsPlayNow = false
        var nsPlayStarted = false
        var nsStop = false
        var nsPlayComplete = false
        /** Milliseconds left in the session. */
        var nsCurrentProgressLevel = 0L
        lateinit var mpNatureSounds: MediaPlayer
        lateinit var mpNatureSounds2: MediaPlayer
        lateinit var nsMainTimer: CountDownTimer
        lateinit var nsTimer: CountDownTimer
        lateinit var nsTimer2: CountDownTimer

        /** The languages in which the clocks show 24-hour time while time24 is not stored. */
        val time24Languages = listOf("fr", "de", "de_at", "ro", "vi")

        /** The colour words of the drawables, in the order of styleOption. */
        private val colours =
            listOf("gold", "rainbow", "red", "orange", "yellow", "green", "blue", "violet", "pink", "white")
        private val moonPhaseNames = listOf(
            "new_moon", "waxing_crescent", "first_quarter", "waxing_gibbous",
            "full_moon", "waning_gibbous", "third_quarter", "waning_crescent"
        )
    }

    /** A row of the generic settings page: a switch of a Boolean key, or, with a value, one choice of an Int key. */
    private class Row(val label: Int, val key: String, val value: Int? = null)

    private class Page(val title: Int, val rows1: List<Row>, val title2: Int = 0, val rows2: List<Row> = emptyList())

    private val pages = mapOf(
        R.id.btn_general to Page(
            R.string.General, listOf(
                Row(R.string._24_hour_format_digital, "time24"),
                Row(R.string.Blinking_Dots_Digital, "blinkingDots"),
                Row(R.string.Hourly_Signal, "hourly")
            )
        ),
        R.id.btn_talking_clock to Page(
            R.string.Talking_Clock, listOf(
                Row(R.string.Voice_Reports_Time, "voiceReportsTime"),
                Row(R.string.Voice_Reports_Date, "voiceReportsDate"),
                Row(R.string.Voice_Reports_Moon_Phase, "voiceReportsMoonPhase"),
                Row(R.string.Voice_Reports_Battery_Level, "voiceReportsBatteryLevel"),
                Row(R.string.Tap_on_Clock_for_ad_hoc_Voice_Report, "tapOnClockForAdHocVoiceReport")
            ), R.string.Frequency, listOf(
                Row(R.string.Every_5_Minutes, "Frequency", 5),
                Row(R.string.Every_15_Minutes, "Frequency", 15),
                Row(R.string.Every_30_Minutes, "Frequency", 30),
                Row(R.string.Every_Hour, "Frequency", 60)
            )
        ),
        R.id.btn_nature_sounds2 to Page(
            R.string.Nature_Sounds, listOf(
                Row(R.string.Nature_Sounds_Track_1, "NsTrack", 1),
                Row(R.string.Nature_Sounds_Track_2, "NsTrack", 2),
                Row(R.string.Nature_Sounds_Track_3, "NsTrack", 3),
                Row(R.string.Nature_Sounds_Track_4, "NsTrack", 4),
                Row(R.string.Nature_Sounds_Track_5, "NsTrack", 5)
            ), R.string.Duration, listOf(
                Row(R.string.Play_for_5_Minutes, "NsDuration", 5),
                Row(R.string.Play_for_15_Minutes, "NsDuration", 15),
                Row(R.string.Play_for_30_Minutes, "NsDuration", 30),
                Row(R.string.Play_for_1_Hour, "NsDuration", 60)
            )
        ),
        R.id.btn_moon_phase to Page(
            R.string.Moon_Phase, listOf(
                Row(R.string.Moon_as_observed_from_northern_hemisphere, "hemisphere", 1),
                Row(R.string.Moon_as_observed_from_southern_hemisphere, "hemisphere", 2)
            )
        ),
        R.id.btn_battery_indicator to Page(
            R.string.Battery_Indicator, listOf(Row(R.string.Show_Percentage, "showPercentage"))
        )
    )

    /** The clock style page: a colour for each selector, in the order of styleOption, and the clock type. */
    private val clockStyleRows = listOf(
        R.id.selector_gold, R.id.selector_rainbow, R.id.selector_red, R.id.selector_orange, R.id.selector_yellow,
        R.id.selector_green, R.id.selector_blue, R.id.selector_violet, R.id.selector_pink, R.id.selector_white
    ).mapIndexed { option, id -> id to Row(0, "styleOption", option) } +
        listOf(R.id.icon_digital to Row(0, "clockType", 1), R.id.icon_analog to Row(0, "clockType", 2))

    /** The defaults that the views read. */
    private val intDefaults =
        mapOf("styleOption" to 0, "clockType" to 1, "Frequency" to 60, "NsTrack" to 1, "NsDuration" to 5, "hemisphere" to 1)

    private fun booleanDefault(key: String) = when (key) {
        "blinkingDots", "showPercentage" -> true
        "time24" -> Locale.getDefault().language in time24Languages
        else -> false
    }

    private lateinit var sharedPreferences: SharedPreferences
    private var inSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The digital clock, 1193.4 wide in portrait and 1836 in landscape, is the widest view; 1400
        // leaves room for the tallest column, the analog clock's, with the buttons.
        val widest = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 1193.4f else 1836f
        scaleFactor = min(resources.displayMetrics.widthPixels / widest, resources.displayMetrics.heightPixels / 1400f)
        showClock()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (inSettings) showClock() else super.onBackPressed()
    }

    /** Shows the clock screen with the chosen clock, drawn from the bitmaps of the chosen colour. */
    private fun showClock() {
        inSettings = false
        loadBitmaps(colours[sharedPreferences.getInt("styleOption", 0)])
        setContentView(R.layout.activity_main)
        val digital = sharedPreferences.getInt("clockType", 1) == 1
        requireViewById<View>(if (digital) R.id.analogClock1 else R.id.textClock1).visibility = View.GONE
        requireViewById<View>(if (digital) R.id.textClock1 else R.id.analogClock1).setOnClickListener {
            tapAdHocReport = true
        }
        requireViewById<View>(R.id.btn_set_alarm).setOnClickListener { AlarmSettingsOpener(this).openAlarmSettings() }
        requireViewById<View>(R.id.btn_nature_sounds).setOnClickListener {
            if (nsPlayStarted) nsStop = true else nsPlayNow = true
        }
        requireViewById<View>(R.id.btn_settings).setOnClickListener { showSettings() }
    }

    private fun loadBitmaps(colour: String) {
        fun bitmap(name: String): Bitmap =
            BitmapFactory.decodeResource(resources, resources.getIdentifier("${name}_$colour", "drawable", packageName))
        clockFace = bitmap("dial")
        hourHand = bitmap("hourhand")
        minuteHand = bitmap("minutehand")
        secondHand = bitmap("secondhand")
        battery = bitmap("battery")
        batteryLevel = bitmap("battery_level")
        moonPhases = moonPhaseNames.map { bitmap(it) }.toTypedArray()
        moonPhase0 = moonPhases[0]
        mpProgressBar = bitmap("mp_progress_bar")
        mpProgressBarLevel = bitmap("mp_progress_bar_level")
        mpProgressOverlay = BitmapFactory.decodeResource(resources, R.drawable.mp_progress_overlay)
        hmArray = Array(10) { bitmap("hm_$it") }
        hmColon = bitmap("hm_colon")
        ssArray = Array(10) { bitmap("ss_$it") }
        am = bitmap("am")
        pm = bitmap("pm")
    }

    private fun showSettings() {
        inSettings = true
        setContentView(R.layout.settings)
        requireViewById<View>(R.id.btn_clock_style).setOnClickListener { showPage(null) }
        pages.forEach { (button, page) -> requireViewById<View>(button).setOnClickListener { showPage(page) } }
        showPage(null)
    }

    /** Shows the clock style page (page null) or the generic page filled with the page's rows. */
    private fun showPage(page: Page?) {
        requireViewById<View>(R.id.settings_clock_style_group).visibility = if (page == null) View.VISIBLE else View.GONE
        requireViewById<View>(R.id.settings_generic_group).visibility = if (page == null) View.GONE else View.VISIBLE
        if (page == null) {
            clockStyleRows.forEach { (id, row) -> bind(requireViewById(id), row, null) }
        } else {
            showSection(R.id.tv_section1_title, page.title, page.rows1, page,
                R.id.cb_section1_checkbox1, R.id.cb_section1_checkbox2, R.id.cb_section1_checkbox3,
                R.id.cb_section1_checkbox4, R.id.cb_section1_checkbox5)
            showSection(R.id.tv_section2_title, page.title2, page.rows2, page,
                R.id.cb_section2_checkbox1, R.id.cb_section2_checkbox2, R.id.cb_section2_checkbox3,
                R.id.cb_section2_checkbox4)
        }
    }

    /** Fills a section's first boxes with its rows and hides the rest, and the title if there are no rows. */
    private fun showSection(titleId: Int, title: Int, rows: List<Row>, page: Page, vararg boxes: Int) {
        val titleView = requireViewById<TextView>(titleId)
        titleView.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        if (rows.isNotEmpty()) titleView.setText(title)
        boxes.forEachIndexed { i, id ->
            val box = requireViewById<CompoundButton>(id)
            box.visibility = if (i < rows.size) View.VISIBLE else View.GONE
            if (i < rows.size) {
                box.setText(rows[i].label)
                bind(box, rows[i], page)
            }
        }
    }

    /**
     * Checks the box as the row's key is stored, with the views' default; a tap stores the switch's
     * state or the choice's value, and shows the page again so that one choice of a key is checked.
     */
    private fun bind(box: CompoundButton, row: Row, page: Page?) {
        box.isChecked = if (row.value == null) {
            sharedPreferences.getBoolean(row.key, booleanDefault(row.key))
        } else {
            sharedPreferences.getInt(row.key, intDefaults.getValue(row.key)) == row.value
        }
        box.setOnClickListener {
            val editor = sharedPreferences.edit()
            if (row.value == null) editor.putBoolean(row.key, box.isChecked) else editor.putInt(row.key, row.value)
            editor.apply()
            showPage(page)
        }
    }
}
