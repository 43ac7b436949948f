package com.obroren.web.secsan;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads the blocks of key/value lines in the switch's pages.
 */
public class SecureSANUtil {

  /**
   * Returns the key/value lines between the begin and end markers of data.
   * A value may itself hold the separator.
   * @throws IllegalArgumentException when data holds no such block
   */
  public static Map parseData(String data, String begin, String end, String separator) {
    int from = (data == null) ? -1 : data.indexOf(begin);
    int to = (from < 0) ? -1 : data.indexOf(end, from + begin.length());
    if (to < 0)
      throw new IllegalArgumentException("No " + begin + " block in the data");

    Map m = new Hashtable();
    StringTokenizer lines = new StringTokenizer(data.substring(from + begin.length(), to), "\r\n");
    while (lines.hasMoreTokens()) {
      String line = lines.nextToken();
      int i = line.indexOf(separator);
      if (i > 0)
        m.put(line.substring(0, i).trim(), line.substring(i + separator.length()).trim());
    }
    return m;
  }

  /**
   * Compares a switch value with the expected one, ignoring case; null never matches.
   */
  public static boolean match(String expected, String value) {
    return expected != null && expected.equalsIgnoreCase(value);
  }
}
