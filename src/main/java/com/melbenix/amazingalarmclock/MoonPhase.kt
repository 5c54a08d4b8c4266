/*
 * Draws today's moon phase as a bitmap, scaled to fill this view's width. On every draw it reads
 * the date, asks MoonCalculation for a phase index, publishes that index to
 * MainActivity.currentMoonPhase, and picks the matching bitmap from MainActivity.moonPhases. When
 * the saved "hemisphere" preference is not 1, the image is rotated half a turn for the southern
 * sky. The view keeps scheduling its own redraws, so the phase updates when the date changes.
 */
package com.melbenix.amazingalarmclock

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.preference.PreferenceManager
import java.util.Calendar
import kotlin.math.roundToInt

class MoonPhase : View {
    lateinit var c: Calendar
    private var isInit = false
    private var styleOption = 0
    private var year = 0
    private var month = 0
    private var date = 0
    private var curMoonPhase = 0
    private lateinit var sharedPreferences: SharedPreferences
    private var hemisphere = 1
    private lateinit var mPaint: Paint
    private var scaleFactor = 0f

    private lateinit var matrix1: Matrix

    private lateinit var mCalc: MoonCalculation

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    )

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * On the first draw it sets up preferences, paint, matrix and calculator, because width is
     * only known once layout has run. Later draws reuse them.
     */
    override fun onDraw(canvas: Canvas) {
        if (!isInit) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            loadSavedPreferences()
            // Maps bitmap pixels onto view pixels. For example, a 150 px view and a 100 px
            // moonPhase0 bitmap give 1.5. It assumes every phase bitmap has moonPhase0's width.
            scaleFactor = 1.0f * width / MainActivity.moonPhase0.width
            mPaint = Paint()
            mPaint.style = Paint.Style.FILL
            mPaint.isAntiAlias = true
            mPaint.color = Color.BLACK
            mPaint.setShadowLayer(3f, 2f, 2f, Color.GRAY)

            matrix1 = Matrix()

            mCalc = MoonCalculation()
            isInit = true
        }
        // Read again on every frame, so a change to the hemisphere setting shows on the next
        // redraw.
        loadSavedPreferences()
        canvas.drawColor(Color.TRANSPARENT)

        c = Calendar.getInstance()
        year = c[Calendar.YEAR]
        // Calendar.MONTH counts from zero, so January becomes 1 before it is passed to moonPhase.
        month = c[Calendar.MONTH] + 1
        date = c[Calendar.DAY_OF_MONTH]
        // The returned value is used directly as an index into MainActivity.moonPhases, so it must
        // fall within that array.
        curMoonPhase = mCalc.moonPhase(year, month, date)
        MainActivity.currentMoonPhase = curMoonPhase

        // *** SET NORTH HEMISPHERE ***
        matrix1.reset()
        matrix1.setScale(scaleFactor, scaleFactor, 0f, 0f)

        // *** CHANGE TO SOUTHERN HEMISPHERE: ROTATE THE IMAGE 180 DEGREES AROUND ITS CENTRE ***
        if (hemisphere != 1) {
            // Scale first, then move the scaled image's centre to the origin, turn it, and move it
            // back. For a 100x100 bitmap at scale 1.2, it spans (-60,-60) to (60,60), turns in
            // place and returns to (0,0) to (120,120).
            matrix1.reset()
            matrix1.setScale(scaleFactor, scaleFactor, 0f, 0f)
            matrix1.postTranslate(
                (-MainActivity.moonPhases[curMoonPhase].width * scaleFactor) / 2f,
                (-MainActivity.moonPhases[curMoonPhase].height * scaleFactor) / 2f
            )
            matrix1.postRotate(180f)
            matrix1.postTranslate(
                (MainActivity.moonPhases[curMoonPhase].width * scaleFactor) / 2f,
                (MainActivity.moonPhases[curMoonPhase].height * scaleFactor) / 2f
            )
        }
        //DRAW CURRENT MOON PHASE
        canvas.drawBitmap(
            MainActivity.moonPhases[curMoonPhase],
            matrix1, mPaint
        )
        // Asks for another frame one second on, so the date and phase are checked again.
        postInvalidateDelayed(1000)
        invalidate()
    }

    private fun loadSavedPreferences() {
        styleOption = sharedPreferences.getInt("styleOption", 0)
        hemisphere = sharedPreferences.getInt("hemisphere", 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // *** SET THE SIZE OF THE VIEW ***
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Both orientations give a square of 120 units times MainActivity.scaleFactor. For
            // example, a factor of 1.5 gives 180x180 px.
            setMeasuredDimension(
                (120 * MainActivity.scaleFactor).roundToInt(),
                (120 * MainActivity.scaleFactor).roundToInt()
            )
        } else {     //LANDSCAPE
            setMeasuredDimension(
                (120 * MainActivity.scaleFactor).roundToInt(),
                (120 * MainActivity.scaleFactor).roundToInt()
            )
        }
    }
}
