package com.melbenix.amazingalarmclock

class MoonCalculation {
    /**
     * Days before each month minus one, which makes n zero-based. For example, 1 March in a leap
     * year gives 58 + 1 + 1 = 60.
     */
    private val dayYear = intArrayOf(-1, -1, 30, 58, 89, 119, 150, 180, 211, 242, 272, 303, 333)
    private fun isLeapYearP(year: Int): Boolean {
        return year % 4 == 0 && (year % 400 == 0 || year % 100 != 0)
    }

    // returns the moon phase of the given date as a value from 0 to 7
    fun moonPhase(year: Int, month: Int, day: Int): Int {
        var n: Int
        val mon = if ( month >=0 && month<=12 ) month else 0
        n = dayYear[mon] + day
        if (mon > 2 && isLeapYearP(year)) {
            n++
        }
        val century: Int = year / 100 + 1
        val goldenNumber: Int = year % 19 + 1
        val lunarCorrection = (century * 8 + 5) / 25
        val solarCorrection = century * 3 / 4
        var epact = goldenNumber * 11 + 20
        epact += lunarCorrection - 5 - (solarCorrection - 12)
        epact %= 30
        // Kotlin % can return a negative value, so epact is brought into 1..30.
        if (epact <= 0) epact += 30
        n += if ((epact == 25) && (goldenNumber > 11) || epact == 24) epact + 1 else epact
        // 176 / 22 = 8, which the mask wraps to 0.
        return (((n * 6 + 11) % 177) / 22) and 7 // and 7 means % 8
    }
}
