/*
 * Draws an analog clock from a face and three hand bitmaps held in MainActivity, and uses its own
 * redraw loop to time and sequence spoken reports. Each onDraw paints the face, then the hands
 * through rotateHands, then checks the current time against saved preferences to decide whether a
 * report starts. A report is a chain of stages (hourly beep, time, AM/PM, date, moon phase,
 * battery level) whose progress lives in static flags on MainActivity: a stage sets its start flag
 * before creating its MediaPlayer, and the player's completion listener sets the flag that lets
 * the next stage begin on a later frame. While any enabled stage is unfinished the view keeps
 * requesting redraws so those flags are polled; once all are done every flag is cleared together.
 * onMeasure makes the view square, sized from MainActivity.scaleFactor and the screen orientation.
 */
package com.melbenix.amazingalarmclock

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.MediaPlayer
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.preference.PreferenceManager
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Square view that does all its work in onDraw; it has no timer of its own, so both the moving
 * hands and the report sequence advance only because each draw requests the next one.
 */
class CustomAnalogClock : View {

    /**
     * Becomes true after the first onDraw has created the paint, matrix and scale factor; the
     * lateinit fields below must not be read before that first draw.
     */
    private var isInit = false
    private lateinit var mPaint: Paint
    private lateinit var matrix1: Matrix
    private var styleOption = 0
    /**
     * Ratio of the laid-out view width to the face bitmap's width, applied to the face and to
     * every hand so they all share one scale. Example: a 700 px view and a 350 px face give 2.0.
     */
    private var scaleFactor = 0f
    /**
     * Hour of day 0–23 from the latest draw; the AM/PM stage picks AM below 12 and PM from 12 up.
     */
    private var hours24: Int = 0
    /**
     * Read again from preferences on every frame, so switching the hourly beep on or off takes
     * effect on the next draw.
     */
    private var hourly = false
    /**
     * Epoch second of the last hourly trigger, so that it fires once however many frames fall
     * within its first 51 ms.
     */
    private var hourlySecond = -1L
    /**
     * Chooses between the 'h' and 'kk' hour patterns and which branch of the spoken-minute step
     * runs; it is loaded only once, during the first draw.
     */
    private var time24 = false
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Single-character pieces of the formatted hour, minute and second; m2Str, the last minute
     * digit, drives the five-minute trigger.
     */
    private lateinit var h1Str: String
    private lateinit var h2Str: String
    private lateinit var m1Str: String
    private lateinit var m2Str: String
    private lateinit var s1Str: String
    private lateinit var s2Str: String
    /**
     * Whole formatted strings; the triggers compare mmStr and ssStr as text, while hhStr and mmStr
     * are parsed back to Int to index the voice clip arrays.
     */
    private lateinit var hhStr: String
    private lateinit var mmStr: String
    private lateinit var ssStr: String

    /**
     * Two-argument form used when the view is inflated from a layout.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Runs on the UI thread and starts at most one new clip per stage per frame, because each
     * stage starts its player only when its own start flag is still false and the earlier stage's
     * completion flag is already true.
     */
    override fun onDraw(canvas: Canvas) {

        // Setup waits for the first draw because width is known only after layout, and the scale
        // factor needs it.
        if (!isInit) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            mPaint = Paint()
            // Must come after sharedPreferences is assigned, since it reads from it.
            loadSavedPreferences() // load saved settings

            // All four bitmaps get the default density, 160 dpi, before the scale factor below is
            // taken from the face bitmap's pixel width.
            MainActivity.clockFace.setDensity(DisplayMetrics.DENSITY_DEFAULT)
            MainActivity.hourHand.setDensity(DisplayMetrics.DENSITY_DEFAULT)
            MainActivity.minuteHand.setDensity(DisplayMetrics.DENSITY_DEFAULT)
            MainActivity.secondHand.setDensity(DisplayMetrics.DENSITY_DEFAULT)

            // The 1.0f forces float division; integer division would truncate a ratio such as 700
            // / 400 to 1.
            scaleFactor = 1.0f * width / MainActivity.clockFace.width

            matrix1 = Matrix()
            isInit = true
        }

