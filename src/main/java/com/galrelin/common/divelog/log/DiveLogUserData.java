/*
 * Holds what the diver records about a dive beyond the samples, and writes it to and reads it from
 * the serial format as attributes plus an optional site element. The date is written as text in
 * DATE_FORMAT and parsed back with the same pattern. Reading resets the date, title and site, but
 * overwrites the numeric fields only when their attributes are present.
 */
package com.galrelin.common.divelog.log;

import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.SerialWriter;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.util.DiveDateTime;

import java.text.ParseException;

/** What the diver knows of a dive: date, number, title, category, site and the readings kept. */
public class DiveLogUserData extends Serializable {
    public enum SuitType { None, Wetsuit, Drysuit }
    public enum SuitForm { FullBody, LongJohns, TwoPiece, Shorty, UserDefined }

    /**
     * Includes seconds, so a stored time keeps its full precision.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DiveDateTime date;
    /**
     * Set by DiveLogHeader.updateStatistics from the profile's duration; DiveDetailsFragment shows
     * it divided by 60.
     */
    private float duration;
    private int diveNumber;
    private String title;
    private int category;
    private DiveSite site;
    private float minTemperature;
    private float surfaceTemperature;
    private int deviceSerial;
    private int surfaceInterval;
    private float pressure;

    public DiveDateTime getDate() { return date; }
    public void setDate(DiveDateTime date) { this.date = date; }
    public float getDuration() { return duration; }
    public void setDuration(float duration) { this.duration = duration; }
    public int getDiveNumber() { return diveNumber; }
    public void setDiveNumber(int diveNumber) { this.diveNumber = diveNumber; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getCategory() { return category; }
    public void setCategory(int category) { this.category = category; }
    public DiveSite getSite() { return site; }
    public void setSite(DiveSite site) { this.site = site; }
    public float getMinTemperature() { return minTemperature; }
    public void setMinTemperature(float t) { minTemperature = t; }
    public float getSurfaceTemperature() { return surfaceTemperature; }
    public void setSurfaceTemperature(float t) { surfaceTemperature = t; }
    public int getDeviceSerial() { return deviceSerial; }
    public void setDeviceSerial(int serial) { deviceSerial = serial; }
    public int getSurfaceInterval() { return surfaceInterval; }
    public void setSurfaceInterval(int minutes) { surfaceInterval = minutes; }
    public float getPressure() { return pressure; }
    public void setPressure(float pressure) { this.pressure = pressure; }

    @Override
    public void serialize(SerialWriter out) throws SerializeException {
        // A missing date or title writes no attribute, and each reads back as null.
        if (date != null) out.writeAttribute("date", date.format(DATE_FORMAT));
        if (title != null) out.writeAttribute("title", title);
        out.writeAttribute("duration", duration);
        out.writeAttribute("dive_number", diveNumber);
        // Numbers are always written, 0 included.
        out.writeAttribute("category", category);
        out.writeAttribute("min_temp", minTemperature);
        out.writeAttribute("surface_temp", surfaceTemperature);
        out.writeAttribute("device_serial", deviceSerial);
        out.writeAttribute("surface_interval", surfaceInterval);
        out.writeAttribute("pressure", pressure);
        // The site's three values become attributes of one site element, and a null name is left
        // out.
        if (site != null) {
            out.beginElement("site");
            if (site.getName() != null) out.writeAttribute("name", site.getName());
            out.writeAttribute("air_pressure", site.getAirPressure());
            out.writeAttribute("water_density", site.getWaterDensity());
            out.endElement();
        }
    }

    @Override
    public boolean deserialize(Reader in) {
        SerialHolder<String> s = new SerialHolder<String>();
        SerialHolder<Integer> i = new SerialHolder<Integer>();
        SerialHolder<Float> f = new SerialHolder<Float>();
        SerialHolder<Float> g = new SerialHolder<Float>();
        // Cleared first, so an absent or unparsable date leaves null rather than the earlier date.
        date = null;
        try {
            if (in.readAttribute("date", s)) date = new DiveDateTime(DiveDateTime.createDateFormat(DATE_FORMAT).parse(s.get()));
        } catch (ParseException e) {
            date = null;
        }
        title = in.readAttribute("title", s) ? s.get() : null;
        if (in.readFloatAttribute("duration", f)) duration = f.get();
        // For example, a record without dive_number keeps the diveNumber this object already had.
        if (in.readIntAttribute("dive_number", i)) diveNumber = i.get();
        if (in.readIntAttribute("category", i)) category = i.get();
        if (in.readFloatAttribute("min_temp", f)) minTemperature = f.get();
        if (in.readFloatAttribute("surface_temp", f)) surfaceTemperature = f.get();
        if (in.readIntAttribute("device_serial", i)) deviceSerial = i.get();
        if (in.readIntAttribute("surface_interval", i)) surfaceInterval = i.get();
        if (in.readFloatAttribute("pressure", f)) pressure = f.get();
        // A record without a site element leaves site null.
        site = null;
        if (in.enterElement("site")) {
            in.readAttribute("name", s);
            in.readFloatAttribute("air_pressure", f);
            // g is kept apart from f because the site's constructor needs both values at once.
            in.readFloatAttribute("water_density", g);
            site = new DiveSite(s.get(), f.get(), g.get());
            in.leaveElement();
        }
        // Always reports success.
        return true;
    }
}
