/*
 * Plain data holder for a device's serial number, with a nested VersionInfo that carries its
 * hardware, firmware and software version strings.
 */
package com.galrelin.common.bluebuddy;

public class DeviceInfo
{
    public static class VersionInfo
    {
        public String hardware;
        public String firmware;
        public String software;
    }

    public int serialNumber;
}
