/*
 * Shows a text file one screen at a time. The file is read in windows of up to 512 bytes, and each
 * window is wrapped into lines using a per-byte width table and a byte-to-Unicode map. Loaded
 * pages are kept in pageStack, with pageIndex pointing at the one on screen; nextPage and prevPage
 * move within that stack or load new pages, while gotoPage empties it and reloads at a file
 * offset. The volatile busy flag is shared with the background pageLoader: file readers spin while
 * it is set, and pushPage clears it. The reading position and bookmarks are stored as
 * little-endian ints in a separate file, and the key handlers tie paging, bookmarks, font cycling,
 * the auto-page timer and the keyboard lock together.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that pages through a text file and renders it.
 */
public class BookReader extends Canvas {

    /**
     * One shared file object, used with the static fileHandle for every seek, read, write and
     * truncate on the open book.
     */
    public static File fileIo = new File();
    /** parsed text of current page */
    public TextBuffer currentPage = new TextBuffer(0);
    /**
     * Second buffer that nextPage passes to loadInBackground to prepare the page after the current
     * one.
     */
    public TextBuffer pageLoader = new TextBuffer(0);
    /** text shown once instead of the page */
    public TextBuffer overlayPage;
    /**
     * Volatile so that the yield loops in gotoPage, readBytes, nextPage and prevPage see when
     * another thread clears it through pushPage.
     */
    public volatile boolean busy;
    private TextRenderer renderer = new TextRenderer();
    /** index of currentPage within pageStack */
    public int pageIndex;
    /** number of text lines on screen */
    public int linesPerScreen;
    /**
     * Index of the bottom line, which wraps at wrapWidth instead of textWidth; always
     * linesPerScreen - 1.
     */
    public int lastLine;
    /** line width for all but the last screen line */
    public int textWidth;
    /** number of pages kept in memory */
    public static byte maxHistory = 15;
    /** furthest page start reached */
    public int lastPos;
    /** for auto page turning */
    public boolean timerRunning;
    /** for auto page turning */
    public long lastKeyTime;
    /** for auto page turning */
    public Timer timer;
    /** reading speed for auto page turning, in characters per minute */
    public int readingSpeed = 600;
    /** auto page turning speed manually adjusted? */
    public boolean speedAdjusted;
    /** paging by whole pages (false = scrolling by lines) */
    public boolean forward = true;
    /** show page navigation bar */
    public boolean showScrollbar;
    /** reflow paragraphs of files larger than 2 KB */
    public boolean smartFormat;
    /** format paragraphs as in a book? */
    public boolean autoBreak;
    /** end a page at a sentence end near the end of its last line */
    public boolean sentenceBreak;
    /**
     * Adds at least one pixel between lines; initLayout may widen the gap by one more to fill the
     * screen.
     */
    public boolean spacedLines;
    /**
     * Turns on hyphenation, paragraph indentation and line joining in parseSegment.
     */
    public boolean bookFormat;
    /**
     * True when either settings flag 8 or 9 is set; it switches both the line-count formula and
     * the drawing path in paint.
     */
    public boolean smallOrNarrowFont;
    /**
     * Passed to the renderer as justification, but only while bookFormat is also on (see
     * updateFlags).
     */
    public boolean justifyLines;
    /** extra pixels between lines */
    public byte lineGap;
    /** do the up and down keys scroll lines instead of pages? */
    public boolean lineScroll;
    /**
     * characters to not attach a dash to
     * (whitespace has to be first)
     */
    public static final char[] separators = {' ', '\n', '\r', '-', '\t'};
    /** bold font */
    public static boolean boldFont;
    /** large font: the medium size instead of the small */
    public static boolean largeFont;
    /** key mapping depending on lineScroll */
    public int keyPageBack, keyPageNext, keyLineBack, keyLineNext;
    /** line width for the last screen line */
    public int wrapWidth;
    /** scrollbar track pattern */
    public ExtendedImage pageImage;
    /**
     * Height of the scrollbar track image; the bar position in paint is scaled to this value.
     */
    public int scrollTrackLen;
    /** render offsets */
    public int topMargin, leftMargin;
    /** buffer for reading file */
    public byte[] readBuf = new byte[512];
    /** buffer for formatting text */
    public char[] charBuf = new char[532];
    /**
     * File offset of the page on screen. Navigation sets it to currentPage.start, and
     * clampPosition writes it as a side effect.
     */
    public int pageStart;
    /**
     * Reset to 1 rather than 0 when no file is open, so the divisions that use it stay defined.
     */
    public static int fileLength = 1;
    /** of open file */
    public static int fileHandle = -1;
    /** time when bookmarks were last saved */
    public long lastSaveTime;
    public byte idleMark;
    /**
     * Offset of the current bookmark, or -1 for none. In the bookmark file it is marked by setting
     * the high bit of its entry.
     */
    public int bookmarkPos;
    /**
     * Set by a held '3'; on key release it chooses the search box over a direct search.
     */
    public boolean searchBoxPending;
    /** charmap contains Hebrew (0x05xx) or Arabic (0x06xx) characters */
    public boolean hasHebrew;
    /**
     * Set by loadCharMap when any mapped code has high byte 6.
     */
    public boolean hasArabic;
    /**
     * Equals hasHebrew || hasArabic. It turns off the letter-skipping step in findBreakPoint and
     * selects the script-aware paragraph joining in parseSegment.
     */
    public boolean hasRightToLeft;
    /** two bytes per character */
    public static boolean wideCharMode = false;
    /** to determine how line ends are written */
    public static boolean newlineSeen, pageBreakSeen;
    /** prevent accidental changes */
    public static boolean lock = false;
    /**
     * Set while '#' or '*' is held; keyReleased uses it to tell a long press from a short one.
     */
    public static boolean repeat = false;
    /** backward stack of pages */
    public Stack pageStack;
    /**
     * Hyphenation class per byte code, filled by the renderer. parseSegment only treats classes 1
     * and 2 as hyphenation points.
     */
    public static byte[] hyphenClass = new byte[256];
    /**
     * Entries 0-255 hold glyph widths per byte code, and entry 256 holds the smallest positive
     * width. initLayout sets bit 0x80 on separator entries, which makes those bytes negative, so
     * parseSegment's cw > 0 test sends them to the separator switch.
     */
    public static byte[] widthTable = new byte[257];
    /**
     * Maps each file byte to a Unicode char. It is identity except for entries loaded from a .map
     * resource.
     */
    public static char[] charMap = new char[256];
    /** unicode char mapping, three bytes per entry */
    public static byte[] mapBytes;
    /**
     * Lowest Unicode code in the loaded map; encodeText skips its reverse lookup for chars below
     * it.
     */
    public static int mapMin;
    /**
     * Integer offsets, kept in ascending order by addBookmark's insertion.
     */
    public Vector bookmarks;
    /**
     * Raw width of ' ', read before the separator flag is ORed into widthTable.
     */
    public byte spaceWidth;
    /** file currently open */
    public String filename;
    /**
     * Last constructed reader; assigned before settings are applied or the file is opened.
     */
    public static BookReader instance;
    /**
     * Set by holding key -11, which makes pageText(true) read 200 bytes; a short press of -11
     * clears it.
     */
    public boolean longPageMode;
    /** don't use side margins? */
    public boolean noMargins;
    /** color scheme */
    public int textColor, backColor;
    /** throttles the save progress display */
    public long lastProgressTime;
    /**
     * Raw width of '-', used to check that an inserted hyphen still fits the line.
     */
    public byte dashW;
    /** track sections of paragraph to format indentation */
    private byte indent = 0;

