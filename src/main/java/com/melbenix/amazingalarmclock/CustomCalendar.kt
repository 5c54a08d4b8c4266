/*
 * Draws today's date as centered text on a custom view. In portrait it uses two lines (the
 * weekday, then "date month year"), and in landscape it uses one. The first onDraw builds the
 * Paint once: it scales the text size and baselines from the view's size, picks a font from the
 * default locale's language, and sets a gradient or solid color from the "styleOption" integer in
 * the default shared preferences. Every draw then reads the current Calendar, formats the strings
 * and schedules another redraw. onMeasure fixes the view size from MainActivity.scaleFactor, and
 * the layout figures computed in onDraw depend on that size.
 */
package com.melbenix.amazingalarmclock

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

class CustomCalendar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private lateinit var mPaint: Paint
    /**
     * Horizontal center and text baselines in pixels, set on the first draw; pyDate is only
     * assigned and used in portrait.
     */
    private var pxCtr = 0F
    private var pyDay = 0F
    private var pyDate = 0F
    private var isInit = false // the paint and font are set up only once, on the first draw
    private var styleOption = 0
    private lateinit var dayOfWeek: String
    private lateinit var month: String
    private var date = 0
    private var year = 0
    private lateinit var c: Calendar
    private lateinit var sharedPreferences: SharedPreferences


    override fun onDraw(canvas: Canvas) {

        if ( !isInit ) {
            mPaint = Paint()
            // The layout is designed against a 1080 by 190 reference size, so each factor says how
            // far the real view differs from it.
            val scaleX = 1f * this.width / 1080F
            val scaleY = 1f * this.height / 190F
            val scale: Float
            var fixSize = if ( resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT )
                150F
            else
                100F

            // in portrait the date is drawn on a second line below the day of week
            if ( resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT ) {
                // Portrait takes the smaller factor so the text fits both ways; e.g. a 1080x380
                // view gives scaleX 1 and scaleY 2, so scale 1, text size 150, pyDay 120 and
                // pyDate 280.
                scale = scaleX.coerceAtMost(scaleY)
                fixSize = fixSize * scale
                pxCtr = this.width / 2F
                pyDay = (120F * scale)
                pyDate = pyDay + (160F * scale)
            }
            else {
                // Landscape scales by width only, so the height never shrinks the text; e.g. a
                // 540-wide view gives scale 0.5, text size 50 and pyDay 60.
                scale = scaleX
                fixSize = fixSize * scale
                pxCtr = this.width / 2F
                pyDay = (120F*scale)
            }
            mPaint.reset()
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = 4F
            mPaint.isAntiAlias = true
            mPaint.style = Paint.Style.FILL
            mPaint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.GRAY)

            mPaint.textAlign = Paint.Align.CENTER
            // The default locale's language is compared by exact string. Any language not in the
            // list gets the astronau font at full size, while listed ones get verdana at 70% of
            // it, e.g. 105 instead of 150.
            val verdanaRelatedLanguages = listOf("zh", "zh_cn", "zh_tw", "zh_hk", "zh-rTW", "zh-rHK", "ja") // use Verdana for Chinese and Japanese
            if ( Locale.getDefault().language !in verdanaRelatedLanguages ) {
                mPaint.typeface = ResourcesCompat.getFont(context, R.font.astronau)
                mPaint.textSize = fixSize
            }
            else {
                mPaint.typeface = ResourcesCompat.getFont(context, R.font.verdana)
                mPaint.textSize = fixSize * 0.7f
            }

            // loadSavedPreferences reads this handle, so it must be set first; it is set only
            // here, on the first draw.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            loadSavedPreferences()

            // The color is chosen only on this first pass. 0 gives a five-stop gold gradient, 1 a
            // seven-color rainbow and 2 to 9 solid colors; any other value keeps the color the
            // paint had after reset. Later preference changes update styleOption but do not
            // rebuild the paint.
            when (styleOption) {
                0 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.gold)
                    // With null positions the colors are spaced evenly along the line from the
                    // top-left corner to (width, textSize), and CLAMP extends the end colors past
                    // both ends.
                    mPaint.shader = LinearGradient(
                        0f,
                        0f,
                        this.width * 1.0F,
                        mPaint.textSize,
                        intArrayOf(
                            ContextCompat.getColor(context, R.color.gold),
                            ContextCompat.getColor(context, R.color.gold2),
                            ContextCompat.getColor(context, R.color.gold3),
                            ContextCompat.getColor(context, R.color.gold4),
                            ContextCompat.getColor(context, R.color.gold5)
                        ),
                        null,
                        Shader.TileMode.CLAMP
                    )
                }
                1 -> {
                    mPaint.color = ContextCompat.getColor(context, R.color.white)
                    mPaint.shader = LinearGradient(
                        0f,
                        0f,
                        this.width * 1.0F,
                        mPaint.textSize,
                        intArrayOf(
                            ContextCompat.getColor(context, R.color.red),
                            ContextCompat.getColor(context, R.color.orange),
                            ContextCompat.getColor(context, R.color.yellow),
                            ContextCompat.getColor(context, R.color.green),
                            ContextCompat.getColor(context, R.color.blue),
                            ContextCompat.getColor(context, R.color.indigo),
                            ContextCompat.getColor(context, R.color.violet)
                        ),
                        null,
                        Shader.TileMode.CLAMP
                    )
                }
                2 -> mPaint.color = ContextCompat.getColor(context, R.color.red)
                3 -> mPaint.color = ContextCompat.getColor(context, R.color.orange)
                4 -> mPaint.color = ContextCompat.getColor(context, R.color.yellow)
                5 -> mPaint.color = ContextCompat.getColor(context, R.color.green)
                6 -> mPaint.color = ContextCompat.getColor(context, R.color.blue)
                7 -> mPaint.color = ContextCompat.getColor(context, R.color.violet)
                8 -> mPaint.color = ContextCompat.getColor(context, R.color.pink)
                9 -> mPaint.color = ContextCompat.getColor(context, R.color.white)
            }
            isInit = true
        }
        loadSavedPreferences()

        c = Calendar.getInstance() // read the current date on every draw so it stays up to date
        date = c.get(Calendar.DATE)
        year = c.get(Calendar.YEAR)
        dayOfWeek = DateFormat.format("EEEE",c).toString()
        month = DateFormat.format("MMM",c).toString()
        // Month strings of the form M01 to M12 become English three-letter abbreviations; any
        // other result of the "MMM" format is kept as formatted.
        when (month) {
            "M01" -> month = "JAN"
            "M02" -> month = "FEB"
            "M03" -> month = "MAR"
            "M04" -> month = "APR"
            "M05" -> month = "MAY"
            "M06" -> month = "JUN"
            "M07" -> month = "JUL"
            "M08" -> month = "AUG"
            "M09" -> month = "SEP"
            "M10" -> month = "OCT"
            "M11" -> month = "NOV"
            "M12" -> month = "DEC"
        }

        // Portrait puts the weekday and "date month year" on separate baselines; landscape joins
        // them into one line at pyDay.
        if ( resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            val dayOfMonth = "$date $month $year"
            canvas.drawText(this.dayOfWeek, pxCtr, pyDay, mPaint)
            canvas.drawText(dayOfMonth, pxCtr, pyDate, mPaint)
        }
        else {
            val dayOfWeekMonth = "$dayOfWeek $date $month $year"
            canvas.drawText(dayOfWeekMonth, pxCtr, pyDay, mPaint)
        }
        postInvalidateDelayed(500) // redraw every 500 ms so the shown date stays current
        invalidate()
    }

    /**
     * Falls back to 0, the gold gradient, when "styleOption" was never saved.
     */
    private fun loadSavedPreferences() {
        styleOption = sharedPreferences.getInt("styleOption", 0)
    }

    /**
     * The parent's measure specs are replaced by a fixed size times MainActivity.scaleFactor; e.g.
     * scaleFactor 1.5 gives 1200x285 in portrait and 1500x188 in landscape, since roundToInt
     * rounds 187.5 up.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if ( resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            setMeasuredDimension( (800F * MainActivity.scaleFactor).roundToInt(), (190F * MainActivity.scaleFactor).roundToInt() )
        }
        else {
            setMeasuredDimension( (1000F * MainActivity.scaleFactor).roundToInt(), (125F * MainActivity.scaleFactor).roundToInt() )
        }
    }
}
