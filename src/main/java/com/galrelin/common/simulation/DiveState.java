/*
 * Holds one simulated dive tick as plain mutable state: one float per DiveValue, the set of raised
 * alarms, a deco flag and the tick number. Nothing is derived or checked here; whatever runs the
 * simulation sets every field.
 */
package com.galrelin.common.simulation;

import java.util.EnumSet;

/**
 * The state of a simulated dive at one tick: its values, active alarms and deco status.
 */
public class DiveState
{
    /**
     * Indexed by ordinal and sized once from the enum, so every value starts at 0.
     */
    private final float[] values = new float[DiveValue.values().length];
    private final EnumSet<DiveAlarm> alarms = EnumSet.noneOf(DiveAlarm.class);
    private boolean inDeco;
    private int tick;

    public float getValue(DiveValue value)
    {
        return values[value.ordinal()];
    }

    public void setValue(DiveValue value, float v)
    {
        values[value.ordinal()] = v;
    }

    public boolean hasAlarm(DiveAlarm alarm)
    {
        return alarms.contains(alarm);
    }

    public void setAlarm(DiveAlarm alarm, boolean on)
    {
        // Adding an alarm that is already on, or removing one that is already off, changes
        // nothing.
        if (on) alarms.add(alarm);
        else alarms.remove(alarm);
    }

    public boolean isInDeco()
    {
        return inDeco;
    }

    public void setInDeco(boolean inDeco)
    {
        this.inDeco = inDeco;
    }

    public int getTick()
    {
        return tick;
    }

    public void setTick(int tick)
    {
        this.tick = tick;
    }
}
