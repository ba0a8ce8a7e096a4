/*
 * Lists the quantities a dive state stores; their order fixes each one's slot in DiveState's value
 * array.
 */
package com.galrelin.common.simulation;

/**
 * Values of a dive state that skin tools show. Depths in metres, times in seconds, temperature in
 * degrees Celsius, pressure in bar.
 */
public enum DiveValue
{
    CurrentDepth,
    MaxDepth,
    DiveTime,
    NoDecoTime,
    DecoStopDepth,
    DecoStopTime,
    Temperature,
    TankPressure,
    AirTime,
    AscentRate,
    CNS,
    PPO2
}
