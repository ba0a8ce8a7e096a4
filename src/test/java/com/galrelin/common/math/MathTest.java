/*
 * Checks FloatUtils and Interpolator on worked values, and that each UnitConversion pair inverts
 * the other within float tolerance.
 */
package com.galrelin.common.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathTest
{
    @Test
    public void clampWithinAndLerp()
    {
        assertEquals(0f, FloatUtils.clamp(-3f, 0f, 10f), 0f);
        assertEquals(10f, FloatUtils.clamp(12f, 0f, 10f), 0f);
        assertEquals(4f, FloatUtils.clamp(4f, 0f, 10f), 0f);
        assertTrue(FloatUtils.isWithin(1f, 1.4f, 0.5f));
        // The bound is exclusive: a difference of exactly 0.5 is not within 0.5.
        assertFalse(FloatUtils.isWithin(1f, 1.5f, 0.5f));
        assertEquals(7.5f, Interpolator.lerp(5f, 10f, 0.5f), 0f);
        // t is not clamped: 10 + (20 - 10) * -1 gives 0, not 10.
        assertEquals(0f, Interpolator.lerp(10f, 20f, -1f), 0f);
    }

    @Test
    public void conversionsInvertEachOther()
    {
        assertEquals(30.48f, UnitConversion.feetToMeters(100f), 1e-4f);
        assertEquals(328.084, UnitConversion.metersToFeet(100.0), 1e-3);
        // Round trips get a looser tolerance than single conversions because the float factors do
        // not invert exactly.
        assertEquals(100f, UnitConversion.feetToMeters(UnitConversion.metersToFeet(100f)), 1e-3f);
        assertEquals(200f, UnitConversion.psiToBar(UnitConversion.barToPsi(200f)), 1e-3f);
        assertEquals(212f, UnitConversion.celsiusToFahrenheit(100f), 1e-4f);
        // -40 reads the same on both scales, so the conversion returns its input.
        assertEquals(-40f, UnitConversion.fahrenheitToCelsius(-40f), 1e-4f);
        assertEquals(80f, UnitConversion.poundsToKilograms(UnitConversion.kilogramsToPounds(80f)), 1e-3f);
        assertEquals(0.35314668f, UnitConversion.litersToCubicFeet(10f), 1e-6f);
    }
}
