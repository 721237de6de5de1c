package com.dranotia.clientui.folder.accountstree;

/**
 * TreeListener interface to allow the caller to determine the state of the tree.
 * 
 */
public interface TreeListener 
{
	/**
	 * Lists all of the selected folders on this tree.
	 * @param folders
	 */
	public void selectedFolders(String folders);
	
	/**
	 * Provides the status of the selection and the folder that needs 
	 * to query the devices in its branch.
	 * @param folder
	 * @param selected
	 */
	public void findDevices(String folder, boolean selected);
}
