/*
 * Draws a progress bar for a timed nature-sound session and also runs that session, coordinating
 * through static flags and players held in MainActivity. Two MediaPlayers on the same track take
 * turns: nsTimer ends 115 ms before the first player finishes and starts the second player and
 * nsTimer2, which does the same in reverse, so the loop keeps going. nsMainTimer counts down the
 * whole session, feeds the bar through nsCurrentProgressLevel, and sets nsPlayComplete when it
 * ends. Each redraw polls nsPlayNow, nsStop and nsPlayComplete to start, advance or tear down the
 * session, so these flags only take effect while this view keeps redrawing.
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
import android.os.BatteryManager
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager
import kotlin.math.roundToInt

class NatureSounds : View {
    lateinit var sharedPreferences: SharedPreferences
    private var isInit = false
    private var styleOption = 0
    private var scaleFactor = 0f
    private var nsProgressLevel = 0f
    private var mWidth = 0
    private lateinit var mPaint: Paint
    private lateinit var matrix1: Matrix
    private lateinit var matrix2: Matrix
    private var pxCtr = 0f
    private var pyPercent = 0f
    private lateinit var bm: BatteryManager

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * The first draw builds the players, timers, paint and matrices once. This skips building
     * players and timers if a session already started under another view.
     */
    override fun onDraw(canvas: Canvas) {
        if (!isInit) {
            mWidth = width
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            loadSavedPreferences()
            // *** START MEDIA.PLAYER/TIMER ***
            if (!MainActivity.nsPlayStarted) {
                MainActivity.mpNatureSounds = MediaPlayer.create(
                    context,
                    MainActivity.natureSoundsArray[sharedPreferences.getInt("NsTrack", 1) - 1]
                )
                MainActivity.mpNatureSounds2 = MediaPlayer.create(
                    context,
                    MainActivity.natureSoundsArray[sharedPreferences.getInt("NsTrack", 1) - 1]
                )
                // Session length is NsDuration minutes in ms, for example 5 gives 300000, with a
                // tick every 10 ms. The ticks store the time left for the bar.
                MainActivity.nsMainTimer = object : CountDownTimer(
                    sharedPreferences.getInt(
                        "NsDuration", 5
                    ) * 60 * 1000L, 10
                ) {
                    override fun onTick(currentLevel: Long) {
                        MainActivity.nsCurrentProgressLevel = currentLevel
                    }

                    override fun onFinish() {
                        MainActivity.nsPlayComplete = true
                    }
                }

                // Fires 115 ms before the first player's track ends. For a 60000 ms track it fires
                // at 59885 ms. Its length is fixed from the init-time player's duration.
                MainActivity.nsTimer = object : CountDownTimer(
                    MainActivity.mpNatureSounds.duration.toLong() - 115, 10
                ) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        // These read MainActivity's fields when the timer fires, so they start
                        // whichever players are stored there at that moment, including ones
                        // recreated when play begins.
                        MainActivity.mpNatureSounds2.start()
                        MainActivity.nsTimer2.start()
                    }
                }
                MainActivity.nsTimer2 = object : CountDownTimer(
                    MainActivity.mpNatureSounds2.duration
                        .toLong() - 115, 10
                ) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        MainActivity.mpNatureSounds.start()
                        MainActivity.nsTimer.start()
                    }
                }
            }
            bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            mPaint = Paint()
            mPaint.style = Paint.Style.FILL
            mPaint.isAntiAlias = true
            mPaint.typeface = ResourcesCompat.getFont(context, R.font.ds_digit)
            mPaint.textSize = 38f
            mPaint.textAlign = Paint.Align.CENTER
            matrix1 = Matrix()
            matrix2 = Matrix()
            // View pixels per progress-bar bitmap pixel. All three bar bitmaps are drawn with it.
            scaleFactor = 1.0f * mWidth / MainActivity.mpProgressBar.width
            pxCtr = mWidth / 2f
            pyPercent =
                (MainActivity.mpProgressBar.height + 320f) * scaleFactor
            // Clears any time left over from an earlier session, so the bar starts empty.
            MainActivity.nsCurrentProgressLevel = 0
            isInit = true
        }
        loadSavedPreferences()
        canvas.drawColor(Color.TRANSPARENT)

        // *** START MEDIA.PLAYER/TIMER ***
        if (MainActivity.nsPlayNow && !MainActivity.nsPlayStarted) {
            // Set before anything else, so later frames skip this block while the session runs.
            MainActivity.nsPlayStarted = true
            // Created anew because a stop releases the previous players. The idle pair made at
            // init is released here, before it is replaced.
            MainActivity.mpNatureSounds.release()
            MainActivity.mpNatureSounds2.release()
            MainActivity.mpNatureSounds = MediaPlayer.create(
                context,
                MainActivity.natureSoundsArray[sharedPreferences.getInt("NsTrack", 1) - 1]
            )
            MainActivity.mpNatureSounds2 = MediaPlayer.create(
                context,
                MainActivity.natureSoundsArray[sharedPreferences.getInt("NsTrack", 1) - 1]
            )
            // Only the first player starts here. nsTimer hands over to the second one near the end
            // of the track.
            MainActivity.mpNatureSounds.start()
            MainActivity.nsTimer.start()
            MainActivity.nsMainTimer.start()
        }

        // **** UPDATE PROGRESS LEVELS FOR PROGRESS BAR ***
        if (!MainActivity.nsPlayComplete) {
            if (MainActivity.nsPlayNow && MainActivity.nsPlayStarted) {
                // Fraction of the session elapsed. With 5 minutes and 180000 ms left: 1 -
                // 180000/300000 = 0.4.
                nsProgressLevel = 1 - MainActivity.nsCurrentProgressLevel * 1f / (sharedPreferences
                    .getInt("NsDuration", 5) * 60 * 1000f)
                // setScale replaces the whole matrix, so the translation from the previous frame
                // does not add up.
                matrix1.setScale(scaleFactor, scaleFactor, 0f, 0f)
                matrix2.setScale(scaleFactor, scaleFactor, 0f, 0f)
                // Drawn in order: level, then the overlay shifted right by the elapsed fraction of
                // the view width, then the bar frame on top.
                canvas.drawBitmap(MainActivity.mpProgressBarLevel, matrix1, null)
                matrix2.postTranslate(nsProgressLevel * mWidth, 0f)
                canvas.drawBitmap(MainActivity.mpProgressOverlay, matrix2, null)
                canvas.drawBitmap(MainActivity.mpProgressBar, matrix1, null)
            }
        }

        // **** MEDIA.PLAYER is STOPPED/RESET or COMPLETE ****
        if ((MainActivity.nsPlayStarted && MainActivity.nsStop) || MainActivity.nsPlayComplete) {
            MainActivity.mpNatureSounds.release()
            MainActivity.mpNatureSounds2.release()
            MainActivity.nsTimer.cancel()
            MainActivity.nsTimer2.cancel()
            MainActivity.nsMainTimer.cancel()
            MainActivity.nsPlayNow = false
            MainActivity.nsStop = false
            MainActivity.nsPlayStarted = false
            MainActivity.nsPlayComplete = false
            nsProgressLevel = 0f // Progress level
            MainActivity.nsCurrentProgressLevel = 0
            matrix1.reset()
            matrix2.reset()
        }

        postInvalidateDelayed(500)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // An idle pair goes with its view, since a new view makes its own at init. A playing
        // session keeps its players.
        if (isInit && !MainActivity.nsPlayStarted) {
            // isInit guards the lateinit fields and means this view's init ran.
            MainActivity.mpNatureSounds.release()
            MainActivity.mpNatureSounds2.release()
        }
    }

    private fun loadSavedPreferences() {
        styleOption = sharedPreferences.getInt("styleOption", 0)

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Loaded here as well because measuring can happen before the first draw's init, and the
        // landscape branch reads clockType.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // *** SET THE SIZE OF THE VIEW ***
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Units are scaled by MainActivity.scaleFactor. At 1.0 this is 782x89 px.
            setMeasuredDimension(
                (782 *MainActivity.scaleFactor).roundToInt(),
                (89 * MainActivity.scaleFactor).roundToInt()
            )
        } else { // **** ORIENTATION_LANDSCAPE ***
            // In landscape, clockType 2 gets a narrower 600 by 68.3 unit bar. The other types keep
            // the portrait size.
            if (sharedPreferences.getInt("clockType", 1) == 2) {
                setMeasuredDimension(
                    (600 * MainActivity.scaleFactor).roundToInt(),
                    (68.3f * MainActivity.scaleFactor).roundToInt()
                )
            } else {
                setMeasuredDimension(
                    (782 * MainActivity.scaleFactor).roundToInt(),
                    (89 * MainActivity.scaleFactor).roundToInt()
                )
            }
        }
    }
}
