/*
 * Base for readers of an element tree: subclasses supply text lookup and navigation, and the typed
 * reads here parse that text into a SerialHolder. Each read asks text for an attribute or a child
 * element by name and parses it. put then stores the outcome, so the return value and the holder
 * always agree. readPoint and readObject enter a child element and always leave it again, so the
 * current element is the same after the call.
 */
package com.galrelin.common.serialize;

import android.graphics.Point;

/**
 * XML-shaped reading: attributes and child elements of the current element. A read sets the holder
 * to the value, or to null and returns false when the name is absent or unreadable.
 */
public abstract class Reader
{
    /** The text of the current element's attribute, or of its child element, or null. */
    protected abstract String text(String name, boolean attribute);

    /** Makes the first child element named name the current one. */
    public abstract boolean enterElement(String name);

    /** Makes the parent of the current element the current one again. */
    public abstract void leaveElement();

    /**
     * Null cursor: the first child (named name, any when null) of the current element; else the
     * next sibling of the cursor. The element returned becomes the current one; null = no more.
     */
    public abstract Object nextChild(Object cursor, String name);

    protected Integer intValue(String name, boolean attribute)
    {
        String s = text(name, attribute);
        try
        {
            // Surrounding spaces are trimmed, so ' 42 ' reads as 42; text that is not an integer,
            // such as 4.2, reads as null.
            return s == null ? null : Integer.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    protected Float floatValue(String name, boolean attribute)
    {
        String s = text(name, attribute);
        try
        {
            // Works like intValue for floats: 1.5 and 1e3 parse, and abc gives null.
            return s == null ? null : Float.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static <T> boolean put(SerialHolder<T> holder, T value)
    {
        // The holder is always overwritten, so a failed read clears any earlier value.
        holder.value = value;
        return value != null;
    }

    public boolean readStringAttribute(String name, SerialHolder<String> holder)
    {
        return put(holder, text(name, true));
    }

    /**
     * Same as readStringAttribute; readString and readInt likewise forward to their element reads.
     */
    public boolean readAttribute(String name, SerialHolder<String> holder)
    {
        return readStringAttribute(name, holder);
    }

    public boolean readIntAttribute(String name, SerialHolder<Integer> holder)
    {
        return put(holder, intValue(name, true));
    }

    public boolean readFloatAttribute(String name, SerialHolder<Float> holder)
    {
        return put(holder, floatValue(name, true));
    }

    public boolean readStringElement(String name, SerialHolder<String> holder)
    {
        return put(holder, text(name, false));
    }

    public boolean readString(String name, SerialHolder<String> holder)
    {
        return readStringElement(name, holder);
    }

    public boolean readIntElement(String name, SerialHolder<Integer> holder)
    {
        return put(holder, intValue(name, false));
    }

    public boolean readInt(String name, SerialHolder<Integer> holder)
    {
        return readIntElement(name, holder);
    }

    public boolean readFloat(String name, SerialHolder<Float> holder)
    {
        return put(holder, floatValue(name, false));
    }

    public boolean readBooleanElement(String name, SerialHolder<Boolean> holder)
    {
        String s = text(name, false);
        // The text is not trimmed, and only exact lowercase true or false count; TRUE or 1 give
        // null and false.
        return put(holder, "true".equals(s) ? Boolean.TRUE : "false".equals(s) ? Boolean.FALSE : null);
    }

    /** A child element with attributes x and y; the point is left as it is when either is absent. */
    public boolean readPoint(String name, Point point)
    {
        if (!enterElement(name)) return false;
        Integer x = intValue("x", true), y = intValue("y", true);
        // Leaves the element before checking x and y, so a failed read still restores the current
        // element.
        leaveElement();
        if (x == null || y == null) return false;
        point.set(x, y);
        return true;
    }

    /**
     * Walks children of any name; pass the returned object back as the cursor to get the next one.
     */
    public Object nextChild(Object cursor)
    {
        return nextChild(cursor, null);
    }

    public Object nextChildNamed(Object cursor, String name)
    {
        return nextChild(cursor, name);
    }

    public boolean readObject(String name, Serializable object)
    {
        if (!enterElement(name)) return false;
        // leaveElement runs whether deserialize succeeds or fails.
        boolean result = object.deserialize(this);
        leaveElement();
        return result;
    }
}
