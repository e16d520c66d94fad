/*
 * Tests the search screen: forward and reverse search, case matching, name search, the saved
 * search history and a match that crosses a block boundary. story builds a 120-line text with
 * extra lines inserted before given line numbers, writes and opens it, and search enters a word,
 * picks a command and waits for the background search to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** search */
public class SearchTest extends BookRun {
    private String text;

    private void story(String... lines) throws Exception {
        StringBuilder sb = new StringBuilder(lines(120));
        for (int i = 0; i < lines.length; i += 2) {
            // Arguments come in pairs of line number and text; the trailing space in "Line N "
            // stops N from matching the start of a longer number.
            sb.insert(sb.indexOf("Line " + lines[i] + " "), lines[i + 1] + "\n");
        }
        text = sb.toString();
        write("story.txt", text, "ISO-8859-1");
        open("story.txt");
    }

    private void search(String word, String command) throws Exception {
        enter(word, command);
        // Searching runs apart from the caller, so the result is read only after book.searching
        // turns false.
        waitFor(() -> !book.searching);
    }

    @Test
    public void searchFindsWordsForwardAndBackward() throws Exception {
        story("30", "The needle is here.", "50", "john smith was there.", "80", "A NEEDLE again, John Smith.");
        command("Search...");
        assertEquals("Find ", title());
        search("needle", "Search");
        assertEquals(text.indexOf("needle"), reader.getPosition());
        // '3' repeats the search forward and '1' backward, each waited for the same way.
        key('3');
        waitFor(() -> !book.searching);
        assertEquals(text.indexOf("NEEDLE"), reader.getPosition());
        key('1');
        waitFor(() -> !book.searching);
        assertEquals(text.indexOf("needle"), reader.getPosition());
        command("Search...");
        command("Match case");
        assertEquals("Find (Match case)", title());
        search("NEEDLE", "Reverse search");
        assertEquals(text.indexOf("needle"), reader.getPosition());
        command("Search...");
        search("NEEDLE", "Search");
        assertEquals(text.indexOf("NEEDLE"), reader.getPosition());
        command("Search...");
        search("needle", "Search");
        // With case matched, lowercase "needle" has no match after the last hit, and the title
        // shows "Not found".
        assertEquals("Not found", title());
        command("Ignore case");
        assertEquals("Find ", title());
        command("Cancel");
        goTo("First page");
        command("Search...");
        search("JOHN smith", "Search Name");
        assertEquals(text.indexOf("John Smith"), reader.getPosition());
        assertTrue(book.options[6]);
        hold('3');
        assertEquals("Find (Match case)", title());
        for (String word : new String[] {"w1", "w2", "w3", "w4", "w5", "w6"}) {
            search(word, "Search");
        }
        // History is kept newest first.
        assertEquals("[w6, w5, w4, w3, w2, w1]", Book.readList("srch.cfg", true).toString());
        command("Cancel");
        command("Search...");
        assertEquals("w6", ((javax.microedition.lcdui.TextBox) screen()).getString());
        // Picking a quoted history entry puts that word back into the text box.
        command("\"w2\"");
        assertEquals("w2", ((javax.microedition.lcdui.TextBox) screen()).getString());
    }

    @Test
    public void matchesAcrossBlocksAreFound() throws Exception {
        // the search starts after the first line: the word lies across the first two blocks
        String rest = lines(120).substring(21);
        // The first line has 21 characters, then blockSize-4 characters and a space, so "needle"
        // starts at 21 + blockSize - 3 and straddles the first two blocks.
        text = lines(1) + rest.substring(0, SearchScreen.blockSize - 4) + " needle " + rest.substring(1020);
        write("story.txt", text, "ISO-8859-1");
        open("story.txt");
        // The first page ends after line one, so the forward search starts at 21.
        assertEquals(21, reader.currentPage.limit);
        command("Search...");
        search("needle", "Search");
        assertEquals(21 + SearchScreen.blockSize - 3, reader.getPosition());
        goTo("Last page");
        command("Search...");
        // A reverse search from the last page must find the same straddling word.
        search("needle", "Reverse search");
        assertEquals(21 + SearchScreen.blockSize - 3, reader.getPosition());
    }
}
