/*
 * Abstract base for panels that edit how a folder is populated. Subclasses convert their state to
 * and from a flat ListElem filter. activate runs the overridable onActivate hook only the first
 * time it is called, and the _active flag guards it.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;

import core.ListElem;

/**
 * Base panel for configuring how a folder is populated.
 */
public abstract class FolderPopulation extends MVPanel
{
	boolean _active = false;
	String _folder;

	protected FolderPopulation (OutputConduit conduit, String folder)
	{
		super(conduit);
		_folder = folder;
	}

	protected void activate ()
	{
		if (!_active)
		{
			onActivate();
			_active = true;
		}
	}

	protected void onActivate ()
	{
	}

	protected abstract ListElem getFilter ();
	/**
	 * Reads entries starting at pos. PopulateByFilter returns the index of the first entry it did
	 * not consume.
	 */
	protected abstract int setFilter (ListElem filter, int pos);

	protected boolean isComplete ()
	{
		return true;
	}

	protected void setFolder (String folder) throws OutputConduitException
	{
		_folder = folder;
	}
}
