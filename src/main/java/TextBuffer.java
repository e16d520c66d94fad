/**
 * Holds one page of text as a char array beginning at offset start. loadInBackground records the
 * page start, marks the owning BookReader busy and runs loadPage on a new thread, which hands the
 * result to pushPage.
 */
public class TextBuffer implements Runnable {
    public int start;
    public int length;
    public int limit;
    public char[] buffer;
    /** drawn line by line: the page has empty lines or right-to-left text */
    public boolean lineByLine;
    public BookReader owner;

    public TextBuffer(int pageStart) {
        start = pageStart;
        length = 0;
        // limit begins one past the page start.
        limit = pageStart + 1;
        buffer = null;
        lineByLine = false;
    }

    public final void setText(String text) {
        length = text.length();
        buffer = new char[length];
        text.getChars(0, length, buffer, 0);
    }

    public final String getText() {
        return new String(buffer);
    }

    public final char[] getChars() {
        return buffer;
    }

    public final void setChars(char[] chars, int len) {
        buffer = new char[len];
        System.arraycopy(chars, 0, buffer, 0, len);
    }

    /**
     * Reports the array size, because setChars leaves the length field unchanged.
     */
    public final int getLength() {
        return buffer.length;
    }

    public final void loadInBackground(BookReader reader, int pageStart) {
        start = pageStart;
        owner = reader;
        owner.busy = true;
        Thread t = new Thread(this);
        t.start();
    }

    public final int size() {
        return getLength();
    }

    /**
     * Counts the newlines plus one, so an empty buffer still has one line.
     */
    public final int countLines() {
        int lines = 1;
        for (int i = buffer.length - 1; i >= 0; i--) {
            if (buffer[i] == '\n') {
                lines++;
            }
        }
        return lines;
    }

    public final void run() {
        owner.pushPage(owner.loadPage(start, (char) 0));
    }
}
