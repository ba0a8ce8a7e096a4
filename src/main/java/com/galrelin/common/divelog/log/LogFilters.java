package com.galrelin.common.divelog.log;

/** Tests of a log against one filter kind. */
public class LogFilters {
    public enum LogFilterKind { Profile }

    public static boolean matches(DiveLogHeader log, LogFilterKind kind) {
        switch (kind) {
            case Profile:
                return log != null && log.getProfile() != null && log.getProfile().getSampleCount() > 0;
        }
        return false;
    }
}
