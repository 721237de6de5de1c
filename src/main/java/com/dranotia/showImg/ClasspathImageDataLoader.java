package com.dranotia.showImg;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the picture from classpath resources:
 *   layout          binPath + "DAT" + familyId + ".BIN" (the file PrinterGraphic looks for),
 *   family bitmaps  imagePath + familyId + "/" + colorScheme + "/" + ["size" + size + "/"] + name,
 *   common bitmaps  commonPath + colorScheme + "/" + name.
 * A missing resource gives null.
 */
public class ClasspathImageDataLoader extends ImageDataLoader
{
  String _colorScheme;
  String _binPath;
  String _imagePath;
  String _commonPath;

  public ClasspathImageDataLoader(String familyId, String colorScheme, String binPath, String imagePath, String commonPath)
  {
    super(familyId);
    _colorScheme = colorScheme;
    _binPath = binPath;
    _imagePath = imagePath;
    _commonPath = commonPath;
  }

  public Image getCommonImage(String name)
  {
    return getResourceImage(_commonPath + _colorScheme + "/" + name);
  }

  public InputStream getData()
  {
    return getClass().getResourceAsStream(_binPath + "DAT" + _familyId + ".BIN");
  }

  public Image getImage(int size, String name)
  {
    // Sizes of 0 or less use the bare name, as in the conduit loader of ShowPrtPrinterGraphic.
    return getResourceImage(_imagePath + _familyId + "/" + _colorScheme + "/" + ((size > 0) ? "size" + size + "/" : "") + name);
  }

  Image getResourceImage(String path)
  {
    URL url = getClass().getResource(path);
    return (url == null) ? null : Toolkit.getDefaultToolkit().getImage(url);
  }
}
