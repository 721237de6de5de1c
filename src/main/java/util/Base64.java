package util;

/** Base64 encoding of binary data, such as certificate and keytab files, for sending as text. */
public class Base64
{
  /** Standard Base64 text of the bytes, with padding and no line breaks. */
  public String encode(byte[] data)
  {
    return java.util.Base64.getEncoder().encodeToString(data);
  }
}