        // Fully transparent, so the view background shows through before the face is drawn.
        canvas.drawColor(Color.TRANSPARENT) //clear previous image

        // The same paint draws the face and all three hands, so each bitmap gets these settings
        // and the shadow below.
        mPaint.style = Paint.Style.FILL
        mPaint.isAntiAlias = true

        // Added shadow-layer to paint object to create a drop shadow
        mPaint.color = Color.BLACK
        mPaint.setShadowLayer(3f, 2f, 2f, Color.GRAY)


        // The matrix is shared by every bitmap, so it is reset before each use; scaling about the
        // origin keeps the face's top-left corner at the view's top-left corner.
        matrix1.reset()
        matrix1.setScale(scaleFactor, scaleFactor, 0f, 0f)

        // The face is drawn first so the hands painted afterwards sit on top of it.
        canvas.drawBitmap(MainActivity.clockFace, matrix1, mPaint)

        // One Calendar snapshot per frame feeds the hands, the digit strings and every trigger, so
        // all of them agree on the same instant.
        val calendar = Calendar.getInstance()

        hours24 = calendar[Calendar.HOUR_OF_DAY]

        val hr: Float = calendar[Calendar.HOUR_OF_DAY].toFloat()
        val min: Float = calendar[Calendar.MINUTE].toFloat()
        val sec: Float = calendar[Calendar.SECOND].toFloat()
        val millis: Int = calendar[Calendar.MILLISECOND]

        // Maps hours 13–23 onto 1–11; 0 and 12 stay as they are and both point straight up, since
        // 0° and 360° coincide. Example: 15 becomes 3.
        rotateHands(canvas, if(hr > 12f) hr - 12 else hr, min, sec)

        // 'h' gives a 12-hour value with no leading zero, so it can be one or two characters; 'kk'
        // gives two digits.
        hhStr = if (!time24)
            DateFormat.format("h", calendar).toString()
        else
            DateFormat.format("kk", calendar).toString()

        // Splits '10' into '1' and '0' and '7' into '' and '7', so h2Str always holds the last
        // hour digit.
        if (hhStr.length > 1) {
            h1Str = hhStr.substring(0, 1)
            h2Str = hhStr.substring(1, 2)
        }
        else {
            h1Str = ""
            h2Str = hhStr
        }

        // 'mm' and 'ss' always yield two digits, so both one-character substrings below exist.
        mmStr = DateFormat.format("mm", calendar).toString()
        m1Str = mmStr.substring(0, 1)
        m2Str = mmStr.substring(1, 2)

        ssStr = DateFormat.format("ss", calendar).toString()
        s1Str = ssStr.substring(0, 1)
        s2Str = ssStr.substring(1, 2)

        // hourly beep and spoken time report

        hourly = sharedPreferences.getBoolean("hourly", false)

