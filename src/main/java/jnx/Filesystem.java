/*
 * Lists the file names for a path through Gateway.exec, using the same byte buffer that carries
 * the path.
 */
package jnx;

import java.util.Vector;

public class Filesystem {
  private static final byte[] emptyBytes = "".getBytes();

  Filesystem() {
  }

  public static String[] findFiles(String path) {
    System.gc();
    byte[] buf = new byte[4250];
    byte[] pathBytes = path.getBytes();
    System.arraycopy(pathBytes, 0, buf, 432, pathBytes.length);
    int result = Gateway.exec(emptyBytes, 0, buf, buf.length);
    Vector results = new Vector();
    int pos = 432;
    // The reply is read as NUL-terminated names from offset 432 up to the returned position, and
    // each name becomes one array entry.
    while (pos < result) {
      int end = pos;
      while (buf[end] != 0) end++;
      results.addElement(new String(buf, pos, end - pos));
      pos = end + 1;
    }
    String[] list = new String[results.size()];
    results.copyInto(list);
    return list;
  }

  public static String[] readdir(String dir) {
    return findFiles(dir);
  }
}
