/*
 * clamp limits x to the range min to max, checking min first; isWithin is strict, so isWithin(1f,
 * 1.5f, 0.5f) is false.
 */
package com.galrelin.common.math;

public class FloatUtils
{	
	static public float clamp(float x, float min, float max)
	{
		if (x < min)
			return min;
		else if (x > max)
			return max;
		else
			return x;
	}
	
	static public boolean isWithin(float a, float b, float range)
	{
		float diff = Math.abs(a - b);
		return diff < range;
	}
}
