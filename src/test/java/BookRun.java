/*
 * Gives JUnit tests a base that starts Book in MicroEmulator, headless, in a new temporary folder
 * that serves as `user.dir`, and copies everything printed into `out`. Each helper drives the app
 * the way a user would. It chooses commands or list items through `Book.commandAction`, sends keys
 * straight to the reader, and types into text boxes. Each helper ends with `sync`, or reads the
 * screen through `screen()`, which calls `sync` first. This means every assertion sees the display
 * after it has handled the previous action. The file helpers write and read files in the same
 * folder the app uses.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;

/**
 * Starts the real Book as the phone does, in MicroEmulator in-process, with
 * its storage in a new folder, and works it through its screens and keys.
 */
public abstract class BookRun {
    protected Path dir;
    protected Book book;
    protected BookReader reader;
    /** what the stand-ins print */
    protected ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        // A new folder for each test keeps files and prefs from one test out of the next.
        dir = Files.createTempDirectory("book");
        System.setOut(new PrintStream(out, true));
        restart();
    }

    protected void restart() throws Exception {
        // `user.dir` is set again on every start, so a `restart` opens the same folder and finds
        // the files the last run saved.
        System.setProperty("user.dir", dir.toString());
        org.microemu.app.Main.main(new String[] {"--headless", "--usesystemclassloader",
                "--propertiesjad", System.getProperty("book.jad"), "Book"});
        // `restart` starts a new app, so these fields are read again after `main` returns and then
        // point at the new instances.
        book = Book.instance;
        reader = BookReader.instance;
        sync();
    }

    /** waits until the display has handled what was asked of it */
    protected void sync() {
        // `callSerially` runs the countdown after the display's pending work. The wait ends after
        // 10 seconds even if that never happens, and no exception is thrown in that case.
        CountDownLatch done = new CountDownLatch(1);
        book.display.callSerially(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected Displayable screen() {
        sync();
        return book.display.getCurrent();
    }

    protected String title() {
        return screen().getTitle();
    }

    /** chooses the command with this label on the current screen */
    protected void command(String label) throws Exception {
        Displayable d = screen();
        // `getCommands` is looked up on `Displayable` and made accessible through reflection, so
        // any screen's commands can be found by label.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                book.commandAction((Command) c, d);
                sync();
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    /** chooses the item of the current list */
    protected void select(String item) {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                // The item is selected first, because `SELECT_COMMAND` tells the app to act on
                // whatever is selected in the list.
                list.setSelectedIndex(i, true);
                book.commandAction(List.SELECT_COMMAND, list);
                sync();
                return;
            }
        }
        fail("no item " + item + " in " + list.getTitle());
    }

    protected String[] items() {
        List list = (List) screen();
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** types into the current text box and chooses the command */
    protected void enter(String text, String command) throws Exception {
        ((TextBox) screen()).setString(text);
        command(command);
    }

    protected void key(int key) {
        reader.keyPressed(key);
        reader.keyReleased(key);
        sync();
    }

    protected void hold(int key) {
        reader.keyPressed(key);
        // `keyRepeated` between press and release makes the key count as held down rather than
        // tapped.
        reader.keyRepeated(key);
        reader.keyReleased(key);
        sync();
    }

    protected String page() {
        return reader.currentPage.getText();
    }

    /** draws the reader's screen as the display does, and returns its pixels */
    protected int[] paint() {
        int w = reader.getWidth();
        int h = reader.getHeight();
        // A mutable image gives `paint` a Graphics that draws off screen. Its pixels are then read
        // row by row, `w` per row.
        Image image = Image.createImage(w, h);
        reader.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    protected void write(String name, String text, String charset) throws Exception {
        Files.write(dir.resolve(name), text.getBytes(Charset.forName(charset)));
    }

    protected String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), "ISO-8859-1");
    }

    /** a text of numbered lines, several pages long */
    protected static String lines(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            sb.append("Line ").append(i).append(" of the story.\n");
        }
        return sb.toString();
    }

    /** opens the file through File... > Open... */
    protected void open(String name) throws Exception {
        command("File...");
        select("Open...");
        select(name);
        // The reader's filename may carry a folder before the name, so only its end is compared.
        assertTrue(reader.filename.endsWith(name));
    }

    protected void goTo(String item) throws Exception {
        command("Go to...");
        select(item);
    }

    protected void waitFor(BooleanSupplier condition) throws Exception {
        // This polls every 50 ms up to 200 times, about 10 seconds. The final assert makes a
        // timeout fail the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
        sync();
    }
}
