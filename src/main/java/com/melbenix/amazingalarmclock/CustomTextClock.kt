/*
 * Draws a digital clock from digit bitmaps and uses its own redraw loop to drive spoken time,
 * date, moon phase and battery reports. Each onDraw lays out target rectangles once, scaled from a
 * 918 by 297 design, rereads preferences, and splits the formatted hours, minutes and seconds into
 * digits that updateClock maps to bitmaps. It then checks whether a report is due. A report is a
 * chain of MediaPlayer clips whose progress lives in flags on MainActivity's companion: a draw
 * starts a clip and sets its flag, the clip's completion listener sets the matching done flag, and
 * a later draw or the listener itself starts the next clip.
 */
package com.melbenix.amazingalarmclock

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaPlayer
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.View
import androidx.preference.PreferenceManager
import com.melbenix.amazingalarmclock.MainActivity.Companion.am
import com.melbenix.amazingalarmclock.MainActivity.Companion.amPmArray
import com.melbenix.amazingalarmclock.MainActivity.Companion.amPmComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.batteryAtComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.batteryAtComplete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.batteryLevelComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.batteryLevelComplete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.batteryLevelReportComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.currentBatteryLevel
import com.melbenix.amazingalarmclock.MainActivity.Companion.currentMoonPhase
import com.melbenix.amazingalarmclock.MainActivity.Companion.dateArray
import com.melbenix.amazingalarmclock.MainActivity.Companion.dateComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.dateComplete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.dateReportComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.dayOfWeekArray
import com.melbenix.amazingalarmclock.MainActivity.Companion.dayOfWeekComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.dayOfWeekComplete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.hmArray
import com.melbenix.amazingalarmclock.MainActivity.Companion.hmColon
import com.melbenix.amazingalarmclock.MainActivity.Companion.hourlyComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.hourlyComplete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.hundredArray
import com.melbenix.amazingalarmclock.MainActivity.Companion.monthArray
import com.melbenix.amazingalarmclock.MainActivity.Companion.monthComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.monthComplete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.moonPhaseArray
import com.melbenix.amazingalarmclock.MainActivity.Companion.moonPhaseComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.moonPhaseComplete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.moonPhaseReportComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.mpVoice
import com.melbenix.amazingalarmclock.MainActivity.Companion.percentComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.percentComplete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.pm
import com.melbenix.amazingalarmclock.MainActivity.Companion.reportNow
import com.melbenix.amazingalarmclock.MainActivity.Companion.scaleFactor
import com.melbenix.amazingalarmclock.MainActivity.Companion.ssArray
import com.melbenix.amazingalarmclock.MainActivity.Companion.tapAdHocReport
import com.melbenix.amazingalarmclock.MainActivity.Companion.time24Languages
import com.melbenix.amazingalarmclock.MainActivity.Companion.timeHourComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.timeMinuteComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.timeMinuteComplete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.timeReportComplete
import com.melbenix.amazingalarmclock.MainActivity.Companion.twoDigitArray
import com.melbenix.amazingalarmclock.MainActivity.Companion.year1Complete
import com.melbenix.amazingalarmclock.MainActivity.Companion.year1Complete2
import com.melbenix.amazingalarmclock.MainActivity.Companion.year2Complete
import com.melbenix.amazingalarmclock.MainActivity.Companion.year2Complete2
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Only the two XML-inflation constructors exist and they set nothing up, so all Paint, preference
 * and layout work waits for the first onDraw, and no lateinit member may be read before it.
 */
class CustomTextClock : View {
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Mirrors the blinkingDots preference; when false, blink is no longer updated and keeps
     * whatever value it last had.
     */
    private var blinkingDots = true

    /**
     * Guards the one-time setup in onDraw; the rectangles come from the width and height seen on
     * that first draw and are not recomputed later.
     */
    private var isInit = false
    private lateinit var mPaint: Paint
    /**
     * True in the first half of each second while blinking is on; updateClock draws the colon only
     * while it is true.
     */
    private var blink = true

