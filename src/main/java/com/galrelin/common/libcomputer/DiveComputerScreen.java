/*
 * Describes one display screen: its name, a type decoded from the use attribute, and up to three
 * tool lists. read walks every toolList child and files its tool children as the generic, metric
 * or imperial list, chosen by the list's use attribute. DiveComputer places the screen in a slot
 * by getType, prepares all three lists, and draws the generic list followed by the metric or
 * imperial one.
 */
package com.galrelin.common.libcomputer;

import com.galrelin.common.libcomputer.tool.DiveComputerTool;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;

import java.util.ArrayList;
import java.util.List;

public class DiveComputerScreen extends Serializable 
{
    // Attributes:
    private List<DiveComputerTool> genericTools;
    private List<DiveComputerTool> metricTools;
    private List<DiveComputerTool> imperialTools;
    
    private String name;
    
    /**
     * Stays null when the element has no use attribute; unrecognised values give Unknown, which
     * DiveComputer does not store.
     */
    private ScreenType screenType;

    /**
     * The order here does not decide the screen slot; DiveComputer.readScreen maps each value to
     * its own index.
     */
    public enum ScreenType
    {
        MainDive,
        MainSurface,
        MainDeco,
        AlarmDecoEntry,
        AlarmDecoViolation,
        AlarmAscentRate,
        AlarmSafeStop,
        AlarmLowAir,
        AlarmPPO2,
        AlarmCNS,
        Unknown
    } 
    
    public ScreenType getType() { return screenType; } 

    // Public implementation:
    @Override
    public boolean read(Reader reader)
    {
        SerialHolder<String> stringHolder = new SerialHolder<String>();
        
        // name falls back to the lockedOwner attribute when there is no name attribute.
        if (reader.readAttribute("name", stringHolder)) name = stringHolder.getValue();
        else if (reader.readAttribute("lockedOwner", stringHolder)) name = stringHolder.getValue();

        if (reader.readAttribute("use", stringHolder))
        {
            // The use values differ from the enum names: "AlCNSViolation" gives AlarmCNS, and
            // "AlPPO2Warning" gives AlarmPPO2.
            if (stringHolder.getValue().equals("DiveMain")) screenType = ScreenType.MainDive;
            else if (stringHolder.getValue().equals("SurfMain")) screenType = ScreenType.MainSurface;
            else if (stringHolder.getValue().equals("DecoMain")) screenType = ScreenType.MainDeco;
            else if (stringHolder.getValue().equals("AlFastAscent")) screenType = ScreenType.AlarmAscentRate;
            else if (stringHolder.getValue().equals("AlDecoEntry")) screenType = ScreenType.AlarmDecoEntry;
            else if (stringHolder.getValue().equals("AlDecoViolation")) screenType = ScreenType.AlarmDecoViolation;
            else if (stringHolder.getValue().equals("AlSafetyStop")) screenType = ScreenType.AlarmSafeStop;
            else if (stringHolder.getValue().equals("AlLowAir")) screenType = ScreenType.AlarmLowAir;
            else if (stringHolder.getValue().equals("AlCNSViolation")) screenType = ScreenType.AlarmCNS;
            else if (stringHolder.getValue().equals("AlPPO2Warning")) screenType = ScreenType.AlarmPPO2;
            else screenType = ScreenType.Unknown;
        }
        
        Object cursor = null;
        for (cursor = reader.nextChildNamed(null, "toolList"); cursor != null; cursor = reader.nextChildNamed(cursor, "toolList"))
        {
            // The list's use value is read into the holder before the tool loop and checked after
            // it, so the loop must not reuse that holder.
            reader.readAttribute("use", stringHolder);
            
            Object scursor = null;
            List<DiveComputerTool> newList = new ArrayList<DiveComputerTool>();
            
            for (scursor = reader.nextChildNamed(null, "tool"); scursor != null; scursor = reader.nextChildNamed(scursor, "tool"))
            {
                DiveComputerTool newTool = new DiveComputerTool();
                // Tools whose read returns false are left out of the list.
                if (newTool.read(reader)) newList.add(newTool);
            }
            
            if (stringHolder.getValue().equals("generic")) genericTools = newList;
            else if (stringHolder.getValue().equals("metric")) metricTools = newList;
            else if (stringHolder.getValue().equals("imperial")) imperialTools = newList;
        }
        return true;
    }

    public List<DiveComputerTool> getGenericTools() 
    {
        return genericTools;
    }

    public List<DiveComputerTool> getMetricTools() 
    {
        return metricTools;
    }

    public List<DiveComputerTool> getImperialTools() 
    {
        return imperialTools;
    }
}
