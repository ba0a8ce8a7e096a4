/*
 * Value holder for one sample, built with all three values at once; its fields stay public and
 * writable afterwards.
 */
package com.galrelin.common.bluebuddy.data;

/** One recorded sample: seconds from the start, pressure (0.1 mbar) and temperature. */
public class DiveSample {
    public int time;
    public int pressure;
    public float temperature;

    public DiveSample(int time, int pressure, float temperature) {
        this.time = time;
        this.pressure = pressure;
        this.temperature = temperature;
    }
}
