/*
 * Hands out one reusable dialog per kind of bookmark item through a single shared instance.
 * getDialogForClass creates each dialog lazily on first request, titled from the "Label" resource,
 * and returns the same object afterwards. cleanup disposes both dialogs and clears the fields, so
 * the next request builds new ones.
 */
package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.util.LabelResourceManager;

import java.awt.Frame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for creating and managing dialogs for bookmark items.
 */
public final class BookmarkItemDialogFactory
{
	private static final Log LOG = LogFactory.getLog(BookmarkItemDialogFactory.class);
	private static final BookmarkItemDialogFactory INSTANCE = new BookmarkItemDialogFactory();
	
	private FolderDialog _folderDialog;
	private BookmarkDialog _bookmarkDialog;
		
	static BookmarkItemDialogFactory getInstance()
	{
		return INSTANCE;
	}	
	
	/**
	 * Any class other than Bookmark gets the folder dialog. The Frame is used only when a dialog
	 * is created; later calls reuse the dialog with its first owner.
	 */
	AbstractBookmarkItemDialog getDialogForClass(final Class aClass, final Frame gFrame)
	{
		AbstractBookmarkItemDialog dialog;
		if (aClass == Bookmark.class)
		{
			if (_bookmarkDialog == null)
			{
				_bookmarkDialog = new BookmarkDialog(gFrame, LabelResourceManager.getLabelResource("Label").getString("BookmarkProperties"));
			}
			dialog = _bookmarkDialog;
		}
		else 
		{
			if (_folderDialog == null)
			{
				_folderDialog = new FolderDialog(gFrame, LabelResourceManager.getLabelResource("Label").getString("FolderProperties"));
			}
			dialog = _folderDialog;
		}
		return dialog;
	}
	
	/**
	 * Can be called whether or not either dialog exists, since each one is disposed only if
	 * present.
	 */
	void cleanup()
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("cleanup() - start");
		}
		
		if (_bookmarkDialog != null)
		{
			_bookmarkDialog.dispose();
			_bookmarkDialog = null;
		}
		
		if (_folderDialog != null)
		{
			_folderDialog.dispose();
			_folderDialog = null;
		}
		
		if (LOG.isTraceEnabled())
		{
			LOG.trace("cleanup() - end");
		}
	}

	/**
	 * Constructor
	 */
	private BookmarkItemDialogFactory(){ }
}
