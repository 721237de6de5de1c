package com.dranotia.showImg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Lays out the bitmaps of the installed graphic objects from the loader's binary layout.
 *
 * The layout is read with DataInputStream: an int count, then per entry
 *   int objectId, int x, int y, int width, int height, boolean common, int size, UTF name.
 * x and y are the bitmap's upper-left corner in the picture, width and height the box it is
 * drawn into. A common bitmap comes from getCommonImage(name), any other from
 * getImage(size, name). An object id may have several entries.
 */
public class GetBitmapPlacement
{
  /**
   * Takes the entries of each object id in the order of the ids, and for one id in layout order;
   * later bitmaps are painted over earlier ones. Ids not in the layout, or no layout at all, add
   * nothing. The size reaches the right and bottom edges of the placed boxes and is never below
   * 1x1, the smallest image the caller can create.
   */
  public ImageInfo getBitmapPlacement(GraphicsInput input)
  {
    Vector entries = new Vector();
    InputStream in = input._loader.getData();
    if (in != null)
    {
      try
      {
        DataInputStream data = new DataInputStream(in);
        // An entry cut short by a failure is dropped; those read before it are kept.
        for (int count = data.readInt(); count > 0; --count)
        {
          ImageInfo.Bitmap bitmap = new ImageInfo.Bitmap();
          bitmap._objectId = data.readInt();
          bitmap._x = data.readInt();
          bitmap._y = data.readInt();
          bitmap._width = data.readInt();
          bitmap._height = data.readInt();
          bitmap._common = data.readBoolean();
          bitmap._size = data.readInt();
          bitmap._name = data.readUTF();
          entries.add(bitmap);
        }
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
      finally
      {
        try
        {
          in.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }

    Vector placed = new Vector();
    int width = 1;
    int height = 1;
    for (int i = 0; i < input._objectIds.length; ++i)
    {
      for (int j = 0; j < entries.size(); ++j)
      {
        ImageInfo.Bitmap bitmap = (ImageInfo.Bitmap)entries.get(j);
        if (bitmap._objectId == input._objectIds[i])
        {
          placed.add(bitmap);
          width = Math.max(width, bitmap._x + bitmap._width);
          height = Math.max(height, bitmap._y + bitmap._height);
        }
      }
    }
    return new ImageInfo(placed, width, height);
  }
}
