package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Stand-in for the Siemens SL4x file store (com.siemens.mp.io.File): the files
 * live in one folder of this machine, the working directory (user.dir).
 * A name may use '\' as the folder separator.
 */
public class File {
    /** open files; the handle is the index */
    private static Vector files = new Vector();

    static java.io.File path(String name) {
        return new java.io.File(System.getProperty("user.dir"), name.replace('\\', '/'));
    }

    private static RandomAccessFile file(int handle) throws IOException {
        if (handle >= 0 && handle < files.size() && files.elementAt(handle) != null) {
            return (RandomAccessFile) files.elementAt(handle);
        }
        throw new IOException("Bad file handle " + handle);
    }

    /** opens the file, creating it when missing, never truncating it */
    public int open(String name) throws IOException {
        RandomAccessFile f = new RandomAccessFile(path(name), "rw");
        synchronized (files) {
            int handle = files.indexOf(null);
            if (handle < 0) {
                handle = files.size();
                files.addElement(f);
            } else {
                files.setElementAt(f, handle);
            }
            return handle;
        }
    }

    public int length(int handle) throws IOException {
        return (int) file(handle).length();
    }

    public int seek(int handle, int pos) throws IOException {
        file(handle).seek(pos);
        return pos;
    }

    /** @return the number of bytes read, 0 at the end of the file */
    public int read(int handle, byte[] buf, int off, int len) throws IOException {
        return Math.max(0, file(handle).read(buf, off, len));
    }

    /** overwrites or extends the file at the handle's position */
    public int write(int handle, byte[] buf, int off, int len) throws IOException {
        file(handle).write(buf, off, len);
        return len;
    }

    /** cuts the file to the size */
    public int truncate(int handle, int size) throws IOException {
        file(handle).setLength(size);
        return size;
    }

    public void close(int handle) throws IOException {
        file(handle).close();
        files.setElementAt(null, handle);
    }

    /** @return the file's length, or -1 when there is no such file */
    public static int exists(String name) throws IOException {
        java.io.File f = path(name);
        return f.isFile() ? (int) f.length() : -1;
    }

    public static int delete(String name) throws IOException {
        if (!path(name).delete()) {
            throw new IOException("Cannot delete " + name);
        }
        return 1;
    }

    public static int rename(String from, String to) throws IOException {
        if (!path(from).renameTo(path(to))) {
            throw new IOException("Cannot rename " + from);
        }
        return 1;
    }

    /** free bytes in the folder; kept small enough that the callers' int sums don't overflow */
    public static int spaceAvailable() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE / 2, path("").getUsableSpace());
    }
}
