/*
 * Tests the reader screen by writing a text file, opening it, pressing keys or picking menu
 * commands, and then checking the reading position, the book options, the saved prefs.cfg and the
 * drawn pixels. setup toggles one entry of the Setup list, and flags turns the options into the
 * 0/1 string that prefs.cfg holds after "Automatic|". count compares pixel colours, and shown
 * reads the emulator's real display, so an overlay that appears only while a key is down can be
 * compared before and after release.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/** paging and display */
public class ReaderTest extends BookRun {

    /** toggles the Setup option */
    private void setup(int option) throws Exception {
        command("Setup...");
        List list = (List) screen();
        // The flags array is sized from the list itself, so this works for any number of Setup
        // entries; only the one chosen index is flipped.
        boolean[] flags = new boolean[list.size()];
        list.getSelectedFlags(flags);
        flags[option] = !flags[option];
        list.setSelectedFlags(flags);
        command("OK");
    }

    private String flags() {
        StringBuilder sb = new StringBuilder();
        for (boolean option : book.options) {
            sb.append(option ? '1' : '0');
        }
        return sb.toString();
    }

    /** pixels of the colour on the screen */
    private int count(int[] screen, int color) {
        int n = 0;
        for (int pixel : screen) {
            // The alpha byte is masked off, so an opaque black 0xff000000 counts as colour 0.
            n += (pixel & 0xffffff) == color ? 1 : 0;
        }
        return n;
    }

    @Test
    public void pagingKeysMoveThroughTheFileAndStopAtItsEnds() throws Exception {
        write("story.txt", lines(200), "ISO-8859-1");
        open("story.txt");
        key('6');
        int second = reader.getPosition();
        assertTrue(page().startsWith("Line "));
        // The second page's first 10 characters, found in the source text, must start exactly at
        // the position the reader reports.
        assertEquals(lines(200).indexOf(page().substring(0, 10)), second);
        // Paging again waits until the page stack holds three entries, so the third page can be
        // compared with stack entry 2.
        waitFor(() -> reader.pageStack.size() == 3);
        key('6');
        int third = reader.getPosition();
        assertEquals(reader.pageStack.elementAt(2), reader.currentPage);
        key('4');
        assertEquals(second, reader.getPosition());
        key('4');
        key('4');
        assertEquals(0, reader.getPosition());
        key('8');
        // '8' moves one line down: the position becomes the length of the first line; '2' moves
        // back to 0.
        assertEquals(lines(1).length(), reader.getPosition());
        key('2');
        assertEquals(0, reader.getPosition());
        key('9');
        assertEquals("Line 1 ".length() - 2, reader.getPosition());
        key('#');
        assertEquals("Line 1 ".length() - 1, reader.getPosition());
        assertTrue(third > second);
        goTo("Last page");
        int last = reader.getPosition();
        key('6');
        assertEquals(last, reader.getPosition());
        // Key code -1 opens the Go to screen instead of paging.
        reader.keyPressed(-1);
        assertEquals("Go to", title());
    }

    @Test
    public void eachSetupOptionLaysThePageOutAnewAndIsSaved() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("  The first words of a paragraph\ngo on in this line, which\nends here.\n");
        }
        write("para.txt", text.toString(), "ISO-8859-1");
        open("para.txt");
        int[] before = paint();
        // bold, large font, line space, scrollbar, smart format, book format, justify, small, narrow
        for (int option : new int[] {0, 1, 2, 4, 5, 7, 10, 8, 9}) {
            setup(option);
            int[] now = paint();
            assertFalse("option " + option, Arrays.equals(before, now));
            // Every toggle is written to prefs.cfg at once, followed by a 0 flag and the open
            // file's name.
            assertTrue(read("prefs.cfg").startsWith("Automatic|" + flags() + "0|para.txt|"));
            before = now;
        }
        // book format hyphenates between letters: vowels 1, other letters 2
        assertArrayEquals(new byte[] {1, 2, 0, 0}, new byte[] {BookReader.hyphenClass['e'], BookReader.hyphenClass['T'], BookReader.hyphenClass[' '], BookReader.hyphenClass['.']});
        // Options 4 and 5 start on (see the next test's "10001100000"), so toggling them turns
        // them off; the nine toggles give 0,1,2 and 7 to 10 on, hence "11100001111".
        assertEquals("11100001111", flags());
    }

    /** the phone's screen as last drawn */
    private int[] shown() {
        sync();
        J2SEMutableImage image = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void keysChangeFontColoursAndOverlays() throws Exception {
        // '*' turns on option 0 (bold); the saved string shows options 4 and 5 already set by
        // default.
        key('*');
        assertTrue(book.options[0]);
        assertTrue(read("prefs.cfg").startsWith("Automatic|10001100000"));
        hold('*');
        assertTrue(book.options[7] && reader.bookFormat);
        assertTrue(read("prefs.cfg").startsWith("Automatic|10001101000"));
        // '0' cycles the background colour: black (text then drawn in 0xc0c0c0), 0xf4ecd8, then
        // white.
        key('0');
        assertEquals(0, reader.backColor);
        assertTrue(count(paint(), 0xc0c0c0) > 0);
        key('0');
        assertEquals(0xf4ecd8, reader.backColor);
        key('0');
        assertEquals(0xffffff, reader.backColor);
        setup(8);
        int text = count(paint(), 0);
        // With white background, the next '0' recolours text to navy: more than half the former
        // black pixels turn navy, and navy plus black still equals the old count, so only text
        // pixels change.
        key('0');
        assertEquals(0, Book.colorIndex);
        int[] navy = paint();
        assertTrue(count(navy, 0x000080) > text / 2);
        assertEquals(text, count(navy, 0x000080) + count(navy, 0));
        int[] page = shown();
        // Holding '5' draws an overlay on the real display that disappears on release.
        reader.keyPressed('5');
        assertFalse(Arrays.equals(page, shown()));
        reader.keyReleased('5');
        assertArrayEquals(page, shown());
        // After holding '#', pressing '6' only shows an overlay and leaves the position at 0;
        // holding '#' again makes '6' page forward.
        hold('#');
        reader.keyPressed('6');
        assertFalse(Arrays.equals(page, shown()));
        reader.keyReleased('6');
        assertArrayEquals(page, shown());
        assertEquals(0, reader.getPosition());
        hold('#');
        key('6');
        assertTrue(reader.getPosition() > 0);
    }

    @Test
    public void hebrewIsDrawnRightAligned() throws Exception {
        // The Hebrew text is stored in windows-1255 and only decodes correctly once the third
        // character set is chosen.
        write("he.txt", "\u05e9\u05dc\u05d5\u05dd\n", "windows-1255");
        open("he.txt");
        command("Setup...");
        command("Character set...");
        ((List) screen()).setSelectedIndex(2, true);
        command("OK");
        assertTrue(page().startsWith("\u05e9\u05dc\u05d5\u05dd\n"));
        int[] screen = paint();
        // 176 is the screen width here: the leftmost black pixel column must lie in the right half
        // for right-aligned text.
        int left = 176;
        for (int i = 0; i < screen.length; i++) {
            if ((screen[i] & 0xffffff) == 0) {
                left = Math.min(left, i % 176);
            }
        }
        assertTrue(left > 176 / 2);
    }
}
