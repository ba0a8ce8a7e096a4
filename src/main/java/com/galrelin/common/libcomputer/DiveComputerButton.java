/*
 * Reads one hardware button description (state, number, size, position and bitmap name) from the
 * reader's current element; DiveComputer.readButtons files it by number and state.
 */
package com.galrelin.common.libcomputer;

import android.graphics.Point;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;

public class DiveComputerButton extends Serializable
{
    // Attributes:
    private int number;
    private String bitmapName;
    private Point position;
    private Point size;
    private boolean up;
    
    public int getNumber() { return number; }

    // Public implementation:
    @Override
    public boolean read(Reader reader)
    {
        SerialHolder<String> stringHolder = new SerialHolder<String> ();

        // Only the exact state "Up" counts as up; any other value or a missing attribute sends the
        // button to the down column.
        if (reader.readAttribute("state", stringHolder)) 
            up = stringHolder.getValue().equals("Up");
        else up = false;
        
        // Names One to Four map to 1..4 and anything else to 0, which readButtons drops; without
        // the attribute, number stays at its default 0.
        if (reader.readAttribute("number", stringHolder))
        {
            if (stringHolder.getValue().equals("One")) number = 1;
            else if (stringHolder.getValue().equals("Two")) number = 2;
            else if (stringHolder.getValue().equals("Three")) number = 3;
            else if (stringHolder.getValue().equals("Four")) number = 4;
            else number = 0;
        }
       
        size = new Point();
        position = new Point();
        reader.readPoint("size", size);
        reader.readPoint("position", position);
        
        reader.readString("bitmapName", stringHolder);
        bitmapName = stringHolder.getValue();
        
        return true;
    }

    public boolean isUp()
    {
        return up;
    }
}
