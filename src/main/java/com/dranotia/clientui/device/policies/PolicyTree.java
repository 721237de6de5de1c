/*
 * Shows a device's policy settings as a tree and lets the user edit them. loadDataForType fetches
 * a setting description from the conduit and flattens it into dotted keys with extractSettings. It
 * then regroups those keys into nested HashMaps, using category names from the Core resource. On
 * the Swing thread, populateSettings builds a CategoryNode root from that map; for printers it
 * first adds embedded solution settings. PolicyNodes registered through addEntry are looked up by
 * key for error marking, showing and cleanup, while getSettings and updateSettings go through the
 * root Node.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.device.settings.CommandRefactoringFactory;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.sun.java.swing.plaf.windows.WindowsTreeUI;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class PolicyTree extends JTree
{
	
	private static final long serialVersionUID = 4513059427139553498L;

	/**
	 * Shared by every instance. _core maps "ManagePolicyPanel.<type>.<field>.name" keys to
	 * category tags, and _charac and _labels are used by formatSettingName.
	 */
	public static ConfigResource _core = ConfigResourceManager.getConfigResource("Core");
	public static ConfigResource _charac = ConfigResourceManager.getConfigResource(new String[] {"Characteristic","Products"});
	public static LabelResource  _labels = LabelResourceManager.getLabelResource("Label");

	OutputConduit _conduit;
	CommandRefactoringFactory _refactoringFactory = new CommandRefactoringFactory();
	ControlFactory _factory;
	ActionListener _parent;
	/**
	 * Filled only through addEntry and read by markErrorNodes, showEntry and cleanUpTreeNodes;
	 * with load factor 1.0 the table grows only after 20 entries.
	 */
	HashMap<String, PolicyNode> _policyNodes = new HashMap<String, PolicyNode>(20,1.0f);
	
    /**
     * Picks which per-language label map of an embedded solution is used, with "en" as the
     * fallback.
     */
    private String sysLang = System.getProperty("user.language");

    public PolicyTree(OutputConduit conduit, ControlFactory factory, ActionListener parent)
	{
		_conduit = conduit;
		_factory = factory;
	    _parent = parent;

		// Each Node draws itself through getRenderer(sel, exp); any other value, including null,
		// gets an empty JLabel, and the enabled state always follows the tree's.
		setCellRenderer(new DefaultTreeCellRenderer()
		{
			private static final long serialVersionUID = -4443319723561582709L;

			//overwritten to allow for custom rendering
			public Component getTreeCellRendererComponent(JTree c, Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus)
			{
				JComponent component = (value != null && value instanceof Node) ? ((Node)value).getRenderer(sel, exp) : new JLabel();
				component.setEnabled(isEnabled());

				return component;
			}

		}
		);

		// The editor has no component of its own: it hands back the renderer's component drawn as
		// selected, so a click reaches the node's control directly.
		setCellEditor(new TreeCellEditor()
		{
			LinkedList<CellEditorListener> _listeners = new LinkedList<CellEditorListener>();
			Object _currentValue;

			//editor is managed by the tree cell renderer
			public void addCellEditorListener (CellEditorListener l)
			{
				_listeners.add(l);
			}

			public void cancelCellEditing ()
			{
				//editor has no concept of state, so there is nothing to cancel
				//notify editor has been canceled
				ChangeEvent n = new ChangeEvent(this);
				// Notification runs over a copy, so a listener that removes itself while being
				// notified does not break the loop.
				for (CellEditorListener l : (LinkedList<CellEditorListener>)_listeners.clone())
				{
					l.editingCanceled(n);
				}
			}

			public Object getCellEditorValue ()
			{
				return _currentValue;
			}

			//use the cell renderer of the tree rather than providing a custom component
			public Component getTreeCellEditorComponent (JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
			{
				// Kept so that getCellEditorValue returns the node being edited rather than a
				// separate value.
				_currentValue = value;
				return tree.getCellRenderer().getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, false);
			}

			public boolean isCellEditable(EventObject event)
			{
				// Editing starts only on a left mouse button event; keyboard and other events
				// never start it.
				return event instanceof MouseEvent && SwingUtilities.isLeftMouseButton((MouseEvent)event);
			}

			public void removeCellEditorListener (CellEditorListener l)
			{
				_listeners.remove(l);
			}

			public boolean shouldSelectCell (EventObject event)
			{
				// A drag never changes the selection; every other event does.
				return !(event instanceof MouseEvent && ((MouseEvent)event).getID() == MouseEvent.MOUSE_DRAGGED);
			}

			public boolean stopCellEditing ()
			{
				//editor has no concept of state, so there is nothing to save
				//notify editor has been stopped
				ChangeEvent n = new ChangeEvent(this);
				for (CellEditorListener l : (LinkedList<CellEditorListener>)_listeners.clone())
				{
					l.editingStopped(n);
				}
				return true;
			}
		}
		);

		addKeyListener(new KeyAdapter()
		{
			public void keyReleased (KeyEvent e)
			{
				// Collapsing and expanding act only on the selected path; with nothing selected a
				// key release does nothing.
				switch(e.getKeyChar())
				{
					//collapse
					case '-':
					case '%':
						TreePath p = getSelectionPath();
						if (p != null)
							collapsePath(p);
						break;

					//expand
					case '+':
					case '\'':
						p = getSelectionPath();
						if (p != null)
							expandPath(p);
						break;
				}
			}
		}
		);

		// The Metal subclass is used only when the look-and-feel name is exactly "Metal"; every
		// other look and feel gets the Windows subclass. Both anonymous classes hold the same two
		// overrides, so a change must be made in both.
		setUI(UIManager.getLookAndFeel().getName().equals("Metal") ? 
				
		(TreeUI)new MetalTreeUI()
				{
					// Only its preferred height is used, to place leg lines at the middle of a
					// checkbox-sized control instead of the middle of the row bounds.
					final JCheckBox _sampleCheckBox = new JCheckBox();

					//Overridden to fix a bug with Java's rendering routine when editing a checkbox
					protected void paintHorizontalPartOfLeg (Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
					{
						int clipLeft = clipBounds.x;
						int clipRight = clipBounds.x + (clipBounds.width - 1);
						int clipTop = clipBounds.y;
						int clipBottom = clipBounds.y + (clipBounds.height - 1);
						// For example, with a checkbox height of 21 the leg sits at bounds.y + 10
						// + 2 = bounds.y + 12, whatever the row's own height is.
						int yMiddleOfNode = bounds.y + _sampleCheckBox.getPreferredSize().height / 2 + 2;

						if (PolicyTree.this.getComponentOrientation().isLeftToRight())
						{
							int xOffset = bounds.x - this.getRightChildIndent();
							int horizontalLegBuffer = bounds.x - this.getHorizontalLegBuffer();

							// The leg runs from rightChildIndent to horizontalLegBuffer left of
							// the node, and is drawn only when its y lies strictly inside the clip
							// and the span overlaps it; both ends are then clamped to the clip.
							if (yMiddleOfNode > clipTop && yMiddleOfNode < clipBottom && horizontalLegBuffer > clipLeft && xOffset < clipRight)
							{
								xOffset = Math.max(xOffset, clipBounds.x);
								horizontalLegBuffer = Math.min(horizontalLegBuffer, clipRight);
								g.setColor(this.getHashColor());
								this.paintHorizontalLine(g, tree, yMiddleOfNode, xOffset, horizontalLegBuffer);
							}
						}
						else
						{
							// Right-to-left mirror: the leg starts past the node's right edge and
							// is drawn from the buffer end toward the indent end.
							int xOffset = bounds.x + bounds.width + getRightChildIndent();
							int horizontalLegBuffer = bounds.x + bounds.width + getHorizontalLegBuffer() - 1;

							if (yMiddleOfNode > clipTop && yMiddleOfNode < clipBottom && xOffset > clipLeft && horizontalLegBuffer < clipRight)
							{
								xOffset = Math.min(xOffset, clipRight);
								horizontalLegBuffer = Math.max(horizontalLegBuffer, clipBounds.x);
								g.setColor(this.getHashColor());
								this.paintHorizontalLine(g, tree, yMiddleOfNode, horizontalLegBuffer, xOffset);
							}
						}
					}
					
					protected void paintVerticalPartOfLeg (Graphics g, Rectangle clipBounds, Insets insets, TreePath path)
					{
						// For left-to-right, e.g. depth 1, depthOffset 0, totalChildIndent 20,
						// rightChildIndent 13 and insets.left 0 give (1+1+0)*20-13+0 = 27. For
						// right-to-left the line is measured from the tree's width, less 9.
						int depth = path.getPathCount() - 1;
						int lineX = (PolicyTree.this.getComponentOrientation().isLeftToRight()) ? 
							(depth + 1 + this.depthOffset) * this.totalChildIndent - this.getRightChildIndent() + insets.left 
								: PolicyTree.this.getWidth() - ((depth + this.depthOffset) * this.totalChildIndent) - 9;

						int clipLeft = clipBounds.x;
						int clipRight = clipBounds.x + (clipBounds.width - 1);
						
						if (lineX > clipLeft && lineX < clipRight)
						{
							int clipTop = clipBounds.y;
							int clipBottom = clipBounds.y + clipBounds.height;

							Rectangle parentBounds = this.getPathBounds(tree, path);
							Rectangle lastChildBounds = this.getPathBounds(tree, this.getLastChildPath(path));
							int itemTop;

							// The top starts just under the parent's row plus the vertical leg
							// buffer, or at the top inset when the parent has no bounds, and is
							// never above the clip.
							if (parentBounds == null)
							{
								itemTop = Math.max(insets.top + this.getVerticalLegBuffer(), clipTop);
							}
							else
							{
								itemTop = Math.max(parentBounds.y + parentBounds.height + this.getVerticalLegBuffer(), clipTop);
							}

							TreeModel model = this.getModel();

							if (model != null)
							{
								Object root = model.getRoot();

								// When the root has children, the top is recomputed from the row
								// reached by appending the root's first child to this path. If
								// that row has bounds, its middle replaces the earlier top,
								// bounded below only by the inset plus buffer.
								if (model.getChildCount(root) > 0)
								{
									parentBounds = this.getPathBounds(tree, path.pathByAddingChild(model.getChild(root, 0)));

									if (parentBounds != null)
									{
										itemTop = Math.max(insets.top + this.getVerticalLegBuffer(), parentBounds.y + (parentBounds.height / 2));
									}
								}
							}

							// The bottom uses the same checkbox-height offset as the horizontal
							// legs, so the vertical line ends at the last child's leg, capped at
							// the clip bottom.
							int itemBottom = Math.min(lastChildBounds.y + (_sampleCheckBox.getPreferredSize().height) / 2 + 2, clipBottom);
							g.setColor(this.getHashColor());
							this.paintVerticalLine(g, tree, lineX, itemTop, itemBottom);
						}
					}
				} : 
				(TreeUI)new WindowsTreeUI()
				{
					final JCheckBox _sampleCheckBox = new JCheckBox();

					//Overridden to fix a bug with Java's rendering routine when editing a checkbox
					protected void paintHorizontalPartOfLeg (Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
					{
						int clipLeft = clipBounds.x;
						int clipRight = clipBounds.x + (clipBounds.width - 1);
						int clipTop = clipBounds.y;
						int clipBottom = clipBounds.y + (clipBounds.height - 1);
						int yMiddleOfNode = bounds.y + _sampleCheckBox.getPreferredSize().height / 2 + 2;

						if (PolicyTree.this.getComponentOrientation().isLeftToRight())
						{
							int xOffset = bounds.x - this.getRightChildIndent();
							int horizontalLegBuffer = bounds.x - this.getHorizontalLegBuffer();

							if (yMiddleOfNode > clipTop && yMiddleOfNode < clipBottom && horizontalLegBuffer > clipLeft && xOffset < clipRight)
							{
								xOffset = Math.max(xOffset, clipBounds.x);
								horizontalLegBuffer = Math.min(horizontalLegBuffer, clipRight);
								g.setColor(this.getHashColor());
								this.paintHorizontalLine(g, tree, yMiddleOfNode, xOffset, horizontalLegBuffer);
							}
						}
						else
						{
							int xOffset = bounds.x + bounds.width + getRightChildIndent();
							int horizontalLegBuffer = bounds.x + bounds.width + getHorizontalLegBuffer() - 1;

							if (yMiddleOfNode > clipTop && yMiddleOfNode < clipBottom && xOffset > clipLeft && horizontalLegBuffer < clipRight)
							{
								xOffset = Math.min(xOffset, clipRight);
								horizontalLegBuffer = Math.max(horizontalLegBuffer, clipBounds.x);
								g.setColor(this.getHashColor());
								this.paintHorizontalLine(g, tree, yMiddleOfNode, horizontalLegBuffer, xOffset);
							}
						}
					}
					
					protected void paintVerticalPartOfLeg (Graphics g, Rectangle clipBounds, Insets insets, TreePath path)
					{
						int depth = path.getPathCount() - 1;
						int lineX = (PolicyTree.this.getComponentOrientation().isLeftToRight()) ? 
							(depth + 1 + this.depthOffset) * this.totalChildIndent - this.getRightChildIndent() + insets.left 
								: PolicyTree.this.getWidth() - ((depth + this.depthOffset) * this.totalChildIndent) - 9;

						int clipLeft = clipBounds.x;
						int clipRight = clipBounds.x + (clipBounds.width - 1);
						
						if (lineX > clipLeft && lineX < clipRight)
						{
							int clipTop = clipBounds.y;
							int clipBottom = clipBounds.y + clipBounds.height;

							Rectangle parentBounds = this.getPathBounds(tree, path);
							Rectangle lastChildBounds = this.getPathBounds(tree, this.getLastChildPath(path));
							int itemTop;

							if (parentBounds == null)
							{
								itemTop = Math.max(insets.top + this.getVerticalLegBuffer(), clipTop);
							}
							else
							{
								itemTop = Math.max(parentBounds.y + parentBounds.height + this.getVerticalLegBuffer(), clipTop);
							}

							TreeModel model = this.getModel();

							if (model != null)
							{
								Object root = model.getRoot();

								if (model.getChildCount(root) > 0)
								{
									parentBounds = this.getPathBounds(tree, path.pathByAddingChild(model.getChild(root, 0)));

									if (parentBounds != null)
									{
										itemTop = Math.max(insets.top + this.getVerticalLegBuffer(), parentBounds.y + (parentBounds.height / 2));
									}
								}
							}

							int itemBottom = Math.min(lastChildBounds.y + (_sampleCheckBox.getPreferredSize().height) / 2 + 2, clipBottom);
							g.setColor(this.getHashColor());
							this.paintVerticalLine(g, tree, lineX, itemTop, itemBottom);
						}
					}
				}
		);

		// A row height of 0 lets each row take its renderer's preferred height, so rows with
		// different controls can differ in height.
		setRowHeight(0);
		setShowsRootHandles(true);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		// On screens at least 650 wide, use a minimum width of 600.
		Dimension d = super.getPreferredScrollableViewportSize();
		
		// For example, on a 1280-wide screen a 450-wide request becomes 600 and 700 stays 700;
		// below 650 the width is left unchanged.
		if ( 	Toolkit.getDefaultToolkit().getScreenSize().width >= 650 ) 
			d.width = ( d.width < 600 ) ? 600:d.width;

		return d;
	}

	public boolean isPathEditable (TreePath path)
	{
		// Only PolicyNode rows can be edited; category rows never start the editor.
		return path.getLastPathComponent() instanceof PolicyNode;
	}

	public MapElem getSettings ()
	{
		// The root walks the tree and writes every node's value into this fresh map.
		MapElem settings = new MapElem();
		((Node)getModel().getRoot()).getSettings(settings);

		return settings;
	}

	public void populateSettings (HashMap map, String type, ActionListener parent)
	{
		// The placeholder root is replaced at once. asksAllowsChildren=true makes the model treat
		// a node as a leaf by its own allowsChildren flag rather than by its child count.
		DefaultTreeModel tree = new DefaultTreeModel(new DefaultMutableTreeNode(),true);
		CategoryNode root = new CategoryNode(tree, type, _conduit);
		tree.setRoot(root);
		setModel(tree);
		
		// Solutions are merged only for type "Printer", and only when the map already holds an
		// "EmbeddedSolutions" entry, whose value must be a HashMap.
		if ( map.containsKey("EmbeddedSolutions")  && "Printer".equals(type) ){

			ListElem solutionListElem = new ListElem();
			
			try {
				solutionListElem  = (ListElem)_conduit.callMethod("embeddedSolutions", "getAllSolutionSettings");
				
				if ( solutionListElem.getNumChildren() > 0 ){
					
					for ( int j=0; j < solutionListElem.getNumChildren(); j++){
						
						HashMap solutionSettings = new HashMap();
						
						// The solution's "name" value is a key into this label map, so the display
						// name is in the system language or, failing that, English.
						MapElem labelsElem = (solutionListElem.getChild(j).getChild("labels").hasChild(sysLang)) ?
								(MapElem)solutionListElem.getChild(j).getChild("labels").getChild(sysLang):
									(MapElem)solutionListElem.getChild(j).getChild("labels").getChild("en");
						
						String id = solutionListElem.getChild(j).getChild("id").stringValue();
						String name = labelsElem.getChild(solutionListElem.getChild(j).getChild("name").stringValue()).stringValue();
						
						String version = solutionListElem.getChild(j).getChild("version").stringValue();
						
						// Setup solution state setting
						MapElem stateSetting = new MapElem();
		                // Every solution gets a two-choice state setting: Stop is 0 and Start is
		                // 1, with Stop as the default.
		                stateSetting.addChild("0.text", new StringElem("Stop"));
		                stateSetting.addChild("0.value", new IntegerElem(0));
		                stateSetting.addChild("1.text", new StringElem("Start"));
		                stateSetting.addChild("1.value", new IntegerElem(1));
		                stateSetting.addChild("default", new IntegerElem(0));
		                MapElem varInfo = new MapElem();
		                varInfo.addChild("commandType",new StringElem("SpecialString"));
		                stateSetting.addChild("variableInformation",varInfo);
		                
		                MapElem temp = new MapElem();
		                temp.addChild("state", stateSetting );
		                
		                
		            	// add solution settings once they are generated above.
		                // step through the list of solution settings.
		                ListElem settingsListElem = (ListElem)(solutionListElem.getChild(j)).getChild("settings");
		                if ( settingsListElem.getNumChildren() > 0 ){
		                	for ( int k=0; k < settingsListElem.getNumChildren(); k++ ){
		                		
		                		MapElem settingMapElem = (MapElem)settingsListElem.getChild(k);
		                		
			                	MapElem setting;
			            		setting = (MapElem)_refactoringFactory.getSettings(settingMapElem, labelsElem).getElement();
			            		
					            StringBuilder settingName = new StringBuilder();
			                	// For example, id "abc", version "1.2" and setting "port" give
			                	// "leap.embeddedSolution.abc.1.2VERSION.port".
			                	settingName.append("leap.embeddedSolution.").append(id).append(".").append(version).append("VERSION.").append(settingMapElem.getChild("name").stringValue());
			                	solutionSettings.put(settingName.toString(), setting);
			                	
		            		}
		                }
	                	StringBuilder stateName = new StringBuilder();
	                	stateName.append("leap.embeddedSolution.").append(id).append(".").append(version).append("VERSION.").append("state");
	                	solutionSettings.put(stateName.toString(), stateSetting);
	                	
	                	// Instance settings are added only when the solution has a "factory"
	                	// child. They are built from its "factorySettings" list and its "Name"
	                	// string.
	                	if ((solutionListElem.getChild(j)).hasChild("factory")) {
		                	MapElem setting;
		                	
		                	// add instance settings if the factory settings exist
			                ListElem factorySettings = (ListElem)(solutionListElem.getChild(j).getChild("factory").getChild("factorySettings"));
			                StringElem se = (StringElem)((MapElem)solutionListElem.getChild(j).getChild("factory")).getChild("Name");
			                setting = (MapElem)_refactoringFactory.getInstanceSettings(factorySettings, labelsElem, se);
			                StringBuilder instanceSettingsName = new StringBuilder();
				            instanceSettingsName.append("leap.embeddedSolution.").append(id).append(".").append(version).append("VERSION.").append("instanceSettings");
				            solutionSettings.put(instanceSettingsName.toString(), setting);
		            	}
	                	((HashMap) map.get("EmbeddedSolutions")).put(name + " " + version + ":embeddedDyna", solutionSettings);
	                }
				}
			} 
			catch (Exception e) {
			}
		}
		
		// Node building runs only after solutions are merged, so they appear in the tree like any
		// other category.
		root.addChildren(map, type, _factory, this, parent);
	}

	//setError on the policy nodes that match the given keys
	public void markErrorNodes (Vector keys, String type)
	{
		for (Enumeration e = keys.elements(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			// Keys with no registered node are skipped. Each match is flagged and its path
			// expanded so the error is visible.
			PolicyNode node = _policyNodes.get(key);

			if (null != node)
			{
				node.setError(true);
				setExpandedState(new TreePath(node.getPath()), true);
				expandPath(new TreePath(node.getPath()));
			}
		}
	}

	public void showEntry (String id)
	{
		// An unknown id does nothing; a known one is expanded and scrolled into view.
		PolicyNode node = _policyNodes.get(id);

		if (node != null)
		{
			setExpandedState(new TreePath(node.getPath()), true);
			expandPath(new TreePath(node.getPath()));
			scrollPathToVisible(new TreePath(node.getPath()));
		}
	}

	public void updateSettings (Element elem)
	{
		// When only the V2 key is present, its element is also filed under "ntp.enableDST" so
		// readers of that name get a value. An existing "ntp.enableDST" is never overwritten.
		if (elem.hasChild("ntp.enableDSTV2") && !elem.hasChild("ntp.enableDST"))
		{
			elem.addChild("ntp.enableDST", elem.getChild("ntp.enableDSTV2"));
		}

		((Node)getModel().getRoot()).updateSettings(elem);
	}

	/**
	 * A second entry with the same id replaces the first.
	 */
	public void addEntry (String id, PolicyNode node) { _policyNodes.put(id, node); }

	public void cleanUpTreeNodes ()
	{
	 	// The order is: root cleanup, then each registered node's listeners and table, then
	 	// detaching the root's children and the root, and lastly clearing the map. An exception
	 	// stops the remaining steps without notice, and the map may then stay filled.
	 	try 
 		{
			((Node)getModel().getRoot()).cleanUpTreeNodes();
	 		System.gc();

 			for (Object o : _policyNodes.keySet()){
 				String policyId = o.toString();
 				PolicyNode policyNode = _policyNodes.get(policyId);
 				policyNode.removeListeners(policyId);
 				policyNode.removeTable();
 			}
 			
 			((Node)getModel().getRoot()).removeAllChildren();
 			((Node)getModel().getRoot()).removeFromParent();
 			System.gc();
 			_policyNodes.clear();
 			System.gc();
 		} 
	 	catch (Exception ignore)
 		{
 			System.gc();
 		}
 		finally
 		{
 			System.gc();	
 		}		
 	}		
	
	public void loadDataForType (final String type) throws RuleException
	{
        MapElem map = null;
        
        // The rule receives ["DevicePolicy", "Configure", ["GetSettingInfoByType", [type]]] and
        // must return a MapElem. A RuleException reaches the caller.
        map = (MapElem)_conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure")
                .add(new ListElem().add("GetSettingInfoByType").add(new ListElem().add(type))));
		
		loadDataForType(type,map);
	}
	
	public void loadDataForType (final String type, MapElem config) throws RuleException
	{
		// Flattening and grouping run on the calling thread; only building the tree is moved to
		// the Swing thread.
		HashMap tuples = new HashMap(50);

		extractSettings("",config,tuples);

		//parse the fully qualified names into a multi-level hashmap for the PolicyTree
		/*		Example:
		 *		identification:{
		 *					name: dog
		 *					serialNum: asdfl
		 *					friendly:
		 *						{name:face}
		 *					}
		 *		network.entries.displayScan: asdf
		 */
		final HashMap displaySettings = new HashMap(10);
		
		// For example, with type "Printer" and key "network.entries.displayScan", "network" is
		// looked up as "ManagePolicyPanel.Printer.network.name". "entries" is then looked up as
		// "ManagePolicyPanel.Printer.network.subcategories.entries.name". A token without a name
		// entry adds no level, so its leaf lands in the nearest named ancestor's branch.
		for (Object entry : tuples.keySet())
		{
			StringTokenizer st = new StringTokenizer((String)entry, ".");
			HashMap branch = displaySettings;
			String base = "ManagePolicyPanel." + type;

			while (st.hasMoreTokens())
			{
				String field = st.nextToken();

				//leaf node, save the result
				if (!st.hasMoreTokens())
				{
					// Leaves keep the full dotted key, not just the last token, so the keys stay
					// unique across branches.
					branch.put(entry, tuples.get(entry));
				}
				//intermediate node, categorize and continue
				else
				{  
					
					String resource = base + "." + field;
					String key = resource + ".name";
					
					if (_core.containsKey(key))
					{
						String tag = _core.getValue(key);
						
						if (!branch.containsKey(tag))
							branch.put(tag, new HashMap(10));
						
						branch = (HashMap)branch.get(tag);
					}

					base = resource + (".subcategories");
				}
			}
		}

		// The model is replaced on the event thread; displaySettings is not touched again here
		// once handed over.
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run ()
				{
					populateSettings(displaySettings, type, _parent);
					PolicyTree.this.revalidate();
					PolicyTree.this.repaint();
				}
			}
		);

		System.gc();
	}

	/**
	 * Given "x.y.z", the first segment's category label starts the name. Each later token whose
	 * name appears among _charac's keys for "<type>.<path so far>" appends its label after a
	 * backslash. A missing label for such a token is skipped, and the type's label is put in
	 * front.
	 */
	public static String formatSettingName (String type, String config) throws MissingResourceException
	{
		// Before:	config.jobManagement.autoprint.enableTrays
		// After:	Autoprint\Options\Enable trays

		String name = new String();
		String parent = "";
		String extra = "";

		int dot = config.indexOf(".");

		if (dot == -1)
		{
			// A name with no dot is taken as a label key as it is, without the type prefix.
			return _labels.getString(config);
		}

		parent = config.substring(0, dot);
		extra = config.substring(dot + 1);

		String res = "ManagePolicyPanel." + type + "." + parent + "." + "name";

		name = _labels.getString(_core.getValue(res));

		StringTokenizer st1 = new StringTokenizer(extra , ".");

		while (st1.hasMoreTokens())
		{
			String tmp1 = st1.nextToken();  

			Enumeration numstates = _charac.getKeys(type + "." + parent);

			while (numstates.hasMoreElements()){ 
				String tmp2 = (String) numstates.nextElement();


				if (tmp2.equals(tmp1))
				{	
					try{
						String res2 = type + "." + parent + "." + tmp1;
						String res3 = _charac.getValue(res2);
						name = name + (name.length() > 0 ? "\\" : ""	)  + _labels.getStringWithException(res3);
					} catch (MissingResourceException Ex){}
				}
			}

			parent =  parent + "." + tmp1;

		}

		name = _labels.getString(type) + "\\"+ name;

		return name;
	}

	/**
	 * Walks the tree depth-first. An element with a "variableInformation" child is a setting,
	 * stored under its dotted path; any other element is searched further. For example
	 * {network:{entries:{displayScan:{variableInformation:…}}}} gives
	 * "network.entries.displayScan". A branch with neither settings nor children adds nothing.
	 */
	private void extractSettings (String root, Element src, HashMap dst)
	{
		//setting, add to hashmap; otherwise recurse into the child
		for (Enumeration e = src.getChildNames(); e.hasMoreElements(); )
		{
			String field = (String)e.nextElement();
			Element elem = src.getChild(field);
      
			if (elem.hasChild("variableInformation"))
			{
				String key = (root.length() > 0 ? root + "." : "") + field;
				dst.put(key, elem);
			}
			else
			{
				String key = (root.length() > 0 ? root + "." : "") + field;
				extractSettings(key, elem, dst);
			}
		}
    }
	
}
