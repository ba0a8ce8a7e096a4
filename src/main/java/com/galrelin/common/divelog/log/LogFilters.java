/*
 * Decides whether a log passes a filter kind; the only kind, Profile, passes every non-null log,
 * and any other kind fails.
 */
package com.galrelin.common.divelog.log;

/** Tests of a log against one filter kind. */
public class LogFilters {
    public enum LogFilterKind { Profile }

    public static boolean matches(DiveLogHeader log, LogFilterKind kind) {
        switch (kind) {
            case Profile:
                // any log can hold a profile; one with none or too few samples is edited
                return log != null;
        }
        return false;
    }
}
