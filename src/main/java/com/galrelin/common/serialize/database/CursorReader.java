/*
 * Reads typed values from the row a Cursor currently points at, answering both attribute and
 * element lookups by column name. Each getter resolves its column through one helper, so an
 * unknown column and a SQL NULL cell both come back as null. A row has no nesting, so entering
 * reports no element, leaving throws and child iteration finds nothing.
 */
package com.galrelin.common.serialize.database;

import android.database.Cursor;

import com.galrelin.common.serialize.Reader;

/** A Reader over the cursor's current row; attributes and elements are both columns by name. */
public class CursorReader extends Reader
{
    private final Cursor cursor;

    public CursorReader(Cursor cursor)
    {
        this.cursor = cursor;
    }

    private int column(String name)
    {
        int index = cursor.getColumnIndex(name);
        // Index -1 covers both an unknown column and a NULL cell, so the getters never turn a NULL
        // into 0 or empty text.
        return index < 0 || cursor.isNull(index) ? -1 : index;
    }

    @Override
    protected String text(String name, boolean attribute)
    {
        int index = column(name);
        return index < 0 ? null : cursor.getString(index);
    }

    @Override
    protected Integer intValue(String name, boolean attribute)
    {
        int index = column(name);
        return index < 0 ? null : cursor.getInt(index);
    }

    @Override
    protected Float floatValue(String name, boolean attribute)
    {
        int index = column(name);
        return index < 0 ? null : cursor.getFloat(index);
    }

    @Override
    public boolean enterElement(String name)
    {
        // Reports no element for every name, so nothing is ever entered and leaveElement has
        // nothing to undo.
        return false;
    }

    @Override
    public void leaveElement()
    {
        throw new IllegalStateException("A row has no elements");
    }

    @Override
    public Object nextChild(Object cursor, String name)
    {
        return null;
    }
}
