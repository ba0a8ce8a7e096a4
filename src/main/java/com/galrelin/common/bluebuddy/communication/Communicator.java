/*
 * Common contract for a Bluetooth device link. Callers connect, check isConnected or
 * getDeviceName, and register listeners that hear each State change as an implementation moves
 * through Disconnected, Connecting, Initializing and Connected.
 */
package com.galrelin.common.bluebuddy.communication;

import android.bluetooth.BluetoothDevice;

public interface Communicator
{
    enum State { Disconnected, Connecting, Initializing, Connected }

    interface Listener
    {
        void onProgress(int progress);
        void onStateChanged(State state);
    }

    void connect(BluetoothDevice device);
    void disconnect();
    boolean isConnected();
    String getDeviceName();
    void addListener(Listener l);
    void removeListener(Listener l);
}
