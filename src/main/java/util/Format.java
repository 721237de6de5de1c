package util;

/** Formatting helpers for log output. */
public class Format
{
  /** Hex text of the bytes for debug lines, two digits per byte separated by spaces: "0a ff 3c". */
  public static String byteArrayToString(byte[] data)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      if (i > 0) buffer.append(' ');
      buffer.append(Character.forDigit((data[i] >> 4) & 0xf, 16));
      buffer.append(Character.forDigit(data[i] & 0xf, 16));
    }
    return buffer.toString();
  }
}
