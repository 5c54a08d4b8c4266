package com.melbenix.amazingalarmclock

import org.junit.Assert.assertEquals
import org.junit.Test

class MoonCalculationTest {

    @Test
    fun phasesOfKnownDates() {
        val calculation = MoonCalculation()
        assertEquals(0, calculation.moonPhase(2000, 1, 6)) // new moon
        assertEquals(2, calculation.moonPhase(2024, 1, 18)) // first quarter
        assertEquals(6, calculation.moonPhase(2024, 2, 2)) // third quarter
        // after February of a leap year
        assertEquals(0, calculation.moonPhase(2024, 3, 10)) // new moon
        assertEquals(4, calculation.moonPhase(2024, 3, 25)) // full moon
    }
}
