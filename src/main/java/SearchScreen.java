import com.siemens.mp.io.File;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Searches a file in its own thread while it shows what it looks for.
 */
public class SearchScreen extends Form implements Runnable {
    /** bytes read at a time */
    public static final int blockSize = 1024;
    public String pattern;
    public String fileName;
    public int offset;
    public boolean forward;
    public StringItem status;

    public SearchScreen() {
        super("Searching...");
        status = new StringItem("", "");
        append(status);
    }

    /**
     * look for the pattern from the file position on, or backward from it
     */
    public final void startSearch(String pattern, String fileName, int offset, boolean forward) {
        this.pattern = pattern;
        this.fileName = fileName;
        this.offset = offset;
        this.forward = forward;
        status.setText((forward ? "Find \"" : "Find backward \"") + pattern + "\"");
        new Thread(this).start();
    }

    public final void run() {
        int pos = -1;
        File file = new File();
        try {
            int handle = file.open(fileName);
            try {
                pos = find(file, handle);
            } finally {
                file.close(handle);
            }
        } catch (Exception e) {
        }
        // report once this screen is shown, so the result's screen follows it
        while (!isShown()) {
            Thread.yield();
        }
        Book.instance.onSearchDone(this, pattern, pos, !forward);
    }

    /**
     * @return file position of the first match at or after the offset, or of
     * the last one starting at or before it backward, or -1
     */
    private final int find(File file, int handle) throws IOException {
        boolean matchCase = Book.instance.options[6];
        char[] p = pattern.toCharArray();
        if (!matchCase) {
            for (int i = 0; i < p.length; i++) {
                p[i] = Character.toLowerCase(p[i]);
            }
        }
        int length = file.length(handle);
        // blocks overlap by a pattern's length, so a match across two is found
        int overlap = p.length;
        byte[] buf = new byte[blockSize];
        int blockStart = offset;
        int blockEnd = Math.min(length, offset + overlap);
        while (true) {
            if (!forward) {
                blockStart = Math.max(0, blockEnd - blockSize);
            }
            file.seek(handle, blockStart);
            int n = file.read(handle, buf, 0, Math.max(0, Math.min(blockSize, length - blockStart)));
            int found = match(buf, n, offset - blockStart, p, matchCase);
            if (found >= 0) {
                return blockStart + found;
            }
            if (forward) {
                if (blockStart + n >= length || n <= overlap) {
                    return -1;
                }
                blockStart += n - overlap;
            } else {
                if (blockStart == 0) {
                    return -1;
                }
                blockEnd = blockStart + overlap;
            }
        }
    }

    /**
     * match the pattern in the text the reader decodes from buf[0..n)
     * @param limit backward, the last byte index a match may start at
     * @return byte index of the first match, or backward the last, or -1
     */
    private final int match(byte[] buf, int n, int limit, char[] p, boolean matchCase) {
        byte[] bytes = new byte[n];
        System.arraycopy(buf, 0, bytes, 0, n);
        char[] text = BookReader.decodeText(bytes);
        // byte index of each decoded char: the reader drops '\r'
        int[] at = new int[text.length];
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (bytes[i] != '\r') {
                at[k++] = i;
            }
        }
        int last = text.length - p.length;
        for (int j = 0; j <= last; j++) {
            int c = forward ? j : last - j;
            if (!forward && at[c] > limit) {
                continue;
            }
            int i = 0;
            while (i < p.length) {
                char ch = text[c + i];
                if (!matchCase) {
                    ch = Character.toLowerCase(ch);
                }
                if (ch != p[i]) {
                    break;
                }
                i++;
            }
            if (i == p.length) {
                return at[c];
            }
        }
        return -1;
    }
}