    private var styleOption: Int = 0
    /**
     * Mirrors the time24 preference, whose default depends on the locale; it picks the hour
     * pattern, whether AM/PM is drawn and spoken, and which minute clip ends the time report.
     */
    private var time24: Boolean = false


    /**
     * Reread from the hourly preference on every draw; while true, the spoken reports are held
     * until hourlyComplete2 is set.
     */
    private var hourly:Boolean = false
    // The epoch second of the last hourly trigger, so that it fires once however many frames fall
    // within its first 51 ms.
    private var hourlySecond = -1L

    private var hours24: Int = 0

    /**
     * The displayed hour and its two digit strings; h1Str is empty when the formatted hour has one
     * character, as with 12-hour times from 1 to 9.
     */
    private lateinit var hhStr: String
    private lateinit var h1Str: String
    private lateinit var h2Str: String

    /**
     * Minutes and seconds are formatted with two-character patterns, so both substrings always
     * exist; the report triggers compare these strings, not numbers.
     */
    private lateinit var mmStr: String
    private lateinit var m1Str: String
    private lateinit var m2Str: String
    private lateinit var ssStr: String
    private lateinit var s1Str: String
    private lateinit var s2Str: String

    /**
     * Target rectangles for the AM and PM bitmaps; bitmaps are drawn with a null source rect and
     * stretched to fill them, so the rectangle's shape sets the drawn aspect.
     */
    private lateinit var dstPm: RectF
    private lateinit var dstAm: RectF

    /**
     * Hour, colon and minute slots share one top, one bottom and one width, and differ only in
     * their left edge.
     */
    private lateinit var dstH1: RectF
    private lateinit var dstH2: RectF
    private lateinit var dstColon: RectF
    private lateinit var dstM1: RectF
    private lateinit var dstM2: RectF

    /**
     * Seconds slots are smaller than the hour and minute digits and sit lower.
     */
    private lateinit var dstS1: RectF
    private lateinit var dstS2: RectF

