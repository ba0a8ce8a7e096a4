/*
 * Holds one gear entry's catalogue fields and ownership state, and moves them through the
 * serialize library's named-value writer and reader. write emits the text fields and the price,
 * and encodes the owned flag as "Y" or "N". For owned entries only, it also adds an "expires" flag
 * and, when a date is set, the end-of-use date as month/day/two-digit-year text. read reverses
 * this, clearing endUse when the entry is not owned, is marked as not expiring, or has a date that
 * fails to parse. gearImage is not written or read.
 */
package com.galrelin.common.libcomputer;

import android.graphics.Bitmap;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialWriter;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerialHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ComputerInfo extends Serializable
{
    // Attributes:
    public String folder;
    public String gearId;
    public String gearName;
    public String gearManufacturer;
    public String gearIcon;
    public boolean owned;
    public Date endUse;
    public float price;
    public int index;
    public Bitmap gearImage;
    
    // Constructors:
    public ComputerInfo()
    {
        // These are defaults until read replaces them; gearId, gearIcon and folder stay null and
        // owned stays false.
        endUse = null;
        gearName = "";
        gearManufacturer = "";
        price = 0.99f;
        index = 0;
        gearImage = null;
    }

    // Public implementation:
    @Override
    public void write(SerialWriter writer) throws SerializeException
    {
        writer.writeString("gearId", gearId);
        writer.writeString("gearName", gearName);
        writer.writeString("gearManufacturer", gearManufacturer);
        writer.writeString("gearIcon", gearIcon);
        writer.writeFloat("price", price);
        writer.writeString("folder", folder);
        if (owned)
            writer.writeString("owned", "Y");
        else
            writer.writeString("owned", "N");
        // Unowned entries write neither expires nor endUse, so read finds no expiry data for them
        // and leaves endUse null.
        if (owned && endUse != null)
        {
            // The two-digit-year pattern must match the one read parses with; changing it here
            // alone would make read treat every stored date as unparsable.
            writer.writeString("endUse", new SimpleDateFormat("MM/dd/yy").format(endUse));
            writer.writeString("expires", "Y");
        }
        else if (owned) writer.writeString("expires", "N");
    }
    
    @Override
    public boolean read(Reader reader)
    {
        SerialHolder<String> stringHolder = new SerialHolder<String> ();
        SerialHolder<Float> floatHolder = new SerialHolder<Float> ();
        reader.readString("gearId", stringHolder); gearId = stringHolder.getValue();
        reader.readString("gearName", stringHolder); gearName = stringHolder.getValue();
        reader.readString("gearManufacturer", stringHolder); gearManufacturer = stringHolder.getValue();
        reader.readString("gearIcon", stringHolder); gearIcon = stringHolder.getValue();
        reader.readFloat("price", floatHolder); price = floatHolder.getValue(); 
        reader.readString("folder", stringHolder); folder = stringHolder.getValue();
        // A missing owned value maps to false, and only the exact text "Y" counts as owned, so "y"
        // or "yes" read as not owned.
        reader.readString("owned", stringHolder); owned = stringHolder.getValue() == null ? false : stringHolder.getValue().equals("Y");
        // The expires flag is consulted only for owned entries whose expires value was found;
        // every other case takes the else branch and clears endUse.
        if (owned && reader.readString("expires", stringHolder))
        {
            if (stringHolder.getValue() != null && stringHolder.getValue().equals("N"))
            endUse = null;
            else if (reader.readString("endUse", stringHolder))
            {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
                try         
                {
                    endUse = sdf.parse(stringHolder.getValue());
                }
                catch (ParseException e)
                {
                    // An unparsable date is treated like no expiry, so the whole read still
                    // succeeds.
                    endUse = null;
                }
            }
        }
        else
            endUse = null;
        return true;
    }
}
