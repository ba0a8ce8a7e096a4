/*
 * lerp returns from at a=0 and to at a=1; a outside that range extrapolates, so lerp(0, 10, 1.5f)
 * is 15.
 */
package com.galrelin.common.math;

public class Interpolator
{
	static public float lerp(float from, float to, float a)
	{
		return from + (to - from) * a;
	}
}
