/*
 * Shows a single-selection tree of resources grouped by storage type, built from the storage
 * downloader service's "ListStorageDownloaderTypes" result, and reports the label of each selected
 * node as a selection event. createTree must run before the JTree is built, because it is what
 * sets _rootnode. The overridden eventOccurred re-tags every event it forwards as a selection
 * coming from this panel.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class StorageDownloadParent extends MVPanel 
{
	private DefaultMutableTreeNode _rootnode;
	private String _resourceName;
	
	public StorageDownloadParent(OutputConduit conduit) 
	{	
		super(conduit);
		Element extensionData = null;
		try
		{
			// On failure extensionData stays null, and createTree below then builds only the root.
			extensionData = _conduit.callMethod("storageDownloaderService", "Configure",
					new ListElem()
							.add("ListStorageDownloaderTypes"));
								
		}
		catch(MethodException mex)
		{
			mex.printStackTrace();
		}
		
		final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
	    // Leaves get the closed-folder icon, so resource leaves and empty storage nodes are drawn
	    // as folders.
	    Icon leafIcon = renderer.getDefaultClosedIcon();
	    renderer.setLeafIcon(leafIcon);
		
		createTree(extensionData);
		
		final JTree tree = new JTree(_rootnode);
		tree.setCellRenderer(renderer);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Row numbers count the rows visible at each call. With the root expanded, row 1 is the
		// first storage node. If that node holds three resources in rows 2–4, row 5 is the second
		// storage node. An index past the last row, or on a leaf, expands nothing.
		tree.setSelectionRow(0);
		tree.expandRow(1);
		tree.expandRow(5);
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{ 
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
				if (node == null) return;
			
				// The reported name is the node's display label, which is the string from _labels
				// rather than the raw key. The root and the storage nodes report their labels too.
				_resourceName = node.toString();
				eventOccurred(this, _resourceName, MVEventListener.EVENT_SELECTION);
			}
		});

		setLayout(new BorderLayout(0,7));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		setPreferredSize(new Dimension(800,400));
		
		add(new MVPLabel("SelectAFolder"), BorderLayout.NORTH);
		add(new InnerScrollPane(tree,true), BorderLayout.CENTER);

	}
	
	/**
	 * Every event is forwarded with this panel as target and EVENT_SELECTION as id, whatever
	 * target and id it arrived with. The tree listener's call lands here as well.
	 */
	public boolean eventOccurred(Object target, Object event, int eventId)
	{
		//don't bubble
		return super.eventOccurred(this, event, MVEventListener.EVENT_SELECTION);
	}
	
	private void createTree(Element extensionData)   
	{	    
		//root node
	    _rootnode = new DefaultMutableTreeNode(_labels.getString("Resources"));
	    if (extensionData == null) return;
	
	    // Each top-level child is a storage type. Its own children are the resource names, which
	    // become leaves under that type's node in iteration order.
	    ElementIterator storageIt = extensionData.iterator();
	    String storageType;
	    while (storageIt.hasNext())
	    {
	    	storageType = storageIt.nextName();
	    	DefaultMutableTreeNode storageNode = new DefaultMutableTreeNode(_labels.getString(storageType));
	    	_rootnode.add(storageNode);
	    	ElementIterator resourceIt = extensionData.getChild(storageType).iterator();

	    	while (resourceIt.hasNext())
	    	{
	    		String resourceName = _labels.getString(resourceIt.nextName());
		    	DefaultMutableTreeNode resourceNode = new DefaultMutableTreeNode(resourceName);
		    	storageNode.add(resourceNode);
		    	resourceIt.next();
	    	}
	    	
	    	storageIt.next();
	    }
	}
}
