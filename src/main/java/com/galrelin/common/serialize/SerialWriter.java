/*
 * Base for writers of an element tree: subclasses supply the string writes for attributes and
 * elements and the nesting. The typed overloads here turn values into text that Reader's typed
 * reads parse back. Short names such as writeString, write and writeFloat all end in writeElement.
 */
package com.galrelin.common.serialize;

/** The writes matching Reader: attributes of the open element, child elements with text. */
public abstract class SerialWriter
{
    public abstract void writeAttribute(String name, String value) throws SerializeException;

    public abstract void beginElement(String name) throws SerializeException;

    public abstract void endElement() throws SerializeException;

    public abstract void writeElement(String name, String value) throws SerializeException;

    public void writeAttribute(String name, int value) throws SerializeException
    {
        writeAttribute(name, Integer.toString(value));
    }

    public void writeAttribute(String name, float value) throws SerializeException
    {
        // Float.toString gives text such as 1.5 that Reader's Float.valueOf reads back as the same
        // float.
        writeAttribute(name, Float.toString(value));
    }

    public void writeElement(String name, boolean value) throws SerializeException
    {
        // Writes true or false, the only texts readBooleanElement accepts.
        writeElement(name, Boolean.toString(value));
    }

    public void writeElement(String name, int value) throws SerializeException
    {
        writeElement(name, Integer.toString(value));
    }

    public void writeFloat(String name, float value) throws SerializeException
    {
        writeElement(name, Float.toString(value));
    }

    public void writeString(String name, String value) throws SerializeException
    {
        writeElement(name, value);
    }

    public void write(String name, String value) throws SerializeException
    {
        writeElement(name, value);
    }

    public void write(String name, int value) throws SerializeException
    {
        writeElement(name, value);
    }

    public void writeObject(String name, Serializable object) throws SerializeException
    {
        // The object's own writes land inside this element; if serialize throws, the element is
        // not ended.
        beginElement(name);
        object.serialize(this);
        endElement();
    }
}
