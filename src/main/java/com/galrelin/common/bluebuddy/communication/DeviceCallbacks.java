/*
 * Callback interfaces for device events; DeviceInfoListener receives the version strings parsed
 * from a device's reply.
 */
package com.galrelin.common.bluebuddy.communication;

import com.galrelin.common.bluebuddy.DeviceInfo;

public interface DeviceCallbacks
{
    interface DeviceInfoListener
    {
        void onDeviceInfo(DeviceInfo.VersionInfo vi);
    }
}
