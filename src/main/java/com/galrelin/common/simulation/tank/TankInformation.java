/*
 * Mutable record of one dive's tank: the oxygen fraction starts at 0.21, pressure and volume start
 * at 0, and the type starts as null.
 */
package com.galrelin.common.simulation.tank;

/** The tank of one dive: type, volume, end pressure and oxygen fraction. */
public class TankInformation {
    public float endPressure;
    public float volume;
    public float fraction = 0.21f;
    private TankType type;

    public TankType getType() {
        return type;
    }

    public void setType(TankType type) {
        this.type = type;
    }
}
