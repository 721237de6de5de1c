package com.dranotia.clientui.device.printer.bookmark.persistence;

import com.dranotia.clientui.OutputConduit;

import java.io.InputStream;
import java.util.List;

/**
 * I am a factory that creates the right BookmarkLoader based upon the arguments.
 * If <code>source</code> is an InputStream then a XmlBookmarkLoader is created. If
 * it's a String then a DeviceBookmarkLoader is created.
 */
public final class BookmarkLoaderFactory
{
   /**
    * Create and return a bookmark loader that builds its tree from
    * <code>source</code>.
    * 
    * @param source the source from which tree should be built
    * @param conduit the OutputConduit by which the device communicates with the
    *           printer
    * @param listeners the list passed on to an XmlBookmarkLoader
    * @return an appropriate BookmarkLoader or null
    */
   public static BookmarkLoader createBookmarkLoader(Object source,
         OutputConduit conduit, List listeners)
   {
      // Any other source, including null, yields null, so callers must check the result. The
      // listener list reaches only the XML loader and the conduit only the device loader.
      BookmarkLoader newLoader = null;
      if (source instanceof InputStream)
      {
         newLoader = new XmlBookmarkLoader((InputStream) source, listeners);
      }
      else if (source instanceof String)
      {
         newLoader = new DeviceBookmarkLoader((String) source, conduit);
      }
      return newLoader;
   }

   /**
    * Private constructor to prevent construction of class.
    */
   private BookmarkLoaderFactory()
   {
      // prevent construction of class
   }
}
