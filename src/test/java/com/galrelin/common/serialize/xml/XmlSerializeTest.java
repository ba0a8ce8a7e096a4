/*
 * Writes a nested tree with XmlStringWriter and reads it back through XmlStringReader by element
 * and attribute name. It also checks that malformed XML fails in the reader's constructor, and
 * that closing an XmlInputStream leaves the wrapped zip stream open for its next entry.
 */
package com.galrelin.common.serialize.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;

import com.galrelin.common.libcomputer.DiveComputerButton;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.io.XmlInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class XmlSerializeTest
{
    @Test
    public void writtenTreeReadsBack() throws Exception
    {
        XmlStringWriter w = new XmlStringWriter();
        w.beginElement("buttons");
        w.writeAttribute("count", 2);
        // The ampersand, angle brackets, quote and newline must all come back unchanged when read.
        w.writeAttribute("name", "Fish & <Chips> \"A\"\n2");
        // A null attribute is expected to read back as absent.
        w.writeAttribute("none", null);
        String[][] buttons = { { "One", "Up" }, { "Three", "Down" } };
        for (String[] b : buttons)
        {
            w.beginElement("button");
            w.writeAttribute("number", b[0]);
            w.writeAttribute("state", b[1]);
            w.beginElement("size");
            w.writeAttribute("x", 40);
            w.writeAttribute("y", -3);
            w.endElement();
            w.endElement();
            // Written after the button closes, so each note is a sibling of its button under
            // buttons.
            w.writeElement("note", "a<b & c");
        }
        w.endElement();
        try
        {
            // With the root closed there is no open element left to take an attribute.
            w.writeAttribute("late", "x");
            fail();
        }
        catch (SerializeException expected) { }

        XmlStringReader r = new XmlStringReader(w.toString());
        r.enterElement("buttons");
        List<DiveComputerButton> read = new ArrayList<DiveComputerButton>();
        Point p = new Point();
        // A null cursor starts at the first matching child, and each later call passes the
        // previous one. Null ends the loop.
        for (Object c = r.nextChildNamed(null, "button"); c != null; c = r.nextChildNamed(c, "button"))
        {
            DiveComputerButton b = new DiveComputerButton();
            b.read(r);
            read.add(b);
            // p is overwritten on each pass, so the check after the loop sees the last button's
            // size.
            assertTrue(r.readPoint("size", p));
        }
        assertEquals(2, read.size());
        assertEquals(1, read.get(0).getNumber());
        assertTrue(read.get(0).isUp());
        assertEquals(3, read.get(1).getNumber());
        assertFalse(read.get(1).isUp());
        assertEquals(new Point(40, -3), p);

        // After the loop the reader is expected to be back at buttons, so its own attributes and
        // children are read here.
        SerialHolder<Integer> i = new SerialHolder<Integer>();
        assertTrue(r.readIntAttribute("count", i));
        assertEquals(2, (int) i.get());
        SerialHolder<String> t = new SerialHolder<String>();
        assertTrue(r.readAttribute("name", t));
        assertEquals("Fish & <Chips> \"A\"\n2", t.get());
        assertFalse(r.readAttribute("none", t));
        assertTrue(r.readString("note", t));
        assertEquals("a<b & c", t.get());
        // The failed read also clears i, which held 2.
        assertFalse(r.readInt("note", i));
        assertNull(i.getValue());
        assertFalse(r.readPoint("missing", p));
        r.leaveElement();
        // After leaving the root only top-level elements are visible, so button is not found.
        assertFalse(r.enterElement("button"));
    }

    @Test
    public void badXmlAndStreamClose() throws Exception
    {
        try
        {
            new XmlStringReader("<a><b></a>");
            fail();
        }
        catch (SAXException expected) { }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (String name : new String[] { "a.xml", "b.png" })
        {
            out.putNextEntry(new ZipEntry(name));
            out.write(7);
        }
        out.close();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        zip.getNextEntry();
        XmlInputStream in = new XmlInputStream(zip);
        assertEquals(7, in.read());
        // The next entry must still be readable, so close is expected to leave the zip stream
        // open.
        in.close();
        assertEquals("b.png", zip.getNextEntry().getName());
    }
}
