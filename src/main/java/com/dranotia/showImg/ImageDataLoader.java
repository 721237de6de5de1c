package com.dranotia.showImg;

import java.awt.Image;
import java.io.InputStream;

/**
 * Source of one device family's picture: the binary layout read by GetBitmapPlacement and the
 * bitmaps it names, which PaintImg draws. Each method returns null when the data is missing.
 */
public abstract class ImageDataLoader
{
  String _familyId;

  protected ImageDataLoader(String familyId)
  {
    _familyId = familyId;
  }

  /**
   * A bitmap shared by all families.
   */
  public abstract Image getCommonImage(String name);

  /**
   * A new stream over the binary layout, in the format described in GetBitmapPlacement.
   */
  public abstract InputStream getData();

  /**
   * A bitmap of this family. A size above 0 picks the "size<size>" variant of the bitmap.
   */
  public abstract Image getImage(int size, String name);
}