    /**
     * Snapshot of the time taken once per draw; the year and minute clips' listeners read this
     * field when they run, so they see the snapshot of whichever draw ran last.
     */
    lateinit var c: Calendar

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    )

    /**
     * Runs on every frame: one-time layout, then drawing, then one step of the report state
     * machine, then scheduling the next draw. No step waits for audio; each clip is started and
     * left to its listener.
     */
    override fun onDraw(canvas: Canvas) {
        // First draw only; the view must already have its size here, since the scale is taken from
        // it.
        if (!isInit) {
            mPaint = Paint()
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            loadSavedPreferences()

            // Fits the 918 by 297 design into the view while keeping its shape, with the smaller
            // ratio winning. A 1836 by 700 view gives min(2.0, 2.357) = 2.0, so every design
            // coordinate below is doubled. This local value shadows the imported companion
            // scaleFactor that onMeasure uses.
            val scaleFactor = (width / 918.0f).coerceAtMost(height / 297.0f)

            // AM PM
            val right = 80f*scaleFactor + 70f*scaleFactor
            // AM and PM share left 70 and right 150 in design units; height is the width of 80
            // divided by 1.7553, about 45.6, with AM at top 50 and PM at top 185.
            dstAm = RectF(70f*scaleFactor, 50f*scaleFactor, right, 50f*scaleFactor + 80f*scaleFactor / 1.7553f)
            dstPm = RectF(70f*scaleFactor, 185f*scaleFactor, right, 185f*scaleFactor + 80f*scaleFactor / 1.7553f)

            // HH colon MM
            val digitWidth = 115f*scaleFactor
            // Digit height is the width divided by 0.6338, about 181.4 design units for a width of
            // 115, so with top 50 the bottom lies near 231.4.
            val bottom = digitWidth / 0.6338f + 50f*scaleFactor
            // Left edges in design units are 108, 245, 345, 445 and 580, each slot 115 wide, so
            // the five slots span from 108 to 695.
            dstH1 = RectF(108f*scaleFactor, 50f*scaleFactor, 108f*scaleFactor + digitWidth, bottom)
            dstH2 = RectF(245f*scaleFactor, 50f*scaleFactor, 245f*scaleFactor + digitWidth, bottom)
            dstColon = RectF(345f*scaleFactor, 50f*scaleFactor, 345f*scaleFactor + digitWidth, bottom)
            dstM1 = RectF(445f*scaleFactor, 50f*scaleFactor, 445f*scaleFactor + digitWidth, bottom)
            dstM2 = RectF(580f*scaleFactor, 50f*scaleFactor, 580f*scaleFactor + digitWidth, bottom)

            // SS
            dstS1 = RectF(
                715f*scaleFactor,
                130.4f*scaleFactor,
                715f*scaleFactor + 70f*scaleFactor,
                130.4f*scaleFactor + 70f * scaleFactor / 0.7147f
            )
            // Seconds digits are 70 wide starting at 715 and 785, so they touch; height 70 /
            // 0.7147 is about 97.9, putting their bottom near 228.3, close to the large digits'
            // bottom of about 231.4.
            dstS2 = RectF(
                785f*scaleFactor,
                130.4f*scaleFactor,
                785f*scaleFactor + 70f*scaleFactor,
                130.4f*scaleFactor + 70f * scaleFactor / 0.7147f
            )
            // Set only after every rectangle exists, so later draws never reach an uninitialised
            // lateinit rectangle.
            isInit = true
        }

        canvas.drawColor(Color.TRANSPARENT)

        // Get Preferences values
        loadSavedPreferences()

        mPaint.reset()
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = 4.0f
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL

        // Get time values
        c = Calendar.getInstance()

        // Get hours and milliseconds
        // hours24 runs from 0 to 23 and drives AM/PM in both display modes.
        hours24 = c[Calendar.HOUR_OF_DAY]
        // MILLISECOND runs 0..999 within the current second and drives both the blink and the
        // narrow report windows.
        val millis = c[Calendar.MILLISECOND]

        // Check if colon should blink or not
        if (blinkingDots) {
            // Example: 250 ms into a second gives blink true and the colon shows; 750 ms gives
            // false and it is hidden, so the colon flashes once per second.
            if (millis in 0..500) {
                blink = true
            } else if (millis in 501..1000) {
                blink = false
            }
        }

        // HH
        if (!time24) hhStr = DateFormat.format("h", c).toString()
        else hhStr = DateFormat.format("kk", c).toString()
        // In 12-hour mode nine o'clock formats as "9", giving h1Str "" and h2Str "9"; in 24-hour
        // mode it formats as "09", giving "0" and "9".
        if (hhStr.length > 1) {
            h1Str = hhStr.substring(0, 1)
            h2Str = hhStr.substring(1, 2)
        } else {
            h1Str = ""
            h2Str = hhStr
        }

        // MM
        mmStr = DateFormat.format("mm", c).toString()
        m1Str = mmStr.substring(0, 1)
        m2Str = mmStr.substring(1, 2)

        // SS
        ssStr = DateFormat.format("ss", c).toString()
        s1Str = ssStr.substring(0, 1)
        s2Str = ssStr.substring(1, 2)

        // Draw bitmap
        updateClock(canvas, "h1", h1Str)
        // Together with the h1 call above, every slot is redrawn on each frame; an empty h1Str is
        // skipped inside updateClock, and the colon's visibility comes from blink.
        updateClock(canvas, "h2", h2Str)
        updateClock(canvas, "colon", ":")
        updateClock(canvas, "m1", m1Str)
        updateClock(canvas, "m2", m2Str)
        updateClock(canvas, "s1", s1Str)
        updateClock(canvas, "s2", s2Str)

        // Voice time and/or date reports

        hourly = sharedPreferences.getBoolean("hourly", false)
        // An hourly report fires at second 00 of minute 00, once, on the first draw in the first
        // 51 ms of that second. Clearing hourlyComplete makes the beep play before the spoken
        // reports.
        if (hourly && mmStr == "00" && ssStr == "00" && millis in 0..50) {
            // Clearing both hourly flags sends the beep block below into action, and every spoken
            // report then waits for hourlyComplete2, which only the beep's listener sets back to
            // true.
            if (hourlySecond != c.timeInMillis / 1000) {
                hourlySecond = c.timeInMillis / 1000
                reportNow = true
                hourlyComplete = false
                hourlyComplete2 = false
            }
        } else if (sharedPreferences.getInt("Frequency", 60) == 5
            && (sharedPreferences.getBoolean("voiceReportsTime", false)
                    || sharedPreferences.getBoolean("voiceReportsDate", false)
                    || sharedPreferences.getBoolean("voiceReportsMoonPhase", false)
                    || sharedPreferences.getBoolean("voiceReportsBatteryLevel", false))
            && (m2Str == "0" || m2Str == "5")
            && ssStr == "00" && millis in 0..50
        ) {
            // Every five minutes, when the minute's last digit is 0 or 5 and at least one report
            // kind is on. Both hourly flags are set true, so the beep block is skipped and the
            // beep gate is already open. A second draw inside the same 51 ms window only sets the
            // same values again.
            reportNow = true
            hourlyComplete = true
            hourlyComplete2 = true
        } else if (sharedPreferences.getInt("Frequency", 60) == 15
            && (sharedPreferences.getBoolean("voiceReportsTime", false)
                    || sharedPreferences.getBoolean("voiceReportsDate", false)
                    || sharedPreferences.getBoolean("voiceReportsMoonPhase", false)
                    || sharedPreferences.getBoolean("voiceReportsBatteryLevel", false))
            && (listOf("00", "15", "30", "45").contains(mmStr))
            && ssStr == "00" && millis in 0..50
        ) {
            // Quarter hours, matched on the whole minute string; at minute 00 this runs only when
            // the hourly branch above did not match.
            reportNow = true
            hourlyComplete = true
            hourlyComplete2 = true
        } else if (sharedPreferences.getInt("Frequency", 60) == 30
            && (sharedPreferences.getBoolean("voiceReportsTime", false)
                    || sharedPreferences.getBoolean("voiceReportsDate", false)
                    || sharedPreferences.getBoolean("voiceReportsMoonPhase", false)
                    || sharedPreferences.getBoolean("voiceReportsBatteryLevel", false))
            && (listOf("00", "30").contains(mmStr))
            && ssStr == "00" && millis in 0..50
        ) {
            // Half hours, with the same flag handling as the five- and fifteen-minute branches.
            reportNow = true
            hourlyComplete = true
            hourlyComplete2 = true
        } else if (sharedPreferences.getBoolean("tapOnClockForAdHocVoiceReport", false)
            && tapAdHocReport && !reportNow
        ) {
            // A tap with no report running starts one at once, without a beep; tapAdHocReport is
            // only ever cleared in this view, so one tap yields one report.
            tapAdHocReport = false
            reportNow = true
            hourlyComplete = true
            hourlyComplete2 = true
        } else if (sharedPreferences.getBoolean("tapOnClockForAdHocVoiceReport", false)
            && tapAdHocReport && reportNow
        ) {
            // A tap during a running report is dropped, not queued.
            tapAdHocReport = false
        }

        // Beep step: runs once per hourly report because hourlyComplete is set before the clip
        // starts; the listener opens the gate for the spoken reports by setting hourlyComplete2
        // after the clip ends.
        if (reportNow && hourly && !hourlyComplete) {
            hourlyComplete = true
            mpVoice = MediaPlayer.create(context, R.raw.beepbeep)
            mpVoice.start()
            mpVoice.setOnCompletionListener { mp: MediaPlayer ->
                mp.stop()
                mp.reset()
                mp.release()
                hourlyComplete2 = true
            }
        }
        // Time report, hour part: timeHourComplete makes only the first draw after the gate opens
        // start it. The minute choice is made inside the hour clip's listener, so the minute
        // follows the hour without waiting for another draw.
        if (reportNow && (hourly && hourlyComplete2 || !hourly)) {
            if (sharedPreferences.getBoolean("voiceReportsTime", false)
                && !timeReportComplete && !timeHourComplete
            ) {
                // Say the 2-digit hour
                timeHourComplete = true
                // hhStr holds the hour exactly as displayed: 1..12 in 12-hour mode, and
                // "01".."24" in 24-hour mode. toInt turns "07" into 7, which indexes hundredArray.
                mpVoice = MediaPlayer.create(
                    context, hundredArray[hhStr.toInt()]
                )
                mpVoice.start()
                mpVoice.setOnCompletionListener { mp: MediaPlayer ->
                    mp.stop()
                    mp.reset()
                    mp.release()
                    // Say the 2-digit minute
                    if (mmStr != "00" && !time24 && timeHourComplete && !timeMinuteComplete) {
                        // 12-hour with minutes: for 3:07 this plays twoDigitArray[7] and sets only
                        // timeMinuteComplete2, leaving timeReportComplete false so the AM/PM step
                        // still runs.
                        timeMinuteComplete = true
                        mpVoice = MediaPlayer.create(context, twoDigitArray[mmStr.toInt()])
                        mpVoice.start()
                        mpVoice.setOnCompletionListener { mp2: MediaPlayer ->
                            mp2.stop()
                            mp2.reset()
                            mp2.release()
                            timeMinuteComplete2 = true
                        }
                    } else if (mmStr != "00" && time24 && timeHourComplete && !timeMinuteComplete) {
                        // 24-hour with minutes: no AM/PM follows, so the minute clip's listener
                        // completes the time report; 15:42 plays hundredArray[15] then
                        // twoDigitArray[42].
                        timeMinuteComplete = true
                        mpVoice = MediaPlayer.create(context, twoDigitArray[mmStr.toInt()])
                        mpVoice.start()
                        mpVoice.setOnCompletionListener { mp2: MediaPlayer ->
                            mp2.stop()
                            mp2.reset()
                            mp2.release()
                            timeMinuteComplete2 = true
                            timeReportComplete = true
                        }
                    } else if (mmStr == "00" && time24 && timeHourComplete && !timeMinuteComplete) {
                        // Full hour on a 24 hour clock
                        timeMinuteComplete = true
                        // Example: 15:00 plays hundredArray[15] and then this clip.
                        mpVoice = MediaPlayer.create(context, R.raw.hundred_hours)
                        mpVoice.start()
                        mpVoice.setOnCompletionListener { mp2: MediaPlayer ->
                            mp2.stop()
                            mp2.reset()
                            mp2.release()
                            timeMinuteComplete2 = true
                            timeReportComplete = true
                        }
                    } else if (mmStr == "00" && !time24) {
                        // Full hour on a 12 hour clock: no minute to say
                        timeMinuteComplete = true
                        // Both minute flags are set at once so the AM/PM step can start on the
                        // next draw; 3:00 PM plays hundredArray[3] then amPmArray[1].
                        timeMinuteComplete2 = true
                    }
                }
            }
        }
        if (reportNow) {
            // AM/PM step, reached on a later draw once timeMinuteComplete2 is set; hours24 from 12
            // to 23 picks amPmArray[1], from 0 to 11 amPmArray[0]. Its listener is what completes
            // a 12-hour time report.
            if (sharedPreferences.getBoolean("voiceReportsTime", false)
                && !timeReportComplete && timeHourComplete
                && timeMinuteComplete2 && !time24 && !amPmComplete
            ) {
                amPmComplete = true
                // Say AM or PM, but not on a 24 hour clock
                mpVoice = if (hours24 >= 12) {
                    MediaPlayer.create(context, amPmArray[1])
                } else {
                    MediaPlayer.create(context, amPmArray[0])
                }
                mpVoice.start()
                mpVoice.setOnCompletionListener { mp: MediaPlayer ->
                    mp.stop()
                    mp.reset()
                    mp.release()
                    timeReportComplete = true
                }
            }
        }
        // The date report starts only after the time report finishes, or at once when time reports
        // are off; each part below starts on a later draw after the previous clip's listener sets
        // its matching 2 flag.
        if (reportNow &&
            sharedPreferences.getBoolean("voiceReportsDate", false)
            && (timeReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsTime", false
            ))
            && !dateReportComplete && (hourly && hourlyComplete2 || !hourly)
        ) {
            // Say day of the week
            if (!dayOfWeekComplete) {
                dayOfWeekComplete = true
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday maps to index 0
                // and Saturday to 6.
                mpVoice = MediaPlayer.create(
                    context, dayOfWeekArray[c[Calendar.DAY_OF_WEEK] - 1]
                )
                mpVoice.start()
                mpVoice.setOnCompletionListener { mp: MediaPlayer ->
                    mp.stop()
                    mp.reset()
                    mp.release()
                    dayOfWeekComplete2 = true
                }
            }

            if (dayOfWeekComplete2 && !dateComplete) {
                // Say (ordinal) date
                dateComplete = true
                // DAY_OF_MONTH is 1-based, so the 1st uses index 0 and the 31st index 30.
                mpVoice = MediaPlayer.create(context, dateArray[c[Calendar.DAY_OF_MONTH] - 1])
                mpVoice.start()
                mpVoice.setOnCompletionListener { mp: MediaPlayer ->
                    mp.stop()
                    mp.reset()
                    mp.release()
                    dateComplete2 = true
                }
            }

            if (dateComplete2 && !monthComplete) {
                // Say month, as a word
                monthComplete = true
                // MONTH is already 0-based, with January as 0, so it indexes monthArray directly.
                mpVoice = MediaPlayer.create(
                    context, monthArray[c[Calendar.MONTH]]
                )
                mpVoice.start()
                mpVoice.setOnCompletionListener { mp: MediaPlayer ->
                    mp.stop()
                    mp.reset()
                    mp.release()
                    monthComplete2 = true
                }
            }

            if (monthComplete2 && !year1Complete) {
                // Say first part of the year
                year1Complete = true
                // The year is spoken as two two-digit numbers: for 2140 the first two characters
                // give 21 here and characters 2 and 3 give 40 in the listener. Both subSequence
                // calls need a year string of at least four characters.
                var t = c[Calendar.YEAR]
                t = t.toString().subSequence(0, 2).toString()
                    .toInt() // Take first two digits of 4 digit year
                mpVoice = MediaPlayer.create(context, twoDigitArray[t])
                mpVoice.start()
                mpVoice.setOnCompletionListener { mp: MediaPlayer ->
                    mp.stop()
                    mp.reset()
                    mp.release()
                    year1Complete2 = true
                    // The second half starts straight from the first half's listener and rereads
                    // the c field at that moment; its own listener marks the whole date report
                    // complete.
                    if (year1Complete2 && !year2Complete) {
                        // Complete with the second part of the year
                        year2Complete = true
                        val t = c[Calendar.YEAR]
                            .toString().subSequence(2, 4)
                            .toString().toInt()
                        mpVoice = MediaPlayer.create(context, twoDigitArray[t])
                        mpVoice.start()
                        mpVoice.setOnCompletionListener { mp2: MediaPlayer ->
                            mp2.stop()
                            mp2.reset()
                            mp2.release()
                            year2Complete2 = true
                            dateReportComplete = true
                        }
                    }
                }
            }
        }

        if (reportNow
            && sharedPreferences.getBoolean("voiceReportsMoonPhase", false)
            && (hourly && hourlyComplete2 || !hourly)
            && (timeReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsTime", false
            ))
            && (dateReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsDate", false
            ))
            && (!moonPhaseReportComplete && !moonPhaseComplete)
        ) {
            // Say phase of the moon

            moonPhaseComplete = true
            // Moon phase comes after time and date, each either finished or switched off;
            // currentMoonPhase is used directly as an index into moonPhaseArray.
            mpVoice = MediaPlayer.create(
                context, moonPhaseArray[currentMoonPhase]
            )
            mpVoice.start()
            mpVoice.setOnCompletionListener { mp: MediaPlayer ->
                mp.stop()
                mp.reset()
                mp.release()
                moonPhaseComplete2 = true
                moonPhaseReportComplete = true
            }
        }
        if (reportNow
            && sharedPreferences.getBoolean("voiceReportsBatteryLevel", false)
            && (hourly && hourlyComplete2 || !hourly)
            && (timeReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsTime", false
            ))
            && (dateReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsDate", false
            ))
            && (moonPhaseReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsMoonPhase", false
            ))
            && (!batteryLevelReportComplete
                    && !batteryAtComplete)
        ) {
            // Say "battery at"

            batteryAtComplete = true
            // The battery report waits for every earlier report kind that is enabled, then chains
            // three clips through nested listeners: the battery_at clip, the level, and the
            // percent clip.
            mpVoice = MediaPlayer.create(context, R.raw.battery_at)
            mpVoice.start()
            mpVoice.setOnCompletionListener { mp: MediaPlayer ->
                mp.stop()
                mp.reset()
                mp.release()
                batteryAtComplete2 = true
                if (batteryAtComplete2 && !batteryLevelComplete) {
                    // Say battery level
                    batteryLevelComplete = true
                    // currentBatteryLevel indexes hundredArray directly, so a level of 73 plays
                    // hundredArray[73]; the level must be a valid index there.
                    mpVoice = MediaPlayer.create(
                        context, hundredArray[currentBatteryLevel]
                    )
                    mpVoice.start()
                    mpVoice.setOnCompletionListener { mp2: MediaPlayer ->
                        mp2.stop()
                        mp2.reset()
                        mp2.release()
                        batteryLevelComplete2 = true
                        if (batteryLevelComplete2 && !percentComplete) {
                            // Say percent
                            percentComplete = true
                            mpVoice = MediaPlayer.create(
                                context, R.raw.percent
                            )
                            mpVoice.start()
                            mpVoice.setOnCompletionListener { mp3: MediaPlayer ->
                                mp3.stop()
                                mp3.reset()
                                mp3.release()
                                percentComplete2 = true
                                // Only this innermost listener marks the battery report done.
                                batteryLevelReportComplete = true
                            }
                        }
                    }
                }
            }
        }
        // Reset step: passes once every enabled kind is done, and passes on every draw while all
        // four kinds are off. In that case an hourly trigger yields only its beep, because the
        // beep starts earlier in the same draw before reportNow is cleared; the beep's listener
        // later sets hourlyComplete2 again, and the next hourly trigger clears it.
        if ((timeReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsTime", false
            ))
            && (dateReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsDate", false
            ))
            && (moonPhaseReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsMoonPhase", false
            ))
            && (batteryLevelReportComplete || !sharedPreferences.getBoolean(
                "voiceReportsBatteryLevel", false
            ))
        ) {
            // All flags are cleared together, including a pending tap, so the next trigger starts
            // every report from its first clip.
            reportNow = false
            timeHourComplete = false
            timeMinuteComplete = false
            timeMinuteComplete2 = false
            amPmComplete = false
            hourlyComplete = false
            hourlyComplete2 = false
            timeReportComplete = false
            dayOfWeekComplete = false
            dayOfWeekComplete2 = false
            dateComplete = false
            dateComplete2 = false
            monthComplete = false
            monthComplete2 = false
            year1Complete = false
            year1Complete2 = false
            year2Complete = false
            year2Complete2 = false
            dateReportComplete = false
            moonPhaseComplete = false
            moonPhaseComplete2 = false
            moonPhaseReportComplete = false
            batteryAtComplete = false
            batteryAtComplete2 = false
            batteryLevelComplete = false
            batteryLevelComplete2 = false
            percentComplete = false
            percentComplete2 = false
            batteryLevelReportComplete = false
            tapAdHocReport = false
        }

        // Have an AM or PM indicator
        if (!time24) {
            // The AM/PM bitmap shows only in 12-hour mode; hours24 from 12 to 23 draws pm in the
            // lower slot, from 0 to 11 am in the upper slot.
            if (hours24 >= 12) { // Determine if AM or PM
                canvas.drawBitmap(pm, null, dstPm, null)
            } else {
                canvas.drawBitmap(am, null, dstAm, null)
            }
        }

        // Calling invalidate inside onDraw requests another draw right away, so onDraw keeps
        // running at the display's frame rate; that rate lets a draw land inside the 51 ms report
        // windows and keeps the colon in step. The delayed post requests another draw after 500
        // ms.
        this.postInvalidateDelayed(500)
        this.invalidate()
    }

    /**
     * Called on the first draw and again on every draw, so preference changes show up on the next
     * frame without any change listener.
     */
    private fun loadSavedPreferences() {
        styleOption = sharedPreferences.getInt("styleOption", 0)

        // time24 defaults to true when the device language is in time24Languages and to false
        // otherwise; a saved value takes precedence either way.
        time24 = if (time24Languages.contains(Locale.getDefault().language)) {
            sharedPreferences.getBoolean("time24", true)
        } else {
            sharedPreferences.getBoolean("time24", false)
        }

        blinkingDots = sharedPreferences.getBoolean("blinkingDots", true)
    }

    /**
     * Maps one slot name to its rectangle and draws the bitmap for that digit, with hours and
     * minutes sharing hmArray and seconds using ssArray. The digit string goes through toInt, so
     * it must be one digit from 0 to 9, or empty for h1 only; an unknown slot name draws nothing.
     */
    private fun updateClock(canvas: Canvas, pos: String, value: String) {
        when (pos) {
            "h1" -> {
                // An empty h1 leaves the tens position blank for single-digit 12-hour times rather
                // than drawing a 0.
                if (value.isNotEmpty()) {
                    canvas.drawBitmap(
                        hmArray[value.toInt()],
                        null, dstH1, null
                    )
                }
            }
            "h2" ->
                canvas.drawBitmap(
                    hmArray[value.toInt()],
                    null, dstH2, null
                )
            "m1" -> canvas.drawBitmap(
                hmArray[value.toInt()],
                null, dstM1, null
            )
            "m2" ->
                canvas.drawBitmap(
                    hmArray[value.toInt()],
                    null, dstM2, null
                )
            "s1" ->
                canvas.drawBitmap(
                    ssArray[value.toInt()],
                    null, dstS1, null
                )
            "s2" -> {
                canvas.drawBitmap(
                    ssArray[value.toInt()],
                    null, dstS2, null
                )
            }
            "colon" -> {
                // On the off half-second the colon is simply not drawn in this frame.
                if (blink) {
                    canvas.drawBitmap(hmColon, null, dstColon, null)
                }
            }
        }
    }

    /**
     * Replaces the size chosen by super.onMeasure with one from the companion scaleFactor:
     * portrait is 1.3 times the 918 by 297 design and landscape 2 times it, so both keep its
     * shape. With scaleFactor 1, portrait gives 1193 by 386 after rounding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setMeasuredDimension((1193.4f * scaleFactor).roundToInt(), (386.1f * scaleFactor).roundToInt())
        } else {
            setMeasuredDimension((1836.0f * scaleFactor).roundToInt(), (594.0f * scaleFactor).roundToInt())
        }
    }
}
