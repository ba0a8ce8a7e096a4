/*
 * Holds one dive log and writes it to, and reads it from, the serial format. The profile and the
 * user data are optional parts: each is written as a child object only when present, and set to
 * null on reading when absent. Free string properties are written as a list of property elements.
 * updateStatistics copies figures derived from the profile into stored fields, so it must run
 * after the profile's points change.
 */
package com.galrelin.common.divelog.log;

import android.graphics.PointF;

import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.SerialWriter;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.util.DiveDateTime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One dive log: an id, the profile, the user data and a map of string properties. */
public class DiveLogHeader extends Serializable {
    public enum StorageType { Local }

    private StorageType storage;
    /**
     * Every new header gets a fresh random id, which deserialize replaces with the stored one.
     */
    private String logId = UUID.randomUUID().toString();
    /**
     * Milliseconds set by markModified; 0 when never set or not stored.
     */
    private long modified;
    private DiveLogProfile profile;
    private DiveLogUserData userData;
    /**
     * Insertion-ordered, so properties are written in the order they were first set.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public DiveLogHeader(StorageType storage) {
        this.storage = storage;
    }

    public DiveLogProfile getProfile() { return profile; }
    public void setProfile(DiveLogProfile profile) { this.profile = profile; }
    public DiveLogUserData getUserData() { return userData; }
    public void setUserData(DiveLogUserData userData) { this.userData = userData; }

    /**
     * Returns the same object as getUserData, and may be null.
     */
    public DiveLogUserData getDetails() {
        return userData;
    }

    public String getValue(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String val) {
        properties.put(key, val);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * Creates user data on demand, so a site can be set on a log that has none.
     */
    public void setSite(DiveSite site) {
        if (userData == null) userData = new DiveLogUserData();
        userData.setSite(site);
    }

    public String getLogId() {
        return logId;
    }

    public int getLogNumber() {
        // 0 when there is no user data.
        return userData == null ? 0 : userData.getDiveNumber();
    }

    public DiveDateTime getDate() {
        return userData == null ? null : userData.getDate();
    }

    public int getIconResource() {
        return 0;
    }

    /** Max depth: the stored one or the deepest depth point, whichever is deeper; and the profile's duration on the user data. */
    public void updateStatistics() {
        if (profile == null) return;
        // For example, a stored 18.2 and a deepest point of 19.5 give 19.5, while a stored 20
        // stays 20. With no samples the stored value is kept.
        if (profile.getSampleCount() > 0) {
            float max = profile.getMaxDepth();
            for (PointF p : profile.getDepthProfile()) max = Math.max(max, p.y);
            profile.setMaxDepth(max);
        }
        // Without user data the profile's duration is not copied anywhere.
        if (userData != null) userData.setDuration(profile.getDuration());
    }

    public void markModified() {
        modified = System.currentTimeMillis();
    }

    /**
     * Writes only the identifying attributes; serialize starts with these.
     */
    public void serializeHeader(SerialWriter out) throws SerializeException {
        out.writeAttribute("log_id", logId);
        out.writeAttribute("storage", storage.name());
        out.writeAttribute("modified", Long.toString(modified));
    }

    @Override
    public void serialize(SerialWriter out) throws SerializeException {
        serializeHeader(out);
        if (profile != null) out.writeObject("profile", profile);
        if (userData != null) out.writeObject("user_data", userData);
        out.beginElement("properties");
        for (Map.Entry<String, String> e : properties.entrySet()) {
            // Entries with a null key or value are left out of the output.
            if (e.getKey() == null || e.getValue() == null) continue;
            out.beginElement("property");
            out.writeAttribute("key", e.getKey());
            out.writeAttribute("value", e.getValue());
            out.endElement();
        }
        out.endElement();
    }

    @Override
    public boolean deserialize(Reader in) {
        SerialHolder<String> s = new SerialHolder<String>();
        SerialHolder<String> v = new SerialHolder<String>();
        // Without a log_id the read fails before any field is changed.
        if (!in.readAttribute("log_id", s)) return false;
        logId = s.get();
        if (in.readAttribute("storage", s)) storage = StorageType.valueOf(s.get());
        // A missing modified time reads as 0.
        modified = in.readAttribute("modified", s) ? Long.parseLong(s.get()) : 0;
        profile = new DiveLogProfile();
        // Each part is read into a fresh object, which is dropped again when its element is
        // absent.
        if (!in.readObject("profile", profile)) profile = null;
        userData = new DiveLogUserData();
        if (!in.readObject("user_data", userData)) userData = null;
        // Earlier properties are cleared, so the map holds only what this record carries.
        properties.clear();
        if (in.enterElement("properties")) {
            for (Object c = in.nextChild(null, "property"); c != null; c = in.nextChild(c, "property")) {
                in.readAttribute("key", s);
                in.readAttribute("value", v);
                properties.put(s.get(), v.get());
            }
            in.leaveElement();
        }
        return true;
    }
}