        // only the first matching report trigger is applied
        run triggers@{
            // The trigger fires only when this frame falls within the first 51 ms of second :00.
            // Another frame in that second does not fire it again. hourlyComplete is cleared
            // so the beep plays, and hourlyComplete2 is cleared so voice reports wait for the beep
            // to finish.
            if (hourly) {
                if (mmStr == "00") {
                    if (ssStr == "00") {
                        if (millis >= 0 && millis < 51) {
                            if (hourlySecond != calendar.timeInMillis / 1000) {
                                hourlySecond = calendar.timeInMillis / 1000
                                MainActivity.reportNow = true
                                MainActivity.hourlyComplete = false
                                MainActivity.hourlyComplete2 = false
                            }
                            // Returning even on a repeat frame inside the window stops the 5, 15
                            // and 30 minute triggers, which also match minute 00, from setting
                            // hourlyComplete true on the same :00:00 and silencing the beep.
                            return@triggers
                        }
                    }
                }
            }

            // Frequency defaults to 60, which matches none of the 5, 15 or 30 branches, so with no
            // stored value only the hourly trigger or a tap can start a report.
            if (sharedPreferences.getInt("Frequency", 60) == 5) {
                // Interval triggers fire only when at least one report type is switched on, since
                // otherwise no stage would have anything to speak.
                if (sharedPreferences.getBoolean("voiceReportsTime", false)
                    || sharedPreferences.getBoolean("voiceReportsDate", false)
                    || sharedPreferences.getBoolean("voiceReportsMoonPhase", false)
                    || sharedPreferences.getBoolean("voiceReportsBatteryLevel", false)) {

                    // Testing the last minute digit for 0 or 5 selects :00, :05 and so on up to
                    // :55 of every hour.
                    if (m2Str == "0" || m2Str == "5") {
                        if (ssStr == "00") {
                            if (millis >= 0 && millis < 51) {
                                // Both hourly flags are set true so the beep stage is skipped and
                                // the spoken stages, which wait on hourlyComplete2 when hourly is
                                // on, can begin at once.
                                MainActivity.reportNow = true
                                MainActivity.hourlyComplete = true
                                MainActivity.hourlyComplete2 = true
                                return@triggers
                            }
                        }
                    }
                }
            }

            if (sharedPreferences.getInt("Frequency", 60) == 15) {
                if (sharedPreferences.getBoolean("voiceReportsTime", false)
                    || sharedPreferences.getBoolean("voiceReportsDate", false)
                    || sharedPreferences.getBoolean("voiceReportsMoonPhase", false)
                    || sharedPreferences.getBoolean("voiceReportsBatteryLevel", false)) {

                    // Minutes are compared as two-digit strings, and the hour is not checked, so
                    // this fires four times in every hour.
                    val list = listOf("00", "15", "30", "45")
                    if (list.contains(mmStr)) {
                        if (ssStr == "00") {
                            if (millis >= 0 && millis < 51) {
                                MainActivity.reportNow = true
                                MainActivity.hourlyComplete = true
                                MainActivity.hourlyComplete2 = true
                                return@triggers
                            }
                        }
                    }
                }
            }

            if (sharedPreferences.getInt("Frequency", 60) == 30) {
                if (sharedPreferences.getBoolean("voiceReportsTime", false)
                    || sharedPreferences.getBoolean("voiceReportsDate", false)
                    || sharedPreferences.getBoolean("voiceReportsMoonPhase", false)
                    || sharedPreferences.getBoolean("voiceReportsBatteryLevel", false)) {

                    val list = listOf("00", "30")
                    if (list.contains(mmStr)) {
                        if (ssStr == "00") {
                            if (millis >= 0 && millis < 51) {
                                MainActivity.reportNow = true
                                MainActivity.hourlyComplete = true
                                MainActivity.hourlyComplete2 = true
                                return@triggers
                            }
                        }
                    }
                }
            }

            // do ad hoc voice report when the clock was tapped
            if (sharedPreferences.getBoolean("tapOnClockForAdHocVoiceReport", false)) {
                // A tap starts a report only when none is running; a tap made during a report is
                // dropped rather than queued.
                if (MainActivity.tapAdHocReport && !MainActivity.reportNow) {
                    MainActivity.tapAdHocReport = false
                    MainActivity.reportNow = true
                    MainActivity.hourlyComplete = true
                    MainActivity.hourlyComplete2 = true
                }
                else if (MainActivity.tapAdHocReport && MainActivity.reportNow) {
                    MainActivity.tapAdHocReport = false
                }
            }
        }

        // Beep stage: hourlyComplete is false only after the hourly trigger, so interval and tap
        // reports skip it. Setting it true before the player starts keeps later frames from
        // starting a second beep while this one plays.
        if (MainActivity.reportNow) {
            if (hourly) {
                if (!MainActivity.hourlyComplete) {
                    MainActivity.hourlyComplete = true

                    MainActivity.mpVoice = MediaPlayer.create(context, R.raw.beepbeep)
                    MainActivity.mpVoice.start()
                    // Runs when the beep ends: releases the player, then sets hourlyComplete2,
                    // which gates every spoken stage while hourly is on.
                    MainActivity.mpVoice.setOnCompletionListener {
                        fun onCompletion(mp: MediaPlayer) {
                            mp.stop()
                            mp.reset()
                            mp.release()
                        }

                        onCompletion(it)
                        MainActivity.hourlyComplete2 = true
                    }
                }
            }
        }

