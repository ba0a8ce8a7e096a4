/*
 * An immutable dive site that can be passed between Android components as a Parcelable. When no
 * explicit values are given, it takes the default air pressure and a water density of 1.025.
 */
package com.galrelin.common.divelog.log;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A dive site. Air pressure is in metres of fresh water (10.3323 = 1013.25 mbar), water density in
 * kg/l, so a pressure in 0.1 mbar gives metres in BlueBuddyLogHeader's depth formula.
 */
public class DiveSite implements Parcelable {
    private final String name;
    private final float airPressure;
    private final float waterDensity;

    public DiveSite() {
        // A site with no name and the default values.
        this(null);
    }

    public DiveSite(String name) {
        this(name, 10.3323f, 1.025f);
    }

    public DiveSite(String name, float airPressure, float waterDensity) {
        this.name = name;
        this.airPressure = airPressure;
        this.waterDensity = waterDensity;
    }

    public String getName() {
        return name;
    }

    public float getAirPressure() {
        return airPressure;
    }

    public float getWaterDensity() {
        return waterDensity;
    }

    @Override
    public int describeContents() {
        // 0 means no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order name, air pressure, water density must match the reads in createFromParcel.
        dest.writeString(name);
        dest.writeFloat(airPressure);
        dest.writeFloat(waterDensity);
    }

    public static final Parcelable.Creator<DiveSite> CREATOR = new Parcelable.Creator<DiveSite>() {
        @Override
        public DiveSite createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads follow the order of the
            // writes.
            return new DiveSite(in.readString(), in.readFloat(), in.readFloat());
        }

        @Override
        public DiveSite[] newArray(int size) {
            return new DiveSite[size];
        }
    };
}
