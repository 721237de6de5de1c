package com.dranotia.showImg;

/**
 * What GetBitmapPlacement lays out: the loader's layout and the graphic object ids the device
 * reports, in order.
 */
public class GraphicsInput
{
  ImageDataLoader _loader;
  int[] _objectIds;

  public GraphicsInput(ImageDataLoader loader)
  {
    _loader = loader;
  }

  public void setObjectIds(int[] objectIds)
  {
    _objectIds = objectIds;
  }
}
