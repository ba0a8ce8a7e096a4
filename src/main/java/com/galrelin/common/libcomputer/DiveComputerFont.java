/*
 * Holds one font description read from a fonts child: the name attribute plus the systemFontFile,
 * engineHeight, systemFontSize and systemFontFixer values, exposed through getters. DiveComputer
 * keeps these objects in the list that getFonts returns.
 */
package com.galrelin.common.libcomputer;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;

public class DiveComputerFont extends Serializable
{
    // Attributes:
    private String name;
    private String systemFontFile;
    private int systemFontSize;
    private int systemFontFixer;
    private int engineHeight;
    
    public String getName() { return name; }
    
    // Public implementation:
    @Override
    public boolean read(Reader reader) 
    {
        SerialHolder<String> stringHolder = new SerialHolder<String>();
        SerialHolder<Integer> integerHolder = new SerialHolder<Integer>();

        // Each value is taken from its holder right after its own read call, before the shared
        // holder is reused for the next field.
        reader.readAttribute("name", stringHolder); name = stringHolder.getValue();
        reader.readString("systemFontFile", stringHolder); systemFontFile = stringHolder.getValue();
        reader.readInt("engineHeight", integerHolder); engineHeight = integerHolder.getValue();
        reader.readInt("systemFontSize", integerHolder); systemFontSize = integerHolder.getValue();
        reader.readInt("systemFontFixer", integerHolder); systemFontFixer = integerHolder.getValue();
        return true;
    }

    public String getSystemFontFile()
    {
        return systemFontFile;
    }
    
    public int getSystemFontSize()
    {
        return systemFontSize;
    }
    
    public int getSystemFontFixer()
    {
        return systemFontFixer;
    }
}
