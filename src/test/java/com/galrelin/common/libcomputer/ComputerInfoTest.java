/*
 * Round-trips ComputerInfo through XmlStringWriter and XmlStringReader inside an "item" element,
 * checking that id, price, ownership and expiry survive. The expectations are: an owned item keeps
 * its expiry, an owned item without expiry reads back null, and an item that is not owned reads
 * back with no expiry even if one was set.
 */
package com.galrelin.common.libcomputer;

import static org.junit.Assert.*;

import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.xml.XmlStringReader;
import com.galrelin.common.serialize.xml.XmlStringWriter;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComputerInfoTest
{
    /**
     * The fields are written inside an "item" element and the reader enters that element before
     * read, so read starts at the item's own fields.
     */
    private static ComputerInfo roundTrip(ComputerInfo in) throws Exception
    {
        XmlStringWriter w = new XmlStringWriter();
        w.beginElement("item");
        in.write(w);
        w.endElement();
        Reader r = new XmlStringReader(w.toString());
        r.enterElement("item");
        ComputerInfo out = new ComputerInfo();
        out.read(r);
        return out;
    }

    @Test
    public void writeThenReadKeepsOwnershipExpiryAndPrice() throws Exception
    {
        ComputerInfo in = new ComputerInfo();
        in.gearId = "vyper";
        in.folder = "skins";
        in.gearIcon = "vyper.png";
        in.price = 2.49f;
        in.owned = true;
        in.endUse = new SimpleDateFormat("MM/dd/yy").parse("05/17/27");
        ComputerInfo out = roundTrip(in);
        assertEquals("vyper", out.gearId);
        assertEquals(2.49f, out.price, 0f);
        assertTrue(out.owned);
        assertEquals(in.endUse, out.endUse);

        // An owned item without an expiry must read back as owned with a null expiry.
        in.endUse = null;
        out = roundTrip(in);
        assertTrue(out.owned);
        assertNull(out.endUse);

        // Once the item is not owned, the expiry is not restored even though one was set before
        // writing.
        in.owned = false;
        in.endUse = new SimpleDateFormat("MM/dd/yy").parse("05/17/27");
        out = roundTrip(in);
        assertFalse(out.owned);
        assertNull(out.endUse);
    }
}
