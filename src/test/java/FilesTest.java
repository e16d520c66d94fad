import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** files, edit, SMS and call, download */
public class FilesTest extends BookRun {

    @Test
    public void filesAreOpenedMadeRenamedAndDeleted() throws Exception {
        write("a.txt", lines(50), "ISO-8859-1");
        command("File...");
        select("Open...");
        assertArrayEquals(new String[] {"Exit", "New...", "Readme.1.2.txt", "a.txt"}, items());
        select("a.txt");
        command("File...");
        assertArrayEquals(new String[] {"Exit", "Open...", "Readme.1.2.txt"}, items());
        select("Open...");
        select("New...");
        enter("bad*name", "OK");
        assertEquals("File name:", title());
        enter("notes", "OK");
        assertEquals("notes", ((TextBox) screen()).getString());
        assertEquals("notes", read("notes.txt"));
        command("Cancel");
        command("Add bookmark");
        command("Cancel");
        command("File...");
        command("Rename...");
        enter("a", "OK");
        assertEquals("File exists", title());
        enter("memo", "OK");
        assertFalse(Files.exists(dir.resolve("notes.txt")));
        assertEquals("notes", read("memo.txt"));
        assertTrue(Files.exists(dir.resolve("memo.bmk")));
        assertEquals("memo.txt", reader.filename);
        assertArrayEquals(new String[] {"Exit", "Open...", "a.txt", "Readme.1.2.txt"}, items());
        select("a.txt");
        command("Add bookmark");
        command("Cancel");
        command("File...");
        ((javax.microedition.lcdui.List) screen()).setSelectedIndex(2, true);
        command("Delete...");
        command("Keep bookmarks");
        command("OK");
        assertFalse(Files.exists(dir.resolve("memo.txt")));
        assertTrue(Files.exists(dir.resolve("memo.bmk")));
        assertEquals("a.txt", reader.filename);
        command("Cancel");
        command("File...");
        command("Delete...");
        command("OK");
        assertFalse(Files.exists(dir.resolve("a.txt")));
        assertFalse(Files.exists(dir.resolve("a.bmk")));
        assertEquals("Readme.1.2.txt", reader.filename);
    }

    @Test
    public void editSavesThePageShiftingTheRest() throws Exception {
        write("story.txt", lines(100), "ISO-8859-1");
        open("story.txt");
        key('6');
        key('6');
        key('6');
        command("Add bookmark");
        command("Cancel");
        int mark = reader.getBookmark(0);
        goTo("First page");
        key('6');
        int pos = reader.getPosition();
        int length = BookReader.fileLength;
        command("Edit...");
        TextBox editor = (TextBox) screen();
        String text = editor.getString();
        assertTrue(text.startsWith("Line "));
        text = text.replace("story", "STORY");
        enter(text, "Save");
        assertEquals(length, BookReader.fileLength);
        assertEquals(lines(100).substring(0, pos) + text, read("story.txt").substring(0, pos + text.length()));
        command("Edit...");
        enter(text + " The end.", "Save");
        assertEquals(length + 9, BookReader.fileLength);
        assertEquals(mark + 9, reader.getBookmark(0));
        assertTrue(read("story.txt").endsWith(text + " The end." + lines(100).substring(pos + text.length())));
        goTo("First page");
        key('6');
        command("Edit...");
        enter("Short.", "Cancel");
        assertEquals("Text changed", title());
        command("No");
        assertEquals(length + 9, BookReader.fileLength);
        command("Edit...");
        String edited = text + " The end." + lines(100).substring(pos + text.length());
        int shown = editor.size();
        assertTrue(edited.startsWith(editor.getString()));
        editor.setString("Short.");
        command("Mark");
        command("Cut");
        assertEquals("", editor.getString());
        command("Paste");
        command("Copy");
        command("Paste");
        assertEquals("Short.Short.", editor.getString());
        command("Cancel");
        command("Yes");
        assertEquals(length + 9 + 12 - shown, BookReader.fileLength);
        assertEquals(mark + 9 + 12 - shown, reader.getBookmark(0));
        assertEquals(lines(100).substring(0, pos) + "Short.Short." + edited.substring(shown), read("story.txt"));
    }

