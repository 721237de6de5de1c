package com.dranotia.showImg;

import java.util.Vector;

/**
 * The composed picture: the bitmaps to draw, in paint order, and the size that holds them all.
 */
public class ImageInfo
{
  /**
   * One layout entry: where a bitmap goes and which bitmap it is.
   */
  static class Bitmap
  {
    int _objectId;
    int _x;
    int _y;
    int _width;
    int _height;
    boolean _common;
    int _size;
    String _name;
  }

  Vector _bitmaps;
  int _width;
  int _height;

  ImageInfo(Vector bitmaps, int width, int height)
  {
    _bitmaps = bitmaps;
    _width = width;
    _height = height;
  }

  public int getImageWidth()
  {
    return _width;
  }

  public int getImageHeight()
  {
    return _height;
  }
}
