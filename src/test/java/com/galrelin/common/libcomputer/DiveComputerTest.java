/*
 * Builds a complete skin archive in memory and opens it with DiveComputer. The archive holds
 * skin.xml, a 320-px background, a 20-px alarm bitmap and a font from the test resources. The test
 * then draws a sequence of DiveStates onto a recording Canvas and compares the recorded
 * operations. Each screen carries a tag letter in its depth format, so the recorded text shows
 * which screen was chosen: surface, dive, deco, or the fast-ascent alarm screen. A second test
 * loads the same skin through the Reader path and expects identical drawing.
 */
package com.galrelin.common.libcomputer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.xml.XmlStringReader;
import com.galrelin.common.simulation.DiveAlarm;
import com.galrelin.common.simulation.DiveState;
import com.galrelin.common.simulation.DiveValue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiveComputerTest
{
    private static final String FONT = "DejaVuSansMono-Oblique.ttf";

    /**
     * A tool list with one CurrentDepth text tool in the Digits font. Its format and factor
     * convert the depth: factor 3.28084 with "%.0fft" turns 12.5 into 41.01 and prints "41ft".
     */
    private static String list(String use, String format, float factor)
    {
        return "<toolList use='" + use + "'><tool value='CurrentDepth'><position x='20' y='100'/><size x='200' y='40'/>"
                + "<font>Digits</font><format>" + format + "</format><factor>" + factor + "</factor></tool></toolList>";
    }

    /**
     * Each screen combines a generic list, holding a blinking bitmap tool and a MaxDepth tool,
     * with metric and imperial depth lists. The tag prefix in the depth format identifies the
     * screen in the recorded output.
     */
    private static String screen(String use, String tag)
    {
        return "<screen use='" + use + "'><toolList use='generic'><tool blinking='Y'><position x='20' y='20'/>"
                + "<size x='20' y='20'/><bitmapName>_bitmaps/alarm.png</bitmapName></tool><tool value='MaxDepth'>"
                + "<position x='400' y='400'/><size x='9' y='9'/></tool></toolList>"
                + list("metric", tag + "%.1fm", 1f) + list("imperial", tag + "%.0fft", 3.28084f) + "</screen>";
    }

    /**
     * The window uses the 320-px background, and the Digits font is loaded from the font file
     * packed in the archive.
     */
    private static String skin(String screens)
    {
        return "<computer name='T'><window><size x='320' y='320'/><mainDisplayOffset x='10' y='10'/>"
                + "<bitmapName>_bitmaps/bg.png</bitmapName></window><fonts><font name='Digits'><systemFontFile>" + FONT
                + "</systemFontFile><engineHeight>20</engineHeight><systemFontSize>24</systemFontSize>"
                + "<systemFontFixer>2</systemFontFixer></font></fonts><buttons><button number='One' state='Up'>"
                + "<bitmapName>_bitmaps/alarm.png</bitmapName></button></buttons><screens>" + screens + "</screens></computer>";
    }

    private static final String SKIN = skin(screen("SurfMain", "S") + screen("DiveMain", "D")
            + screen("DecoMain", "X") + screen("AlFastAscent", "A"));

    /**
     * Writes a black square PNG of the given size, so its width alone identifies which bitmap was
     * drawn.
     */
    private static void png(ZipOutputStream zip, String name, int size) throws Exception
    {
        zip.putNextEntry(new ZipEntry(name));
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", zip);
    }

    private static DiveComputer open(String xml) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The font stream comes from the test resources and is copied into the archive under
        // fonts/.
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
             InputStream font = DiveComputerTest.class.getResourceAsStream("/" + FONT))
        {
            zip.putNextEntry(new ZipEntry("_bitmaps/"));
            png(zip, "_bitmaps/bg.png", 320);
            zip.putNextEntry(new ZipEntry("skin.xml"));
            // The skin XML is written as ISO-8859-1 bytes.
            zip.write(xml.getBytes("ISO-8859-1"));
            png(zip, "_bitmaps/alarm.png", 20);
            zip.putNextEntry(new ZipEntry("fonts/" + FONT));
            font.transferTo(zip);
        }
        DiveComputer dc = new DiveComputer();
        dc.open(new ByteArrayInputStream(bytes.toByteArray()), "skin.zip", RuntimeEnvironment.getApplication());
        return dc;
    }

    /** Records what is drawn: bitmaps by width, texts (with "!" unless in the skin font). */
    private static class Recorder extends Canvas
    {
        final List<String> ops = new ArrayList<String>();

        @Override public void drawColor(int color) { }
        @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { ops.add("B" + b.getWidth()); }
        @Override public void drawText(String t, float x, float y, Paint p)
        {
            // A text counts as drawn in the skin font only with a typeface set, size 24 (the
            // skin's systemFontSize) and this exact origin; otherwise it gets a "!" suffix.
            ops.add(t + (p.getTypeface() != null && p.getTextSize() == 24 && x == 10 && y == 132 ? "" : "!"));
        }
    }

    private static DiveState state(float depth, boolean deco, DiveAlarm alarm, int tick)
    {
        DiveState s = new DiveState();
        s.setValue(DiveValue.CurrentDepth, depth);
        s.setInDeco(deco);
        if (alarm != null) s.setAlarm(alarm, true);
        s.setTick(tick);
        return s;
    }

    /**
     * The states are: surface, diving at 12.5, deco at 20, deco at 12.5 with the fast-ascent
     * alarm, and diving at 12.5 on tick 1.
     */
    private static final DiveState[] STATES = { state(0, false, null, 0), state(12.5f, false, null, 0),
            state(20, true, null, 0), state(12.5f, true, DiveAlarm.FastAscent, 0), state(12.5f, false, null, 1) };

    private static List<String> draw(DiveComputer dc)
    {
        Recorder c = new Recorder();
        // Every state must draw successfully onto the same recorder, so the ops of all frames
        // follow each other in one list.
        for (DiveState s : STATES) assertTrue(dc.draw(c, s));
        return c.ops;
    }

    @Test
    public void opensSkinAndDrawsScreenForState() throws Exception
    {
        DiveComputer dc = open(SKIN);
        // Each frame draws the background, then the blinking bitmap, then the depth text. The
        // alarm screen wins over deco, and on tick 1 the blinking bitmap is left out.
        assertEquals(Arrays.asList("B320", "B20", "S0.0m", "B320", "B20", "D12.5m", "B320", "B20", "X20.0m",
                "B320", "B20", "A12.5m", "B320", "D12.5m"), draw(dc));

        // Turning off generic units picks the imperial list, so 12.5 m is drawn as "41ft".
        dc.setGenericUnits(false);
        Recorder c = new Recorder();
        dc.draw(c, STATES[1]);
        assertEquals(Arrays.asList("B320", "B20", "D41ft"), c.ops);

        // After destroy, draw returns false and records nothing.
        dc.destroy();
        c = new Recorder();
        assertFalse(dc.draw(c, STATES[1]));
        assertTrue(c.ops.isEmpty());

        // a skin without screens opens and draws nothing
        assertFalse(open(skin("").replace("<screens></screens>", "")).draw(c, STATES[1]));
    }

    @Test
    public void readerPathGivesSameScreensAsSax() throws Exception
    {
        // The computer is opened with a one-screen skin, then read replaces its definition with
        // the four-screen skin, and prepareScreens is called before drawing.
        DiveComputer dc = open(skin(screen("SurfMain", "S")));
        Reader reader = new XmlStringReader(SKIN);
        reader.enterElement("computer");
        dc.read(reader);
        dc.prepareScreens();
        // Reading through the Reader must give the same frames as opening the four-screen archive
        // directly.
        assertEquals(draw(open(SKIN)), draw(dc));
    }
}