    @Test
    public void smsSendsThePageAndTheCallKeyDialsANumber() throws Exception {
        write("story.txt", "Call 0123 456789 now.\n" + lines(30), "ISO-8859-1");
        open("story.txt");
        command("Send SMS...");
        command("Save");
        select("<New number>");
        enter("", "OK");
        assertEquals(reader, screen());
        assertEquals("", read("contacts.cfg"));
        command("Send SMS...");
        TextBox editor = (TextBox) screen();
        assertEquals("SMS (160)", editor.getTitle());
        assertTrue(editor.getString().startsWith("Call 0123 456789 now.\nLine 1 "));
        String text = editor.getString() + "+" + editor.getString().substring(0, 39);
        enter(text, "Save");
        assertArrayEquals(new String[] {"<New number>"}, items());
        select("<New number>");
        enter("+4917055", "OK");
        assertArrayEquals(new String[] {"<New number>", "+4917055"}, items());
        assertTrue(read("contacts.cfg").contains("+\u00004\u00009"));
        select("+4917055");
        assertEquals("Message sent!", title());
        assertTrue(out.toString().contains("SMS to +4917055: " + text.substring(0, 160) + "\n"
                + "SMS to +4917055: " + text.substring(160) + "\n"));
        command("Cancel");
        reader.keyPressed(-11);
        reader.keyReleased(-11);
        assertTrue(out.toString().contains("Call 0123456789\n"));
    }

    @Test
    public void downloadsFetchPagesAndLists() throws Exception {
        String story = lines(40);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            String range = exchange.getRequestHeaders().getFirst("Range");
            byte[] body = name.equals("book.txt") ? story.getBytes("ISO-8859-1")
                    : name.equals("list.txt") ? ("http://localhost:" + server.getAddress().getPort()
                    + "/\nT: First book F: [book]\nT: Missing F: [gone.txt]\n").getBytes() : null;
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body, from, body.length - from);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/";
            command("File...");
            select("Open...");
            select("New...");
            enter(base + "book.txt", "OK");
            waitFor(() -> !book.progressActive);
            assertEquals("book.txt", reader.filename);
            assertEquals(story, read("book.txt"));
            command("File...");
            command("Download...");
            Form form = (Form) screen();
            command("Books");
            assertEquals("http://localhost:8000/books.txt", ((TextField) form.get(0)).getString());
            assertEquals("books.txt", ((TextField) form.get(1)).getString());
            ((TextField) form.get(0)).setString(base + "book.txt");
            ((TextField) form.get(1)).setString("part.txt");
            ((TextField) form.get(2)).setString("2");
            ((TextField) form.get(3)).setString("1");
            command("OK");
            waitFor(() -> !book.progressActive);
            assertEquals("part.txt", reader.filename);
            assertTrue(read("part.txt").startsWith(base + "book.txt\r\nPage 2 of 6\r\n\r\n"));
            assertTrue(read("part.txt").contains("\r\n\r\n" + story.substring(128, 256)));
            command("File...");
            select("Open...");
            select("New...");
            enter(base + "list.txt", "OK");
            waitFor(() -> !book.progressActive);
            assertEquals("list.txt", reader.filename);
            command("File...");
            command("Download...");
            assertArrayEquals(new String[] {"First book ", "Missing "}, items());
            select("Missing ");
            assertEquals(base + "gone.txt", ((TextField) ((Form) screen()).get(0)).getString());
            ((TextField) ((Form) screen()).get(2)).setString("");
            command("OK");
            waitFor(() -> !book.progressActive);
            assertEquals("IO Error", title());
            assertEquals("gone.txt", ((TextBox) screen()).getString());
            assertFalse(Files.exists(dir.resolve("gone.txt")));
        } finally {
            server.stop(0);
        }
    }
}
