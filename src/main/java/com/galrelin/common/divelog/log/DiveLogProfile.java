/*
 * Keeps a dive's recorded samples and summary figures, and writes them to and reads them from the
 * serial format. Each depth point becomes one sample element with its time and depth. The sample
 * also gets the pressure and temperature at the same index when those lists are long enough. The
 * optional tank is one tank element: its type is written by name and looked up again as a
 * TankType.Model.
 */
package com.galrelin.common.divelog.log;

import android.graphics.PointF;

import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.SerialWriter;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankType;

import java.util.ArrayList;
import java.util.List;

/** The recorded profile of a dive: depth points (seconds, metres), pressures, temperatures, tank. */
public class DiveLogProfile extends Serializable {
    private float duration;
    private float diveTime;
    private float maxDepth;
    /**
     * For each point, x is the time and y the depth; the list's size is the sample count.
     */
    private List<PointF> depthPoints = new ArrayList<PointF>();
    /**
     * Read by index alongside depthPoints, and may be shorter.
     */
    private List<Float> pressures = new ArrayList<Float>();
    private List<Float> temperatures = new ArrayList<Float>();
    private TankInformation tank;

    public float getDuration() { return duration; }
    public void setDuration(float duration) { this.duration = duration; }
    public float getDiveTime() { return diveTime; }
    public void setDiveTime(float diveTime) { this.diveTime = diveTime; }
    public float getMaxDepth() { return maxDepth; }
    public void setMaxDepth(float maxDepth) { this.maxDepth = maxDepth; }
    public List<PointF> getDepthProfile() { return depthPoints; }
    /**
     * The list passed in is kept as the same object.
     */
    public void setDepthProfile(List<PointF> points) { depthPoints = points; }
    public List<Float> getPressureProfile() { return pressures; }
    public void setPressureProfile(List<Float> values) { pressures = values; }
    public List<Float> getTemperatures() { return temperatures; }
    public void setTemperatures(List<Float> values) { temperatures = values; }
    public TankInformation getTank() { return tank; }
    public void setTank(TankInformation tank) { this.tank = tank; }

    /**
     * True as soon as one temperature is recorded.
     */
    public boolean hasTemperatures() {
        return !temperatures.isEmpty();
    }

    public int getSampleCount() {
        return depthPoints.size();
    }

    @Override
    public void serialize(SerialWriter out) throws SerializeException {
        out.writeAttribute("duration", duration);
        out.writeAttribute("dive_time", diveTime);
        out.writeAttribute("max_depth", maxDepth);
        if (tank != null) {
            out.beginElement("tank");
            // A tank without a type gets no type attribute and reads back with no type set.
            if (tank.getType() != null) out.writeAttribute("type", tank.getType().name.toString());
            out.writeAttribute("end_pressure", tank.endPressure);
            out.writeAttribute("volume", tank.volume);
            out.writeAttribute("fraction", tank.fraction);
            out.endElement();
        }
        // For example, three points, two pressures and no temperatures write three samples, the
        // last one without p.
        for (int i = 0; i < depthPoints.size(); i++) {
            out.beginElement("sample");
            out.writeAttribute("t", depthPoints.get(i).x);
            out.writeAttribute("d", depthPoints.get(i).y);
            if (i < pressures.size()) out.writeAttribute("p", pressures.get(i));
            if (i < temperatures.size()) out.writeAttribute("temp", temperatures.get(i));
            out.endElement();
        }
    }

    @Override
    public boolean deserialize(Reader in) {
        SerialHolder<Float> f = new SerialHolder<Float>();
        SerialHolder<Float> g = new SerialHolder<Float>();
        SerialHolder<String> s = new SerialHolder<String>();
        // The three figures are overwritten only when their attributes are present.
        if (in.readFloatAttribute("duration", f)) duration = f.get();
        if (in.readFloatAttribute("dive_time", f)) diveTime = f.get();
        if (in.readFloatAttribute("max_depth", f)) maxDepth = f.get();
        // The tank is reset first, so a record without a tank element ends with no tank.
        tank = null;
        if (in.enterElement("tank")) {
            tank = new TankInformation();
            // The stored name must match a TankType.Model constant for valueOf.
            if (in.readAttribute("type", s)) tank.setType(TankType.of(TankType.Model.valueOf(s.get())));
            if (in.readFloatAttribute("end_pressure", f)) tank.endPressure = f.get();
            if (in.readFloatAttribute("volume", f)) tank.volume = f.get();
            if (in.readFloatAttribute("fraction", f)) tank.fraction = f.get();
            in.leaveElement();
        }
        // Every read starts with fresh lists, so samples never pile up across calls.
        depthPoints = new ArrayList<PointF>();
        pressures = new ArrayList<Float>();
        temperatures = new ArrayList<Float>();
        for (Object c = in.nextChild(null, "sample"); c != null; c = in.nextChild(c, "sample")) {
            // f holds the time and g the depth; f is then reused for pressure and temperature.
            in.readFloatAttribute("t", f);
            in.readFloatAttribute("d", g);
            depthPoints.add(new PointF(f.get(), g.get()));
            if (in.readFloatAttribute("p", f)) pressures.add(f.get());
            if (in.readFloatAttribute("temp", f)) temperatures.add(f.get());
        }
        return true;
    }
}
