/*
 * Names the alarm conditions a dive state can raise; several can be on at once in DiveState's set.
 */
package com.galrelin.common.simulation;

public enum DiveAlarm
{
    FastAscent,
    LowAirTime,
    CNSLimit,
    DecoViolation,
    DecoEntry,
    SafetyStop,
    PPO2Violation
}
