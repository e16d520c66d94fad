/*
 * Tests the reader end to end through `BookRun`: first start and restart, help, go to, bookmarks,
 * slide show and character sets. Each test writes its own text files, opens them through the
 * menus, then checks the position, the page text, the files and the prefs that the app leaves
 * behind. The texts come from `lines`, whose lines are 21, 22 or 23 bytes long for one-, two- and
 * three-digit numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** start, help, go to, bookmarks, slide show and character set */
public class BookTest extends BookRun {

    @Test
    public void firstStartCopiesReadmeAndLaterStartsReopenSavedPage() throws Exception {
        // On a new folder, the first start writes both readme files, byte for byte the same as the
        // resources shipped with `Book`.
        for (String name : new String[] {"Readme.1.2.txt", "Readme.1.2.bmk"}) {
            try (InputStream in = Book.class.getResourceAsStream(name)) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(dir.resolve(name)));
            }
        }
        assertTrue(page().startsWith("Book 1.2\n"));
        key('6');
        int pos = reader.getPosition();
        assertTrue(pos > 0);
        command("File...");
        select("Exit");
        // After Exit, a new start has to come back to the same file position, on the reader's
        // screen.
        restart();
        assertEquals(pos, reader.getPosition());
        assertEquals(reader, screen());
    }

    @Test
    public void helpListsTopicsAndGoesToOne() throws Exception {
        command("Help");
        assertEquals("Help topics", title());
        assertArrayEquals(new String[] {"Book 1.2", "Paging", "Display", "Bookmarks", "Go to", "Files",
                "Edit and SMS", "Download"}, items());
        select("Bookmarks");
        assertTrue(page().startsWith("Bookmarks\n"));
    }

    @Test
    public void goToMovesThroughTheFile() throws Exception {
        write("story.txt", lines(200), "ISO-8859-1");
        open("story.txt");
        int length = BookReader.fileLength;
        goTo("Last page");
        // The last page ends exactly at the end of the file.
        assertEquals(length, reader.getPosition() + reader.currentPage.length);
        paint();
        goTo("First page");
        assertEquals(0, reader.getPosition());
        goTo("Furthest read");
        assertEquals(length, reader.getPosition() + reader.currentPage.length);
        goTo("Page number...");
        enter("3", "Go to");
        // Page 3 starts near byte 256. The upper bound of 290 leaves room for moving on to a later
        // start, such as the next word.
        assertTrue(reader.getPosition() >= 256 && reader.getPosition() < 290);
        for (int i = 0; i < 5; i++) {
            goTo("Random page");
            assertTrue(reader.getPosition() >= 0 && reader.getPosition() < length);
        }
        command("Add bookmark");
        command("Cancel");
        goTo("First page");
        goTo("Bookmark");
        // Only one bookmark was added in this test, so the list has a single item.
        assertEquals(1, items().length);
        select(items()[0]);
        assertTrue(reader.getPosition() > 0);
        // a page in the file's last word: no next word to start at
        write("end.txt", lines(12) + "Finally\n", "ISO-8859-1");
        open("end.txt");
        goTo("Page number...");
        enter("3", "Go to");
        assertEquals(256, reader.getPosition());
        assertEquals("inally", page().trim());
    }

    @Test
    public void bookmarksAreAddedClearedAndKept() throws Exception {
        write("story.txt", lines(200), "ISO-8859-1");
        open("story.txt");
        key('6');
        int first = reader.getPosition();
        command("Add bookmark");
        assertEquals("Bookmarks (1)", title());
        assertTrue(items()[0].startsWith("Line "));
        command("Cancel");
        key('6');
        key('6');
        key('7');
        // Key '7' left the reader on its current page and set `bookmarkPos` to that page.
        assertEquals(reader.getPosition(), reader.bookmarkPos);
        int second = reader.bookmarkPos;
        key('6');
        command("Add bookmark");
        // The third item shows that key '7' also left a bookmark, alongside the two added by the
        // command.
        assertEquals(3, items().length);
        command("Clear");
        assertEquals(2, items().length);
        command("Cancel");
        // Opening another file and coming back reloads the bookmarks from storage. Only the first
        // two survive, so Clear removed the one added last.
        open("Readme.1.2.txt");
        open("story.txt");
        assertEquals(first, reader.getBookmark(0));
        assertEquals(second, reader.getBookmark(1));
        assertEquals(second, reader.bookmarkPos);
        goTo("Bookmark");
        command("Clear all");
        assertEquals("Bookmarks (0)", title());
        command("Cancel");
        open("Readme.1.2.txt");
        open("story.txt");
        assertEquals(0, reader.bookmarks.size());
    }

    @Test
    public void slideShowTurnsPagesUntilAPagingKeyRestartsIt() throws Exception {
        write("story.txt", lines(200), "ISO-8859-1");
        open("story.txt");
        // `readingSpeed` is set before the show starts. The test then waits until the first page
        // turn is seen.
        reader.readingSpeed = 100000;
        goTo("Slide show");
        assertTrue(reader.timerRunning);
        waitFor(() -> reader.getPosition() > 0);
        int pos = reader.getPosition();
        Thread.sleep(300);
        // A paging key moves on a page and leaves the timer running. Opening a menu stops it.
        key('6');
        assertTrue(reader.timerRunning);
        assertTrue(reader.getPosition() > pos);
        command("Go to...");
        assertFalse(reader.timerRunning);
    }

    @Test
    public void characterSetShowsCyrillicAndIsKept() throws Exception {
        write("ru.txt", "\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440!\n", "windows-1251");
        open("ru.txt");
        // Under the automatic choice the CP1251 bytes do not come out as Cyrillic.
        assertFalse(page().contains("\u041f\u0440\u0438\u0432\u0435\u0442"));
        command("Setup...");
        command("Character set...");
        List charsets = (List) screen();
        assertEquals("Automatic", charsets.getString(0));
        charsets.setSelectedIndex(1, true);
        assertEquals("CP1251", charsets.getString(1));
        command("OK");
        assertTrue(page().startsWith("\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440!"));
        // The chosen character set is stored first in `prefs.cfg`, so it is still in use after
        // `restart`.
        assertTrue(read("prefs.cfg").startsWith("CP1251|"));
        restart();
        assertTrue(page().startsWith("\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440!"));
    }
}
