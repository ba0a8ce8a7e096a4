/*
 * Describes one element of a dive computer skin screen. read fills it from serial data, prepare
 * turns it into a drawable form for a given computer and its resources, and draw paints it each
 * frame from the current dive state. prepare must run before isOutside or draw, since it sets
 * bounds, paint and bitmap. A bitmap tool draws its bitmap; a value tool formats one DiveValue
 * with its format and factor.
 */
package com.galrelin.common.libcomputer.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.DiveComputerFont;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.simulation.DiveState;
import com.galrelin.common.simulation.DiveValue;

import java.util.Locale;

/**
 * One drawn element of a skin screen: a bitmap, or a dive value as text in a skin font. Its area
 * (position and size) is in window coordinates; the main display starts at the computer's
 * mainDisplayOffset.
 */
public class DiveComputerTool extends Serializable
{
    /**
     * Read-only view of the flags read from the tool's attributes.
     */
    public static class Properties
    {
        private boolean blinking;

        public boolean isBlinking() { return blinking; }
    }

    // Attributes:
    private final Properties properties = new Properties();
    private final Point position = new Point();
    private final Point size = new Point();
    private String bitmapName;
    private DiveValue value;
    private String fontName;
    private String format = "%.0f";
    private float factor = 1f;

    private Rect bounds;
    private Bitmap bitmap;
    private Paint paint;
    private int fixer;

    public Properties getProperties() { return properties; }

    // Public implementation:
    /**
     * Attributes blinking ("Y") and value (a DiveValue name); elements position, size, then
     * bitmapName for a bitmap tool, or font, format and factor (value multiplier, e.g. metres to
     * feet) for a value tool. A tool with neither a bitmap nor a known value is dropped.
     */
    @Override
    public boolean read(Reader reader)
    {
        SerialHolder<String> stringHolder = new SerialHolder<String>();
        SerialHolder<Float> floatHolder = new SerialHolder<Float>();

        // An absent attribute sets the holder to null and the && then skips equals, so a missing
        // blinking flag means false.
        properties.blinking = reader.readAttribute("blinking", stringHolder) && stringHolder.getValue().equals("Y");
        // A missing point leaves position or size at 0,0.
        reader.readPoint("position", position);
        reader.readPoint("size", size);

        if (reader.readString("bitmapName", stringHolder))
        {
            bitmapName = stringHolder.getValue();
            // A bitmap tool stops here, so it never reads a value, font, format or factor.
            return true;
        }
        if (!reader.readAttribute("value", stringHolder)) return false;
        try
        {
            // valueOf needs the exact constant name; any other text throws and makes the read
            // fail.
            value = DiveValue.valueOf(stringHolder.getValue());
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        // An absent font, format or factor keeps its default: no font, %.0f and 1.
        if (reader.readString("font", stringHolder)) fontName = stringHolder.getValue();
        if (reader.readString("format", stringHolder)) format = stringHolder.getValue();
        if (reader.readFloat("factor", floatHolder)) factor = floatHolder.getValue();
        return true;
    }

    /**
     * Places the tool on the 300x300 main display and fetches its bitmap, or the typeface, size
     * and baseline fix of its font.
     */
    public void prepare(DiveComputer computer, ResourceCache cache)
    {
        Point offset = computer.getMainDisplayOffset();
        // Shifts the window position by the display offset: position 350,120, offset 300,100 and
        // size 50,20 give the rect from 50,20 to 100,40.
        bounds = new Rect(position.x - offset.x, position.y - offset.y,
                position.x - offset.x + size.x, position.y - offset.y + size.y);
        paint = new Paint();
        paint.setAntiAlias(true);

        // getBitmap marks the name as used even when no bitmap is found; a missing bitmap then
        // leaves this tool drawing nothing, since a bitmap tool has no value.
        if (bitmapName != null) bitmap = cache.getBitmap(bitmapName);
        else if (computer.getFonts() != null)
        {
            for (DiveComputerFont font : computer.getFonts())
            {
                // There is no break, so when several fonts share the name the last one wins; with
                // no match the paint keeps its default typeface and size, and fixer stays 0.
                if (font.getName().equals(fontName))
                {
                    paint.setTypeface(cache.getTypeface(font.getSystemFontFile()));
                    paint.setTextSize(font.getSystemFontSize());
                    fixer = font.getSystemFontFixer();
                }
            }
        }
    }

    public boolean isOutside(Rect area)
    {
        // True when the tool's prepared area does not overlap the given area.
        return !Rect.intersects(area, bounds);
    }

    /**
     * A bitmap is stretched over the tool's area; a value is written from the area's bottom left
     * corner, the baseline moved down by the font's fixer.
     */
    public void draw(Canvas c, DiveState state)
    {
        if (bitmap != null) c.drawBitmap(bitmap, null, bounds, paint);
        else if (value != null)
            c.drawText(String.format(Locale.US, format, state.getValue(value) * factor), bounds.left, bounds.bottom + fixer, paint);
    }
}