    /**
     * load the charmap of the given encoding into charMap
     */
    public final void loadCharMap(String encoding, boolean wide) {
        // Resets the script flags and the reverse map so that a failed or missing map leaves a
        // plain identity mapping.
        hasArabic = false;
        hasHebrew = false;
        mapBytes = null;
        // Starts above any 16-bit code, so with no map loaded the test c >= mapMin in encodeText
        // is never true.
        mapMin = 0x1000000;
        // Identity first, so bytes the map does not list decode to the same code point.
        for (char i = 0; i < 256; ++i) {
            charMap[i] = i;
        }
        if (encoding != null) {
            try {
                InputStream is = getClass().getResourceAsStream("res/" + encoding + ".map");
                if (is != null) {
                    // Resource layout: a zero byte, a one-byte entry count, then one triple per
                    // entry of byte code, high byte and low byte. For example, the triple
                    // 0xE0,0x05,0xD0 maps byte 0xE0 to U+05D0 and sets hasHebrew because the high
                    // byte is 5.
                    if (is.read() != 0) {
                        // not supported
                        return;
                    }
                    // If the stream has already ended, read() returns -1 and the array size
                    // becomes negative; the exception this throws is caught below and the identity
                    // map is kept.
                    int mapSize = is.read();
                    byte[] map = new byte[mapSize * 3];
                    new DataInputStream(is).readFully(map);

                    // set up character mapping:
                    int idx = 0;
                    for (int remaining = mapSize; remaining > 0; remaining--) {
                        int i = map[idx++] & 0xff;
                        int hi = map[idx++] & 0xff;
                        int code = hi << 8 | map[idx++] & 0xff;
                        if (code < mapMin) {
                            mapMin = code;
                        }
                        if (hi == 5) {
                            hasHebrew = true;
                        } else if (hi == 6) {
                            hasArabic = true;
                        }
                        charMap[i] = (char) code;
                        // Replaces the raw byte's width with the width of the glyph actually drawn
                        // for it.
                        widthTable[i] = (byte) renderer.charWidth((char) code);
                    }
                    // Kept only for the reverse lookup in encodeText.
                    mapBytes = map;
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        hasRightToLeft = hasHebrew || hasArabic;
        // Hyphen classes and narrow-font widths depend on charMap, so they are rebuilt after every
        // map load.
        if (bookFormat) {
            renderer.setHyphenClasses(charMap, hyphenClass);
        }
        if (smallOrNarrowFont) {
            renderer.setWidth(charMap, widthTable, separators);
        }
    }

    /**
     * open new/existing book
     * @param name
     * @param appConfig
     */
    public BookReader(String name, boolean[] appConfig) {
        // Set first so that code reached from applySettings or openFile can find this reader.
        instance = this;
        pageStack = new Stack();
        // Must run before openFile, because the first gotoPage wraps text with the line counts and
        // widths that initLayout computes here.
        applySettings(appConfig);
        openFile(name);
    }

    public final int seek(int pos) throws IOException {
        return fileIo.seek(fileHandle, pos);
    }

    /**
     * update all variables when rendering is changed
     */
    public final void applySettings(boolean[] s) {
        // Settings indices used here: 0 bold, 1 large font, 2 spaced lines, 3 line scroll, 4
        // scrollbar, 5 smart format, 7 book format, 8 and 9 the two small or narrow font flags, 10
        // justify.
        renderer.set(s[8], s[9], s[2], s[0]);
        renderer.scrollbar = s[4];
        bookFormat = s[7];
        smallOrNarrowFont = s[8] || s[9];
        justifyLines = s[10];
        spacedLines = s[2];
        showScrollbar = s[4];
        boldFont = s[0];
        largeFont = s[1];
        // calculate colors for current scheme:
        int[] c = {
            0, -1
        };
        // Elements 1 and 2 of the scheme are parsed as hex colors for text and background. On any
        // failure the defaults stay: 0 for text and -1, all color bits set, for the background.
        try {
            Vector v = Book.getColorScheme(Book.colorIndex);
            for (int i = 0; i < 2; ++i) {
                c[i] = Integer.parseInt((String) v.elementAt(i + 1), 16);
            }
        } 
        catch (Exception e) {
        }
        textColor = c[0];
        backColor = c[1];

        // A background of exactly 0 removes the one-pixel margins in initLayout.
        noMargins = backColor == 0;
        smartFormat = s[5];
        // setLineScroll has to come before updateFlags, because sentenceBreak is derived from
        // lineScroll there.
        initLayout();
        setLineScroll(s[3]);
        updateFlags();
    }

    public final void updateFlags() {
        // Example: with smartFormat on, a 3000-byte file gets autoBreak and a 1500-byte file does
        // not, unless bookFormat is on.
        autoBreak = bookFormat ||
                (smartFormat && fileLength > 2048);
        sentenceBreak = autoBreak && !lineScroll;
        renderer.justify = bookFormat && justifyLines;
    }

    /**
     * Create array of font width and calculate number of lines and columns
     * that fit into screen.
     */
    public final void initLayout() {
        String encoding = Book.currentCharsetEncoding();
        renderer.getFont(Font.FACE_PROPORTIONAL, boldFont ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                largeFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        int minWidth = 1000;
        int large = largeFont ? 1 : 0;
        // save time by caching widths in a file
        File file = new File();
        try {
            // The cache name holds the bold and large flags, so "Fontw11.cfg" is bold and large.
            // Any length other than 257, such as a freshly created empty file, makes the widths be
            // measured and written back.
            int handle = file.open("Fontw" + (boldFont ? "1" : "0") + large + ".cfg");
            if (file.length(handle) != 257) {
                for (int i = 0; i < 256; i++) {
                    int charWidth = renderer.charWidth((char) i);
                    // Zero-width glyphs are left out of the minimum stored at index 256.
                    if (charWidth < minWidth && charWidth > 0) {
                        minWidth = charWidth;
                    }
                    widthTable[i] = (byte) charWidth;
                }
                widthTable[256] = (byte) minWidth;
                file.write(handle, widthTable, 0, 257);
            } else {
                file.read(handle, widthTable, 0, 257);
            }
            file.close(handle);
        } catch (Exception e) {
        }
        // Both raw widths are taken before the separator flag is ORed into the table below.
        spaceWidth = widthTable[' '];
        dashW = widthTable['-'];
        // high bit marks separators
        for (int i = separators.length - 1; i >= 0; i--) {
            // Done after the cache file is written, so the stored widths never carry the flag.
            widthTable[separators[i]] |= 0x80;
        }
        // Runs after the widths are set, so mapped bytes end up with the width of their mapped
        // glyph.
        loadCharMap(encoding, wideCharMode);

        int height = getHeight();
        int h = renderer.getHeight();
        lineGap = (byte) (spacedLines ? 1 : 0);

        if (smallOrNarrowFont) {
            // Example: height 80, font height 13, spaced lines, not small font. lineGap 1 gives 81
            // / 14 = 5 lines and textHeight 5*14-1 = 69. Since 69+4 < 80 the gap grows to 2 and
            // textHeight becomes 73, then topMargin = max(1, (80-73)/2) = 3.
            linesPerScreen = (height + 1) / h - lineGap; // one less gap
        } 
        else {
            linesPerScreen = (height + 1) / (h + lineGap);
        }
        lastLine = linesPerScreen - 1;
        int textHeight = linesPerScreen * (h + lineGap) - lineGap;
        if (spacedLines && textHeight + lastLine < height) {
            ++lineGap;
            textHeight = linesPerScreen * (h + lineGap) - lineGap;
        }
        topMargin = 1;
        leftMargin = 1;
        if (noMargins) {
            topMargin = 0;
            leftMargin = 0;
        }
        topMargin = Math.max(topMargin, (height - textHeight) / 2);

        int textBottom = topMargin + textHeight;
        // Example with screen width 101 and scrollbar on: textWidth is 97, and wrapWidth stays 97
        // unless the text reaches within 4 pixels of the bottom, in which case it is narrowWidth,
        // 90.
        textWidth = wrapWidth = getWidth(); // max line width
        // use different wrap width for last line if scrollbar
        // would overlap it:
        int narrowWidth = textWidth - 11;
        if (showScrollbar) {
            textWidth -= 1 + 3;
            if (textBottom < height - 4) {
                wrapWidth = textWidth;
            } else {
                wrapWidth = narrowWidth;
            }
        } 
        else {
            if (!noMargins) {
                textWidth -= 1 + 2;
            }
            if (textBottom >= height - 4) {
                wrapWidth = narrowWidth;
            }
        }
        scrollTrackLen = height - 6;
        pageImage = null;

        // The track image is 8 pixels wide, so each row fills one byte of the pixel buffer.
        pageImage = new ExtendedImage(Image.createImage(8, scrollTrackLen));
        // draw alternating one-pixel-pattern:
        byte[] buf = Book.buffer;
        buf[0] = (byte) 0x55;
        buf[1] = (byte) 0xaa;
        // Doubling copy: each pass duplicates the first i bytes into the next i, repeating the
        // 0x55, 0xaa pair until at least scrollTrackLen rows are filled.
        for (int i = 2; i < scrollTrackLen; i <<= 1) {
            System.arraycopy(buf, 0, buf, i, i);
        }
        pageImage.setPixels(buf, 0, 0, 8, scrollTrackLen);
    }

    /**
     * When the stepping mode changes between whole pages and lines, every cached page except the
     * current one is dropped and the current one becomes index 0. sentenceBreak is only on while
     * stepping by whole pages.
     */
    public final void setForward(boolean v) {
        if (v != forward) {
            pageStack.removeElement(currentPage);
            pageStack.removeAllElements();
            pageStack.addElement(currentPage);
            pageIndex = 0;
        }
        sentenceBreak = autoBreak && v;
        forward = v;
    }

    /**
     * Assigns codes -59 and -60 to either line stepping or page stepping and sets the other pair
     * to 0. keyPressed also tests fixed codes for both actions, so these two codes only switch
     * meaning.
     */
    public final void setLineScroll(boolean v) {
        lineScroll = v;
        if (lineScroll) {
            keyLineBack = -59;
            keyLineNext = -60;
            keyPageNext = keyPageBack = 0;
        } 
        else {
            keyPageBack = -59;
            keyPageNext = -60;
            keyLineNext = keyLineBack = 0;
        }
    }

    /**
     * Appends a page and clears busy, which releases every method spinning on that flag.
     */
    public final void pushPage(TextBuffer page) {
        pageStack.addElement(page);
        busy = false;
    }

    public final synchronized void startTimer() {
        timerRunning = true;
        if (timer == null) {
            timer = new Timer();
        }
        // Delay in ms is the characters on screen * 60000 / readingSpeed; for example, 300
        // characters at 600 per minute gives 30000 ms.
        timer.schedule(new TickTask(this), currentPage.size() * 60000 / readingSpeed);
    }

    /**
     * Turns one page per tick while running and schedules the next tick only when nextPage
     * succeeded, so paging stops at the end of the file. The position is saved on every tick.
     */
    public final synchronized void stepTimer() {
        if (timerRunning) {
            if (nextPage(true)) {
                startTimer();
            }
            Book.instance.flashLight();
            saveBookmarks(false, false);
        }
    }

    /**
     * Returns whether auto paging was running, so keyPressed can treat the key as a speed
     * adjustment instead of normal navigation.
     */
    public final synchronized boolean stopTimer() {
        boolean v = timerRunning;
        timerRunning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        return v;
    }

    public final int getPosition() {
        return pageStart;
    }

    public final void closeFile() {
        try {
            if (fileHandle >= 0) {
                fileIo.close(fileHandle);
            }
        } 
        catch (Exception e) {
        }
        fileHandle = -1;
    }

    /**
     * Resets the per-file state before opening. On any failure the reader shows an error page
     * instead of text and fileHandle stays -1, which other methods test before touching the file.
     */
    public final void openFile(String name) {
        filename = name;
        fileLength = 1;
        pageBreakSeen = newlineSeen = false;
        bookmarkPos = -1;
        try {
            closeFile();
            fileHandle = fileIo.open(filename);
            fileLength = fileIo.length(fileHandle);
            loadBookmarks();
            updateFlags();
            // pageStart was just read from the bookmark file by loadBookmarks.
            gotoPage(pageStart);
        } 
        catch (Exception e) {
            fileHandle = -1;
            fileLength = 1;
            currentPage = new TextBuffer(0);
            currentPage.setText(filename + ":\nCannot open.\nTip: File must be\nwriteable?");
        }
    }

    /**
     * Keeps the start inside the file. Example with fileLength 1000: 999 becomes 936. With
     * fileLength 30 and a = 40, the result -34 is raised to 0.
     */
    private final int clampPosition(int a) {
        pageStart = a;
        if (pageStart >= fileLength - 1) {
            pageStart = fileLength - 64;
        }
        if (pageStart < 0) {
            pageStart = 0;
        }
        return pageStart;
    }

    /**
     * Waits for any background load, then replaces the whole history with one freshly parsed page.
     * The final pageStart comes from the page itself, because a nonzero back lets parseSegment
     * move the start forward to the next word.
     */
    public final void gotoPage(int a, char back) {
        while (busy) {
            Thread.yield();
        }
        clampPosition(a);
        // Releases the old pages before the new one is allocated.
        currentPage = null; // gc
        pageStack.removeAllElements();
        System.gc();
        currentPage = loadPage(pageStart, back);
        pageIndex = 0;
        pageStack.addElement(currentPage);
        pageStart = currentPage.start;
    }

    public final void gotoPage(int a) {
        gotoPage(a, (char) 0);
    }

    public final void reloadPage() {
        gotoPage(lastPos);
    }

    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        TextBuffer page = currentPage;
        if (overlayPage != null) {
            // when help text is shown as overlay
            page = overlayPage;
        }
        int charCount = page.size();
        g.setColor(backColor);
        g.fillRect(0, 0, width, height);
        renderer.setFont(g, width, height);
        g.setColor(textColor);
        int anchor = Graphics.TOP | Graphics.LEFT;
        int xOffset = leftMargin;
        boolean rightToLeft = false;

        // Right-to-left scripts are anchored at the right edge (textWidth) and always drawn line
        // by line.
        if (hasHebrew || hasArabic) {
            // right-aligned text
            anchor = Graphics.TOP | Graphics.RIGHT;
            xOffset = textWidth;
            page.lineByLine = true;
            rightToLeft = true;
        }
        if (showScrollbar) {
            pageImage.blitToScreen(width - 2, 0);
        }

        if (charCount > 0) {
            int yOffset = topMargin;
            if (page.lineByLine) {
                // Pages drawn line by line start one pixel lower.
                yOffset++;
            }
            // Line-by-line drawing is only used with the normal font sizes; otherwise the whole
            // buffer is passed to the renderer in one call.
            if ((lineGap > 0 || page.lineByLine) && !smallOrNarrowFont) { // draw line by line
                int h = renderer.getHeight() + lineGap;
                char[] chars = page.getChars();
                int end;
                // Each line runs from mark up to and including its '\n'. Pages from parseSegment
                // always end with '\n'; any characters after the last '\n' are not drawn by this
                // loop.
                for (int mark = 0; mark < charCount; mark = end + 1) {
                    end = mark;
                    while (end < charCount) {
                        if (chars[end] != '\n') {
                            end++;
                            continue;
                        }
                        // note 1 line includes \n
                        renderer.drawChars(chars, mark, end - mark + 1, xOffset, yOffset, anchor);
                        yOffset += h;
                        if (end == mark) {
                            // A line holding only '\n' moves the next line down by 2 pixels less
                            // than a full line.
                            yOffset -= 2; // empty lines are drawn smaller
                        }
                        // Near the bottom, right-to-left text switches its right edge to
                        // wrapWidth, the narrower width used for the last line.
                        if (rightToLeft && yOffset + h > height - 6) {
                            xOffset = wrapWidth;
                        }
                        break;
                    }
                }
            } 
            else {
                renderer.drawChars(page.getChars(), 0, charCount, xOffset, topMargin, anchor);
            }
        }

        if (showScrollbar) {
            pageImage.blitToScreen(width - 2, 0);
            int pageEnd = Math.max(1, fileLength);
            // Example: scrollTrackLen 74, pageStart 500 and fileLength 2000 give barY 18. With
            // screen height 80 and a page length of 400, barH is 3 + 80*400/2000 = 19.
            int barY = scrollTrackLen * pageStart / pageEnd;
            int barH = 3 + height * page.length / pageEnd;
            // first clear a little longer channel than the bar, such that
            // any stray pixels on the image are cleared:
            g.setColor(backColor);
            int xCursor = width - 2;
            g.fillRect(xCursor, barY - 1, 2, barH + 2);
            g.setColor(textColor);
            g.fillRect(xCursor, barY, 2, barH);
        }
        // Compares offsets in 16-byte units, so a page at 100 and a bookmark at 110 both give 6
        // and the marker is drawn. With no bookmark, -1 >> 4 stays -1 and never matches a valid
        // start.
        if (page.start >> 4 == bookmarkPos >> 4) { // fuzzy
            g.setColor(backColor);
            g.fillRect(width - 4, 0, 4, 9);
            g.setColor(textColor);
            g.drawRect(width - 3, 0, 2, 6);
        }

        // lastPos records the furthest page actually shown, even while an overlay covers it.
        if (currentPage.start > lastPos) {
            lastPos = currentPage.start;
        }
        if (overlayPage != null) {
            // The next repaint shows currentPage again.
            overlayPage = null; // shown only once
        }
    }

    /**
     * Reads the little-endian int in 4-byte slot idx; for example, bytes 0x10,0x27,0,0 give 10000.
     */
    public final int readInt(byte[] buf, int idx) {
        int v = 0, i = 4;
        idx *= 4;
        while (--i >= 0) {
            v = (v << 8) | (buf[i + idx] & 0xff);
        }
        return v;
    }

    /**
     * Writes the three low bytes in the loop and the top byte last: the exact inverse of readInt.
     */
    public final void writeInt(int v, byte[] buf, int idx) {
        int i = 4;
        idx *= 4;
        while (--i > 0) {
            buf[idx++] = (byte) (v & 0xff);
            v >>= 8;
        }
        buf[idx] = (byte) v;
    }

    /**
     * File layout: slot 0 is the page start, slot 1 the furthest position, and every later slot a
     * bookmark. Each value is clamped to the current file length.
     */
    private final void loadBookmarks() {
        pageStart = 0;
        lastPos = 0;
        bookmarks = new Vector();
        byte[] buf = Book.readFile(Book.bookmarkFileName(filename));
        // format: viewstart, last position, n*bookmark
        int count = buf.length / 4;
        // At least two slots, so an empty or missing record yields page start 0 and last position
        // 0.
        int[] marks = new int[Math.max(2, count)];
        int a;
        for (int n = 0; n < count; n++) {
            a = readInt(buf, n);
            if ((a & 0x80000000) != 0) {
                // high bit marks the current bookmark
                a &= 0x7fffffff;
                bookmarkPos = a;
            }
            if (a < 0) {
                break;
            }
            // clampPosition also overwrites pageStart, which is set properly from marks[0] after
            // the loop.
            a = clampPosition(a);
            marks[n] = a;
            if (n > 1) {
                bookmarks.addElement(new Integer(a));
            }
        }
        pageStart = marks[0];
        lastPos = marks[1];
        // The furthest position is never behind the current one.
        if (pageStart > lastPos) {
            lastPos = pageStart;
        }
    }

    /**
     * Returns -1 when idx is past the end of the list.
     */
    public final int getBookmark(int idx) {
        if (idx < bookmarks.size()) {
            return ((Integer) bookmarks.elementAt(idx)).intValue();
        }
        return -1;
    }

    /**
     * set bookmark at current page position, if no bookmark there yet
     * @param setBookmark
     */
    public final int addBookmark(boolean setBookmark) {
        // Reads up to 128 bytes of the page; findNonSpace returns 0 if all of them are whitespace.
        // Example: a page starting with "\n\n  Chapter" is bookmarked at pageStart + 4.
        byte[] buf = readBytes(pageStart, 128);
        // bookmark the first non-space character of the page:
        int a = pageStart + findNonSpace(buf, (char) 0, (char) buf.length);
        if (setBookmark) {
            bookmarkPos = a;
        }
        Integer bm = new Integer(a);
        // An existing bookmark at the same offset is not added again; only the position is saved
        // and its index is returned. Otherwise the new mark goes before the first larger one, so
        // [100, 500] plus 300 becomes [100, 300, 500] and 1 is returned.
        int i = bookmarks.indexOf(bm);
        if (i < 0) {
            int j = bookmarks.size();
            i = 0;
            while (i < j && a >= ((Integer) bookmarks.elementAt(i)).intValue()) {
                ++i;
            }
            bookmarks.insertElementAt(bm, i);
            saveBookmarks(true, false);
            return i;
        } 
        saveIfOpen();
        return i;
    }

    /**
     * call this when text has changed
     * @param a position after which bookmarks move
     * @param b number of bytes inserted
     */
    private final void shiftBookmarks(int a, int b) {
        int j = bookmarks.size();
        int c, moved;
        while (--j >= 0) {
            c = ((Integer) bookmarks.elementAt(j)).intValue();
            if (c > a) {
                moved = c + b;
                bookmarks.setElementAt(new Integer(moved), j);
                if (c == bookmarkPos) {
                    bookmarkPos = moved;
                } 
                else if (c == lastPos) {
                    lastPos = moved;
                }
            }
        }
        saveBookmarks(true, false);
    }

    /**
     * A negative pos clears all bookmarks. The file is rewritten only when update is set and the
     * number of bookmarks actually changed.
     */
    public final void removeBookmark(int pos, boolean update) {
        Integer bm = new Integer(pos);
        if (pos == bookmarkPos) {
            bookmarkPos = -1;
        }
        int size = bookmarks.size();
        if (pos >= 0) {
            int i = bookmarks.lastIndexOf(bm);
            if (i >= 0) {
                bookmarks.removeElementAt(i);
            }
            if (pos == lastPos) {
                lastPos = pageStart;
            }
        } 
        else {
            // clear all bookmarks
            bookmarks.removeAllElements();
            lastPos = pageStart;
            bookmarkPos = -1;
        }
        if (update && bookmarks.size() != size) {
            saveBookmarks(true, true);
        }
    }

    /**
     * write bookmark list and current page position into file.
     */
    public final synchronized void saveBookmarks(boolean saveBookmarks, boolean overwrite) {
        // No bookmark list exists until a file has been opened successfully.
        if (bookmarks == null) {
            return;
        }
        lastSaveTime = System.currentTimeMillis();
        int n = bookmarks.size();
        // Sized for every bookmark. When saveBookmarks is false, only the first two slots (8
        // bytes) are passed to writeFile.
        byte[] buf = new byte[(2 + n) * 4];
        writeInt(pageStart, buf, 0);
        writeInt(lastPos, buf, 1);
        if (saveBookmarks) {
            int idx = 0, v;
            while (idx < n) {
                v = ((Integer) bookmarks.elementAt(idx)).intValue();
                if (v == bookmarkPos) {
                    // The high bit flags the current bookmark; loadBookmarks masks it off again.
                    v |= 0x80000000;
                }
                writeInt(v, buf, idx + 2);
                ++idx;
            }
            n += 2;
        } 
        else {
            n = 2;
        }
        Book.writeFile(Book.bookmarkFileName(filename), buf, n * 4, overwrite);
    }

    public final void saveIfOpen() {
        if (fileHandle >= 0) {
            saveBookmarks(false, false);
        }
    }

    /**
     * translate unicode text to file format
     */
    public static byte[] encodeText(String a) {
        // Writes "\r\n" for each newline when the file was seen to contain '\r', or when no
        // newline has been seen yet.
        boolean cr = pageBreakSeen || !newlineSeen;
        final int len = a.length();
        byte[] buf, buf2;
        char c;
        int j = 0;
        if (wideCharMode) {
            // Four bytes per char leaves room for a '\r' pair in front of each newline. Each char
            // is stored low byte first.
            buf = new byte[len * 4];
            for (int i = 0; i < len; ++i) {
                c = a.charAt(i);
                if (cr && c == '\n') {
                    buf[j++] = (byte) '\r';
                    buf[j++] = 0;
                }
                buf[j++] = (byte) (c & 0xff);
                buf[j++] = (byte) (c >> 8);
            }
        } 
        else {
            // Two bytes per char covers the worst case of one '\r' plus one code per char.
            buf = new byte[len + len];
            for (int i = 0; i < len; ++i) {
                c = a.charAt(i);
                if (cr && c == '\n') {
                    buf[j++] = (byte) '\r';
                }
                byte code = (byte) (c & 0xff);
                // reverse mapping. not time critical anyway
                byte[] m = mapBytes;
                // Reverse map: chars at or above mapMin and above 'z' are searched in the triples
                // by high and low byte. For example, U+05D0 with the triple 0xE0,0x05,0xD0 becomes
                // byte 0xE0. A char with no match keeps its low byte.
                if (c >= mapMin && c > 'z') {
                    byte hi = (byte) (c >> 8);
                    for (int idx = 0; idx < m.length; idx += 3) {
                        if (m[idx + 2] == code && m[idx + 1] == hi) {
                            code = m[idx];
                            break;
                        }
                    }
                }
                buf[j++] = code;
            }
        }
        // Trimmed to the bytes actually produced.
        buf2 = new byte[j];
        System.arraycopy(buf, 0, buf2, 0, j);
        return buf2;
    }

    /**
     * Forces two-byte mode for one call and then restores the previous mode.
     */
    public static byte[] encodeWide(String text) {
        boolean previous = wideCharMode;
        byte[] buf;
        wideCharMode = true;
        buf = encodeText(text);
        wideCharMode = previous;
        return buf;
    }

    /**
     * translate file format into unicode char array
     */
    public static char[] decodeText(byte[] buf) {
        // Every '\r' is dropped. In wide mode bytes are read in low-high pairs, and an odd final
        // byte is ignored; for example, 0x41,0,0x0D,0,0x0A,0 gives "A\n".
        int len = buf.length;
        char[] b = new char[len], c;
        int j = 0;
        if (wideCharMode) {
            char val;
            for (int i = 1; i < len; i += 2) {
                val = (char) ((buf[i] & 0xff) << 8 | buf[i - 1] & 0xff);
                if (val != '\r') {
                    b[j++] = val;
                }
            }
        } 
        else {
            char val;
            for (int i = 0; i < len; ++i) {
                val = (char) (buf[i] & 0xff);
                if (val != '\r') {
                    b[j++] = charMap[val];
                }
            }
        }
        c = new char[j];
        System.arraycopy(b, 0, c, 0, j);
        return c;
    }

    public static String decodeWide(byte[] buf) {
        boolean previous = wideCharMode;
        wideCharMode = true;
        char[] buf2 = decodeText(buf);
        wideCharMode = previous;
        return new String(buf2);
    }

    /**
     * position of first whitespace, or start if there is none
     */
    public final char findWhitespace(byte[] buf, char i, char max) {
        char start = i;
        byte c;
        while (i < max) {
            c = buf[i];
            if (c == (byte) ' ' || c == (byte) '\n'
                    || c == (byte) '\r'
                    || c == (byte) '\t') {
                return i;
            }
            i++;
        }
        return start;
    }

    /**
     * position of first non-whitespace, or start if there is none
     */
    public final char findNonSpace(byte[] buf, char i, char max) {
        char start = i;
        byte c;
        while (i < max) {
            c = buf[i];
            if (!(c == (byte) ' ' || c == (byte) '\n' || c == (byte) '\r'
                    || c == (byte) '\t')) {
                return i;
            }
            ++i;
        }
        return start;
    }

    /**
     * start of the next word after i, or i if none before max
     */
    public final char findBreakPoint(byte[] buf, char i, char max) {
        // Skips the current word, the whitespace after it and, for left-to-right text, any
        // non-alphanumeric chars. Example: in "xyz  \"Hello" from 0 the result is 6, the 'H'. It
        // returns start if i is already whitespace or if max is reached.
        char start = i;
        i = findWhitespace(buf, i, max);
        if (i > start) {
            i = findNonSpace(buf, i, max);
            if (!hasRightToLeft) {
                char c;
                // go forth and skip everything till we hit a letter:
                while (i < max) {
                    c = charMap[buf[i] & 0xff];
                    if (Character.isLowerCase(c)
                            || Character.isUpperCase(c)
                            || Character.isDigit(c)) {
                        break;
                    }
                    ++i;
                }
            }
        }
        if (i >= max) {
            return start;
        }
        return i;
    }

    /**
     * read bytes from file
     * @param mark file position
     * @param a maximum length to read
     * @return raw bytes from file
     */
    public final byte[] readBytes(int mark, int a) {
        // Reads at most a bytes and never past the end of the file. Any I/O exception gives an
        // empty array, and the result is trimmed to the bytes actually read.
        byte[] b = new byte[a];
        int c = 0;
        while (busy) {
            Thread.yield();
        }
        try {
            seek(mark);
            c = Math.min(a, fileLength - mark);
            c = fileIo.read(fileHandle, b, 0, c);
        } 
        catch (Exception e) {
            return new byte[0];
        }
        byte[] b2 = new byte[c];
        System.arraycopy(b, 0, b2, 0, c);
        return b2;
    }

    public final String readString(int pos, int length) {
        return new String(decodeText(readBytes(pos, length)));
    }

    /**
     * read and format the page starting at the given file position
     * @param pos disk position
     * @param back number of bytes before the wanted start where reading begins
     */
    public final TextBuffer loadPage(int pos, char back) {
        // Reads up to 512 bytes (the size of readBuf) from pos and wraps them. When no file is
        // open, pos is at or past the end, or the read fails, the result is an empty page starting
        // at pos.
        if (fileHandle >= 0) {
            try {
                seek(pos);
                int j = 512;
                if (pos + j > fileLength) {
                    j = fileLength - pos;
                }
                if (j > 0) {
                    j = fileIo.read(fileHandle, readBuf, 0, j);
                }
                if (j > 0) {
                    return parseSegment(readBuf, pos, back, (char) j);
                }
            } 
            catch (Exception e) {
            }
        }
        TextBuffer page = new TextBuffer(pos);
        page.setText("");
        return page;
    }

    /**
     * wrap the bytes of buf into the lines of one screen
     * @param buf raw file bytes
     * @param mark file position of buf[0]
     * @param back if nonzero, the page starts at the first word within these bytes
     * @param length number of valid bytes in buf
     */
    public final TextBuffer parseSegment(byte[] buf, int mark, char back, char length) {
        // breakPos and breakSrc hold the last break candidate in charBuf and in buf, and
        // widthAfterBreak is the width added since that candidate. punctPos and punctSrc hold the
        // last sentence end on the bottom line, and skipped counts bytes dropped at the front.
        TextBuffer page = new TextBuffer(mark);
        int pos = 0;
        char lineCount = 0;
        // last possible line break in charBuf and in buf:
        int breakPos = -1;
        char breakSrc = '\uffff';
        char lineWidth = 0;
        char widthAfterBreak = 0;
        char skipped = 0;
        int punctPos = 0;
        char punctSrc = 0;
        int wrapPos = 0;
        // indent is a field, so a paragraph indented on the previous page and not yet wrapped
        // starts this page with two spaces.
        if (bookFormat && indent > 0) {
            charBuf[pos++] = ' ';
            charBuf[pos++] = ' ';
        }
        if (length > 0) {
            final int maxBufIdx = length - 1;
            char i;
            // Used when paging back: the page starts at the first word found within the first back
            // bytes. Example: prevPage from 1000 loads at 872 with back 128, so the page begins at
            // the next word after 872.
            if (back != 0 && mark != 0) {
                i = findBreakPoint(buf, (char) 0, (char) Math.min(back, length));
                page.start += i;
                // Provisional first-line end, replaced once the first line is complete.
                page.limit = page.start + 1;
                skipped = i;
            } else {
                i = 0;
            }
            char lastChar = 0;
            // Ends when the bytes run out or the screen is full; the sentence-break code forces
            // the end by setting lineCount to linesPerScreen.
            while (i < length && lineCount < linesPerScreen) {
                char code = (char) (buf[i] & 0xff);
                byte cw = widthTable[code];
                char pX = charMap[code];
                boolean addIndent = false;
                skipChar: {
                    storeChar: {
                        // A positive width marks an ordinary glyph. Separators, which carry the
                        // flag bit, and zero-width bytes go to the switch below.
                        if (cw > 0) {
                            lineWidth += cw;
                            widthAfterBreak += cw;
                            // Hyphenation needs book format, hyphenable letters at i-1, i+1 and
                            // i+2, and room for a dash on the line. The break falls after a class
                            // 1 letter, or after a class 2 letter followed by another class 2
                            // letter.
                            if (bookFormat && i > 0
                                    && hyphenClass[code] > 0
                                    && i + 2 < length
                                    && lineWidth + dashW + indent < (lineCount < lastLine ? textWidth : wrapWidth)
                                    && hyphenClass[buf[i - 1] & 0xff] > 0
                                    && hyphenClass[buf[i + 2] & 0xff] > 0) {
                                char nextChar = (char) (buf[i + 1] & 0xff);
                                if (hyphenClass[nextChar] > 0
                                        && (hyphenClass[code] == 2 && hyphenClass[nextChar] == 2
                                        || hyphenClass[code] == 1)) {
                                    // possible hyphenation point
                                    breakPos = pos;
                                    breakSrc = i;
                                    widthAfterBreak = 0;
                                }
                            }
                        } else {
                            // Strips the flag bits, so a space stored as 0x83 gets width 3.
                            cw &= 0x3f; // high bits are used as a flag
                            switch (pX) {
                                // A tab is treated as one space and falls through.
                                case '\t':
                                    pX = ' ';
                                    cw = spaceWidth;
                                    // no break
                                case ' ': {
                                    // Drops spaces at the start of a line under autoBreak, doubled
                                    // spaces in book format, and any space just before a line end.
                                    if (autoBreak && lineWidth == 0 || bookFormat && pos > 0 && lastChar == ' ') {
                                        break skipChar;
                                    }
                                    char nextChar = 0;
                                    if (i < maxBufIdx) {
                                        nextChar = (char) buf[i + 1];
                                    }
                                    if (nextChar == '\r' || nextChar == '\n') {
                                        break skipChar;
                                    }
                                    break;
                                }
                                // A newline is a break candidate. Under autoBreak it may be turned
                                // into a space to reflow a paragraph: right-to-left text joins
                                // when the next char is in the script's block or lowercase; book
                                // format joins unless the next byte is whitespace, and a following
                                // space or tab starts an indented paragraph; otherwise the line
                                // joins only before a lowercase letter. Example: "end of\nline"
                                // joins, "end.\nNew" does not.
                                case '\n': {
                                    breakPos = pos;
                                    breakSrc = i;
                                    // join lines of one paragraph?
                                    boolean join = false;
                                    newlineSeen = true;
                                    if (autoBreak && i + 1 < length) {
                                        char nextChar = (char) (buf[i + 1] & 0xff);
                                        if (hasRightToLeft) {
                                            if (hasArabic) {
                                                nextChar = charMap[nextChar];
                                                join = nextChar >> 8 == 6;
                                            } else if (hasHebrew) {
                                                nextChar = charMap[nextChar];
                                                join = nextChar >> 8 == 5;
                                            }
                                            join = join || Character.isLowerCase(nextChar);
                                        } else if (bookFormat) {
                                            if (nextChar != ' ' && nextChar != '\t') {
                                                if (nextChar != '\n' && nextChar != '\r') {
                                                    join = true;
                                                }
                                            } else {
                                                addIndent = true;
                                                indent = (byte) (spaceWidth + spaceWidth);
                                            }
                                        } else {
                                            join = Character.isLowerCase(charMap[nextChar]);
                                        }
                                    }
                                    if (join) {
                                        pX = ' ';
                                        cw = spaceWidth;
                                        lineWidth += cw;
                                    } else {
                                        // A blank line makes the whole page draw line by line, so
                                        // paint can draw empty lines shorter.
                                        if (lineWidth == 0) {
                                            page.lineByLine = true;
                                        }
                                        lineWidth = 0;
                                        breakPos = -1;
                                        ++lineCount;
                                        // limit marks the end of the first line, which is where
                                        // nextPage(false) starts when scrolling by lines.
                                        if (lineCount == 1) {
                                            page.limit = mark + breakSrc + 1;
                                        }
                                    }
                                    widthAfterBreak = 0;
                                    break storeChar;
                                }
                                // Never stored; it only records that the file uses '\r', which
                                // decides how encodeText writes newlines.
                                case '\r':
                                    pageBreakSeen = true;
                                    break skipChar;
                                case '-':
                                    break;
                                default:
                                    // Any other flagged or zero-width char is stored without
                                    // adding width.
                                    break storeChar;
                            }
                            // space or dash: possible line break
                            breakPos = pos;
                            breakSrc = i;
                            lineWidth += cw;
                            widthAfterBreak = 0;
                        }
                    }

                    charBuf[pos++] = pX;
                    if (addIndent) {
                        charBuf[pos++] = ' ';
                        charBuf[pos++] = ' ';
                    }
                    // Every line above the bottom wraps at textWidth minus the current indent.
                    if (lineCount < lastLine) {
                        if (lineWidth > textWidth - indent) {
                            char nextStart = i;
                            // The candidate is used only if the text after it is narrower than the
                            // whole line. Example: overflowing on "the quick", the space after
                            // "the" becomes the break and the next line starts at breakSrc + 1.
                            // Otherwise the break falls before the current char.
                            if (breakPos > 0 && widthAfterBreak + cw < lineWidth) {
                                nextStart = (char) (breakSrc + 1);
                                char c = charBuf[breakPos];
                                // If the overflowing char is the dash itself, the break moves in
                                // front of it, and a run of three or more dashes is skipped
                                // together with the line ends after it. Otherwise the tail is
                                // shifted one place so a '\n' can follow the dash.
                                if (c == '-') {
                                    boolean dashRunSkipped = false;
                                    if (i == breakSrc) {
                                        breakPos--;
                                        nextStart--;
                                        widthAfterBreak = (char) cw;
                                        char runEnd = findDashRun(buf, i, length);
                                        if (runEnd > i) {
                                            i = runEnd;
                                            nextStart = (char) (runEnd + 1);
                                            widthAfterBreak = 0;
                                            dashRunSkipped = true;
                                        }
                                    }
                                    if (!dashRunSkipped) {
                                        System.arraycopy(charBuf, breakPos + 1, charBuf, breakPos + 2, pos - breakPos);
                                        pos++;
                                    }
                                    charBuf[breakPos + 1] = '\n';
                                    indent = 0;
                                    lineWidth = widthAfterBreak;
                                } else if (c >= '\u0410' && c <= '\u044f'
                                        || c >= 'A' && c <= 'Z'
                                        || c >= 'a' && c <= 'z'
                                        || c == '\u00cb' || c == '\u00eb') {
                                    // insert hyphen
                                    System.arraycopy(charBuf, breakPos + 1, charBuf, breakPos + 3, pos - breakPos);
                                    charBuf[breakPos + 1] = '-';
                                    charBuf[breakPos + 2] = '\n';
                                    indent = 0;
                                    pos = (char) (pos + 2);
                                    lineWidth = widthAfterBreak;
                                } else {
                                    // The candidate is a space, so it becomes the line end.
                                    charBuf[breakPos] = '\n';
                                    indent = 0;
                                    lineWidth = widthAfterBreak;
                                }
                            } else {
                                // no break point: break before the last character
                                char c = charBuf[pos - 1];
                                charBuf[pos] = c;
                                charBuf[pos - 1] = '\n';
                                widthAfterBreak = (char) cw;
                                lineWidth = widthAfterBreak;
                                pos++;
                            }
                            breakPos = -1;
                            ++lineCount;
                            // Records where the next line-scroll page would start.
                            if (lineCount == 1) {
                                page.limit = mark + nextStart;
                            }
                        }
                    } else if (lineWidth > wrapWidth - indent) {
                        if (lineWidth > wrapWidth) {
                            // last line is full: end the page
                            if (sentenceBreak && wrapPos > punctPos) {
                                breakPos = wrapPos + 1;
                            }
                            int nextStart = i;
                            // The text is truncated after the break candidate and the next page
                            // starts after breakSrc; a dash run is skipped, and a letter candidate
                            // gets a trailing hyphen. With no candidate the last char is dropped
                            // and the next page starts at it.
                            if (breakPos > 0) {
                                nextStart = breakSrc + 1;
                                pos = (char) (breakPos + 1);
                                char c = charBuf[breakPos];
                                if (c == '-' && i == breakSrc) {
                                    breakPos--;
                                    nextStart--;
                                    char runEnd = findDashRun(buf, i, length);
                                    if (runEnd > nextStart) {
                                        nextStart = runEnd + 1;
                                    }
                                } else if (c >= '\u0410' && c <= '\u044f'
                                        || c >= 'A' && c <= 'Z'
                                        || c >= 'a' && c <= 'z'
                                        || c == '\u00cb' || c == '\u00eb') {
                                    charBuf[pos++] = '-'; // insert hyphen
                                }
                            } else {
                                pos = (char) (pos - 1);
                            }
                            // The loop is left without the ++i below, so the length computed after
                            // the loop counts exactly the bytes consumed.
                            i = (char) nextStart;
                            break;
                        }
                    } else if (sentenceBreak && !bookFormat) {
                        // end the page at a sentence end near the end of the last line
                        int quarter = textWidth - indent >> 2;
                        if (lineWidth > quarter) {
                            if (pX != '.' && pX != '!' && pX != '?'
                                    && (lineWidth <= textWidth - indent - quarter || pX != ',' && pX != ';')) {
                                // A quote right after the punctuation extends the sentence end. A
                                // space or newline right after it ends the page: i is rewound to
                                // the punctuation, so after ++i the next page starts just past it.
                                if (pos == punctPos + 1 && (pX == '\'' || pX == '"')) {
                                    punctPos = pos;
                                    punctSrc = i;
                                } else if (pos == punctPos + 1 && (pX == ' ' || pX == '\n')) {
                                    wrapPos = pos;
                                    i = punctSrc;
                                    pos = wrapPos;
                                    lineCount = (char) linesPerScreen;
                                }
                            } else {
                                punctPos = pos;
                                punctSrc = i;
                            }
                        }
                    }
                }
                ++i;
                lastChar = pX;
            }
            // The final '\n' lets paint's line loop draw the last line.
            if (pos > 0) {
                charBuf[pos++] = '\n';
                page.setChars(charBuf, pos);
            } else {
                page.setText("");
            }
            // Length is the bytes consumed plus the whitespace that follows, minus skipped, so
            // start + length is the next page's start. Example: mark 1000 and skipped 5 give start
            // 1005; if the loop stopped at 300 and spaces run to 302, length is 297 and the next
            // page starts at 1302.
            length = (char) (findNonSpace(buf, i, length) - skipped);
        }
        page.length = length;
        return page;
    }

    /**
     * skip a run of three or more dashes and the line ends after it
     */
    public final char findDashRun(byte[] buf, char i, char max) {
        // Returns i unless autoBreak is on and at least three dashes start at i. Example:
        // "---\n\nText" at 0 gives 4, the last line end, so the caller resumes at 5 with "Text".
        if (!autoBreak) {
            return i;
        }
        char run = 1; // dash run length

        while (run + i < max
                && buf[i + run] == '-') {
            ++run;
        }
        if (run >= 3) {
            char end = (char) (i + run);
            while (end + 1 < max && (buf[end + 1] == '\r' || buf[end + 1] == '\n')) {
                ++end;
            }
            return end;
        }
        return i;
    }

    /**
     * Pages are counted in 128-byte units, so offset 300 is page 3; the result never exceeds the
     * total fileLength / 128 + 1.
     */
    public static int pageNumber(int mark) {
        return Math.min(mark / 128 + 1, fileLength / 128 + 1);
    }

    /**
     * paging indicator. example: 12/34
     */
    public final String pageLabel() {
        // Example: fileLength 1000 gives 8 pages, and pageStart 300 shows "3/8". A page that
        // reaches the end of the file always shows "8/8".
        int pageNum = fileLength / 128 + 1;
        int page = pageNumber(pageStart);
        if (currentPage.length + pageStart >= fileLength) {
            page = pageNum;
        }
        return "" + page + "/" + pageNum;
    }

    /**
     * With manualAct the next page begins after the whole current page; without it, after its
     * first line (limit). Returns false when the current page already reaches the end of the file.
     */
    public final synchronized boolean nextPage(boolean manualAct) {
        if (currentPage.length + pageStart >= fileLength) {
            return false;
        }
        lastKeyTime = System.currentTimeMillis();
        // If a background load had to be waited for, no new prefetch is started this time.
        boolean singlePageFwd = true;
        while (busy) {
            singlePageFwd = false;
            Thread.yield();
        }
        setForward(manualAct);
        // At most maxHistory pages are kept; the oldest is dropped and the index moves down with
        // it.
        if (pageIndex >= maxHistory - 1) {
            // free the oldest page
            pageStack.removeElementAt(0);
            --pageIndex;
        }
        ++pageIndex;
        // A page already in the stack is reused instead of being parsed again.
        if (pageIndex < pageStack.size()) {
            currentPage = (TextBuffer) pageStack.elementAt(pageIndex);
            pageStart = currentPage.start;
        } else {
            currentPage = loadPage(
                    (manualAct ? currentPage.start + currentPage.length : currentPage.limit),
                    (char) 0);
            pageStart = currentPage.start;
            pageStack.addElement(currentPage);
        }

        if (singlePageFwd && pageIndex == pageStack.size() - 1) {
            // When the newest page is on screen, pageLoader is handed the start of the page after
            // it.
            pageLoader.loadInBackground(this,
                    (manualAct ? currentPage.start + currentPage.length : currentPage.limit));
        }
        repaint();
        return true;
    }

    /**
     * Returns false at the start of the file. With no history, it reloads from 128 bytes back when
     * paging or 18 when scrolling, and parseSegment starts at the first word inside that window;
     * this also resets the stack through gotoPage.
     */
    public final synchronized boolean prevPage(boolean manualAct) {
        if (pageStart <= 0) {
            return false;
        }
        while (busy) {
            Thread.yield();
        }
        setForward(manualAct);
        if (pageIndex > 0) {
            // already read
            --pageIndex;
            currentPage = (TextBuffer) pageStack.elementAt(pageIndex);
            pageStart = currentPage.start;
        } else {
            int maxLength;
            if (manualAct) {
                maxLength = 128;
            } else {
                maxLength = 18;
            }
            gotoPage(pageStart - maxLength, (char) maxLength);
        }
        repaint();
        return true;
    }

    /**
     * Pads to two digits: 7 becomes "07".
     */
    public static String twoDigits(int n) {
        return (n >= 10 ? "" + n : "0" + n);
    }

    public final synchronized void keyPressed(int key) {
        // While locked, every key except '#' only shows a notice.
        if (lock) {
            if (key != '#') {
                overlayPage = new TextBuffer(0);
                overlayPage.setText("Keyboard locked\n\n");
                repaint();
            }
            return;
        }
        Book book = Book.instance;
        final long millis = System.currentTimeMillis();
        boolean pageNext = key == keyPageNext || key == -62 || key == -14 || key == '6';
        boolean back = key == keyPageBack || key == -61 || key == -13 || key == '4';
        // A key pressed during auto paging adjusts its speed. Back turns back a page and cuts the
        // speed to 87%, with a floor of 300, so 600 becomes 522. Next measures the real rate: 400
        // characters in 20000 ms is 1200, blended as (1200*3+600)/4 = 1050. It turns the page only
        // if the measured rate is under 3000 or the speed was just cut.
        if (stopTimer()) {
            if (key == -63 || key == -6) {
                pageNext = true;
            }
            long dt = millis - lastKeyTime;
            if (back) {
                prevPage(true);
                speedAdjusted = true;
                readingSpeed = Math.max(readingSpeed * 87 / 100, 300);
                lastKeyTime = millis;
            }
            if (pageNext) {
                int newSpeed = currentPage.size() * 60000 / (int) dt;
                if (!speedAdjusted && newSpeed < 3000) {
                    readingSpeed = (newSpeed * 3 + readingSpeed) / 4;
                }
                if (speedAdjusted || newSpeed < 3000) {
                    lastKeyTime = millis;
                    nextPage(true);
                }
                speedAdjusted = false;
            }
            if (back || pageNext) {
                startTimer();
            }
        } else if (pageNext) {
            // ignore a second page-down right after paging
            if (key == -14 && System.currentTimeMillis() - lastKeyTime < 500) {
                return;
            }
            nextPage(true);
        } else if (back) {
            prevPage(true);
        } else if (key == keyLineNext || key == '8') {
            nextPage(false);
        } else if (key == keyLineBack || key == '2') {
            prevPage(false);
        } else if (key == -1) {
            book.showGotoMenu();
        } else if (key == '5') {
            // Builds a one-time overlay: file name, page label and clock, wrapped with book format
            // off, followed by the current page's text.
            Calendar now = Calendar.getInstance();
            int h = now.get(Calendar.HOUR_OF_DAY);
            int m = now.get(Calendar.MINUTE);
            String time = twoDigits(h) + ":" + twoDigits(m);
            byte[] bytes = encodeText(filename + "\nPage " + pageLabel() + "\n--- Time: " + time + " ---");
            boolean savedFormat = bookFormat;
            bookFormat = false;
            TextBuffer page = parseSegment(bytes, 0, (char) 0, (char) bytes.length);
            bookFormat = savedFormat;
            overlayPage = loadPage(pageStart, (char) 0);
            String text = page.getText() + overlayPage.getText();
            overlayPage.setText(text);
            repaint();
        } else if (key == -12) {
            saveIfOpen();
            book.showEditor(false);
        } else if (key == '0') {
            // With a small or narrow font only the renderer's colors switch; otherwise the next
            // scheme is selected and the page is rewrapped.
            showWaitImage();
            if (smallOrNarrowFont) {
                renderer.switchColor();
            } 
            else {
                book.nextColorScheme();
                gotoPage(pageStart, (char) 0);
            }
            repaint();
        } else if (key == -63 || key == -6) {
            speedAdjusted = false;
            nextPage(true);
            startTimer();
        } else if (key == '7') {
            if (bookmarkPos >= 0) {
                removeBookmark(bookmarkPos, false);
            }
            addBookmark(true);
            gotoPage(bookmarkPos);
            repaint();
        } else if (key == -11) {
            longPageMode = false;
            saveIfOpen();
        } else if (key == '9') {
            // Reloads one byte further with a window of 20, so the page starts at the next word.
            gotoPage(pageStart + 1, (char) 20);
            repaint();
        }
        book.flashLight();
    }

    public final void keyRepeated(int key) {
        // Holding '#' only shows the new lock state; the toggle itself happens when the key is
        // released.
        if (key == '#') {
            repeat = true;
            overlayPage = new TextBuffer(0);
            overlayPage.setText(lock ? "Lock off\n\n" : "Lock on\n\n");
            repaint();
            return;
        }
        if (lock) {
            keyPressed(key);
            return;
        }
        switch (key) {
            // Repeats of these keys are ignored.
            case -63:
            case -14:
            case -13:
            case -6:
            case '0':
            case '5':
                break;
            case -11:
                // A long press of -11 starts sending once and sets longPageMode, so the release
                // does not send again.
                if (!longPageMode) {
                    longPageMode = true;
                    Book.instance.startSend();
                }
                break;
            case '*':
                // Shows which way book format will switch; keyReleased performs the toggle.
                overlayPage = new TextBuffer(0);
                overlayPage.setText(bookFormat ? "Book format off\n\n" : "Book format on\n\n");
                repeat = true;
                repaint();
                break;
            case '1':
                if (pageStart != 0) {
                    gotoPage(0);
                    repaint();
                }
                break;
            case '3':
                searchBoxPending = true;
                break;
            default:
                keyPressed(key);
                break;
        }
    }

    public final void keyReleased(int key) {
        boolean wasRepeat = repeat;
        // Saves the reading position on a key release if more than 30 seconds have passed since
        // the last save.
        if (System.currentTimeMillis() - lastSaveTime > 30000) {
            saveIfOpen();
        }
        // A release after a long '#' press toggles the lock.
        if (key == '#' && repeat) {
            if (lock) {
                Book.instance.flashLight();
            }
            lock = !lock;
            repeat = false;
        }
        if (lock) {
            repaint();
            return;
        }
        Book book = Book.instance;
        switch (key) {
            case -11:
                if (!longPageMode) {
                    book.startSend();
                }
                break;
            // A short '#' press moves the page start forward by exactly one byte.
            case '#':
                if (!wasRepeat) {
                    gotoPage(pageStart + 1, (char) 0);
                }
                repaint();
                break;
            case '*':
                // A long press toggles book format and rebuilds the hyphen classes.
                if (repeat) {
                    book.options[7] = bookFormat = !bookFormat; // toggle
                    updateFlags();
                    renderer.setHyphenClasses(charMap, hyphenClass);
                    repeat = false;
                } else {
                    // cycle through font and spacing variants
                    showWaitImage();
                    // f packs large (4), spaced (2) and bold (1), and each press adds 1. Options 8
                    // and 9 are stepped only when f is at least 3. Example: from large, spaced and
                    // bold (f = 7) with both options off, option 9 is set and f becomes 8, which
                    // clears all three bits.
                    int f = largeFont ? 4 : 0;
                    f += (lineGap == 0 ? 0 : 2);
                    f += boldFont ? 1 : 0;

                    if (f >= 3) {
                        if (book.options[9]) {
                            book.options[9] = false;
                            book.options[8] = true;
                            f = 7;
                        } 
                        else if (book.options[8]) {
                            book.options[8] = false;
                            f = 7;
                        } 
                        else if (f == 7) {
                            book.options[9] = true;
                        }
                    }
                    f += 1;
                    f &= 15;
                    book.options[1] = (f & 4) != 0;
                    book.options[0] = (f & 1) != 0;
                    book.options[2] = (f & 2) != 0;
                    applySettings(book.options);
                }
                // Rewraps the same position with the new layout and stores the preferences.
                gotoPage(pageStart);
                repaint();
                book.savePrefs(false);
                break;
            case '1':
                // Released at the start of the file, '1' does nothing; otherwise it shares the
                // search path with '3', passing false where '3' passes true.
                if (pageStart == 0) {
                    break;
                }
                // no break
            case '3':
                if (searchBoxPending) {
                    searchBoxPending = false;
                    book.showSearchBox();
                } else {
                    book.doSearch(key == '3');
                }
                break;
            case '5':
                repaint();
                break;
            default:
                break;
        }
    }

    /**
     * text of the current page without trailing whitespace
     * @param shortened limit to 160 characters
     */
    public final TextBuffer pageText(boolean shortened) {
        int length = currentPage.length;
        if (shortened && longPageMode) {
            length = 200;
        }
        char[] chars = decodeText(readBytes(pageStart, length));
        int count = chars.length;
        if (shortened && count > 160) {
            count = 160;
        }
        byte charSize = (byte) (wideCharMode ? 2 : 1);
        if (pageStart + length < fileLength) {
            // Example: a 100-byte page ending "x \r\n" with pageBreakSeen decodes to "...x \n".
            // Trimming removes 3 bytes, so length 97 ends right after 'x'.
            while (--count > 0) {
                char c = chars[count];
                if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                    break;
                }
                if (pageBreakSeen && c == '\n') {
                    length -= charSize;
                }
                length -= charSize;
            }
            count++;
        }
        TextBuffer page = new TextBuffer(pageStart);
        page.setChars(chars, count);
        page.length = length;
        return page;
    }

    /**
     * replace the text of the given page in the file
     * @return error message or null on success
     */
    public final synchronized String savePageText(TextBuffer page, byte[] data) {
        int start = pageStart;
        boolean saved;
        try {
            int delta = data.length - page.length;
            // Growing a page that reaches the end of the file needs no shift; the write simply
            // extends the file.
            if (delta == 0 || delta > 0 && start + page.length >= fileLength) {
                // overwrite in place
                seek(start);
                saved = fileIo.write(fileHandle, data, 0, data.length) == data.length;
            } else {
                lastProgressTime = System.currentTimeMillis();
                // Shifting needs at least 2048 bytes free.
                if (File.spaceAvailable() < 2048) {
                    return "Not enough space!";
                }
                boolean shifted = shiftFileContent(fileIo, fileHandle, start + page.length, delta);
                seek(start);
                saved = shifted && fileIo.write(fileHandle, data, 0, data.length) == data.length;
                if (saved) {
                    shiftBookmarks(start, delta);
                    if (delta < 0) {
                        fileIo.truncate(fileHandle, fileLength + delta);
                    }
                }
            }
            fileLength = fileIo.length(fileHandle);
        } catch (Exception e) {
            saved = false;
        }
        return saved ? null : "Could not save!";
    }

    /**
     * move the file content from position from to its end by delta bytes
     */
    public final boolean shiftFileContent(File file, int handle, int from, int delta) {
        byte[] buf = Book.buffer;
        int remaining = fileLength - from;
        int pos = from;
        int chunk = Math.min(buf.length, remaining);
        if (delta > 0) {
            // moving up: copy from the end backwards
            pos = fileLength - chunk;
        }
        try {
            while (remaining > 0) {
                int count = Math.min(chunk, remaining);
                file.seek(handle, pos);
                int read = file.read(handle, buf, 0, count);
                if (read > 0) {
                    file.seek(handle, pos + delta);
                    if (file.write(handle, buf, 0, read) != read) {
                        return false;
                    }
                    long now = System.currentTimeMillis();
                    // Progress is shown at most once per second.
                    if (now - lastProgressTime > 1000) {
                        lastProgressTime = now;
                        Book.showSaveProgress(fileLength - from - remaining, fileLength - from);
                    }
                }
                if (read != count) {
                    return true;
                }
                remaining -= count;
                int next;
                if (delta > 0) {
                    next = pos - count;
                } else {
                    next = pos + count;
                }
                pos = Math.max(next, from);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * split text into message sized parts
     * @return number of parts
     */
    public final int splitText(String text, String[] parts) {
        // Parts are 160 chars, or 70 if any char is above 255. Example: 350 Latin chars give 3
        // parts of 160, 160 and 30; parts must have room for that many.
        int j, partLength = 160;
        int l = text.length();
        for (int i = 0; i < l; ++i) {
            if (text.charAt(i) > 255) {
                // unicode text needs shorter parts
                partLength = 70;
                break;
            }
        }
        int partCount = (l - 1) / partLength + 1;
        for (int y = 0; y < partCount; ++y) {
            j = Math.min(text.length(), partLength);
            parts[y] = text.substring(0, j);
            text = text.substring(j);
        }
        return partCount;
    }

    /**
     * Draws the wait image straight onto the screen, outside paint, near the centre; any failure
     * is ignored.
     */
    public final void showWaitImage() {
        try {
            Image img = Image.createImage("res/wait.png");
            new ExtendedImage(img).blitToScreen(getWidth()
                     / 2 - 6, getHeight() / 2 - 9);
        } 
        catch (Exception exception) {
        }
    }
}
