/*
 * Keeps one LogFingerprintManager for the whole process, created with the class; open forwards to
 * that manager, and getFingerprintAdapter returns the same instance every time.
 */
package com.galrelin.common.bluebuddyapp.log;

import android.content.Context;

/** The app's one fingerprint store of downloaded logs. */
public class LogRegistry {
    private static final LogRegistry INSTANCE = new LogRegistry();

    private final LogFingerprintManager fingerprints = new LogFingerprintManager();

    public static LogRegistry getInstance() {
        return INSTANCE;
    }

    public boolean open(Context context) {
        return fingerprints.open(context);
    }

    public LogFingerprintManager getFingerprintAdapter() {
        return fingerprints;
    }
}
