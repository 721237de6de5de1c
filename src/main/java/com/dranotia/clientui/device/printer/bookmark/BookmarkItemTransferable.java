package com.dranotia.clientui.device.printer.bookmark;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Carries one BookmarkItem on the bookmark clipboard. The item itself is handed back, so the
 * paster makes its own copy.
 */
public class BookmarkItemTransferable implements Transferable
{
   /**
    * The only flavor offered: a BookmarkItem object within this VM.
    */
   public static final DataFlavor FLAVOR = new DataFlavor(BookmarkItem.class, "Bookmark Item");

   private final BookmarkItem _item;

   public BookmarkItemTransferable(BookmarkItem item)
   {
      _item = item;
   }

   public DataFlavor[] getTransferDataFlavors()
   {
      return new DataFlavor[] { FLAVOR };
   }

   public boolean isDataFlavorSupported(DataFlavor flavor)
   {
      return FLAVOR.equals(flavor);
   }

   /**
    * Throws UnsupportedFlavorException for any flavor but FLAVOR.
    */
   public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
   {
      if (!isDataFlavorSupported(flavor))
      {
         throw new UnsupportedFlavorException(flavor);
      }
      return _item;
   }
}
