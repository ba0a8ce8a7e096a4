/*
 * Builds XML text in a StringBuilder and keeps the names of open elements on a stack. After
 * beginElement the start tag stays unfinished so that attributes can be appended. The next begin,
 * text element or end closes that tag, and an element ended with nothing inside it is written
 * self-closing.
 */
package com.galrelin.common.serialize.xml;

import com.galrelin.common.serialize.SerialWriter;
import com.galrelin.common.serialize.SerializeException;

import java.util.ArrayDeque;
import java.util.Deque;

/** Writes XML text that XmlStringReader reads back; toString() gives it. Null values are left out. */
public class XmlStringWriter extends SerialWriter
{
    private final StringBuilder out = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<String>();
    /**
     * True while the last start tag still lacks its closing bracket; attributes are accepted only
     * then.
     */
    private boolean tagOpen;

    public static String escape(String s)
    {
        // The ampersand is replaced first so the entities added afterwards are not escaped twice.
        // Line breaks and tabs become character references so that attribute values keep them when
        // parsed.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }

    private void closeTag()
    {
        if (tagOpen) out.append('>');
        tagOpen = false;
    }

    @Override
    public void writeAttribute(String name, String value) throws SerializeException
    {
        if (!tagOpen) throw new SerializeException("Attribute " + name + " outside a start tag");
        if (value != null) out.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    @Override
    public void beginElement(String name)
    {
        closeTag();
        out.append('<').append(name);
        open.push(name);
        tagOpen = true;
    }

    @Override
    public void endElement() throws SerializeException
    {
        if (open.isEmpty()) throw new SerializeException("No element to end");
        String name = open.pop();
        // Example: beginElement("a") and then endElement gives <a/>; with writeElement("b", "x")
        // in between, it gives <a><b>x</b></a>.
        if (tagOpen) out.append("/>");
        else out.append("</").append(name).append('>');
        tagOpen = false;
    }

    @Override
    public void writeElement(String name, String value)
    {
        // A null value writes nothing, not even an empty element, so the reader later finds no
        // child and returns null.
        if (value == null) return;
        closeTag();
        out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    @Override
    public String toString()
    {
        return out.toString();
    }
}
