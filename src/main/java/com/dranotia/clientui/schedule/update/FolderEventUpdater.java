package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;

/**
 * An Updater which might update the schedule based on folders which are no
 * longer valid printer folders.
 * 
 */
abstract class FolderEventUpdater extends DeviceEventUpdater
{
	/**
	 * Creates the new updater
	 * 
	 * @param proxy
	 *            The VisualProxy used to notify the user
	 * @param conduit
	 *            A OutputConduit
	 * @param updateKey
	 *            The string this object should listen for
	 * @throws OutputConduitException
	 */
	protected FolderEventUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException
	{
		super(proxy, conduit, updateKey);
	}

	/**
	 * Updates the folder list to only include valid folders
	 * 
	 * @param folderList
	 *            The list to check
	 * @return The updated list, which may still be identical to the original
	 *         list
	 */
	protected ListElem updateFolderList(Element folderList)
	{
		// A folder is kept only if calling getName on it succeeds. A MethodException drops it,
		// while other exceptions end the whole update. Surviving folders keep their order.
		ListElem newFolderList = new ListElem();
		ElementIterator i = folderList.iterator();
		while (i.hasNext())
		{
			try
			{
				String currentFolderId = i.next().stringValue();
				// This costs one conduit call per folder, and only its success matters.
				_conduit.callMethod(currentFolderId, "getName");
				newFolderList.add(currentFolderId);
			}
			catch (MethodException e)
			{
				// the folder is no longer valid and is left out
			}
		}
		return newFolderList;
	}

}
