/*
 * Wraps a BlueBuddyLogData as a dive log header, deriving a profile and user data (duration, date,
 * dive number, depth curve, maximum depth and temperatures) from the log's header and samples. The
 * log-data constructor copies the log number, dive time, start time and source strings into
 * fields, builds the profile and user data, then runs applyProfile; setSite runs applyProfile
 * again so that depths follow the new site's air pressure and water density. The device fields are
 * also reachable through the bb_device_* keys of getValue, setProperty and removeProperty.
 * serializeHeader writes a "bluebuddy_header_info" element and serialize adds the whole log as
 * "bluebuddy_data". deserialize reads both back, and buildHeaderInfo turns the stored fields back
 * into a BlueBuddyHeaderInfo.
 */
package com.galrelin.common.bluebuddyapp.log;

import android.graphics.PointF;

import com.galrelin.common.bluebuddy.data.BlueBuddyHeaderInfo;
import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.bluebuddyapp.resources.ComputerIcons;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.util.DiveDateTime;
import com.galrelin.common.util.StringUtils;
import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.SerialWriter;
import com.galrelin.common.serialize.SerializeException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BlueBuddyLogHeader extends DiveLogHeader {

    /**
     * Null when built with the StorageType constructor or when deserialize finds no
     * "bluebuddy_data"; the fields below then describe the log on their own.
     */
    private BlueBuddyLogData logData;
    /**
     * -1 marks an unknown log number, and buildHeaderInfo returns null in that case.
     */
    private int id;
    private int length;
    private String deviceId;
    private String deviceType;
    private String deviceName;
    private DiveDateTime startTime;

    public BlueBuddyLogHeader(BlueBuddyLogData logData) {
        this(logData, null);
    }
    
    /**
     * logData.getHeader() must be non-null, since every header-derived value here is read from it.
     */
    public BlueBuddyLogHeader(BlueBuddyLogData logData, DiveSite site) {
        super(StorageType.Local);
        
        this.logData = logData;
        
        this.id = logData.getHeader().logNumber;
        this.length = logData.getHeader().diveTime;
        this.startTime = logData.getHeader().startTime;
        
        this.deviceId = logData.getSource();
        this.deviceType = logData.getSourceType();
        this.deviceName = logData.getSourceName();
        
        DiveLogProfile profile = new DiveLogProfile();
        profile.setDuration((float) this.logData.getHeader().diveTime);
        setProfile(profile);
                
        DiveLogUserData udata = new DiveLogUserData();
        
        udata.setDate(this.logData.getHeader().startTime);
        udata.setDuration((float) this.logData.getHeader().diveTime);
        udata.setDiveNumber(this.logData.getHeader().logNumber);
        udata.setTitle("Recently Imported Log");
        udata.setCategory(4);
        
        udata.setSite(site);
        
        setUserData(udata);
        
        // Runs after setUserData so the minimum and surface temperatures it computes are stored on
        // this user data.
        applyProfile(site);
    }

    public BlueBuddyLogHeader(StorageType src) {
        super(src);
    }

    /**
     * Returns early when there is no profile or log data; a null site is replaced by a default
     * DiveSite, so depths are still computed.
     */
    private void applyProfile(DiveSite site) {
        DiveLogProfile prof = getProfile();
        
        if (prof == null || logData == null)
            return;
        
        if (site == null)
            site = new DiveSite();
        
        // min_temp and first_temp start at 100, which marks them as unset; with no samples they
        // stay 100 and max_depth stays 0, and since max_depth starts at 0 a negative depth never
        // becomes the maximum.
        float max_depth = 0;
        float min_temp = 100;
        float first_temp = 100;
        
        List<PointF> p = new ArrayList<PointF>();
        List<Float> t = new ArrayList<Float>();
        // convert the sampled pressures to depths for this site
        float base = site.getAirPressure() * 980.66504F;
        float mult = site.getWaterDensity() * 980.66504F;
        
        for (DiveSample s : logData.getSamples()) {
            float d = ((float) s.pressure - base) / (mult);
            p.add(new PointF((float) s.time, d));
            t.add(s.temperature);
            
            if (d > max_depth) max_depth = d;
            if (s.temperature < min_temp) min_temp = s.temperature;
            // Takes the temperature of the first sample, because after that first_temp is normally
            // below 100.
            if (first_temp >= 100) first_temp = s.temperature;
        }
        
        prof.setMaxDepth(max_depth);
        prof.setDepthProfile(p);
        prof.setTemperatures(t);
        
        setProfile(prof);

        DiveLogUserData udata = getUserData();
        
        if (udata != null) {
            udata.setMinTemperature(min_temp);
            udata.setSurfaceTemperature(first_temp);
            
            setUserData(udata);
        }
        
    }

    @Override
    public int getIconResource() {
        
        // Device types are matched exactly and case-sensitively; two different type strings map to
        // the same icon.
        if (!StringUtils.isEmpty(deviceType)) {
            if (deviceType.equals("GalreLin-bluebuddy")) return ComputerIcons.ic_computer_bluebuddy_128;
            if (deviceType.equals("GalreLin-techbuddy")) return ComputerIcons.ic_computer_techbuddy_128;
            if (deviceType.equals("maxtec dive buddy")) return ComputerIcons.ic_computer_maxtec_128;
            if (deviceType.equals("GalreLin-DCbuddy")) return ComputerIcons.ic_computer_dcbuddy_128;
            if (deviceType.equals("GalreLin-SmartBuddy")) return ComputerIcons.ic_computer_sdb_128;
            if (deviceType.equals("SmartDiveBuddy")) return ComputerIcons.ic_computer_sdb_128;
        }
        
        // check the log registry
        if (LogRegistry.getInstance().getFingerprintAdapter().isOpen()) {
            // The fingerprint lookup happens only while the adapter is open, and a device type of
            // 0 counts as no answer, so the method falls through to the superclass icon.
            LogFingerprintRecord fp = LogRegistry.getInstance().getFingerprintAdapter().findByLogId(getLogId());
            if (fp != null) {
                int icon = fp.getDeviceType();
                if (icon != 0) return icon;
            }
        }
        
        return super.getIconResource();
    }
    
    @Override
    public String getValue(String key) {
        
        // A null key goes straight to the superclass so that the equals calls below never run on
        // null.
        if (key == null) {
            return super.getValue(key);
        }
        
        if (key.equals("bb_device_name")) {
            return deviceName;
        }

        if (key.equals("bb_device_type")) {
            return deviceType;
        }

        if (key.equals("bb_device_id")) {
            return deviceId;
        }

        // Answers the computer id only for two device types; any other type falls through to the
        // superclass.
        if (key.equals("DiveLogHeader.computer_id")) {
            if (deviceType != null) {
                if (deviceType.equals("GalreLin-bluebuddy")) {
                    return "339";
                }
                if (deviceType.equals("GalreLin-techbuddy")) {
                    return "340";
                }
            }
        }
        
        return super.getValue(key);
    }
    
    @Override
    public void setSite(DiveSite site) {
        // The superclass stores the site first, then the depth profile and temperatures are
        // recomputed from the samples for that site.
        super.setSite(site);
        applyProfile(site);
    }

    @Override
    public void serialize(SerialWriter out) throws SerializeException {
        super.serialize(out);
        
        // The full log is written only when present, and deserialize sets logData to null when
        // this element is missing.
        if (logData != null) {
            out.writeObject("bluebuddy_data", logData);
        }
    }

    @Override
    public void setProperty(String key, String val) {
        
        // Handles the same bb_device_* keys as getValue and removeProperty; every other key goes
        // to the superclass.
        if (key == null) {
            super.setProperty(key, val);
            return;
        }
        
        if (key.equals("bb_device_name")) {
            deviceName = val;
            return;
        }

        if (key.equals("bb_device_type")) {
            deviceType = val;
            return;
        }

        if (key.equals("bb_device_id")) {
            deviceId = val;
            return;
        }
        
        super.setProperty(key, val);
    }

    @SuppressWarnings("null")
    @Override
    public boolean deserialize(Reader in) {
        // Subclass data is read only after the superclass read succeeds, and the method returns
        // true even when neither the header info nor the log data is found.
        if (super.deserialize(in)) {
            SerialHolder<Integer> sInt = new SerialHolder<Integer>();
            SerialHolder<String> sStr = new SerialHolder<String>();
            
            if (in.enterElement("bluebuddy_header_info")) {

                // A missing id becomes -1, which makes buildHeaderInfo return null and stops
                // serializeHeader's fallback branch.
                if (in.readIntAttribute("id", sInt)) {
                    id = sInt.get();
                } else {
                    id = -1;
                }

                in.readIntAttribute("length", sInt);
                length = sInt.get();
                
                if (in.readStringAttribute("source", sStr)) {
                    deviceId = sStr.get();
                } else {
                    deviceId = null;
                }
                
                if (in.readStringAttribute("source_type", sStr)) {
                    deviceType = sStr.get();
                } else {
                    deviceType = null;
                }
                
                if (in.readStringAttribute("source_name", sStr)) {
                    deviceName = sStr.get();
                } else {
                    deviceName = null;
                }
                
                // Parsed with the same pattern serializeHeader writes; a parse failure leaves
                // startTime null, so buildHeaderInfo returns null.
                in.readStringAttribute("start", sStr);
                SimpleDateFormat sdf = DiveDateTime.createDateFormat("yyyy-MM-dd HH:mm:ss");
                
                try {
                    startTime = new DiveDateTime(sdf.parse(sStr.get()));
                } catch (ParseException e) {
                    startTime = null;
                }
                
                in.leaveElement();
                
            } else {
                // Without a "bluebuddy_header_info" element, every field is reset to its unknown
                // value rather than kept.
                id = -1;
                length = -1;
                deviceId = null;
                deviceType = null;
                deviceName = null;
                startTime = null;
            }
            
            // A fresh object is filled from "bluebuddy_data" and dropped if that read reports
            // failure.
            logData = new BlueBuddyLogData();
            if (!in.readObject("bluebuddy_data", logData)) {
                logData = null;
            }
            
            // Copies sample temperatures into a profile that lacks them; depths are not recomputed
            // here, because applyProfile is not called.
            if (logData != null && getProfile() != null && !getProfile().hasTemperatures()) {
                List<Float> t = new ArrayList<Float>();
                for (DiveSample s : logData.getSamples()) {
                    t.add(s.temperature);
                }
                
                getProfile().setTemperatures(t);
            }
            
            return true;
        }
        
        return false;
    }

    public BlueBuddyHeaderInfo buildHeaderInfo() {
        
        // Both an id and a start time are required to build a header.
        if (id < 0 || startTime == null)
            return null;

        BlueBuddyHeaderInfo head =new BlueBuddyHeaderInfo();
        head.completed = true;
        head.diveTime = length;
        head.logNumber = id;
        // These fixed values stand in for fields this class does not keep.
        head.numSamples = 0;
        head.startTime = startTime;

        return head;
    }

    @Override
    public void serializeHeader(SerialWriter out) throws SerializeException {
        super.serializeHeader(out);
        
        // Values from the log's own header take precedence. The fields are written only when id is
        // non-negative and deviceId is set, with start and source_type added only when non-null.
        // Otherwise nothing is written, and a later deserialize resets every field to its unknown
        // value.
        if (logData != null && logData.getHeader() != null) {
            out.beginElement("bluebuddy_header_info");
            out.writeAttribute("id", logData.getHeader().logNumber);
            out.writeAttribute("length", logData.getHeader().diveTime);
            out.writeAttribute("start", logData.getHeader().startTime.format("yyyy-MM-dd HH:mm:ss"));
            out.writeAttribute("source", logData.getSource());
            out.writeAttribute("source_type", logData.getSourceType());
            out.writeAttribute("source_name", logData.getSourceName());
            out.endElement();
        } else if (id >= 0 && deviceId != null) {
            out.beginElement("bluebuddy_header_info");
            out.writeAttribute("id", id);
            out.writeAttribute("length", length);
            out.writeAttribute("source", deviceId);
            out.writeAttribute("source_name", deviceName);
            if (startTime != null) {
                out.writeAttribute("start", startTime.format("yyyy-MM-dd HH:mm:ss"));
            }
            if (deviceType != null) {
                out.writeAttribute("source_type", deviceType);
            }
            out.endElement();
        }
    }

    @Override
    public void removeProperty(String key) {
     
        // A null key goes to the superclass; the bb_device_* keys set their field to null instead
        // of being removed from the superclass store.
        if (key == null) {
            super.removeProperty(key);
            return;
        }
        
        if (key.equals("bb_device_name")) {
            deviceName = null;
            return;
        }
        
        if (key.equals("bb_device_type")) {
            deviceType = null;
            return;
        }

        if (key.equals("bb_device_id")) {
            deviceId = null;
            return;
        }

        super.removeProperty(key);
    }
    
    /**
     * Holds the source string copied from the log data or read from "bluebuddy_header_info", or
     * set through the bb_device_id key.
     */
    public String getDeviceId() {
        return deviceId;
    }
    
}