        // Spoken time begins once the beep has finished when hourly is on, or straight away when
        // it is off.
        if (MainActivity.reportNow && (hourly && MainActivity.hourlyComplete2 || !hourly)) {
            // play voice time file for hhStr etc
            if (sharedPreferences.getBoolean("voiceReportsTime", false)) {
                if (!MainActivity.timeReportComplete) {
                    if (!MainActivity.timeHourComplete) {
                        MainActivity.timeHourComplete = true

                        // hhStr.toInt() turns '07' or '7' into 7, which selects the hundredArray
                        // entry spoken for the hour.
                        MainActivity.mpVoice = MediaPlayer.create(context, MainActivity.hundredArray[hhStr.toInt()])
                        MainActivity.mpVoice.start()
                        MainActivity.mpVoice.setOnCompletionListener {
                            fun onCompletion(mp: MediaPlayer) {
                                mp.stop()
                                mp.reset()
                                mp.release()
                            }

                            onCompletion(it)

                            // The minute step is started from the hour clip's completion listener,
                            // so it plays right after the hour. Four cases follow: 12-hour with
                            // minutes plays a minute clip and leaves completion to AM/PM; 24-hour
                            // with minutes plays the minute clip and completes the time report;
                            // 24-hour on the hour plays hundred_hours; 12-hour on the hour plays
                            // nothing. Example: 7:25 in 12-hour mode speaks 7, then 25, then AM or
                            // PM.
                            if (mmStr != "00" && !time24) {
                                if (MainActivity.timeHourComplete && !MainActivity.timeMinuteComplete) {
                                    MainActivity.timeMinuteComplete = true

                                    MainActivity.mpVoice = MediaPlayer.create(
                                        context,
                                        MainActivity.twoDigitArray[mmStr.toInt()]
                                    )
                                    MainActivity.mpVoice.start()
                                    MainActivity.mpVoice.setOnCompletionListener {
                                        fun onCompletion(mp: MediaPlayer) {
                                            mp.stop()
                                            mp.reset()
                                            mp.release()
                                        }

                                        onCompletion(it)
                                        MainActivity.timeMinuteComplete2 = true
                                    }
                                }
                            }
                            else if (mmStr != "00" && time24) {
                                if (MainActivity.timeHourComplete && !MainActivity.timeMinuteComplete) {
                                    MainActivity.timeMinuteComplete = true

                                    MainActivity.mpVoice = MediaPlayer.create(
                                        context,
                                        MainActivity.twoDigitArray[mmStr.toInt()]
                                    )
                                    MainActivity.mpVoice.start()
                                    MainActivity.mpVoice.setOnCompletionListener {
                                        fun onCompletion(mp: MediaPlayer) {
                                            mp.stop()
                                            mp.reset()
                                            mp.release()
                                        }

                                        onCompletion(it)
                                        MainActivity.timeMinuteComplete2 = true
                                        MainActivity.timeReportComplete = true
                                    }
                                }
                            }
                            else if (mmStr == "00" && time24) {
                                if (MainActivity.timeHourComplete && !MainActivity.timeMinuteComplete) {
                                    MainActivity.timeMinuteComplete = true

                                    MainActivity.mpVoice =
                                        MediaPlayer.create(context, R.raw.hundred_hours)
                                    MainActivity.mpVoice.start()
                                    MainActivity.mpVoice.setOnCompletionListener {
                                        fun onCompletion(mp: MediaPlayer) {
                                            mp.stop()
                                            mp.reset()
                                            mp.release()
                                        }

                                        onCompletion(it)
                                        MainActivity.timeMinuteComplete2 = true
                                        MainActivity.timeReportComplete = true
                                    }
                                }
                            }
                            else if (mmStr == "00" && !time24) {
                                MainActivity.timeMinuteComplete = true
                                MainActivity.timeMinuteComplete2 = true
                            }
                        }
                    }
                }
            }
        }

