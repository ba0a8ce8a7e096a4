/*
 * Turns a log byte buffer into a header with a depth profile, dive time, tank information, date,
 * surface interval and pressure. Volume and pressure come from the first bytes, and the date and
 * other dive fields come from a 14-byte trailer at the end. Depth samples are single signed deltas
 * stored between the two and read backwards from just before the trailer. finishHeader from
 * LogParser completes the result.
 */
package com.galrelin.common.bluebuddyapp.parsers;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogHeader;
import com.galrelin.common.bluebuddyapp.transfer.logs.LogSource;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.math.UnitConversion;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankType;
import com.galrelin.common.util.DiveDateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TankedLogParser extends LogParser {
    public TankedLogParser(LogSource source) {
        super(source);
    }

    @Override
    public DiveLogHeader parse(Context context) {
        byte[] data = mSource.data;
        DiveLogHeader header = new BlueBuddyLogHeader(DiveLogHeader.StorageType.Local);
        DiveLogProfile profile = new DiveLogProfile();
        DiveLogUserData ud = new DiveLogUserData();

        // The stored bytes for volume and end pressure are doubled to get their values.
        int tankVolume = readUnsignedByte(data, 1);
        tankVolume *= 2;

        int pressure = readUnsignedByte(data, 3);
        // Start of the trailer, which stores the date minute first and year last. If the buffer is
        // shorter than 14 bytes, every trailer field reads -1 and no samples are read.
        int index = data.length - 14;

        int year = readUnsignedByte(data, index + 4);
        int month = readUnsignedByte(data, index + 3);
        int day = readUnsignedByte(data, index + 2);
        int hour = readUnsignedByte(data, index + 1);
        int minute = readUnsignedByte(data, index + 0);
        int surfaceInterval = readUnsignedByte(data, index + 5);
        int fillPressure = readUnsignedByte(data, index + 7);
        int endPressure = readUnsignedByte(data, index + 8);
        endPressure *= 2;
        int samplingInterval = readUnsignedByte(data, index + 10);
        int serialNumber = mSource.device.serialNumber;
        int hoursDive = readUnsignedByte(data, index + 12);
        int minutesDive = readUnsignedByte(data, index + 13);

        // Reading stops before index 4, so the leading header bytes are never taken as samples.
        int i = index - 1;
        int depth = 0;
        int maxDepth = 0;
        int secondsFromBeginning = 0;

        List<PointF> points = new ArrayList<>();

        // Samples are stored backwards from the trailer as signed depth deltas
        while (i > 4) {
            byte delta = data[i];
            i--;

            // Bytes outside -120..121 are not depth changes: -128 ends the profile, and the others
            // are skipped without advancing time.
            if (delta > 121 || delta < -120) {
                if (delta != -128) {
                    continue;
                }
                break;
            }

            // Depth is summed in feet and converted per point. Example: deltas 10, 5, -3 at
            // interval 20 give points at 20, 40 and 60 with 10, 15 and 12 feet, and a maximum of
            // 15 feet.
            depth += delta;
            secondsFromBeginning += samplingInterval;
            if (depth > maxDepth) {
                maxDepth = depth;
            }
            points.add(new PointF(secondsFromBeginning, UnitConversion.feetToMeters(depth)));
        }

        profile.setDepthProfile(points);
        profile.setMaxDepth(UnitConversion.feetToMeters(maxDepth));
        // Duration comes from the sample count. Dive time comes from the trailer's hours and
        // minutes, converted to seconds, so 1 h 5 min gives 3900.
        profile.setDuration((float) secondsFromBeginning);

        int diveMinutes = hoursDive * 60 + minutesDive;
        profile.setDiveTime(diveMinutes * 60);

        TankInformation tankInformation = new TankInformation();

        // The type is always AL80. A nonzero fill byte keeps only its low six bits for fraction,
        // so 96 gives 32 and then 0.32, while 0 leaves fraction unset.
        tankInformation.setType(TankType.of(TankType.Model.AL80));
        tankInformation.endPressure = endPressure;
        tankInformation.volume = tankVolume;

        if (fillPressure > 0) {
            tankInformation.fraction = ((fillPressure & 63) / 100.0f);
        }

        profile.setTank(tankInformation);

        DiveDateTime dt = new DiveDateTime();
        // The year is stored as two digits: 90 and above map to the 1900s and lower values to the
        // 2000s, so 95 is 1995 and 12 is 2012.
        if (year >= 90) {
            dt.set(Calendar.YEAR, year + 1900);
        } else {
            dt.set(Calendar.YEAR, year + 2000);
        }

        // Calendar months are zero-based, and no seconds are stored, so seconds are set to zero.
        dt.set(Calendar.MONTH, month - 1);
        dt.set(Calendar.DATE, day);
        dt.set(Calendar.HOUR_OF_DAY, hour);
        dt.set(Calendar.MINUTE, minute);
        dt.set(Calendar.SECOND, 0);
        ud.setDate(dt);
        ud.setDeviceSerial(serialNumber);
        ud.setSurfaceInterval(surfaceInterval);
        ud.setPressure((float) pressure);

        header.setProfile(profile);
        header.setUserData(ud);

        return finishHeader(header, context);
    }

    /**
     * Returns the byte as 0..255, or -1 for an offset outside the array.
     */
    public static int readUnsignedByte(byte[] source, int offset) {
        if (offset < 0 || offset >= source.length) {
            return -1;
        }

        int value = source[offset];
        if (value < 0) {
            return 256 + value;
        }

        return value;
    }

    /**
     * High byte first: bytes 0x12 then 0x34 give 0x1234. Returns -1 when fewer than two bytes
     * remain from offset.
     */
    public static int readUnsignedShortBE(byte[] source, int offset) {
        if (offset < 0 || offset >= (source.length - 1)) {
            return -1;
        }

        int lobyte = source[offset + 1];
        if (lobyte < 0) {
            lobyte = 256 + lobyte;
        }

        int value = source[offset];
        if (value < 0) {
            value = 256 + value;
        }

        value = ((value & 0xFF) << 8) | (lobyte & 0xFF);
        return value;
    }
}
