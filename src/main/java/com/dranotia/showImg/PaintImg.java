package com.dranotia.showImg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * Paints a composed picture: the background over the image area, then each placed bitmap from
 * the loader into its box.
 */
public class PaintImg
{
  Component _owner;
  ImageDataLoader _loader;
  Color _background;
  ImageInfo _imageInfo;
  int _imageAreaWidth;
  int _imageAreaHeight;

  /**
   * bgRgbHex is the background as six hex digits, for example "FFFFFF" for white. The owner
   * watches the bitmaps load.
   */
  public PaintImg(Component owner, ImageDataLoader loader, String bgRgbHex)
  {
    _owner = owner;
    _loader = loader;
    _background = new Color(Integer.parseInt(bgRgbHex, 16));
  }

  public void setImageInfo(ImageInfo imageInfo)
  {
    _imageInfo = imageInfo;
  }

  public void setImageAreaWidth(int width)
  {
    _imageAreaWidth = width;
  }

  public void setImageAreaHeight(int height)
  {
    _imageAreaHeight = height;
  }

  /**
   * Waits until every bitmap is loaded, because the target is usually painted only once. A
   * bitmap the loader cannot give is left out.
   */
  public void paint(Graphics g)
  {
    g.setColor(_background);
    g.fillRect(0, 0, _imageAreaWidth, _imageAreaHeight);

    Image[] images = new Image[_imageInfo._bitmaps.size()];
    MediaTracker tracker = new MediaTracker(_owner);
    for (int i = 0; i < images.length; ++i)
    {
      ImageInfo.Bitmap bitmap = (ImageInfo.Bitmap)_imageInfo._bitmaps.get(i);
      images[i] = bitmap._common ? _loader.getCommonImage(bitmap._name) : _loader.getImage(bitmap._size, bitmap._name);
      if (images[i] != null)
        tracker.addImage(images[i], 0);
    }
    try
    {
      // An interrupt ends the wait early, and bitmaps still loading may then be missing.
      tracker.waitForID(0);
    }
    catch (InterruptedException ie)
    {
    }
    for (int i = 0; i < images.length; ++i)
    {
      ImageInfo.Bitmap bitmap = (ImageInfo.Bitmap)_imageInfo._bitmaps.get(i);
      if (images[i] != null)
        g.drawImage(images[i], bitmap._x, bitmap._y, bitmap._width, bitmap._height, _owner);
    }
  }
}
