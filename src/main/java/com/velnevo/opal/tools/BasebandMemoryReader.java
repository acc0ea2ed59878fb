package com.velnevo.opal.tools;

import org.apache.log4j.Logger;

/**
 * Parses a "show_nvram" dump. The base id and subscriptions stay "xxx" if the rows are missing or
 * parsing fails.
 */
public class BasebandMemoryReader {

  public static final int MODE_BYTE = 0;
  public static final int MODE_STRING = 1;
  public static final int MODE_RAW = 2;
  private static Logger theLogger = Logger.getRootLogger();

  public BasebandMemoryReader(String text, int mode) {
    this.mode = mode;

    // if cannot parse return xxx for all strings
    baseid = "xxx";
    subscription1 = "xxx";
    subscription2 = "xxx";

    try {
      if (this.mode == MODE_RAW) {
        // save as is
        nvram = text;
      } else {

        // locate the rows of the nvram dump in the output
        int pos0 = text.indexOf("0000: ");
        int pos1 = text.indexOf("0020: ");
        int pos2 = text.indexOf("0040: ");

        // no text found
        if (pos0 < 0 || pos1 < 0 || pos2 < 0) {
          theLogger.info(String.format("Cannot parse memory",
            text));
          return;
        }

        // Skipping 5 characters leaves the leading space, so 15 characters hold 5 bytes, such as "
        // aa bb cc dd ee". MODE_BYTE makes that "0xaa 0xbb 0xcc 0xdd 0xee" and MODE_STRING makes
        // "aabbccddee".
        pos0 += 5; // skip "0000:"
        pos1 += 5; // skip "0020:"
        pos2 += 5; // skip "0040:"

        if (this.mode == MODE_BYTE) {
          // only get the first 5 bytes (RPFI)
          baseid = text.substring(pos0, pos0 + 15).replaceAll(" ", " 0x").substring(1);

          // get the 2 IPUI
          subscription1 = text.substring(pos1, pos1 + 15).replaceAll(" ", " 0x").substring(1);
          subscription2 = text.substring(pos2, pos2 + 15).replaceAll(" ", " 0x").substring(1);
        } else {
          // only get the first 5 bytes (RPFI)
          baseid = text.substring(pos0, pos0 + 15).replaceAll(" ", "");

          // get the 2 IPUI
          subscription1 = text.substring(pos1, pos1 + 15).replaceAll(" ", "");
          subscription2 = text.substring(pos2, pos2 + 15).replaceAll(" ", "");
        }
      }
    } catch (Throwable ex) {
    }
  }

  /**
   * Each byte takes 3 characters after the "xxxx: " row label, so offset 2 starts 6 characters in.
   * Returns 0 when nvram is unset (any mode except MODE_RAW), the row is missing or parsing fails.
   */
  public int getRaw(int baseaddress, int offset) {
    int b = 0;
    try {
      // find the requested baseaddress
      int start = nvram.indexOf(String.format("%04x: ", baseaddress));
      if (start < 0) {
        return b;
      }

      // skip baseaddress
      start += "0000: ".length();

      // get and parse correct bytes
      b = Integer.parseInt(nvram.substring(start + 3 * offset, start + 3 * offset + 2), 16);
    } catch (Throwable t) {
    }
    return b;
  }

  public String getBaseID() {
    return baseid;
  }

  public String getSubscription1() {
    return subscription1;
  }

  public String getSubscription2() {
    return subscription2;
  }

  private int mode = MODE_BYTE;
  private String baseid;
  private String subscription1;
  private String subscription2;
  private String nvram;
}
