/*
 * Collects a flat serial form into a pending ContentValues, keeping ints, floats and booleans as
 * typed values instead of text. Nesting is refused: beginElement and endElement record a failure
 * and throw. finish must be called last; it rethrows the first failure, or else copies the pending
 * columns into the target.
 */
package com.galrelin.common.serialize.database;

import android.content.ContentValues;

import com.galrelin.common.serialize.SerialWriter;
import com.galrelin.common.serialize.SerializeException;

/**
 * Writes a flat row: each attribute or element is a column. The values reach the ContentValues in
 * finish(), and only when no write failed.
 */
public class ContentValuesWriter extends SerialWriter
{
    private final ContentValues values;
    private final ContentValues pending = new ContentValues();
    private SerializeException failure;

    public ContentValuesWriter(ContentValues values)
    {
        this.values = values;
    }

    private SerializeException fail(String message)
    {
        // Keeps the first failure, so every later throw and finish report that first message.
        if (failure == null) failure = new SerializeException(message);
        return failure;
    }

    @Override
    public void writeAttribute(String name, String value)
    {
        // A later write to the same name replaces the earlier value, for attributes and elements
        // alike.
        pending.put(name, value);
    }

    @Override
    public void writeAttribute(String name, int value)
    {
        pending.put(name, value);
    }

    @Override
    public void writeAttribute(String name, float value)
    {
        pending.put(name, value);
    }

    @Override
    public void beginElement(String name) throws SerializeException
    {
        throw fail("A row has no element " + name);
    }

    @Override
    public void endElement() throws SerializeException
    {
        throw fail("A row has no element to end");
    }

    @Override
    public void writeElement(String name, String value)
    {
        pending.put(name, value);
    }

    @Override
    public void writeElement(String name, boolean value)
    {
        pending.put(name, value);
    }

    @Override
    public void writeElement(String name, int value)
    {
        pending.put(name, value);
    }

    @Override
    public void writeFloat(String name, float value)
    {
        pending.put(name, value);
    }

    public void finish() throws SerializeException
    {
        if (failure != null) throw failure;
        values.putAll(pending);
        // Cleared so a second finish adds nothing new to values.
        pending.clear();
    }
}
