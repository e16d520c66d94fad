package jnx;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the jnx native gateway to the phone's file system: lists the
 * folders of this machine, relative to the working directory (user.dir).
 */
public class Gateway {
    /** where the folder path stands in the buffer, and the names are written */
    static final int NAMES = 432;

    private static File folder(String path) {
        return new File(System.getProperty("user.dir"), path.replace('\\', '/'));
    }

    /** @return true when the storage folder can be read */
    public static boolean open(boolean flag) {
        return folder("").canRead();
    }

    /**
     * lists the folder whose path stands NUL-terminated at buf[432], writing
     * the names from there on, NUL-terminated, folders with a trailing '\'
     * @return the offset after the last name
     */
    public static int exec(byte[] cmd, int cmdLen, byte[] buf, int bufLen) {
        int end = NAMES;
        while (buf[end] != 0) {
            end++;
        }
        File dir = folder(new String(buf, NAMES, end - NAMES));
        String[] names = dir.list();
        int pos = NAMES;
        if (names == null) {
            return pos;
        }
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            String name = names[i] + (new File(dir, names[i]).isDirectory() ? "\\" : "");
            byte[] bytes = name.getBytes();
            if (pos + bytes.length >= bufLen) {
                break;
            }
            System.arraycopy(bytes, 0, buf, pos, bytes.length);
            pos += bytes.length;
            buf[pos++] = 0;
        }
        return pos;
    }
}
