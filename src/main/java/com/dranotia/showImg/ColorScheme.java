package com.dranotia.showImg;

/**
 * Turns a device color-scheme code into the folder name ClasspathImageDataLoader puts in its
 * bitmap paths, in the same form as FamilyId.map.
 */
public class ColorScheme
{
  /**
   * Left-pads the code with zeros to three digits, so 2 gives "002".
   */
  public static String map(int scheme)
  {
    String ret = String.valueOf(scheme);
    while (ret.length() < 3)
      ret = "0" + ret;
    return ret;
  }
}
