// Stand-in for the host integration server's Base64 helper; java.util.Base64 does the work.
package com.wm.util;

public class Base64
{
  public static byte[] encode(byte[] data)
  {
    return java.util.Base64.getEncoder().encode(data);
  }

  /** Decodes base64 text (line breaks allowed) and returns the decoded bytes as a string. */
  public static String decode(String text)
  {
    return new String(java.util.Base64.getMimeDecoder().decode(text));
  }
}
