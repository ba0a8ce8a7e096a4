/*
 * Fixed serial settings that DeviceLink.applyProfile sends to the adapter. forKind maps each
 * profile kind to a preset.
 */
package com.galrelin.common.bluebuddy.communication.divecomputer;

/**
 * Serial settings the DCbuddy adapter uses towards the dive computer. Parity: 0 none, 1 odd,
 * 2 even.
 */
public class DeviceProfile
{
    public enum ProfileKind { SuuntoDiSeries, SuuntoZoop }

    public final int baudRate;
    public final int dataBits;
    public final int parity;
    public final int stopBits;

    public DeviceProfile(int baudRate, int dataBits, int parity, int stopBits)
    {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.parity = parity;
        this.stopBits = stopBits;
    }

    /**
     * The comparison uses ==, so a null kind gets the 9600-baud settings rather than throwing.
     */
    public static DeviceProfile forKind(ProfileKind kind)
    {
        // The Vyper family (Zoop) talks 2400 8O1, the D series 9600 8N1.
        return kind == ProfileKind.SuuntoZoop ? new DeviceProfile(2400, 8, 1, 1) : new DeviceProfile(9600, 8, 0, 1);
    }
}
