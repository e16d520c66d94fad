/*
 * Downloads an HTTP resource into a local file on a background thread while a form shows status, a
 * gauge and a byte count. The constructor opens the target file, builds the form and starts the
 * thread. run waits for Book.instance.progressActive, calls download, and always reports the
 * outcome through Book.onDownloadDone. The Cancel command only sets cancelled, which the read loop
 * checks before each read. download can ask for a byte range starting at from, limits the size by
 * to and by free space, and adds a text header with 128-byte page numbers when the data is a range
 * or is cut short.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class PageDownloader extends Form implements Runnable, CommandListener {
    public File file;
    public String url;
    public int handle;
    /**
     * Starts as the existing file's length, then becomes the number of bytes to fetch; the gauge
     * and the time estimate are measured against it.
     */
    public long total;
    public long received;
    public int from;
    public int to;
    /**
     * Divisor for the gauge; download sets it to total so the gauge shows a percentage.
     */
    public int scale;
    public long contentLength;
    public long startTime;
    /**
     * False when the server gave no length, so the time estimate shows "?" and writeHeader leaves
     * out the page count.
     */
    public boolean knownLength;
    /**
     * True when the target file already had content when opened, so a ranged 206 reply first
     * deletes and reopens it.
     */
    public boolean resuming;
    public boolean cancelled;
    public String fileName;
    public StringItem status;
    public StringItem detail;
    public String error;
    public Gauge progress;
    public long lastUpdate;

    public static String baseName(String url) {
        int end = url.length();
        int q = url.indexOf('?');
        if (q > 0) {
            end = q;
        }

        int lastSlash = url.lastIndexOf('/', end);
        // With a trailing slash, the slash found sits at end - 1, so it is stepped over and the
        // search repeats for the slash before it.
        if (lastSlash == end - 1) {
            end = lastSlash;
            lastSlash = url.lastIndexOf('/', lastSlash - 1);
        }

        return url.substring(lastSlash + 1, end);
    }

    public PageDownloader(String _url, String filename, int _from, int _to) {
        super("");
        progress = null;
        // -1 marks that no file handle is open yet.
        handle = -1;
        scale = 100;
        from = _from;
        to = _to;
        url = _url;
        if (filename.length() == 0) {
            fileName = baseName(url);
        } else {
            fileName = filename;
        }

        error = null;
        file = new File();
        cancelled = false;
        received = 0L;
        // If opening fails, cancelled is set so run skips the download but still reports the
        // error.
        try {
            handle = file.open(fileName);
            total = file.length(handle);
            resuming = total > 0L;
        } catch (Exception e) {
            error = "Cannot open";
            cancelled = true;
        }

        setTitle("Downloading...");
        status = new StringItem(fileName, "   Connecting...");
        detail = new StringItem("", " ");
        progress = new Gauge("", false, 100, 0);

        append(status);
        append(progress);
        append(detail);
        addCommand(new Command("Cancel", Command.CANCEL, 1));
        setCommandListener(this);
        lastUpdate = System.currentTimeMillis();
        new Thread(this).start();
    }

    public final void commandAction(Command cmd, Displayable display) {
        cancelled = true;
    }

    public final void updateProgress(int current) {
        long now = System.currentTimeMillis();
        // Redraws at most once per second.
        if (now - lastUpdate < 1000L) {
            return;
        }

        lastUpdate = now;
        long elapsed = now - startTime;
        long remaining = total - current;

        // Uses 900 bytes per second until more than 4 s and 4000 bytes have passed, then the
        // measured rate with a floor of 100; for example, 20000 bytes after 10 s gives 2000 B/s.
        // Because elapsed is over 4000 ms, the divisor is at least 4.
        long speed = 900L;
        if (elapsed > 4000L && current > 4000) {
            speed = current / (elapsed / 1000L);
            if (speed < 100L) {
                speed = 100L;
            }
        }

        long secRemaining = remaining / speed;
        long minutes = secRemaining / 60L;
        long seconds = secRemaining % 60L;
        String timeStr = "?";
        if (knownLength) {
            timeStr = "" + minutes + ":" + BookReader.twoDigits((int) seconds);
        }

        status.setText(" Remaining: " + timeStr);
        // With scale equal to total, 500 of 2000 bytes gives a gauge value of 25.
        progress.setValue(current * 100 / scale);
        detail.setText("      " + (current / 1024) + "/" + (total / 1024L));
    }

    public final void run() {
        Book book = Book.instance;

        // Busy-waits, yielding, until the Book marks its progress display active.
        while (!book.progressActive) {
            Thread.yield();
        }

        if (!cancelled) {
            download(url);
        }

        book.onDownloadDone(this, fileName, cancelled, error);
    }

    private final long download(String url) {
        InputStream stream = null;
        HttpConnection connection = null;
        boolean paged = false;
        boolean saved = false;
        // Keeps 4096 bytes of storage in reserve.
        int totalCheck = 4096;
        byte[] buffer = new byte[512];
        knownLength = true;

        transfer:
        try {
            // The existing file's length counts as free because the file is overwritten; for
            // example, 50000 free plus 10000 existing minus 4096 allows 55904 bytes.
            int maxBytes = File.spaceAvailable() + (int) total - totalCheck;
            if (maxBytes <= 0) {
                error = "Filesystem full!";
                break transfer;
            }

            connection = (HttpConnection) Connector.open(url);
            int sizeLimit = 0;
            // A nonzero from or to requests data from byte from onward; a nonzero to also caps the
            // amount, so from 1000 and to 1999 give a limit of 1000 bytes.
            if (from + to != 0) {
                if (to != 0) {
                    paged = true;
                    sizeLimit = to - from + 1;
                }

                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }

            if (connection == null) {
                error = "Connection failed";
                break transfer;
            }

            stream = connection.openInputStream();
            if (stream == null) {
                error = "No inputstream";
                break transfer;
            }

            int statusCode = connection.getResponseCode();
            if (statusCode == HttpConnection.HTTP_OK || statusCode == HttpConnection.HTTP_PARTIAL) {
                long contentSize = connection.getLength();
                contentLength = contentSize;
                // paged stays true only if the server's size reaches the cap.
                if (sizeLimit != 0) {
                    paged = contentSize >= sizeLimit;
                    contentSize = Math.min(contentSize, sizeLimit);
                }

                total = contentSize;
                // If the data is too big for the space, only what fits is fetched (at least 1024
                // bytes) and the file is marked as paged.
                if (contentSize > maxBytes) {
                    setTitle("Need " + (contentSize / 1024L) + "k free");
                    total = maxBytes;
                    total = Math.max(1024L, total);
                    paged = true;
                    contentSize = total;
                } else if (contentSize <= 0L) {
                    total = maxBytes;
                    if (sizeLimit != 0) {
                        total = Math.min(total, sizeLimit);
                    }

                    knownLength = false;
                }

                startTime = System.currentTimeMillis();
                scale = (int) total;

                while (received < total) {
                    if (cancelled) {
                        // A cancel after some data has arrived leaves error null, so only the
                        // cancelled flag is reported for the partial file.
                        if (received == 0L) {
                            error = "Download cancelled";
                        }
                        break transfer;
                    }

                    // Asks for at most one 512-byte buffer and never reads past total.
                    int wanted = (int) (total - received);
                    if (wanted > buffer.length) {
                        wanted = buffer.length;
                    }

                    int read = stream.read(buffer, 0, wanted);
                    if (read > 0) {
                        received += read;
                        // File handling waits for the first bytes received, so any deletion of the
                        // existing file happens only once data arrives.
                        if (!saved) {
                            Book book = Book.instance;
                            // For a 206 reply to a request starting past byte 0, the file begins
                            // with a header giving the page number of from.
                            if (from > 0 && statusCode == HttpConnection.HTTP_PARTIAL) {
                                if (resuming) {
                                    try {
                                        file.close(handle);
                                        book.reader.closeFile();
                                        book.deleteFile(fileName, false);
                                        handle = file.open(fileName);
                                    } catch (Exception exception) {
                                    }
                                }

                                writeHeader("", 0L);
                            }

                            book.addRecent(fileName);
                            saved = true;
                        }

                        file.write(handle, buffer, 0, read);
                    }

                    // A negative read means the end of the stream.
                    if (read < 0) {
                        break;
                    }

                    updateProgress((int) received);
                }

                // With an unknown length, the byte count actually received becomes the final size.
                if (!knownLength) {
                    total = received;
                }
            } else {
                if (statusCode == HttpConnection.HTTP_NOT_FOUND) {
                    error = "Not found (404)";
                    break transfer;
                }

                error = "Http error " + statusCode;
            }
        } catch (IOException exception) {
            error = "IO Error";
        } catch (IllegalArgumentException exception) {
            error = "Cannot open";
        } catch (Exception exception) {
            error = "Unknown error";
        }

        try {
            int fileLength = file.length(handle);
            // An empty file is deleted rather than kept.
            if (fileLength == 0) {
                file.close(handle);
                File.delete(fileName);
            } else {
                // Short or range-limited files get a trailing header; for example, from 0 with
                // 1280 bytes received gives offset 1152 and "Page 10".
                if (fileLength < total || paged) {
                    writeHeader("", received - 128L);
                }

                file.close(handle);
            }
            return received;
        } catch (Exception exception) {
            return received;
        } finally {
            try {
                connection.close();
                stream.close();
            } catch (Exception exception) {
            }
        }
    }

    public final void writeHeader(String prefix, long contentOffset) throws IOException {
        // Page numbers count 128-byte pages: from 2560 with offset 0 gives "Page 21", and a
        // contentLength of 12800 adds "of 120".
        String page = prefix + url + "\r\nPage " + ((contentOffset + from) / 128L + 1L);
        if (knownLength) {
            page = page + " of " + ((from + contentLength) / 128L);
        }

        byte[] bytes = (page + "\r\n\r\n").getBytes();
        file.write(handle, bytes, 0, bytes.length);
    }
}
