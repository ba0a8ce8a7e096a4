/*
 * Loads a dive computer skin from a zip archive and renders the screen that fits a simulated dive
 * state onto a 300x300 canvas. open walks the zip entries in order. The XML entry named after the
 * archive goes through a SAX handler, which captures each window, fonts, buttons and screen
 * element and hands it to the same per-element readers that read uses. Image entries under a
 * _bitmaps/ folder are decoded into a name-keyed bitmap table, and .ttf entries become typefaces
 * through a cache file. prepareScreens then resolves the background and every tool against those
 * resources and recycles unused bitmaps. draw picks a screen by alarm priority; destroy recycles
 * every bitmap, after which draw returns false.
 */
package com.galrelin.common.libcomputer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Debug;
import android.util.Log;

import com.galrelin.common.libcomputer.tool.DiveComputerTool;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.io.XmlInputStream;
import com.galrelin.common.serialize.xml.XmlStringReader;
import com.galrelin.common.serialize.xml.XmlStringWriter;
import com.galrelin.common.simulation.DiveAlarm;
import com.galrelin.common.simulation.DiveValue;
import com.galrelin.common.simulation.DiveState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DiveComputer extends Serializable 
{
    // Constants:
    private static final String LOG_TAG = "DiveComputer";

    // Attributes:
    private String fileName;            // Zip file name
    private String computerName;        // Computer name
    /**
     * Indexed by slot: 0 surface, 1 dive, 2 deco, 3 deco entry, 4 deco violation, 5 fast ascent, 6
     * safety stop, 7 low air, 8 CNS, 9 PPO2. readScreen fills the slots and selectScreen reads
     * them, so the two mappings must stay in step.
     */
    private DiveComputerScreen[] screens;   // Loaded screens
    /**
     * There are four rows for buttons One to Four (row = number - 1); column 0 holds the Up state
     * and column 1 any other state.
     */
    private DiveComputerButton[][] buttons; // Per button number: up state and down state.
    /**
     * Set by destroy; draw checks it and returns false from then on.
     */
    private boolean destroyed = false;
    /**
     * This is a key into bitmaps, read from the window element and resolved into backgroundBitmap
     * by prepareScreens.
     */
    private String bitmapName;  // background image
    /**
     * Replaced by a fresh list each time a fonts element is read.
     */
    private List<DiveComputerFont> fonts;
    
    /**
     * Keyed by full zip entry name; filled in open, pruned in prepareScreens, and emptied then set
     * to null in destroy, so open and prepareScreens must not run after destroy.
     */
    private Dictionary<String, Bitmap> bitmaps = new Hashtable<String, Bitmap>();
    /**
     * Keyed by the font file name without folders, so "fonts/lcd.ttf" is stored as "lcd.ttf".
     */
    private Dictionary<String, Typeface> typefaces = new Hashtable<String, Typeface>();

    private boolean genericUnits = true; // True: metric units, else imperial units
    /**
     * Read from the window's size; draw divides the background dimensions by it to scale the
     * source rectangle.
     */
    private Point screenSize; // Window size
    /**
     * This is the top-left corner of the source rectangle that draw cuts from the background; it
     * stays null until a window element is read.
     */
    private Point mainDisplayOffset;
    
    /**
     * Resolved from bitmapName in prepareScreens; draw dereferences it whenever a screen is
     * selected, so prepareScreens must run before the first draw.
     */
    private Bitmap backgroundBitmap;
    
    // Private implementation:
    private DiveComputerScreen selectScreen(DiveState p)
    {
        DiveComputerScreen sc;

        if (screens == null) sc = null;
        else
        {
            // Fast ascent, then low air time, then CNS win over everything when their slot is
            // filled. Otherwise the deco screens (violation, entry, main deco) apply while in
            // deco, and if none of those slots is filled the regular chain below runs.
            if (p.hasAlarm(DiveAlarm.FastAscent) && screens[5] != null)
                sc = screens[5];
            else if (p.hasAlarm(DiveAlarm.LowAirTime) && screens[7] != null)
                sc = screens[7];
            else if (p.hasAlarm(DiveAlarm.CNSLimit) && screens[8] != null)
                sc = screens[8];
            else
            {
                sc = null;
                if (p.isInDeco())
                {
                    if (p.hasAlarm(DiveAlarm.DecoViolation) && screens[4] != null)
                        sc = screens [4];
                    else if (p.hasAlarm(DiveAlarm.DecoEntry) && screens[3] != null) 
                        sc = screens [3];
                    else if (screens[2] != null) 
                        sc = screens[2];
                }
                // No deco screen available: fall back to the regular screens
                if (sc == null)
                {
                    // Depth below 1.0 shows the surface screen: depth 0.4 gives slot 0 even with a
                    // safety-stop alarm. Otherwise safety stop, then PPO2, and finally the main
                    // dive screen in slot 1.
                    if (p.getValue(DiveValue.CurrentDepth) < 1.0f && screens [0] != null)
                        sc = screens[0];
                    else if (p.hasAlarm(DiveAlarm.SafetyStop) && screens[6] != null) sc = screens[6];
                    else if (p.hasAlarm(DiveAlarm.PPO2Violation) && screens[9] != null) sc = screens[9]; 
                    else sc = screens[1];
                }
            }
        }
        return sc;
    }
    
    /**
     * The bitmap is removed from the table before it is recycled, so later lookups by that name
     * find nothing rather than a recycled bitmap; unknown names are ignored.
     */
    private void recycleBitmap(String name)
    {
        Bitmap b = bitmaps.get(name);
        if (b != null)
        {
            bitmaps.remove(name);
            b.recycle();
        }
    }
    
    /**
     * Reads one screen element and stores it in the slot selectScreen expects for its type;
     * Unknown types are dropped, and a second screen of the same type replaces the first.
     */
    private void readScreen(Reader reader)
    {
        DiveComputerScreen newScreen = new DiveComputerScreen();
        newScreen.read(reader);
        switch (newScreen.getType())
        {
            case MainDive: screens[1] = newScreen; break;
            case MainSurface: screens[0] = newScreen; break;
            case MainDeco:  screens[2] = newScreen; break;
            case AlarmAscentRate: screens[5] = newScreen; break;
            case AlarmDecoEntry: screens[3] = newScreen; break;
            case AlarmDecoViolation: screens[4] = newScreen; break;
            case AlarmSafeStop: screens[6] = newScreen; break;
            case AlarmLowAir: screens[7] = newScreen; break;
            case AlarmPPO2: screens[9] = newScreen; break;
            case AlarmCNS: screens[8] = newScreen; break;
            default: break;
        }
    }
    
    /**
     * Replaces the button table on each call and reads every child as a button. Numbers outside
     * 1..4 (0 for unrecognised names) are dropped, and a later button with the same number and
     * state overwrites an earlier one.
     */
    private void readButtons(Reader reader)
    {
        buttons = new DiveComputerButton[4][2];
        Object cursor = null;
        for (cursor = reader.nextChild(null); cursor != null; cursor = reader.nextChild(cursor))
        {
            DiveComputerButton newButton = new DiveComputerButton();
            newButton.read(reader);
            if (newButton.getNumber() > 0 && newButton.getNumber() <= 4)
            {
                if (newButton.isUp()) 
                    buttons[newButton.getNumber() - 1][0] = newButton;
                else
                    buttons[newButton.getNumber() - 1][1] = newButton;
            }
        }
    }
    
    /**
     * Builds a fresh font list from every child of the current element, in document order.
     */
    private void readFonts(Reader reader)
    {
        fonts = new ArrayList<DiveComputerFont>();

        Object cursor = null;
        for (cursor = reader.nextChild(null); cursor != null; cursor = reader.nextChild(cursor))
        {
            DiveComputerFont newFont = new DiveComputerFont();
            newFont.read(reader);
            fonts.add(newFont);
        }
    }
    
    /**
     * Both points are read into fresh objects on each call; bitmapName keeps its previous value
     * when the element has none.
     */
    private void readWindow(Reader reader)
    {
        SerialHolder<String> stringHolder = new SerialHolder<String>();

        screenSize = new Point();
        reader.readPoint("size", screenSize);

        mainDisplayOffset = new Point();
        reader.readPoint("mainDisplayOffset", mainDisplayOffset);
        
        if (reader.readString("bitmapName", stringHolder)) bitmapName = stringHolder.getValue();
    }
    
    
    // Public implementation:
    public void destroy()
    {
        // Marking first makes draw return false before any bitmap is recycled.
        destroyed = true;
        
        boolean dumpMemory = Log.isLoggable(LOG_TAG + ".destroy", Log.INFO);
        
        if (dumpMemory)
            Log.i(LOG_TAG + ".destroy", "Destroy ing dive computer");
        
        // Recycles every loaded bitmap through recycleBitmap, then drops the table itself.
        Enumeration<String> bkeys = bitmaps.keys();
        while (bkeys.hasMoreElements()) recycleBitmap(bkeys.nextElement());
        bitmaps = null;
        
        if (dumpMemory)
            Log.i(LOG_TAG + ".destroy", String.format("Destroy computer completed - Memory Used: %.1f MB", 
                    Debug.getNativeHeapAllocatedSize() / 1048576f));
     }
    
    public void setGenericUnits(boolean genericUnits)
    {
        this.genericUnits = genericUnits;
    }
    
    /**
     * Returns false without painting when no screens were read or after destroy. Otherwise it
     * clears the canvas and returns true, even when no screen fits the state.
     */
    public boolean draw(Canvas c, DiveState p)
    {
        if (screens == null || screens.length == 0 || destroyed) return false;
        
        DiveComputerScreen screen = selectScreen(p);
        c.drawColor(Color.TRANSPARENT);
        if (screen != null)
        {
            List<DiveComputerTool> tools = screen.getGenericTools();
            
            // The source size is the background size scaled by 300 over the window size. A 600x400
            // background with a 200x200 window gives w = 900 and h = 600, cut from
            // mainDisplayOffset and stretched into the 300x300 destination.
            float w = (float)backgroundBitmap.getWidth() / (float)screenSize.x * 300.0f;
            float h = (float)backgroundBitmap.getHeight() / (float)screenSize.y * 300.0f;
            Rect src = new Rect(this.mainDisplayOffset.x, this.mainDisplayOffset.y, this.mainDisplayOffset.x + (int)w, this.mainDisplayOffset.y + (int)h);
            Rect dst = new Rect(0, 0, 300, 300);
            Paint pt = new Paint();
            pt.setAntiAlias(true);
            pt.setDither(true);
            
            c.drawBitmap(backgroundBitmap, src, dst, pt);
            
            // Odd ticks hide blinking tools: tick 3 skips them and tick 4 draws them.
            boolean blink = (p.getTick() % 2 == 1);
            // The loop runs at most twice, first over the generic tools and then over the metric
            // or imperial list chosen by genericUnits; tools is set to null after that second
            // pass, which ends the loop. If the generic list is null, no tools are drawn.
            while (tools != null)
            {
                for (int j = 0; j < tools.size(); j++)
                {
                    DiveComputerTool tool = tools.get(j);
                    if (tool != null)
                    {
                        if (!blink || !tool.getProperties().isBlinking())
                            tools.get(j).draw(c, p);
                    }
                }
                
                // replace the tool list with proper unit system.
                if (tools == screen.getGenericTools())
                    if (genericUnits) tools = screen.getMetricTools();
                    else tools = screen.getImperialTools();
                else tools = null;
            }
        }
        return true;
    }
    
    /**
     * Expects the reader to be positioned on the computer element. It reads the name attribute,
     * then the optional window, fonts, buttons and screens children in that order, entering and
     * leaving each one around its reader.
     */
    @Override
    public boolean read(Reader reader) 
    {
        SerialHolder<String> stringHolder = new SerialHolder<String>();

        if (reader.readAttribute("name", stringHolder)) computerName = stringHolder.getValue();

        if (reader.enterElement("window"))
        {
            readWindow(reader);
            reader.leaveElement();
        }
        
        if (reader.enterElement("fonts"))
        {
            readFonts(reader);
            reader.leaveElement();
        }
        
        if (reader.enterElement("buttons"))
        {
            readButtons(reader);
            reader.leaveElement();
        }

        if (reader.enterElement("screens"))
        {
            // One slot per screen type
            screens = new DiveComputerScreen[10];
            
            Object cursor = null;
            // Every child of screens is read as a screen, whatever its element name.
            for (cursor = reader.nextChild(null); cursor != null; cursor = reader.nextChild(cursor))
                readScreen(reader);
            
            reader.leaveElement();
        }

        return true;
    }
    
    /**
     * The description entry must be the archive's base name plus ".xml", so "skin.zip" looks for
     * "skin.xml". Entries are handled in archive order, and prepareScreens runs only after the
     * whole archive is read, so every screen sees all bitmaps and fonts whatever their order in
     * the zip.
     */
    public boolean open(InputStream stream, String name, Context context) throws IOException 
    {
        ZipEntry ze;
        fileName = name;
        String xmlFileName = name.substring(0, name.lastIndexOf('.')) + ".xml";
        ZipInputStream zip = new ZipInputStream(stream);
        ze = zip.getNextEntry();

        boolean dumpMemory = Log.isLoggable(LOG_TAG + ".open", Log.INFO);
        
        while (ze != null)
        {
            if (ze.getName().equals(xmlFileName))
            {
                // Read description
                if (dumpMemory)
                    Log.i(LOG_TAG + ".open", String.format("Opening root description file: %s", ze.getName()));
                    
                // The description is parsed straight from the zip stream, which yields only the
                // current entry's bytes.
                parseDescription(zip);
            }
            else if (ze.getName().lastIndexOf('.') >= 0)
            {
                // The extension is lower-cased, so "Face.PNG" is handled as a ".png" image.
                String ext = ze.getName().substring(ze.getName().lastIndexOf('.')).toLowerCase();
                if (ext.equals(".png") || ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".bmp"))
                {
                    if (dumpMemory)
                        Log.i(LOG_TAG + ".open", String.format("Opening new bitmap: %s", ze.getName()));
                    // An image is kept only when its name, read from its first underscore on,
                    // starts with "_bitmaps/". "skin/_bitmaps/a.png" passes; "a.png" fails because
                    // it has no underscore (offset -1), and so does "x_y/_bitmaps/a.png".
                    if (ze.getName().startsWith("_bitmaps/", ze.getName().indexOf('_')))
                    {
                        Bitmap bm = BitmapFactory.decodeStream(zip);

                        if (dumpMemory)
                            Log.i(LOG_TAG + ".open", String.format("Bitmap created succesfully - Memory Used: %.1f MB", 
                                Debug.getNativeHeapAllocatedSize() / 1048576f));

                        // Images the platform cannot decode yield null and are left out of the
                        // table; the key is the full entry name.
                        if (bm != null) bitmaps.put(ze.getName(), bm);
                    }
                    else
                    {
                        if (dumpMemory)
                            Log.i(LOG_TAG + ".open", "Bitmap skipped: not in valid directory");
                            
                    }
                }
                else if (ext.equals(".ttf"))
                {
                    if (dumpMemory)
                        Log.i(LOG_TAG + ".open", String.format("Extracting new font: %s", ze.getName()));
                    
                    // Typefaces can only be created from a file, so extract to the cache first.
                    String fontName = ze.getName();
                    // Folders are stripped with either separator, because the bare name is both
                    // the temp file prefix and the typeface key.
                    if (fontName.contains("/")) fontName = fontName.substring(ze.getName().lastIndexOf('/') + 1);
                    if (fontName.contains("\\")) fontName = fontName.substring(fontName.lastIndexOf('\\') + 1);

                    // createTempFile creates the file with a unique suffix; deleting it here
                    // leaves only the path, which FileOutputStream creates again.
                    File tempFile = File.createTempFile(fontName, null, context.getCacheDir());
                    if (tempFile.exists()) tempFile.delete();
                    
                    // Copy from zip to cache file
                    byte[] fontData = new byte[1024];
                    BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                    // Copies in 1024-byte chunks until the zip stream reports the end of this
                    // entry.
                    int size = zip.read(fontData);
                    while (size > 0)
                    {
                        outStream.write(fontData, 0, size);
                        size = zip.read(fontData);
                    }
                    outStream.close();
                    
                    // Create the font
                    if (dumpMemory)
                        Log.i(LOG_TAG + ".open", String.format("Creating typeface \"%s\"", ze.getName()));
                    Typeface tf = Typeface.createFromFile(tempFile.getAbsoluteFile());
                    tempFile.delete();
                    
                    // A later font with the same file name replaces an earlier one.
                    typefaces.put(fontName, tf);
                    if (dumpMemory)
                        Log.i(LOG_TAG + ".open", String.format("Font creation succeeded: \"%s\"", ze.getName()));
                }
            }
            zip.closeEntry();
            ze = zip.getNextEntry();

        }
        zip.close();
        
        // Now we can create surfaces and the like.
        prepareScreens();
        
        if (dumpMemory)
            Log.i(LOG_TAG + ".open", String.format("Open computer completed - Memory Used: %.1f MB", 
                Debug.getNativeHeapAllocatedSize() / 1048576f));
            
        return false;
    }
    
    public Point getMainDisplayOffset()
    {
        return mainDisplayOffset;
    }
    
    /**
     * Streams the description with SAX and cuts out each element that has its own reader. A
     * window, fonts or buttons element inside computer, or a screen inside screens, is
     * re-serialized as text into buffer. When its matching end tag arrives, that text is parsed by
     * an XmlStringReader and passed to the outer readWindow, readFonts, readButtons or readScreen.
     * Everything else is skipped.
     */
    private class ComputerXmlHandler extends DefaultHandler 
    {
        // Attributes:
        private boolean capturing;
        /**
         * This is the nesting depth inside the captured element: 1 at its start tag, and the
         * capture ends when it falls back to 0.
         */
        private int depth;
        private String rootName;
        /**
         * Holds the text of the element being captured; a fresh buffer is started for each
         * capture, and the last one stays for getErrorContext to show.
         */
        private StringBuilder buffer;
        
        private boolean inComputer;
        private boolean inScreens;
        
        /**
         * Refers to the enclosing DiveComputer; set in startDocument and cleared in endDocument.
         */
        private DiveComputer owner;
        
        // Private implementation:
        private void beginElement(String name, Attributes attributes)
        {
            // Starts a capture at depth 1, with a fresh buffer holding the element's own start
            // tag.
            capturing = true;
            depth = 1;
            rootName = name;
            buffer = new StringBuilder();
            appendOpenTag(name, attributes);
        }
        
        /**
         * Rebuilds a start tag with escaped attribute values so the captured text parses again;
         * local names are used, so namespace prefixes are dropped.
         */
        private void appendOpenTag(String name, Attributes attributes)
        {
            buffer.append(String.format("<%s", name));
            
            for (int i = 0; i < attributes.getLength(); i++)
                buffer.append(String.format(" %s=\"%s\"", attributes.getLocalName(i), XmlStringWriter.escape(attributes.getValue(i))));
            buffer.append(">");
        }
        
        // Public implementation:
        public String getErrorContext()
        {
            // Returns the last 100 characters of the captured text, or null before any capture; a
            // 250-character buffer yields characters 150 to 249.
            String result = null;
            if (buffer != null)
            {
                result = buffer.toString();
                if (result.length() > 100)
                    result = result.substring(result.length() - 100);
            }
            return result;
        }
        
        @Override 
        public void characters(char ch[], int start, int length) 
        {
            // Character data is escaped again because the buffer is later parsed as XML.
            if (capturing) buffer.append(XmlStringWriter.escape(new String(ch, start, length)));
        }
        
        @Override 
        public void endDocument()
        {
            owner = null;
            inComputer = false;
        }
        
        @Override 
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            if (capturing)
            {
                // The closing tag is appended before depth drops, so the root's end tag completes
                // the captured text.
                buffer.append(String.format("</%s>", localName));
                depth--;
                if (depth == 0)
                {
                    capturing = false;
                    // A name mismatch aborts the parse with a SAXException, which parseDescription
                    // catches and reports.
                    if (!rootName.equals(localName))
                        throw new SAXException(String.format("ElementMismatch: %s : %s", rootName, localName));
                        
                    // The fragment gets its own reader, entered at its root, so each per-element
                    // reader starts from the same position that read gives it.
                    Reader reader = new XmlStringReader(buffer.toString());
                    reader.enterElement(localName);
                    
                    switch (rootName)
                    {
                        case "window": readWindow(reader); break;
                        case "fonts": readFonts(reader); break;
                        case "buttons": readButtons(reader); break;
                        case "screen": readScreen(reader); break;
                        default: break;
                    }
                    reader.leaveElement();
                }
            }
            // Leaving computer or screens clears the matching flag, so later elements of those
            // kinds are no longer captured.
            if (inComputer)
            {
                if (localName.equals("computer")) inComputer = false;
                else if (inScreens && localName.equals("screens")) inScreens = false;
            }
        }
        
        @Override 
        public void startDocument()
        {
            // Binds the outer instance and resets all capture state at the start of each document.
            owner = DiveComputer.this;
            inComputer = false;
            inScreens = false;
            capturing = false;
            depth = 0;
        }
        
        @Override 
        public void startElement(String uri, String localName, String name, Attributes attributes)
        {
            if (capturing)
            {
                depth++;
                appendOpenTag(localName, attributes);
            }
            else if (localName.equals("computer"))
            {
                // The computer's name comes from this attribute and is null when the attribute is
                // absent.
                owner.computerName = attributes.getValue("name");
                
                inComputer = true;
            }
            else if (inComputer)
            {
                // Inside screens, only screen elements start a capture; window is captured only
                // outside screens, while fonts and buttons are captured wherever they appear under
                // computer.
                if (inScreens)
                {
                    if (localName.equals("screen"))
                    {
                        beginElement(localName, attributes);
                    }
                }
                else if (localName.equals("window"))
                {
                    beginElement(localName, attributes);
                }
                if (localName.equals("fonts"))
                {
                    beginElement(localName, attributes);
                }
                if (localName.equals("buttons"))
                {
                    beginElement(localName, attributes);
                }
                if (localName.equals("screens"))
                {
                    // Each screens element discards screens read before it by allocating fresh
                    // slots.
                    inScreens = true;
                    
                    // One slot per screen type
                    owner.screens = new DiveComputerScreen[10];
                }
            }
        }   
    }
    
    /**
     * Parses the description with a namespace-aware, non-validating SAX parser and the handler
     * above, with the input source's encoding set to ISO-8859-1.
     */
    private void parseDescription(InputStream stream)
    {
        InputSource is = new InputSource(new XmlInputStream(stream));
        is.setEncoding("ISO-8859-1");
        
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(true);
        try
        {
            // External entities are switched off where the parser supports it, so the description
            // cannot pull in outside content.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception e)
        {
            // Parser does not support these features; parse with its defaults.
        }
        
        ComputerXmlHandler handler = new ComputerXmlHandler();
        try
        {
            // Any parse error is printed together with the last captured text and then swallowed,
            // so open continues with whatever elements were read before the failure.
            SAXParser parser = factory.newSAXParser();
            parser.parse(is, handler);
        } 
        catch (SAXException e) 
        {
            e.printStackTrace();
            System.err.print(handler.getErrorContext());
        }
        catch (ParserConfigurationException e) 
        {
            e.printStackTrace();
            System.err.print(handler.getErrorContext());
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            System.err.print(handler.getErrorContext());
        }
    }

    public List<DiveComputerFont> getFonts()
    {
        return fonts;
    }

    public void prepareScreens()
    {
        // Expects each screen's three tool lists to be non-null. Each tool is prepared, then
        // dropped if it lies outside the 300x300 area; i-- keeps the index on the shifted element.
        // Without a screens element screens stays null, and draw() returns false.
        ResourceCache bitmapCache = new ResourceCache(bitmaps, typefaces);
        // This is the same 300x300 area that draw paints into.
        Rect displayArea = new Rect(0, 0, 300, 300);
        
        // The background is looked up through the same cache as the tools.
        backgroundBitmap = bitmapCache.getBitmap(bitmapName);
        
        if (screens != null) for (DiveComputerScreen screen : screens)
        {
            if (screen != null)
            {
                for (int i = 0; i < screen.getGenericTools().size(); i++)
                {
                    screen.getGenericTools().get(i).prepare(this, bitmapCache);
                    if (screen.getGenericTools().get(i).isOutside(displayArea))
                    {
                        screen.getGenericTools().remove(i);
                        i--;
                    }
                }
                for (int i = 0; i < screen.getImperialTools().size(); i++)
                {
                    screen.getImperialTools().get(i).prepare(this, bitmapCache);
                    if (screen.getImperialTools().get(i).isOutside(displayArea))
                    {
                        screen.getImperialTools().remove(i);
                        i--;
                    }
                }
                for (int i = 0; i < screen.getMetricTools().size(); i++)
                {
                    screen.getMetricTools().get(i).prepare(this, bitmapCache);
                    if (screen.getMetricTools().get(i).isOutside(displayArea))
                    {
                        screen.getMetricTools().remove(i);
                        i--;
                    }
                }
            }
        }
        
        // Recycle any unused bitmaps.
        Enumeration<String> bkeys = bitmaps.keys();
        String name;
        while (bkeys.hasMoreElements()) 
        {
            name = bkeys.nextElement();
            if (!bitmapCache.isUsed(name)) recycleBitmap(name);
        }

    }
}
