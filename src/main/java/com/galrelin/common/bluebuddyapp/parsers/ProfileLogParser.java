/*
 * Reads a dive log byte buffer into a header holding a depth, pressure and optional temperature
 * profile, plus the date and device serial. Fixed offsets give the maximum depth, duration, date
 * and sampling period. The model number and a format byte set a base offset that locates a
 * three-byte signature, the sample count and the first sample. Samples are read in blocks, each
 * ending in markers that give the next block's count, and finishHeader from LogParser completes
 * the header.
 */
package com.galrelin.common.bluebuddyapp.parsers;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogHeader;
import com.galrelin.common.bluebuddyapp.transfer.logs.LogSource;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.util.DiveDateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ProfileLogParser extends LogParser {
    // Logs with this signature carry a temperature word in every sample
    private static final byte[] SIGNATURE = {0x03, 0x07, 0x68};

    public ProfileLogParser(LogSource source) {
        super(source);
    }

    @Override
    public DiveLogHeader parse(Context context) {
        byte[] data = mSource.data;
        DiveLogHeader header = new BlueBuddyLogHeader(DiveLogHeader.StorageType.Local);
        DiveLogProfile profile = new DiveLogProfile();
        DiveLogUserData ud = new DiveLogUserData();

        // Model 28 stores the date and sampling period four bytes further on
        int offset = 0;

        if (mSource.model == 28) {
            offset = 4;
        }

        // Only model 26 uses this byte below, to choose its extra offset.
        int formatFlag = readUnsignedByte(data, 6);

        // These two are read at the same offsets for every model; only the date and period fields
        // move for model 28.
        int maxDepthRaw = readUnsignedShortLE(data, 13);
        int durationRaw = readUnsignedShortLE(data, 17);
        int year = readUnsignedShortLE(data, 23 + offset);
        int month = readUnsignedByte(data, 25 + offset);
        int day = readUnsignedByte(data, 26 + offset);
        int hour = readUnsignedByte(data, 27 + offset);
        int minute = readUnsignedByte(data, 28 + offset);
        int second = readUnsignedByte(data, 29 + offset);
        int period = readUnsignedByte(data, 34 + offset);

        // Base offset for the signature and the samples; models not listed keep 0. Example: model
        // 26 with format byte 99 gets 0 + 12 = 12.
        int idOffset = 0;
        if (mSource.model == 25 || mSource.model == 26) {
            idOffset = 0;
        } else if (mSource.model == 27) {
            idOffset = 82;
        } else if (mSource.model == 28) {
            idOffset = 158;
        } else if (mSource.model == 30) {
            idOffset = 8;
        }
        if (mSource.model == 26) {
            if (formatFlag == 99) {
                idOffset += 12;
            } else {
                idOffset += 6;
            }
        }

        // A match with SIGNATURE moves the sample area three bytes further on and adds a
        // temperature word to each sample.
        byte[] signature = {
                (byte) readUnsignedByte(data, 0x69 + idOffset),
                (byte) readUnsignedByte(data, 0x6a + idOffset),
                (byte) readUnsignedByte(data, 0x6e + idOffset)};

        // Example: model 27 with a matching signature gives 82 + 3 = 85, so the count is read at
        // 0x74 + 85 = 201 and the first sample starts at 0x76 + 85 = 203.
        int sampleOffset = idOffset + (Arrays.equals(signature, SIGNATURE) ? 3 : 0);

        int samples = readUnsignedShortLE(data, 0x74 + sampleOffset);

        int depth = 0;
        int pressure = 0;
        int temperature = 0;
        int time = 0;
        int i = sampleOffset + 0x76;

        List<PointF> points = new ArrayList<>();
        List<Float> pressureValues = new ArrayList<>();
        List<Float> temperatureValues = new ArrayList<>();

        // Each sample is a little-endian depth, an optional temperature word and one pressure
        // byte; reads past the end return -1 instead of throwing.
        while (i < data.length) {
            depth = readUnsignedShortLE(data, i);
            i += 2;

            if (Arrays.equals(signature, SIGNATURE)) {
                temperature = readUnsignedShortLE(data, i);
                i += 2;
            }

            pressure = readUnsignedByte(data, i);
            i += 1;
            samples--;

            byte marker = (byte) 0;

            // After the last sample of a block, skip markers until the one
            // that gives the sample count of the next block
            if (samples <= 0) {
                // Marker 4 skips four bytes, marker 1 skips two and then reads the next count, and
                // any other marker skips two; the loop ends at marker 1 or at the end of the data.
                do {
                    marker = (byte) readUnsignedByte(data, i);
                    i++;
                    if (marker == (byte) 4) {
                        i += 4;
                    } else if (marker == (byte) 1) {
                        i += 2;
                        samples = readUnsignedShortLE(data, i);
                        i += 2;
                    } else {
                        i += 2;
                    }
                } while (i < data.length && marker != (byte) 1);
            }

            // Time grows by one period per sample, so points are evenly spaced; depth is divided
            // by 100, so a raw 1234 becomes 12.34.
            points.add(new PointF(time, depth / 100.0f));
            pressureValues.add((float) pressure);

            // Readings of 0 and 65535 are skipped, and a valid reading fills every slot not yet
            // filled. Example: readings 0, 215, 65535, 220 give 21.5, 21.5, 22.0, 22.0.
            if (temperature != 0 && temperature != 65535) {
                while (temperatureValues.size() < points.size()) {
                    temperatureValues.add(temperature / 10.0f);
                }
            }

            time += period;
        }

        profile.setDepthProfile(points);
        profile.setPressureProfile(pressureValues);

        // Trailing samples with no valid reading repeat the last value so the list matches the
        // points; a log with no valid reading sets no temperatures.
        if (temperatureValues.size() > 0) {
            while (temperatureValues.size() < points.size()) {
                temperatureValues.add(temperatureValues.get(temperatureValues.size() - 1));
            }
            profile.setTemperatures(temperatureValues);
        }

        float maxDepth = maxDepthRaw / 100.0f;
        profile.setMaxDepth(maxDepth);

        // The larger of the stored duration and period times sample count: 10 samples at period 20
        // give 200, which is used when the stored value is smaller.
        float duration = Math.max(durationRaw, time);
        profile.setDuration(duration);

        int serialNumber = mSource.device.serialNumber;

        DiveDateTime dt = new DiveDateTime();
        dt.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so the stored month is reduced by one.
        dt.set(Calendar.MONTH, month - 1);
        dt.set(Calendar.DATE, day);
        dt.set(Calendar.HOUR_OF_DAY, hour);
        dt.set(Calendar.MINUTE, minute);
        dt.set(Calendar.SECOND, second);
        ud.setDate(dt);
        ud.setDeviceSerial(serialNumber);

        header.setProfile(profile);
        header.setUserData(ud);

        return finishHeader(header, context);
    }

    /**
     * Returns the byte as 0..255 (a stored -16 gives 240), or -1 when the offset is outside the
     * array.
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
     * Low byte first: bytes 0x34 then 0x12 give 0x1234, which is 4660. Returns -1 when fewer than
     * two bytes remain from offset.
     */
    public static int readUnsignedShortLE(byte[] source, int offset) {
        if (offset < 0 || offset >= (source.length - 1)) {
            return -1;
        }

        int value = source[offset];
        if (value < 0) {
            value = 256 + value;
        }

        int hibyte = source[offset + 1];
        if (hibyte < 0) {
            hibyte = 256 + hibyte;
        }

        value = (value & 0xFF) | ((hibyte & 0xFF) << 8);
        return value;
    }

}
