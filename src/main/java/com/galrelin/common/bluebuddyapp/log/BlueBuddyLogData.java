/*
 * Holds one dive log as an optional header plus an ordered list of time, pressure and temperature
 * samples, tagged with source, source type and source name strings, and converts it to and from a
 * serialized element tree. serialize writes the non-null source strings as attributes, an optional
 * "header" element, then a "samples" element with one "sample" child per stored sample.
 * deserialize reads the same layout back. addSample and hasRecentSample let a caller append
 * samples while checking for a repeat of the newest stored ones.
 */
package com.galrelin.common.bluebuddyapp.log;

import com.galrelin.common.bluebuddy.data.BlueBuddyHeaderInfo;
import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.util.DiveDateTime;
import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.SerialWriter;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.Serializable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class BlueBuddyLogData extends Serializable {
    
    /**
     * Starts empty in the constructor and is replaced by a fresh list when deserialize finds a
     * "samples" element.
     */
    private List<DiveSample> samples;
    private BlueBuddyHeaderInfo header;
    private String source;
    private String sourceType;
    private String sourceName;

    public BlueBuddyLogData() {
        super();
        samples = new ArrayList<DiveSample>();
    }
    
    public BlueBuddyHeaderInfo getHeader() {
        return header;
    }

    public void setHeader(BlueBuddyHeaderInfo header) {
        this.header = header;
    }

    public void addSample(DiveSample sample) {
        samples.add(sample);
    }

    @Override
    public void serialize(SerialWriter out) throws SerializeException {
        
        // A null source string is left out rather than written, so the matching read in
        // deserialize finds no attribute.
        if (source != null) out.writeAttribute("source", source);
        if (sourceType != null) out.writeAttribute("source_type", sourceType);
        if (sourceName != null) out.writeAttribute("source_name", sourceName);
        
        if (header != null) {
            out.beginElement("header");

            out.writeElement("completed", header.completed);
            out.writeElement("diveTime", header.diveTime);
            out.writeElement("logNumber", header.logNumber);
            out.writeElement("numSamples", header.numSamples);
            // header.startTime must be non-null whenever a header is set; deserialize parses it
            // back with the same pattern.
            out.writeElement("startTime", header.startTime.format("yyyy-MM-dd HH:mm:ss"));
            
            out.endElement();
        }
        
        out.beginElement("samples");
        for (DiveSample s : samples) {
            out.beginElement("sample");
            out.writeAttribute("time", s.time);
            out.writeAttribute("press", s.pressure);
            out.writeAttribute("temp", s.temperature);
            out.endElement();
        }
        out.endElement();
    }

    public void setSource(String source) {
        this.source = source;
    }

    @SuppressWarnings("null")
    @Override
    public boolean deserialize(Reader in) {
        
        SerialHolder<Boolean> sBool = new SerialHolder<Boolean>();
        SerialHolder<Integer> sInt = new SerialHolder<Integer>();
        SerialHolder<Float> sFloat = new SerialHolder<Float>();
        SerialHolder<String> sStr = new SerialHolder<String>();

        // The results of these reads are ignored, so each field takes whatever the shared holder
        // contains after the call.
        in.readStringAttribute("source", sStr);
        source = sStr.get();
        in.readStringAttribute("source_type", sStr);
        sourceType = sStr.get();
        in.readStringAttribute("source_name", sStr);
        sourceName = sStr.get();

        // Samples are read only inside this branch, so a document without a "header" element
        // returns false and leaves the current sample list untouched.
        if (in.enterElement("header")) {
            header = new BlueBuddyHeaderInfo();
            in.readBooleanElement("completed", sBool);
            header.completed = sBool.get();
            
            in.readIntElement("diveTime", sInt);
            header.diveTime = sInt.get();
            
            in.readIntElement("logNumber", sInt);
            header.logNumber = sInt.get();
            
            in.readIntElement("numSamples", sInt);
            header.numSamples = sInt.get();

            in.readStringElement("startTime", sStr);
            try {
                header.startTime = new DiveDateTime(DiveDateTime.createDateFormat("yyyy-MM-dd HH:mm:ss").parse(sStr.get()));
            } catch (ParseException e) {
                // An unparsable start time falls back to a fixed date instead of failing the whole
                // read.
                header.startTime = new DiveDateTime(2000, 0, 1);
            }
            
            // "samples" is a sibling of "header", so the header element must be left before
            // looking for it.
            in.leaveElement();
            
            if (in.enterElement("samples")) {
                Object r = null;
                
                // nextChild takes the previous child (null at first) and returns the next
                // "sample", or null when none remain; the attribute reads below apply to that
                // current child.
                r = in.nextChild(r, "sample");
                samples = new ArrayList<DiveSample>();
                while (r != null) {
                    // Each sample starts at zero and is then filled from the three attributes.
                    DiveSample d = new DiveSample(0, 0, 0);
                    
                    in.readIntAttribute("time", sInt);
                    d.time = sInt.get();
                    
                    in.readIntAttribute("press", sInt);
                    d.pressure = sInt.get();

                    in.readFloatAttribute("temp", sFloat);
                    d.temperature = sFloat.get();
                    
                    samples.add(d);
                    
                    r = in.nextChild(r, "sample");
                }
                
                in.leaveElement();
                
                // Returns true only when both "header" and "samples" are present; a header without
                // samples returns false even though header has already been replaced.
                return true;
            }
        }
        
        return false;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    // Looks for an identical sample among the last three stored ones
    public boolean hasRecentSample(DiveSample s) {

        int s_len = samples.size();
        // Walks back from the newest sample, checking at most three; for example, with 5 samples
        // it checks indices 4, 3 and 2, and with 2 samples it checks only indices 1 and 0.
        for (int offs = 0; offs < 3 && s_len - offs > 0; offs++) {
            DiveSample ts = samples.get(s_len - offs - 1);
            // Temperature is a float compared with ==, so a match needs exactly the same value.
            if (ts.time == s.time && ts.pressure == s.pressure && ts.temperature == s.temperature) {
                return true;
            }
        }
        
        return false;
    }

    public DiveSample[] getSamples() {
        
        // Returns a new array on each call; the DiveSample objects in it are the same ones held in
        // the list.
        return samples.toArray(new DiveSample[samples.size()]);
    }
    
    public int getSampleCount() {
        return samples.size();
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSource() {
        return source;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSourceName() {
        return sourceName;
    }
}
