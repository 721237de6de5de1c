package com.dranotia.clientui;

/**
* APIs to identify that a DataModel is going through (or has gone through) a transition state
* such that any persistent references to the DataModel should be removed.
*/
public interface DataModelListener
{
	//-----------------------------------------------------------------------------------------
	/**
	* Called when a DataModel is in transition state. The listener may perform emergency cleanup
	* activities and not expect to get a GetDataException on any outstanding method calls made
	* on <code>model</code>.
	*/
	void modelShutDown(DataModel model);
}
