/*
 * Plain multiply-or-offset converters between metric and imperial units, with no range checks. The
 * double and float metersToFeet use differently rounded factors, so their results can differ
 * slightly.
 */
package com.galrelin.common.math;

public class UnitConversion
{
	static public double metersToFeet(double value)
	{
		return value * 3.2808399;
	}
	
	static public float metersToFeet(float value)
	{
		return value * 3.28084f;
	}

	static public float feetToMeters(float value)
	{
		return value * 0.3048f;
	}
	
	static public float barToPsi(float value)
	{
		return value * 14.503774f;
	}

	static public float psiToBar(float value)
	{
		return value * 0.068947576f;
	}

	static public float litersToCubicFeet( float litres )
	{
		return litres * 0.035314668f;
	}
	
	static public float fahrenheitToCelsius(float value)
	{
		// Subtracts the offset before scaling: 212°F gives 180 × 0.5555556, about 100°C.
		return (value - 32.0f) * 0.5555556f;
	}

	static public float celsiusToFahrenheit(float value)
	{
		// Scales before adding the offset, the inverse of fahrenheitToCelsius: 100°C gives 212°F.
		return value * 1.8f + 32.0f;
	}
	
	static public float kilogramsToPounds(float value)
	{
		return value * 2.2046225f;
	}
	
	static public float poundsToKilograms(float value)
	{
		return value * 0.45359236f;
	}
}
