/*
 * Wraps the bitmaps and typefaces of an opened skin, keyed by name and by file name. Every
 * getBitmap call records its name, even when no bitmap is found. After the tools prepare, isUsed
 * therefore tells which bitmaps no tool asked for.
 */
package com.galrelin.common.libcomputer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;

/**
 * The bitmaps and typefaces of an opened skin, handed to tools while they prepare. Remembers which
 * bitmaps were asked for, so the unused ones can be recycled.
 */
public class ResourceCache
{
    private final Dictionary<String, Bitmap> bitmaps;
    private final Dictionary<String, Typeface> typefaces;
    private final Set<String> used = new HashSet<String>();

    public ResourceCache(Dictionary<String, Bitmap> bitmaps, Dictionary<String, Typeface> typefaces)
    {
        this.bitmaps = bitmaps;
        this.typefaces = typefaces;
    }

    /** Null for an unknown name. */
    public Bitmap getBitmap(String name)
    {
        used.add(name);
        return bitmaps.get(name);
    }

    /**
     * Typeface lookups are not recorded as used.
     */
    public Typeface getTypeface(String fileName)
    {
        return typefaces.get(fileName);
    }

    public boolean isUsed(String name)
    {
        return used.contains(name);
    }
}
