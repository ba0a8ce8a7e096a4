package com.galrelin.common.divelog.comm;

/** Configuration of the dive log service (held by DiveLogHolder). */
public class DiveLogConfig {
}