        // AM/PM stage, 12-hour mode only: it waits until the minute step has finished
        // (timeMinuteComplete2) and is the step that completes the time report in that mode.
        // Example: hours24 0 picks amPmArray[0] and hours24 12 picks amPmArray[1].
        if (MainActivity.reportNow) {
            if (sharedPreferences.getBoolean("voiceReportsTime", false)) {
                if (!MainActivity.timeReportComplete && MainActivity.timeHourComplete && MainActivity.timeMinuteComplete2) {
                    if (!time24) {
                        if (!MainActivity.amPmComplete) {
                            // play AM or PM
                            MainActivity.amPmComplete = true

                            MainActivity.mpVoice = if (hours24 >= 12)
                                MediaPlayer.create(context, MainActivity.amPmArray[1])
                            else
                                MediaPlayer.create(context, MainActivity.amPmArray[0])
                            MainActivity.mpVoice.start()
                            MainActivity.mpVoice.setOnCompletionListener {
                                fun onCompletion(mp: MediaPlayer) {
                                    mp.stop()
                                    mp.reset()
                                    mp.release()
                                }

                                onCompletion(it)
                                MainActivity.timeReportComplete = true
                            }
                        }
                    }
                }
            }
        }

        // Date report begins once the time report is done, or immediately if time reports are off,
        // and only after the beep when hourly is on. Day, date and month are chained across
        // frames: each starts when the previous step's listener has set its Complete2 flag.
        if (MainActivity.reportNow){
            if (sharedPreferences.getBoolean("voiceReportsDate", false)) {
                if (MainActivity.timeReportComplete || !sharedPreferences.getBoolean("voiceReportsTime", false)) {
                    if (!MainActivity.dateReportComplete && (hourly && MainActivity.hourlyComplete2 || !hourly)) {
                        if (!MainActivity.dayOfWeekComplete) {
                            // speak day of week
                            MainActivity.dayOfWeekComplete = true

                            // Calendar numbers days from Sunday as 1 to Saturday as 7, so
                            // subtracting 1 gives indices 0–6.
                            MainActivity.mpVoice = MediaPlayer.create(
                                context,
                                MainActivity.dayOfWeekArray[calendar[Calendar.DAY_OF_WEEK] - 1]
                            )
                            MainActivity.mpVoice.start()
                            MainActivity.mpVoice.setOnCompletionListener {
                                fun onCompletion(mp: MediaPlayer) {
                                    mp.stop()
                                    mp.reset()
                                    mp.release()
                                }
                                onCompletion(it)
                                MainActivity.dayOfWeekComplete2 = true
                            }
                        }
                        if (MainActivity.dayOfWeekComplete2) {
                            if (!MainActivity.dateComplete) {
                                // speak date value
                                MainActivity.dateComplete = true

                                // DATE starts at 1, so day 1 indexes entry 0 and day 31 indexes
                                // entry 30.
                                MainActivity.mpVoice = MediaPlayer.create(
                                    context,
                                    MainActivity.dateArray[calendar[Calendar.DATE] - 1]
                                )
                                MainActivity.mpVoice.start()
                                MainActivity.mpVoice.setOnCompletionListener {
                                    fun onCompletion(mp: MediaPlayer) {
                                        mp.stop()
                                        mp.reset()
                                        mp.release()
                                    }

                                    onCompletion(it)
                                    MainActivity.dateComplete2 = true
                                }
                            }
                            if (MainActivity.dateComplete2) {
                                if (!MainActivity.monthComplete) {
                                    // speak month
                                    MainActivity.monthComplete = true

                                    // MONTH is already 0-based in Calendar, so it is used without
                                    // adjustment.
                                    MainActivity.mpVoice = MediaPlayer.create(
                                        context,
                                        MainActivity.monthArray[calendar[Calendar.MONTH]]
                                    )
                                    MainActivity.mpVoice.start()
                                    MainActivity.mpVoice.setOnCompletionListener {
                                        fun onCompletion(mp: MediaPlayer) {
                                            mp.stop()
                                            mp.reset()
                                            mp.release()
                                        }

                                        onCompletion(it)
                                        MainActivity.monthComplete2 = true
                                    }
                                }
                                if (MainActivity.monthComplete2) {
                                    if (!MainActivity.year1Complete) {
                                        // speak first two digits of the year
                                        MainActivity.year1Complete = true

                                        // The year is spoken as two pairs of digits taken from its
                                        // decimal string: characters 0–1 here and 2–3 in the
                                        // chained clip, so a year string 'WXYZ' speaks WX then YZ.
                                        // Both substrings need a year of at least four digits.
                                        MainActivity.mpVoice = MediaPlayer.create(
                                            context,
                                            MainActivity.twoDigitArray[calendar[Calendar.YEAR].toString().subSequence(0, 2).toString().toInt()]
                                        )
                                        MainActivity.mpVoice.start()
                                        MainActivity.mpVoice.setOnCompletionListener {
                                            fun onCompletion(mp: MediaPlayer) {
                                                mp.stop()
                                                mp.reset()
                                                mp.release()
                                            }

                                            onCompletion(it)
                                            MainActivity.year1Complete2 = true
                                            if (MainActivity.year1Complete2) {
                                                if (!MainActivity.year2Complete) {
                                                    // speak last two digits of the year
                                                    MainActivity.year2Complete = true

                                                    // Started from the first pair's completion listener,
                                                    // so the two halves play back to back without
                                                    // waiting for a frame; its own listener marks the
                                                    // whole date report complete.
                                                    MainActivity.mpVoice = MediaPlayer.create(
                                                        context,
                                                        MainActivity.twoDigitArray[calendar[Calendar.YEAR].toString().subSequence(2, 4).toString().toInt()]
                                                    )
                                                    MainActivity.mpVoice.start()
                                                    MainActivity.mpVoice.setOnCompletionListener {
                                                        fun onCompletion(mp: MediaPlayer) {
                                                            mp.stop()
                                                            mp.reset()
                                                            mp.release()
                                                        }

                                                        onCompletion(it)
                                                        MainActivity.year2Complete2 = true
                                                        MainActivity.dateReportComplete = true
                                                    }
                                                }

                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        // Moon phase waits for each earlier enabled report, first time and then date, and for the
        // beep when hourly is on. MainActivity.currentMoonPhase selects the clip from
        // moonPhaseArray.
        if (MainActivity.reportNow) {
            if (sharedPreferences.getBoolean("voiceReportsMoonPhase", false)) {
                if (MainActivity.timeReportComplete || !sharedPreferences.getBoolean("voiceReportsTime", false)) {
                    if (MainActivity.dateReportComplete || !sharedPreferences.getBoolean("voiceReportsDate", false)) {
                        if ((hourly && MainActivity.hourlyComplete2) || !hourly) {
                            if (!MainActivity.moonPhaseReportComplete) {
                                if (!MainActivity.moonPhaseComplete) {
                                    // speak moon phase
                                    MainActivity.moonPhaseComplete = true

                                    MainActivity.mpVoice = MediaPlayer.create(
                                        context,
                                        MainActivity.moonPhaseArray[MainActivity.currentMoonPhase]
                                    )
                                    MainActivity.mpVoice.start()
                                    MainActivity.mpVoice.setOnCompletionListener {
                                        fun onCompletion(mp: MediaPlayer) {
                                            mp.stop()
                                            mp.reset()
                                            mp.release()
                                        }

                                        onCompletion(it)
                                        MainActivity.moonPhaseComplete2 = true
                                        MainActivity.moonPhaseReportComplete = true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Battery level comes last: it waits on time, date and moon phase wherever each is
        // enabled, then chains 'battery at', the level and 'percent' through completion listeners.
        if (MainActivity.reportNow) {
            if (sharedPreferences.getBoolean("voiceReportsBatteryLevel", false)) {

                if (MainActivity.timeReportComplete || !sharedPreferences.getBoolean("voiceReportsTime", false)) {
                    if (MainActivity.dateReportComplete || !sharedPreferences.getBoolean("voiceReportsDate", false)) {
                        if (MainActivity.moonPhaseReportComplete || !sharedPreferences.getBoolean("voiceReportsMoonPhase", false)) {
                            if (!MainActivity.batteryLevelReportComplete) {
                                if ((hourly && MainActivity.hourlyComplete2) || !hourly) {
                                    if (!MainActivity.batteryAtComplete) {
                                        // speak "battery at"
                                        MainActivity.batteryAtComplete = true

                                        MainActivity.mpVoice =
                                            MediaPlayer.create(context, R.raw.battery_at)
                                        MainActivity.mpVoice.start()
                                        MainActivity.mpVoice.setOnCompletionListener {
                                            fun onCompletion(mp: MediaPlayer) {
                                                mp.stop()
                                                mp.reset()
                                                mp.release()
                                            }

                                            onCompletion(it)
                                            MainActivity.batteryAtComplete2 = true
                                            if (MainActivity.batteryAtComplete2) {
                                                if (!MainActivity.batteryLevelComplete) {
                                                    // speak battery level
                                                    MainActivity.batteryLevelComplete = true

                                                    // The level indexes the same hundredArray used for
                                                    // hours, so a currentBatteryLevel of 42 selects
                                                    // entry 42.
                                                    MainActivity.mpVoice = MediaPlayer.create(
                                                        context, MainActivity.hundredArray[MainActivity.currentBatteryLevel]
                                                    )

                                                    MainActivity.mpVoice.start()
                                                    MainActivity.mpVoice.setOnCompletionListener {
                                                        fun onCompletion(mp: MediaPlayer) {
                                                            mp.stop()
                                                            mp.reset()
                                                            mp.release()
                                                        }

                                                        onCompletion(it)
                                                        MainActivity.batteryLevelComplete2 = true
                                                        if (MainActivity.batteryLevelComplete2) {
                                                            if (!MainActivity.percentComplete) {
                                                                // speak "percent"
                                                                MainActivity.percentComplete = true

                                                                MainActivity.mpVoice =
                                                                    MediaPlayer.create(context, R.raw.percent)
                                                                MainActivity.mpVoice.start()
                                                                MainActivity.mpVoice.setOnCompletionListener {
                                                                    fun onCompletion(mp: MediaPlayer) {
                                                                        mp.stop()
                                                                        mp.reset()
                                                                        mp.release()
                                                                    }

                                                                    onCompletion(it)
                                                                    MainActivity.percentComplete2 = true
                                                                    MainActivity.batteryLevelReportComplete = true
                                                                }
                                                            }

                                                        }
                                                    }
                                                }


                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // While any enabled report is unfinished, redraws keep coming so that later frames can
        // move the chain forward: invalidate asks for the next frame at once, and the delayed call
        // posts one more after 500 ms.
        if (!MainActivity.timeReportComplete && sharedPreferences.getBoolean("voiceReportsTime", false)) {
            this.postInvalidateDelayed(500)
            this.invalidate()
        }
        else if (!MainActivity.dateReportComplete && sharedPreferences.getBoolean("voiceReportsDate", false)) {
            this.postInvalidateDelayed(500)
            this.invalidate()
        }
        else if (!MainActivity.moonPhaseReportComplete && sharedPreferences.getBoolean("voiceReportsMoonPhase", false)) {
            this.postInvalidateDelayed(500)
            this.invalidate()
        }
        else if (!MainActivity.batteryLevelReportComplete && sharedPreferences.getBoolean("voiceReportsBatteryLevel", false)) {
            this.postInvalidateDelayed(500)
            this.invalidate()
        }
        else {
            MainActivity.reportNow = false
            MainActivity.timeHourComplete = false
            MainActivity.timeMinuteComplete = false
            MainActivity.timeMinuteComplete2 = false
            MainActivity.amPmComplete = false
            MainActivity.hourlyComplete = false
            MainActivity.hourlyComplete2 = false
            MainActivity.timeReportComplete = false
            MainActivity.dayOfWeekComplete = false
            MainActivity.dayOfWeekComplete2 = false
            MainActivity.dateComplete = false
            MainActivity.dateComplete2 = false
            MainActivity.monthComplete = false
            MainActivity.monthComplete2 = false
            MainActivity.year1Complete = false
            MainActivity.year1Complete2 = false
            MainActivity.year2Complete = false
            MainActivity.year2Complete2 = false
            MainActivity.dateReportComplete = false
            MainActivity.moonPhaseComplete = false
            MainActivity.moonPhaseComplete2 = false
            MainActivity.moonPhaseReportComplete = false
            MainActivity.batteryAtComplete = false
            MainActivity.batteryAtComplete2 = false
            MainActivity.batteryLevelComplete = false
            MainActivity.batteryLevelComplete2 =false
            MainActivity.percentComplete = false
            MainActivity.percentComplete2 = false
            MainActivity.batteryLevelReportComplete = false
            MainActivity.tapAdHocReport = false

            // Redraws continue here as well so the hands keep moving and the triggers keep being
            // checked.
            this.postInvalidateDelayed(500)
            this.invalidate()
        }
    }

    /**
     * Angles are degrees clockwise from 12 o'clock: 30° per hour plus a share for the minutes, and
     * 6° per minute and per second. Example: at 3:30 the hour hand is (3 + 30/60) × 30 = 105° and
     * the minute hand 180°. Seconds are whole numbers, so the second hand steps once per second
     * instead of sweeping.
     */
    private fun rotateHands(canvas: Canvas, hours: Float, minutes: Float, seconds: Float) {
        val preciseHours = (hours + (minutes / 60f)) * 30f
        val preciseMinutes = minutes * 6f
        val preciseSeconds = seconds * 6f

        // For each hand: scale to the view, move the scaled bitmap's centre onto the origin,
        // rotate about the origin, then move it back, which rotates the hand about its own centre.
        // That centre lands on the face's centre when a hand bitmap has the same size as the face.
        matrix1.reset()
        matrix1.setScale(scaleFactor, scaleFactor, 0f, 0f)
        matrix1.postTranslate(
            -MainActivity.hourHand.width * scaleFactor / 2f, -MainActivity.hourHand.height * scaleFactor / 2f
        )
        matrix1.postRotate(preciseHours)
        matrix1.postTranslate(MainActivity.hourHand.width * scaleFactor / 2f, MainActivity.hourHand.height * scaleFactor / 2f)
        // Hands are drawn hour, then minute, then second, so the second hand ends up on top.
        canvas.drawBitmap(MainActivity.hourHand, matrix1, mPaint)

        matrix1.reset()
        matrix1.setScale(scaleFactor, scaleFactor, 0f, 0f)
        matrix1.postTranslate(
            -MainActivity.minuteHand.width * scaleFactor / 2f, -MainActivity.minuteHand.height * scaleFactor / 2f
        )
        matrix1.postRotate(preciseMinutes)
        matrix1.postTranslate(MainActivity.minuteHand.width * scaleFactor / 2f, MainActivity.minuteHand.height * scaleFactor / 2f)
        canvas.drawBitmap(MainActivity.minuteHand, matrix1, mPaint)

        matrix1.reset()
        matrix1.setScale(scaleFactor, scaleFactor, 0f, 0f)
        matrix1.postTranslate(-MainActivity.secondHand.width * scaleFactor / 2f, -MainActivity.secondHand.height * scaleFactor / 2f)
        matrix1.postRotate(preciseSeconds)
        matrix1.postTranslate(MainActivity.secondHand.width * scaleFactor / 2f, MainActivity.secondHand.height * scaleFactor / 2f)

        canvas.drawBitmap(MainActivity.secondHand, matrix1, mPaint)
    }

    /**
     * Called only from the first onDraw, so a later change to the stored time24 setting is not
     * seen by this view instance.
     */
    private fun loadSavedPreferences() {

        styleOption = sharedPreferences.getInt("styleOption", 0)

        // A stored time24 value always wins; only the default depends on whether the device
        // language is listed in MainActivity.time24Languages.
        if (Locale.getDefault().language in MainActivity.time24Languages) {
            time24 = sharedPreferences.getBoolean("time24", true)
        } else
        {
            time24 = sharedPreferences.getBoolean("time24", false)
        }


    }

    /**
     * After calling super, the parent's measure specs are overridden with a square of 800 ×
     * MainActivity.scaleFactor px in portrait or 700 × it in landscape, rounded. Example: a
     * scaleFactor of 1.5 gives a 1200 px square in portrait and 1050 px in landscape.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setMeasuredDimension(
                (MainActivity.scaleFactor * 800).roundToInt(),
                (MainActivity.scaleFactor * 800).roundToInt()
            )
        } else {
            setMeasuredDimension(
                (MainActivity.scaleFactor * 700).roundToInt(),
                (MainActivity.scaleFactor * 700).roundToInt()
            )
        }
    }
}
