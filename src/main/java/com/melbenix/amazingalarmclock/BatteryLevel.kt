/*
 * Custom View that draws the device's battery charge: a scaled battery outline bitmap, a fill
 * bitmap stretched horizontally in proportion to the charge, and optionally the percentage as
 * text. The first onDraw does the lazy setup, because width is only known after layout. That setup
 * reads the style preference, chooses the text color or gradient, and derives the scale and text
 * position from the static MainActivity.battery bitmap. Every draw after that re-reads the
 * capacity from BatteryManager, publishes it to MainActivity.currentBatteryLevel and schedules
 * another redraw. onMeasure sizes the view from MainActivity.scaleFactor.
 */
package com.melbenix.amazingalarmclock

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.BatteryManager
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager
import kotlin.math.roundToInt

class BatteryLevel : View {
    /**
     * Ratio of view width to outline bitmap width, so the bitmap spans the view's width; for
     * example, a 240px view and a 120px bitmap give 2.
     */
    private var scaleFactor = 0f
    private var batLevel = 0
    /**
     * Guards the one-time setup in onDraw. The lateinit fields below are assigned only there, so
     * nothing may use them before the first draw.
     */
    private var isInit = false
    private lateinit var matrix1: Matrix
    private var pxCtr = 0f
    private var pyPercent = 0f
    /**
     * Value of the styleOption preference: 0 and 1 select gradients, and 2 to 9 select solid
     * colors. Any other value leaves Paint's default color.
     */
    private var styleOption = 0
    private lateinit var mPaint: Paint
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var bm: BatteryManager

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        val pxCenter: Float
        if (!isInit) {
            pxCenter = width.toFloat() / 2
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            loadSavedPreferences()
            bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            mPaint = Paint()
            mPaint.style = Paint.Style.FILL
            mPaint.isAntiAlias = true
            mPaint.typeface = ResourcesCompat.getFont(context, R.font.ds_digit)
            // Text size is half the view width; for example, a 360px view gives 180px text.
            mPaint.textSize = pxCenter
            mPaint.textAlign = Paint.Align.CENTER
            matrix1 = Matrix()
            when (styleOption) {
                0 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.gold)
                    // The shader supplies the text colors instead of the solid color. With null
                    // positions the five colors are spaced evenly along a diagonal from the
                    // top-left to (width, textSize), and the end colors are clamped beyond it.
                    mPaint.shader = LinearGradient(
                        0f, 0f, width.toFloat(), mPaint.textSize,
                        intArrayOf(
                            ContextCompat.getColor(context, R.color.gold),
                            ContextCompat.getColor(context, R.color.gold2),
                            ContextCompat.getColor(context, R.color.gold3),
                            ContextCompat.getColor(context, R.color.gold4),
                            ContextCompat.getColor(context, R.color.gold5)
                        ),
                        null, Shader.TileMode.CLAMP
                    )
                }
                1 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.white)
                    mPaint.shader = LinearGradient(
                        0f, 0f, width.toFloat(), mPaint.textSize,
                        intArrayOf(
                            ContextCompat.getColor(context, R.color.red),
                            ContextCompat.getColor(context, R.color.orange),
                            ContextCompat.getColor(context, R.color.yellow),
                            ContextCompat.getColor(context, R.color.green),
                            ContextCompat.getColor(context, R.color.blue),
                            ContextCompat.getColor(context, R.color.indigo),
                            ContextCompat.getColor(context, R.color.violet)
                        ),
                        null, Shader.TileMode.CLAMP
                    )
                }
                2 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.red)
                }
                3 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.orange)
                }
                4 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.yellow)
                }
                5 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.green)
                }
                6 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.blue)
                }
                7 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.violet)
                }
                8 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.pink)
                }
                9 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.white)
                }
            }

            // MainActivity.battery must already be loaded before the first draw, since its width
            // sets the scale.
            scaleFactor = width.toFloat() / MainActivity.battery.width
            pxCtr = pxCenter
            // The text baseline sits at twice the scaled bitmap height, below the image. For
            // example, a bitmap height of 50 with scale 2 puts it at y = 200.
            pyPercent = MainActivity.battery.height * scaleFactor * 2f
            isInit = true
        }
        loadSavedPreferences()
        // Fully transparent, so the previous frame is cleared rather than painted over.
        canvas.drawColor(Color.TRANSPARENT)
        matrix1.reset()
        // Scales the outline uniformly about the top-left origin.
        matrix1.setScale(scaleFactor, scaleFactor, 0f, 0f)
        canvas.drawBitmap(MainActivity.battery, matrix1, mPaint)
        batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Publishes each reading through a static field on MainActivity.
        MainActivity.currentBatteryLevel = batLevel
        // Only the x scale is multiplied by the charged fraction, so the fill shrinks from the
        // right. At 40% with scaleFactor 2 it is drawn at 0.8 horizontally and 2 vertically.
        matrix1.setScale(batLevel / 100f * scaleFactor, scaleFactor, 0f, 0f)
        canvas.drawBitmap(MainActivity.batteryLevel, matrix1, mPaint)
        // The percentage is drawn unless the showPercentage preference is stored as false, since
        // the default is true.
        if (sharedPreferences.getBoolean("showPercentage", true)) {
            val percent = "$batLevel%"
            canvas.drawText(percent, pxCtr, pyPercent, mPaint)
        }
        // Schedules the next redraw in 5 seconds so that the capacity reading refreshes.
        postInvalidateDelayed(5000)
        invalidate()
    }

    /**
     * Uses sharedPreferences, which is assigned only in the first onDraw setup.
     */
    private fun loadSavedPreferences() {
        styleOption = sharedPreferences.getInt("styleOption", 0)
    }

    /**
     * Replaces the measured size with a square of 120 times MainActivity.scaleFactor in both
     * orientations, ignoring the specs passed to super. For example, a scaleFactor of 1.5 gives
     * 180 by 180 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setMeasuredDimension(
                (MainActivity.scaleFactor * 120.0f).roundToInt(),
                (MainActivity.scaleFactor * 120.0f).roundToInt()
            )
        } else {
            setMeasuredDimension(
                (MainActivity.scaleFactor * 120f).roundToInt(), (MainActivity.scaleFactor * 120f
                ).roundToInt()
            )
        }
    }
}
