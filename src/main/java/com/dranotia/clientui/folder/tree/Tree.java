/*
 * Shows a server-side folder hierarchy, and the devices inside it, as a Swing tree reached through
 * an OutputConduit. Users can select, rename, create, cut, copy, paste, drag, refresh and delete
 * folders, and the tree reports the selection to its event handler after a delay. The constructor
 * wires the renderer, mouse, key, editor and timer handlers, and initialize() must run afterwards
 * to read the root folder and privileges and to insert the root node. The selection is kept as a
 * semicolon-joined string in _selection: valueChanged and updateSelection write it, and the menus,
 * drag code and folder actions read it. Folder operations are mostly run through _conduit.post,
 * and copied folders travel on the system clipboard as nested map elements.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.PopupMenuManager;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A JTree that acts as a visual proxy, listens to its own selection and cell editor, owns
 * clipboard contents it places there, and receives conduit observer events.
 */
public class Tree extends JTree implements CellEditorListener, ClipboardOwner, EventListener, TreeSelectionListener, VisualProxy {
   /**
    * Uses an empty parameter table, so every option takes its default: editing from menus on,
    * discontiguous selection, and a BROADCAST_DELAY broadcast delay.
    */
   public Tree(OutputConduit conduit) {

      this(conduit, new Hashtable(1));

   } // end Tree(OutputConduit)

   public Tree(OutputConduit conduit, Hashtable params) {

      _params = params;
      // The option is on when the key is absent or holds Boolean.TRUE. Any other value type for
      // the key fails the cast with a ClassCastException.
      _editFromMenu = !params.containsKey("EditFromMenu") || ((Boolean) params.get("EditFromMenu")).booleanValue();
      // When menu editing is on, the conduit is wrapped in a TreeConduitAdapter. Calls later made
      // with method names prefixed "TreeConduitAdapter." go through this wrapper.
      _conduit = _editFromMenu ? new TreeConduitAdapter(conduit) : conduit;

      getAccessibleContext().setAccessibleName("Tree");

      // The model asks nodes whether they allow children, rather than counting children, to decide
      // what counts as a leaf. _root is a hidden placeholder that initialize() later fills with
      // one RootNode.
      setModel(new DefaultTreeModel(_root, true));
      setRootVisible(false);

      // Single selection is used only when "Selection" equals "Single". A missing key or any other
      // value gives discontiguous selection.
      getSelectionModel().setSelectionMode(
                     _params.containsKey("Selection") && _params.get("Selection").equals("Single")
                                    ? TreeSelectionModel.SINGLE_TREE_SELECTION
                                    : TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

      setShowsRootHandles(true);

      DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
         // One renderer component is reused for every row. The strikethrough flag is set while
         // configuring a row and read back in paint for that same row.
         boolean _strikethrough;

         public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            // Devices that are not capable are struck through, and those passing the filter are
            // bold. Folders that are not accessible are italic. After this, the current drop
            // target row gets a black border while _acceptDrop holds.
            if (value instanceof DeviceNode) {
               _strikethrough = !((DeviceNode) value).isCapable();
               c.setFont(((DeviceNode) value).passesFilter() ? BOLD_FONT : NORMAL_FONT);
            }
            else if (value instanceof RootNode) {
               _strikethrough = false;
               c.setFont(((Node) value).isAccessible() ? NORMAL_FONT : ITALIC_FONT);
            }

            ((JComponent) c).setBorder(value == _targetNode && _acceptDrop ? BorderFactory.createLineBorder(Color.black) : null);

            // The icon comes from the node and depends on whether the row is expanded, replacing
            // the renderer's default folder and leaf icons.
            if (value instanceof Node) {
               ((JLabel) c).setIcon(((Node) value).getIcon(expanded));
            }

            return c;
         }

         // Draws a line through the vertical middle of the preferred size. For a 80x16 label, the
         // line runs from (0,8) to (80,8).
         public void paint(Graphics g) {

            super.paint(g);

            if (_strikethrough) {
               Dimension size = getPreferredSize();

               g.drawLine(0, size.height / 2, size.width, size.height / 2);
            }
         }
      };

      setCellRenderer(renderer);

      MouseInputAdapter mouseAdapter = new MouseInputAdapter() {
			// Press point for a possible drag. It is set only when a press lands on a single,
			// editable, non-root selected folder; otherwise it stays null and dragging cannot
			// start.
			Point _anchor = null;

			public void mouseDragged(MouseEvent event) {

				// A drag starts once the pointer moves more than 4 pixels along either axis. With
				// an anchor at (10,10), moving to (15,10) starts it, while (14,13) does not.
				if (!_dragging && _anchor != null
						&& (Math.abs(event.getX() - _anchor.x) > 4 || Math.abs(event.getY() - _anchor.y) > 4)) {
					_dragging = true;

					TreePath path = getSelectionPath();

					// The second-to-last path component is the dragged folder's parent. It is kept
					// so that a move back onto the same parent can be refused.
					_parentNode = (RootNode) path.getPathComponent(path.getPathCount() - 2);
				}

				if (_dragging) {
					int row = getRowForLocation(event.getX(), event.getY());

					Node targetNode = row != -1 ? (Node) getPathForRow(row).getLastPathComponent() : null;

					// Clears the highlight from the previous target before a new one is chosen,
					// and repaints that row through nodeChanged.
					if (_targetNode != null && _targetNode != targetNode) {
						RootNode parentNode = _targetNode;
						_targetNode = null;
						((DefaultTreeModel) getModel()).nodeChanged(parentNode);
					}

					if (targetNode != null && targetNode instanceof RootNode) {
						_targetNode = (RootNode) targetNode;
						// Because && binds tighter than ||, holding Ctrl (copy) is accepted on any
						// folder. A move is accepted only if the target is not the current parent
						// and its name does not start with the selected folder's name.
						_acceptDrop = event.isControlDown() || targetNode != _parentNode
								&& !targetNode.getName().startsWith(_selection);

						((DefaultTreeModel) getModel()).nodeChanged(_targetNode);

						// Copy and move cursors appear only for accepted drops. A refused folder
						// target shows the no-drop cursor.
						setCursor(_acceptDrop ? (event.isControlDown() ? COPY_CURSOR : MOVE_CURSOR) : NODROP_CURSOR);
					}
					else if (_targetNode == null) {
						setCursor(NODROP_CURSOR);
					}
				}
			}

			// Right presses reproduce JTree's own click selection rules, so the item under the
			// pointer is selected before its context menu opens on release.
			public void mousePressed(MouseEvent event) {

				if (SwingUtilities.isRightMouseButton(event) && isEnabled()) {
					requestFocus();

					TreePath path = getPathForLocation(event.getX(), event.getY());

					if (path != null) {
						// Ctrl toggles only the clicked path and moves both the anchor and the
						// lead to it, as a Ctrl-click does.
						if (event.isControlDown()) {
							if (isPathSelected(path)) {
								removeSelectionPath(path);
							}
							else {
								addSelectionPath(path);
							}

							setAnchorSelectionPath(path);
							setLeadSelectionPath(path);
						}
						else if (event.isShiftDown()) {
							TreePath anchor = getAnchorSelectionPath();
							int row = anchor == null ? -1 : getRowForPath(anchor);

							if (row == -1) {
								setSelectionPath(path);
							}
							else {
								int newRow = getRowForPath(path);

								if (newRow < row) {
									setSelectionInterval(newRow, row);
								}
								else {
									setSelectionInterval(row, newRow);
								}

								setAnchorSelectionPath(anchor);
								setLeadSelectionPath(path);
							}
						}
						else {
							setSelectionPath(path);

							// A right click repeated getToggleClickCount() times toggles
							// expansion, as a left double click does.
							if (event.getClickCount() == getToggleClickCount()) {
								if (!isExpanded(path)) {
									expandPath(path);
								}
								else {
									collapsePath(path);
								}
							}
						}
					}
				}

				// For a press of any button, the drag anchor is recorded only if folders are
				// editable, exactly one item is selected (no ';'), that item is not the root
				// folder, and the press is on the selected path.
				if (_foldersEditable && _selection.length() > 0 && _selection.indexOf(';') == -1
						&& !_selection.equals(_rootFolder) && getSelectionPath().equals(getPathForLocation(event.getX(), event.getY()))) {
					_anchor = event.getPoint();
				}
			}

			public void mouseReleased(MouseEvent event) {

				// Each release ends any pending drag start, so the next drag must begin with a
				// fresh press.
				_anchor = null;

				if (_dragging) {
					_dragging = false;
					setCursor(Cursor.getDefaultCursor());

					// The target is cleared and repainted before acting, so its border disappears
					// even if the drop is refused.
					if (_targetNode != null) {
						final RootNode targetNode = _targetNode;
						_targetNode = null;

						((DefaultTreeModel) getModel()).nodeChanged(targetNode);

						if (_acceptDrop) {
                                                    // A release that is the platform's popup trigger
                                                    // asks what to do. Copy is offered, Move is enabled
                                                    // under the same test as an ordinary move, and
                                                    // Cancel has no listener, so choosing it only closes
                                                    // the menu.
                                                    if (event.isPopupTrigger()) {
							JPopupMenu menu = new JPopupMenu();

							JMenuItem item = new JMenuItem(_labels.getString("CopyHere"));
							item.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent event) {
									dragSelectedFolder(true, targetNode);
								}
							});
							menu.add(item);

							item = new JMenuItem(_labels.getString("MoveHere"));
							item.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent event) {
									dragSelectedFolder(false, targetNode);
								}
							});
							item.setEnabled(targetNode != _parentNode && !targetNode.getName().startsWith(_selection));
							menu.add(item);

                        menu.addSeparator();

							menu.add(new JMenuItem(_labels.getString("Cancel")));
							menu.show(Tree.this, event.getX(), event.getY());
						}
						else {
							// Without a popup, Ctrl held at release decides a copy, and otherwise
							// the folder is moved.
							dragSelectedFolder(event.isControlDown(), targetNode);
						}
                }
					}
				}
				else if (SwingUtilities.isRightMouseButton(event) && isEnabled() && event.getClickCount() == 1) {
					TreePath path = getPathForLocation(event.getX(), event.getY());

					if (path != null && !(path.getLastPathComponent() instanceof DeviceExpansionNode)
							&& _selection.indexOf(((Node) path.getLastPathComponent()).getName()) != -1) {
						// The built menu is kept in contextMenu. It is shown only if it has at
						// least one component.
						contextMenu = getPopupMenu(path);

						if (contextMenu.getComponentCount() > 0) {
							contextMenu.show(Tree.this, event.getX(), event.getY());
						}
					}
				}
			}
      };

      addMouseListener(mouseAdapter);
      addMouseMotionListener(mouseAdapter);

      // Shift+F10 opens the same menu for the lead selection path, placed at the centre of the
      // tree because there is no pointer position.
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK), "contextMenu");
      getActionMap().put("contextMenu", new AbstractAction() {
         public void actionPerformed(ActionEvent event) {

            TreePath path = getSelectionPath();

            if (path != null && !(path.getLastPathComponent() instanceof DeviceExpansionNode)
                  && _selection.indexOf(((Node) path.getLastPathComponent()).getName()) != -1) {
               contextMenu = getPopupMenu(path);

               if (contextMenu.getComponentCount() > 0) {
                  contextMenu.show(Tree.this, getWidth() / 2, getHeight() / 2);
               }
            }
         } // end actionPerformed(ActionEvent)
      });

      // Key presses are forwarded to keyReleased, so both pressing and releasing Ctrl during a
      // drag re-evaluate the drop at once.
      addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent event) {

            keyReleased(event);

         } // end keyPressed(KeyEvent)

			public void keyReleased(KeyEvent event) {

				if (_dragging && _targetNode != null) {
					// This is the same acceptance rule as in mouseDragged. The row is repainted
					// only when the result changes, and the cursor is refreshed either way.
					boolean acceptDrop = event.isControlDown() || _targetNode != _parentNode
							&& !_targetNode.getName().startsWith(_selection);

					if (_acceptDrop != acceptDrop) {
						_acceptDrop = acceptDrop;

						((DefaultTreeModel) getModel()).nodeChanged(_targetNode);
					}

					setCursor(_acceptDrop ? (event.isControlDown() ? COPY_CURSOR : MOVE_CURSOR) : NODROP_CURSOR);
				}
			} // end keyReleased(KeyEvent)
      });

      // In-place editing is enabled only for menu editing, and isPathEditable narrows it further
      // to permitted node types.
      if (_editFromMenu) {
         setEditable(true);

         setCellEditor(new DefaultTreeCellEditor(this, (DefaultTreeCellRenderer) getCellRenderer()){
            // The superclass is handed null so it does not fill in the text. The text field then
            // gets a document that refuses backslashes in folder names, and its text is set from
            // the node.
            public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {

               if (value != null) {
                  final boolean isFolder = value instanceof RootNode;

                  Component editor = super.getTreeCellEditorComponent(tree, null, selected, expanded, leaf, row);

                  JTextField textField = (JTextField) editingComponent;

                  textField.setDocument(new PlainDocument(){
                     public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

                        // A rejected insertion is dropped as a whole. Pasting "a\b" into a folder
                        // name inserts nothing at all, not just the part before the backslash.
                        if (!isFolder || str.indexOf('\\') == -1) {
                           super.insertString(offs, str, a);
                        }

                     }
                  });

                  // Folders start from their display name, and other nodes from their toString
                  // value.
                  textField.setText(isFolder ? ((RootNode) value).getDisplayName() : value.toString());

                  return editor;
               }

               // With no node value, the editor is built normally.
               return super.getTreeCellEditorComponent(tree, value, selected, expanded, leaf, row);
            } // end getTreeCellEditorComponent(JTree, Object, boolean, boolean, boolean, int)
         });

         // The tree listens to its own editor, so a finished edit reaches editingStopped and is
         // sent to the server as a rename.
         getCellEditor().addCellEditorListener(this);
      }

      addTreeSelectionListener(this);

      // An Integer "BroadcastDelay" takes precedence over everything else. Otherwise single
      // selection broadcasts at once (0 ms), and multiple selection waits BROADCAST_DELAY ms.
      final int broadcastDelay = _params.containsKey("BroadcastDelay") ? ((Integer) _params.get("BroadcastDelay")).intValue()
                     : (_params.containsKey("Selection") && _params.get("Selection").equals("Single") ? 0 : BROADCAST_DELAY);

      _timer = new Timer(broadcastDelay, new ActionListener() {
         public void actionPerformed(ActionEvent event) {

            // The source is this tree, so eventOccurred does not feed the selection back through
            // updateSelection. A selection starting with "NewFolder" is broadcast as an empty
            // string.
            eventOccurred(Tree.this, _selection.startsWith("NewFolder") ? "" : _selection, MVEventListener.EVENT_SELECTION);

         } // end actionPerformed(ActionEvent)
      });

      // A single non-repeating shot lets each restart push the broadcast back. A quick series of
      // selection changes therefore produces one broadcast with the final selection.
      _timer.setRepeats(false);

      // Expanding or collapsing while a broadcast is pending delays it by the full interval again.
      // Nothing is started if no broadcast is pending.
      addTreeExpansionListener(new TreeExpansionListener() {
         public void treeExpanded(TreeExpansionEvent event) {

            treeCollapsed(event);

         } // end treeExpanded(TreeExpansionEvent)

         public void treeCollapsed(TreeExpansionEvent event) {

            if (_timer.isRunning()) {
               _timer.restart();
            }
         } // end treeCollapsed(TreeExpansionEvent)
      });

   } // end Tree(OutputConduit, Hashtable)

   /**
    * Registered listeners are contacted only from shutDown, where they are told the proxy is gone.
    */
   public void addListener(VisualProxyListener listener) {

      _listeners.addElement(listener);

   } // end addListener(VisualProxyListener)

   public void editingCanceled(ChangeEvent event) {

      // do nothing

   } // end editingCanceled(ChangeEvent)

   /**
    * The edited node is taken from the current selection, so editing assumes the edited row is
    * selected. Names that are empty after trimming are ignored.
    */
   public void editingStopped(ChangeEvent event) {

      final Node node = (Node) getSelectionPath().getLastPathComponent();

      final String name = getCellEditor().getCellEditorValue().toString().trim();

      if (name.length() > 0) {
	      			if (node instanceof FolderNode) {
					final String folder = node.getName();
					  // pick a name that no sibling folder already uses
					  _conduit.post(new Runnable() {
										    public void run() {
												try {
													java.util.List siblings = new java.util.LinkedList();
													// Sibling names are the names of every folder under
													// the parent except this folder. Renaming a folder
													// to its current name therefore gets no suffix.
													Element siblingFolders = _conduit.callMethod(_conduit.callMethod(folder, "getParentFolder").stringValue(), "getFolders");

													for (ElementIterator i = siblingFolders.iterator(); i.hasNext();) {
														final String sibling = i.next().stringValue();

														if (!folder.equals(sibling)) {
															siblings.add(_conduit.callMethod(sibling, "getName").stringValue());
														}
													}

													String uniqueName = name;

													// Numbering starts at 2. Renaming to "Lab" when
													// "Lab" and "Lab (2)" exist gives "Lab (3)".
													// Failures inside this posted task are swallowed
													// without a message.
													if (siblings.contains(uniqueName)) {
														String baseName = uniqueName;

														for (int i = 2; siblings.contains(uniqueName); i++) {
															uniqueName = baseName + " (" + i + ")";
														}
													}

													_conduit.callMethod(folder, "setName", (new ListElem()).add(uniqueName));
												} // end try
												catch (MethodException exception) {}
											} // end run()
										});
				}
		else {
			// Non-folder nodes, such as devices, are renamed with the trimmed text as typed, with
			// no uniqueness check. A MethodAdapter is passed with the call and nothing else is
			// done with its outcome.
			_conduit.callMethod(node.getName(), "setName", (new ListElem()).add(name), new MethodAdapter());
		}
      }

   } // end editingStopped(ChangeEvent)

   /**
    * Observer callback for the confirm-deletion preference. The detail's boolean becomes
    * _confirmDeletion, and initialize also calls it directly with the stored value.
    */
   public void event(String source, String data, Element detail) {

      _confirmDeletion = detail.booleanValue();

   } // end event(String, String, Element)

   /**
    * Any EVENT_OPEN sets the static flag, which is shared by every Tree. Events are passed to the
    * handler. When the handler accepts an open or selection event from another source, the tree
    * selects the named items to match, and the handler's answer is returned.
    */
   public boolean eventOccurred(Object source, Object data, int type) {

      if (type == MVEventListener.EVENT_OPEN) {
         _isNewFolderAdded = true;
      }

      if (_eventHandler.eventOccurred(source, data, type)) {
         if (source != this && (type == MVEventListener.EVENT_OPEN || type == MVEventListener.EVENT_SELECTION)) {
            updateSelection((String) data);
         }

         return true;
      }

      return false;

   } // end eventOccurred(Object, Object, int)

   /**
    * Returns the live vector that initialize filled, not a copy, so changes by callers are seen
    * here.
    */
   public Vector getAccessibleFoldersVector() {
      return _accessibleFolders;

   } // end getAccessibleFoldersVector()

   /**
    * The tree offers no printing. It reports zero pages, both page accessors throw for every
    * index, and print answers NO_SUCH_PAGE.
    */
   public int getNumberOfPages() {

      return 0;

   } // end getNumberOfPages()

   public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {

      throw new IndexOutOfBoundsException("No such page: " + pageIndex);

   } // end getPageFormat()

   public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {

      throw new IndexOutOfBoundsException("No such page: " + pageIndex);

   } // end getPrintable(int)

   public String getTitle() {

     return "";

   } // end getTitle()

   /**
    * Get all of the subfolders of a given folder (including the subfolders of those
    * subfolders etc. etc.) into a vector so that the folders can be iterated over for
    * various tasks.
    * @param startFolderName the folder whose subfolders are collected
    */

   private void getSubFolderNamesIntoVector(String startFolderName){
	// Depth-first walk in which each folder is appended before its own subfolders. Given A with
	// children A1 and A2, the order is A1, then A1's subtree, then A2. Any failure is printed, and
	// the rest of that branch is skipped.
	try{
	    ListElem subFolders = (ListElem) _conduit.callMethod(startFolderName,"getFolders");
	    if (!(subFolders.getNumChildren() == 0)){

		for (ElementIterator i = subFolders.iterator(); i.hasNext();) {
			String subFolderTemp = i.next().stringValue();
			_accessibleFolders.addElement(subFolderTemp);
			getSubFolderNamesIntoVector(subFolderTemp);
		}
	    }
	}catch(Exception e){e.printStackTrace();}
   }

   /**
    * Runs in a fixed order: root folder, current user and accessible folders, the two privileges,
    * the deletion preference, and finally the root node. An OutputConduitException reaching the
    * outer handler disables the whole tree.
    */
   public void initialize() {

      try {

         _rootFolder = _conduit.callRule("GetFolders").stringValue();

         // If the current-user rule fails, there is no user. The user is left null and both kinds
         // of editing are allowed.
         try {
            _currentUser = _conduit.callRule("GetCurrentUser").stringValue();

            // The accessible-folder list is the user's top folders plus all their descendants,
            // collected before the privilege checks.
            ListElem subFolders = (ListElem) _conduit.callMethod(_currentUser, "getFolders");
            for (ElementIterator i = subFolders.iterator(); i.hasNext();) {
				String subFolderTemp = i.next().stringValue();
				_accessibleFolders.addElement(subFolderTemp);
				getSubFolderNamesIntoVector(subFolderTemp);
			}

            // Holding a privilege is judged only by whether getPrivilege throws. On failure, only
            // the user's first group is tried, and a user with no groups is denied.
            try {
               _conduit.callMethod(_currentUser, "getPrivilege", (new ListElem()).add("NamesOfDevices"));

               _deviceNamesEditable = true;
            }
            catch (MethodException exception) {
               Element groups = _conduit.callMethod(_currentUser, "getGroups");

               if (groups.getNumChildren() > 0) {
                  try {
                     _conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", (new ListElem()).add("NamesOfDevices"));

                     _deviceNamesEditable = true;
                  }
                  catch (MethodException anotherException) {
                     _deviceNamesEditable = false;
                  }
               }
               else {
                  _deviceNamesEditable = false;
               }
            }

            // The folder configuration privilege is checked the same way as the device-name
            // privilege, through the user and then the first group.
            try {
               _conduit.callMethod(_currentUser, "getPrivilege", (new ListElem()).add("FolderConfiguration"));

               _foldersEditable = true;
            }
            catch (MethodException exception) {
               Element groups = _conduit.callMethod(_currentUser, "getGroups");

               if (groups.getNumChildren() > 0) {
                  try {
                     _conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", (new ListElem()).add("FolderConfiguration"));

                     _foldersEditable = true;
                  }
                  catch (MethodException anotherException) {
                     _foldersEditable = false;
                  }
               }
               else {
                  _foldersEditable = false;
               }
            }
         }
         catch (RuleException exception) {
            _currentUser = null;

            _foldersEditable = true;
            _deviceNamesEditable = true;
         }

         // The preference observer is registered only for users who may edit folders. shutDown
         // removes it under the same condition.
         if (_foldersEditable) {
            // Looks up the id of the per-user persistent data object that holds personal settings.
            _persistentData = _conduit.callRule("GetPersistentData", (new ListElem()).add("user")).stringValue();

            _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmFolderDeletion", this);

            try {
               event(_persistentData, "MarkVision.PersonalSettings.ConfirmFolderDeletion",
                     _conduit.callMethod(_persistentData, "getData", (new ListElem()).add("MarkVision").add("PersonalSettings.ConfirmFolderDeletion")));
            }
            catch (MethodException exception) {/* The preference could not be read, so the default,
                                                   true, is kept. */}
         }

			// Missing parameters default to device type "*", capability "true\n" and filter
			// "false\n". The node is built here and handed to the event thread for insertion.
			final RootNode node = new RootNode(this, _rootFolder, _conduit, (String) (_params.containsKey("DeviceType")
					? _params.get("DeviceType")
					: "*"), (String) (_params.containsKey("Capability") ? _params.get("Capability") : "true\n"),
					(String) (_params.containsKey("Filter") ? _params.get("Filter") : "false\n"), _currentUser);

         // Model changes and expansion are done on the event dispatch thread, because initialize
         // may be called from another thread.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {

               ((DefaultTreeModel) getModel()).insertNodeInto(node, _root, 0);
               expandPath(new TreePath(node.getPath()));
            } // end run()
         });
      }
      catch (OutputConduitException exception) {
         // On conduit failure, the tree is disabled on the event thread rather than left showing
         // nothing.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {

               setEnabled(false);
            } // end run()
         });
      }

   } // end initialize()

   /**
    * Nothing is editable during a drag. RootNode rows need folder privilege, DeviceNode rows need
    * device-name privilege, and other node types are never editable.
    */
   public boolean isPathEditable(TreePath path) {

      return !_dragging && (_foldersEditable && path.getLastPathComponent() instanceof RootNode
                     || _deviceNamesEditable && path.getLastPathComponent() instanceof DeviceNode);

   } // end isPathEditable(TreePath)

   /**
    * Losing clipboard ownership needs no action, because the data is not kept elsewhere.
    */
   public void lostOwnership(Clipboard clipboard, Transferable contents) {

      // do nothing

   } // end lostOwnership(Clipboard, Transferable)

   public final int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {

      return Printable.NO_SUCH_PAGE;

   } // end print(Graphics, PageFormat, int)

   /**
    * Has no work to do. Option changes arrive through refresh(Object).
    */
   public void refresh() {

      //do nothing

   } // end refresh()

   /**
    * The data must be a Hashtable. Capability and Filter strings, when present, are passed to each
    * top-level node, and absent keys leave that setting unchanged.
    */
   public void refresh(Object data) {

      Hashtable params = (Hashtable) data;

      if (params.containsKey("Capability")) {
         String capability = (String) params.get("Capability");

         for (Enumeration i = _root.children(); i.hasMoreElements();) {
            ((Node) i.nextElement()).setCapability(capability);
         }
      }

      if (params.containsKey("Filter")) {
         String filter = (String) params.get("Filter");

         for (Enumeration i = _root.children(); i.hasMoreElements();) {
            ((Node) i.nextElement()).setFilter(filter);
         }
		 }
		} // end refresh(Object)

   public void registerForEvent(int type, MVEventListener listener) {

      _eventHandler.registerForEvent(type, listener);

   } // end registerForEvent(int, MVEventListener)

   public void removeListener(VisualProxyListener listener) {

      _listeners.removeElement(listener);

   } // end removeListener(VisualProxyListener)

   /**
    * Shuts down the root nodes first, then tells listeners, then removes the preference observer.
    * The NullPointerException catch covers a tree whose conduit or persistent-data id was never
    * set.
    */
   public void shutDown() {

      for (Enumeration i = _root.children(); i.hasMoreElements();) {
         ((RootNode) i.nextElement()).shutDown();
      }

      for (Enumeration i = _listeners.elements(); i.hasMoreElements();) {
         ((VisualProxyListener) i.nextElement()).visualProxyShutDown(this);
      }

      if (_foldersEditable) {
         try {
            _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmFolderDeletion", this, new RemoveObserverAdapter());
         }
         catch (NullPointerException exception) {
                                         // conduit was already shut down or this tree was never initialized
         }
      }

   } // end shutDown()

   /**
    * Has no work to do. The listener form reports success at once.
    */
   public void synchronize() {

      //do nothing

   } // end synchronize()

   public void synchronize(SynchronizationListener listener) {

      listener.synchronizationSucceeded(this);

   } // end synchronize(SynchronizationListener)

   public void unregisterForEvent(int type, MVEventListener listener) {

      _eventHandler.unregisterForEvent(type, listener);

   } // end unregisterForEvent(int, MVEventListener)

   /**
    * Rebuilds _selection from scratch. Device expansion rows are expanded instead of selected,
    * inaccessible nodes are skipped, and names already found by a substring test are not appended
    * again. Selecting B then A gives "B;A".
    */
   public void valueChanged(TreeSelectionEvent event) {

		_selection = "";

		TreePath[] paths = getSelectionPaths();

		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				if (paths[i].getLastPathComponent() instanceof DeviceExpansionNode) {
					((DeviceExpansionNode) paths[i].getLastPathComponent()).expand();
				}
				else {
					Node node = (Node) paths[i].getLastPathComponent();

					if (node.isAccessible()) {
						String name = node.getName();

						if (_selection.indexOf(name) == -1) {
							_selection += (_selection.length() > 0 ? ";" : "") + name;
						}
					}
				}
			}
		}

      // Every change restarts the one-shot timer, so listeners hear only the selection that stays
      // in place for the full delay.
      _timer.restart();

   } // end valueChanged(TreeSelectionEvent)

   /**
    * Puts the folder's full subtree description, plus the id of its original parent, on the system
    * clipboard with this tree as owner. paste and setFolderData read these fields back.
    */
   protected void copy(String folder) throws MethodException {
      final Element folderData = getFolderData(folder);
      folderData.addChild("originalparent", _conduit.callMethod(folder, "getParentFolder"));

      Transferable transferable = new Transferable() {
         // Returns the same element whatever flavor is requested, so readers depend on first
         // checking isDataFlavorSupported.
         public Object getTransferData(DataFlavor flavor) {

            return folderData;

         } // end getTransferData(DataFlavor)

         public DataFlavor[] getTransferDataFlavors() {

            return new DataFlavor[]{_objectFlavor};

         } // end getTransferDataFlavors()

         public boolean isDataFlavorSupported(DataFlavor flavor) {

            return _objectFlavor.equals(flavor);

         } // end isDataFlavorSupported(DataFlavor)
      } ;

      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, this);

   } // end copy(String)

   /**
    * Copies the folder before deleting it. If the copy throws, the delete is never reached.
    */
   protected void cut(String folder) throws OutputConduitException {

      copy(folder);
      deleteFolder(folder);

   } // end cut(String)

   /**
    * The parent removes the folder by name, and then the schedule for "Folder" is updated through
    * ScheduleUpdater.
    */
   protected void deleteFolder(String folder) throws OutputConduitException {

      _conduit.callMethod(_conduit.callMethod(folder, "getParentFolder").stringValue(), "removeFolder",
                     (new ListElem()).add(_conduit.callMethod(folder, "getName").stringValue()));

      (new ScheduleUpdater(_conduit, this)).updateSchedule("Folder");

   } // end deleteFolder(String)

   /**
    * The selection and target are read before posting, so later selection changes cannot alter the
    * operation. The previous clipboard contents are restored after a successful paste, so a drag
    * does not overwrite what the user copied. After an error, the clipboard keeps the dragged
    * folder's data.
    */
   protected void dragSelectedFolder(final boolean copy, final RootNode targetNode) {

      final String oldFolder = _selection;
      final String newParent = targetNode.getName();

      _conduit.post(new Runnable() {
         public void run() {

            try {
               Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
               Transferable contents = clipboard.getContents(Tree.this);

               if (copy) {
                  copy(oldFolder);
               }
               else {
                  cut(oldFolder);
               }

               paste(newParent);

               clipboard.setContents(contents, Tree.this);
            }
            catch (Exception exception) {
               eventOccurred(Tree.this, _labels.getString(copy ? "ErrorCopyingFolder" : "ErrorMovingFolder"), MVEventListener.EVENT_ERRORMESSAGE);
            }

         } // end run()
      });

   } // end dragSelectedFolder(boolean, RootNode)

   /**
    * Starts from the shared menu for the selection and adds folder actions only for a single
    * editable selection starting with "rootFolder". Items are inserted from index 0 upward, ahead
    * of the shared items. When the shared menu has more than one element, a separator first placed
    * at 0 ends up between the two groups.
    */
   protected JPopupMenu getPopupMenu(TreePath path) {
      JPopupMenu menu = PopupMenuManager.getPopupMenu(_selection);

      if (_foldersEditable && _selection.indexOf(";") == -1 && _selection.startsWith("rootFolder")) {
         if (menu.getSubElements().length > 1) {
            menu.add(new JPopupMenu.Separator(), 0);
         }

         int index = 0;

         if (_editFromMenu) {
            JMenuItem item = new JMenuItem(_labels.getString("New"));
            item.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent event) {

                  onEditFolder(true);
               } // end actionPerformed(ActionEvent)
            });
            menu.add(item, index++);
         }

         // Paste is enabled only when the clipboard holds an element in the object flavor with a
         // "foldername" child. Any failure reading it counts as no folder data.
         boolean clipboardContainsFolderData;

         try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable transferable = clipboard.getContents(this);

            clipboardContainsFolderData = transferable != null && transferable.isDataFlavorSupported(_objectFlavor)
                           && ((Element) transferable.getTransferData(_objectFlavor)).hasChild("foldername");
         }
         catch (Exception e) {
            clipboardContainsFolderData = false;
         }

         // The root folder gets New, Rename and Paste only, since it cannot be cut, copied,
         // edited, refreshed or deleted. With menu editing on, the order is New, separator,
         // Rename, separator, Paste.
         if (_selection.equals(_rootFolder)) {
            if (_editFromMenu) {
               menu.add(new JPopupMenu.Separator(), index++);

               JMenuItem item = new JMenuItem(_labels.getString("Rename"));
               item.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent event) {

                     startEditingAtPath(path);
                  } // end actionPerformed(ActionEvent)
               });
               menu.add(item, index++);

               menu.add(new JPopupMenu.Separator(), index++);
            }

            JMenuItem item = new JMenuItem(_labels.getString("Paste"));
            item.setEnabled(clipboardContainsFolderData);
            item.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent event) {

                  onPaste();
               } // end actionPerformed(ActionEvent)
            });
            menu.add(item, index++);
         }
         else {
            // Other folders get Edit, Cut, Copy, Paste, Rename, Refresh and Delete, with
            // separators. Edit, Rename and Delete appear only with menu editing.
            if (_editFromMenu) {
               JMenuItem item = new JMenuItem(_labels.getString("Edit"));
               item.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent event) {

                     onEditFolder(false);
                  } // end actionPerformed(ActionEvent)
               });
               menu.add(item, index++);

               menu.add(new JPopupMenu.Separator(), index++);
            }

            JMenuItem item = new JMenuItem(_labels.getString("Cut"));
            item.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent event) {

                  onCut();
               } // end actionPerformed(ActionEvent)
            });
            menu.add(item, index++);

            item = new JMenuItem(_labels.getString("Copy"));
            item.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent event) {

                  onCopy();
               } // end actionPerformed(ActionEvent)
            });
            menu.add(item, index++);

            item = new JMenuItem(_labels.getString("Paste"));
            item.setEnabled(clipboardContainsFolderData);
            item.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent event) {

                  onPaste();
               } // end actionPerformed(ActionEvent)
            });
            menu.add(item, index++);

            menu.add(new JPopupMenu.Separator(), index++);

            if (_editFromMenu) {
               item = new JMenuItem(_labels.getString("Rename"));
               item.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent event) {

                     startEditingAtPath(path);
                  } // end actionPerformed(ActionEvent)
               });
               menu.add(item, index++);
            }

            item = new JMenuItem(_labels.getString("Refresh"));
            item.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent event) {

                  onRefreshFolder();
               } // end actionPerformed(ActionEvent)
            });
            menu.add(item, index++);

            if (_editFromMenu) {
               menu.add(new JPopupMenu.Separator(), index++);

               item = new JMenuItem(_labels.getString("Delete"));
               item.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent event) {

                     onDeleteFolder();
                  } // end actionPerformed(ActionEvent)
               });
               menu.add(item, index++);
            }
         }
      }

      return menu;

   } // end getPopupMenu(TreePath)

   /**
    * Moves a node to a given index under a parent while keeping its expanded descendants and the
    * selection. The selection listener is detached during the move, so no selection broadcast
    * follows. A bad index or parent is ignored, and the listener is reattached in every case.
    */
   protected void nodeChanged(DefaultMutableTreeNode node, DefaultMutableTreeNode parent, int index) {

      try {
         DefaultTreeModel model = (DefaultTreeModel) getModel();

         LinkedList expanded = new LinkedList();
         // Expanded paths are gathered before removal, because removing the node collapses its
         // subtree. The paths stay valid because the same node objects are reinserted.
         getExpandedPaths(node, expanded);

         TreePath[] selection = getSelectionPaths();

         removeTreeSelectionListener(this);

         model.removeNodeFromParent(node);
         model.insertNodeInto(node, parent, index);

         for (Iterator i = expanded.iterator(); i.hasNext();) {
            expandPath((TreePath) i.next());
         }

         setSelectionPaths(selection);
      }
      catch (IllegalArgumentException exception) {}
      finally {
         addTreeSelectionListener(this);
      }

   } // end nodeChanged(DefaultMutableTreeNode, DefaultMutableTreeNode, int)

   /**
    * The selection is captured before posting. A failed copy is reported as an error message
    * event.
    */
   protected void onCopy() {

      final String folder = _selection;

      _conduit.post(new Runnable() {
         public void run() {

            try {
               copy(folder);
            }
            catch (MethodException exceception) {
               eventOccurred(Tree.this, _labels.getString("ErrorCopyingFolder"), MVEventListener.EVENT_ERRORMESSAGE);
            }

         } // end run()
      });


   } // end onCopy()

   /**
    * A failed cut is reported as an error. If the copy succeeded first, the clipboard still holds
    * the folder.
    */
   protected void onCut() {

      final String folder = _selection;

      _conduit.post(new Runnable() {
         public void run() {

            try {
               cut(folder);
            }
            catch (OutputConduitException exceception) {
               eventOccurred(Tree.this, _labels.getString("ErrorCuttingFolder"), MVEventListener.EVENT_ERRORMESSAGE);
            }

         } // end run()
      });


   } // end onCut()

   protected void onDeleteFolder() {

      // Captured before the dialog and the post so later selection changes do not alter which
      // folder is deleted.
      final String folder = _selection;

      // When deletion confirmation is off, deletion goes ahead without asking. Otherwise only a
      // Yes answer continues.
      if (!_confirmDeletion || JOptionPane.showConfirmDialog(Tree.this, _labels.getString("RemoveFolderWarning"),
                     _labels.getString("ConfirmFolderDeletion"), JOptionPane.YES_NO_OPTION,
                     JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
         _conduit.post(new Runnable() {
            public void run() {

               try {
                  // The name is read first so status messages can show it. If reading the name
                  // fails, nothing is deleted and no message is sent.
                  final String name = _conduit.callMethod(folder, "getName").stringValue();

                  eventOccurred(Tree.this, _labels.getString("DeletingFolder") + ": " + name, MVEventListener.EVENT_STATUSMESSAGE);

                  try {
                     deleteFolder(folder);

                     eventOccurred(Tree.this, _labels.getString("FinishedDeletingFolder") + ": " + name,
                                                    MVEventListener.EVENT_STATUSMESSAGE);
                  }
                  catch (OutputConduitException exception) {
                     eventOccurred(Tree.this, _labels.getString("ErrorDeletingFolder") + ": " + name,
                                                    MVEventListener.EVENT_ERRORMESSAGE);
                  }
               }
               catch (MethodException exception) {}

            } // end run()
         });
      }

   } // end onDeleteFolder()

   /**
    * Unlike the other actions, this runs on the calling thread. For a new folder, a placeholder is
    * created under the selection through the adapter and selected first, and then the
    * configuration dialog is opened on the placeholder or on the selected folder.
    */
   protected void onEditFolder(boolean newFolder) {

      try {
         final String _newFolder = newFolder ? _conduit.callMethod(_selection, "TreeConduitAdapter.addNewFolder").stringValue()
                        : _selection;

         if (newFolder) {
            updateSelection(_newFolder);
            _timer.restart();
         }

         Hashtable params = new Hashtable(2);
         params.put("Target", _newFolder);
         params.put("Apply", new Boolean(false));

         MVDialog dlg;

         // The top-level ancestor must be a JFrame or a JDialog, because anything else fails the
         // JDialog cast.
         Container w = getTopLevelAncestor();
         if (w instanceof JFrame) {
            dlg = new MVDialog((JFrame) w, _conduit, _conduit.requestVisualProxy("clientui.folder.configure.ConfigureFolder", params), MVDialog.TYPE_OKCANCEL);
         }
         else {
            dlg = new MVDialog((JDialog) w, _conduit, _conduit.requestVisualProxy("clientui.folder.configure.ConfigureFolder", params), MVDialog.TYPE_OKCANCEL);
         }

         // Messages and busy states from the dialog are routed into this tree's eventOccurred,
         // which passes them on to this tree's handler.
         for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
            dlg.registerForEvent(i, this);
         }

         dlg.registerForEvent(MVEventListener.EVENT_BUSY, this);
         dlg.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

         if (newFolder) {
            // When the new folder is created, the dialog's EVENT_OPEN carries its id. The tree
            // selects it, schedules a broadcast and removes the placeholder.
            dlg.registerForEvent(MVEventListener.EVENT_OPEN, new MVEventListener() {
               public boolean eventOccurred(Object source, Object data, int type) {

                  updateSelection((String) data);
                  _timer.restart();

                  try {
                     _conduit.callMethod("", "TreeConduitAdapter.removeNewFolder");
                  }
                  catch (MethodException exception) {}

                  return true;
               } // end eventOccurred(Object, Object, int)
            });
         }

         dlg.show();

         // Once show returns without OK, the placeholder is removed so it does not stay in the
         // tree.
         if (newFolder && !dlg.okPressed()) {
            _conduit.callMethod("", "TreeConduitAdapter.removeNewFolder");
         }
      }
      catch (MethodException exception) {}

   } // end onEditFolder(boolean)

   /**
    * Pastes into the folder selected at call time. Any failure, including a clipboard without
    * folder data, becomes an error message event.
    */
   protected void onPaste() {
      final String folder = _selection;

      _conduit.post(new Runnable() {
         public void run() {

            try {
               paste(folder);
            }
            catch (Exception exceception) {
               eventOccurred(Tree.this, _labels.getString("ErrorPastingFolder"), MVEventListener.EVENT_ERRORMESSAGE);
            }

         } // end run()
      });

   } // end onPaste()

   protected void onRefreshFolder() {
      final String folder = _selection;

      _conduit.post(new Runnable() {
         public void run() {

            try {
               // If the folder's name cannot be read, the tree is disabled on the event thread. If
               // only the refresh fails, an error naming the folder is reported.
               String name = _conduit.callMethod(folder, "getName").stringValue();

               try {
                  // Each label is formatted with the folder name as argument {0}.
                  eventOccurred(Tree.this, MessageFormat.format(_labels.getString("RefreshingX"), name), MVEventListener.EVENT_STATUSMESSAGE);
                  _conduit.callMethod(folder, "refresh");
                  eventOccurred(Tree.this, MessageFormat.format(_labels.getString("FinishedRefreshingX"), name), MVEventListener.EVENT_STATUSMESSAGE);
               }
               catch (MethodException exception) {
                  eventOccurred(Tree.this, MessageFormat.format(_labels.getString("ErrorRefreshingX"), name), MVEventListener.EVENT_ERRORMESSAGE);
               }
            }
            catch (MethodException exception) {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {

                     setEnabled(false);
                  } // end run()
               });
            }

         } // end run()
      });

   } // end onRefreshFolder()

   /**
    * Expects the clipboard to hold data written by copy. The folder is recreated as a top-level
    * paste, so its name is made unique among its new siblings.
    */
   protected void paste(String folder) throws MethodException, AddObserverException, UnsupportedFlavorException, IOException {

      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      Transferable transferable = clipboard.getContents(this);
      Element folderData = (Element) transferable.getTransferData(_objectFlavor);

      setFolderData(folder, folderData, true);

   } // end paste(String)

   /**
    * Runs on the event thread. It replaces _selection and, for each ';' token, collects matching
    * paths from every top-level node. It then selects, reveals, scrolls to and expands each path.
    * If no path matches, _selection still changes while the tree's selection does not.
    */
   protected void updateSelection(final String selection) {

      SwingUtilities.invokeLater(new Runnable() {
         public void run() {

            _selection = selection;

            Vector paths = new Vector(3, 3);
            TreePath path = new TreePath(_root);

            for (StringTokenizer t = new StringTokenizer(_selection, ";"); t.hasMoreTokens();) {
               String name = t.nextToken();

               for (Enumeration i = _root.children(); i.hasMoreElements();) {
                  ((Node) i.nextElement()).getSelectedPaths(path, name, paths);
               }
            }

            // The selection listener is detached so valueChanged does not rewrite _selection or
            // restart the broadcast timer.
            removeTreeSelectionListener(Tree.this);

            for (Enumeration i = paths.elements(); i.hasMoreElements();) {
               path = (TreePath) i.nextElement();

               // The first path replaces the selection and the others are added to it.
               if (path == paths.firstElement()) {
                  setSelectionPath(path);
               }
               else {
                  addSelectionPath(path);
               }
               makeVisible(path);
               scrollPathToVisible(path);
               expandPath(path);
            }

            ((DefaultTreeModel) getModel()).nodeChanged(_root);

            addTreeSelectionListener(Tree.this);
         } // end run()
      });

   } // end updateSelection(String)

   /**
    * Collects the node's path and then recurses, but only into expanded nodes. Descendants of a
    * collapsed node are skipped.
    */
   private void getExpandedPaths(DefaultMutableTreeNode node, LinkedList paths) {
      TreePath path = new TreePath(node.getPath());

      if (isExpanded(path)) {
         paths.add(path);

         for (Enumeration i = node.children(); i.hasMoreElements();) {
            getExpandedPaths((DefaultMutableTreeNode) i.nextElement(), paths);
         }
      }

   } // end getExpandedPaths(DefaultMutableTreeNode, LinkedList)

   /**
    * Builds a recursive map with "foldername", "filter" and "subfolders", where "subfolders" is a
    * list of the same maps. A folder A with one child B becomes {foldername:A, filter:…,
    * subfolders:[{foldername:B, …, subfolders:[]}]}.
    */
   private Element getFolderData(String folderId) throws MethodException {

      Element folder = new MapElem();

      folder.addChild("foldername", _conduit.callMethod(folderId, "getName"));
      folder.addChild("filter", _conduit.callMethod(folderId, "getFilter"));

      ListElem subFolders = new ListElem();

      for (ElementIterator i = _conduit.callMethod(folderId, "getFolders").iterator(); i.hasNext();) {
         subFolders.add(getFolderData(i.next().stringValue()));
      }

      folder.addChild("subfolders", subFolders);

      return folder;

   } // end getFolderData(String)

   /**
    * Recreates a described folder and its subtree under a parent. Only the top-level folder is
    * renamed on a clash, and its descendants keep their names.
    */
   private void setFolderData(String parentFolderId, Element folder, boolean isRootFolder) throws MethodException, AddObserverException {

      String folderName = folder.getChild("foldername").stringValue();

      if (isRootFolder) {
         java.util.List siblings = new java.util.LinkedList();
         Element siblingFolders = _conduit.callMethod(parentFolderId, "getFolders");

         for (ElementIterator i = siblingFolders.iterator(); i.hasNext();) {
            siblings.add(_conduit.callMethod(i.next().stringValue(), "getName").stringValue());
         }

         if (siblings.contains(folderName)) {
            // Pasting back into the original parent first applies the "CopyOfX" label with the
            // name as {0}. Numbering is then added if that name is also taken. In a different
            // parent, a clashing "Lab" becomes "Lab (2)".
            if (parentFolderId.equals(folder.getChild("originalparent").stringValue())) {
               folderName = MessageFormat.format(_labels.getString("CopyOfX"), folderName);
            }

            String baseName = folderName;

            for (int i = 2; siblings.contains(folderName); i++) {
               folderName = baseName + " (" + i + ")";
            }
         }
      }

      // The observer is registered, and addFolder called, while this thread holds sync. The notify
      // posted by the observer needs sync, so it cannot run until wait releases the lock, and the
      // report cannot be missed. The wait has no timeout, and an interrupt simply ends it.
      final Object sync = new Object();
      String newFolderID;

      // wait until the new folder has been reported before adding its subfolders
      synchronized (sync) {
         _conduit.addObserver(parentFolderId, "newFolder", new EventListener() {
            public void event(String f, String w, Element d) {

		_conduit.post(new Runnable(){
			public void run(){
					synchronized (sync) {
						sync.notifyAll();
					}
	            }
	        });
		// The observer removes itself after the first report, so each nested call registers its
		// own.
		_conduit.removeObserver(parentFolderId, "newFolder", this, new RemoveObserverAdapter());
            } // end event(String, String, Element)
         });

         // The new folder's id comes from addFolder's result, and the source folder's filter
         // element is passed through unchanged.
         newFolderID = _conduit.callMethod(parentFolderId, "addFolder", (new ListElem()).add(folderName).add(folder.getChild("filter"))).stringValue();

         try {
            sync.wait();
         }
         catch (InterruptedException exception) {}
      }

      // Children are added only after the server has reported their parent, using the new parent
      // id and keeping their names.
      for (ElementIterator i = folder.getChild("subfolders").iterator(); i.hasNext();) {
         setFolderData(newFolderID, i.next(), false);
      }

      // Only the top-level folder of a paste is selected and broadcast, not each nested folder.
      if (isRootFolder) {
         updateSelection(newFolderID);
         _timer.restart();
      }

   } // end setFolderData(String, Element, boolean)

   /**
    * Broadcast delay in milliseconds for multiple selection.
    */
   private static final int BROADCAST_DELAY = 1100;
   /**
    * An 11-point sans-serif base font. The bold form marks devices that pass the filter, and the
    * italic form marks inaccessible folders.
    */
   private static final Font NORMAL_FONT = FontFactory.getInstance().getFont("SansSerif", Font.PLAIN, 11);
   private static final Font BOLD_FONT = FontFactory.getInstance().deriveFont(NORMAL_FONT, Font.BOLD);
   private static final Font ITALIC_FONT = FontFactory.getInstance().deriveFont(NORMAL_FONT, Font.ITALIC);

   /**
    * Drag cursors. They stay null if their images cannot be loaded.
    */
   private static Cursor MOVE_CURSOR;
   private static Cursor COPY_CURSOR;
   private static Cursor NODROP_CURSOR;

   /**
    * The single clipboard flavor used for folder data. It stays null if it cannot be created.
    */
   private static DataFlavor _objectFlavor;

   static {
      try {
         // The move and copy cursors use hotspot (9,9) in their images.
         MOVE_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(ImageLoader.getImage("/graphics/movecursor.gif"),
                        new Point(9, 9), "TreeMoveCursor");
         COPY_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(ImageLoader.getImage("/graphics/copycursor.gif"),
                        new Point(9, 9), "TreeCopyCursor");

         Point p;

         // The no-drop hotspot is (9,9) when the best cursor size has a height of 15 or less or a
         // width of 16 or less, and otherwise (16,15). A best size of 16x16 gives (9,9), and 32x32
         // gives (16,15).
         if ((Toolkit.getDefaultToolkit().getBestCursorSize(16, 16).getHeight() <= 15)
                        || (Toolkit.getDefaultToolkit().getBestCursorSize(16, 16).getWidth() <= 16)) {
            p = new Point(9, 9);
         }
         else {
            p = new Point(16, 15);
         }

         NODROP_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(ImageLoader.getImage("/graphics/nodropcursor.gif"),
                        p, "TreeNoDropCursor");
      }
      catch (IOException exception) {
         System.err.println("Error loading Tree image: " + exception.getMessage());
      }

      try {
         _objectFlavor = new DataFlavor(Class.forName("java.lang.Object"), "Object");
      }
      catch (Exception exception) {}
   }

   /**
    * Id of the per-user settings object. It is used to register and remove the deletion-preference
    * observer.
    */
   String _persistentData;
   /**
    * Current user id, or null when the user rule failed.
    */
   String _currentUser;
   /**
    * Hidden model root. Its children are the RootNode instances that initialize inserts.
    */
   DefaultMutableTreeNode _root = new DefaultMutableTreeNode("Root");
   OutputConduit _conduit;
   OutputConduit _treeConduit;
   Hashtable _params;
   /**
    * Receives every event the tree raises or forwards, and dispatches it to registered
    * MVEventListeners.
    */
   MVEventHandler _eventHandler = new MVEventHandler();
   Vector _listeners = new Vector(2, 2);
   /**
    * Id of the top folder returned by the GetFolders rule. The menus and the drag check compare
    * _selection against it.
    */
   String _rootFolder;
   Timer _timer;
   /**
    * Semicolon-joined names of the selected accessible nodes, and empty when nothing is selected.
    */
   String _selection = "";
   boolean _foldersEditable = false;
   boolean _deviceNamesEditable = false;
   /**
    * Whether deletion asks first. It is true until the stored preference says otherwise.
    */
   boolean _confirmDeletion = true;
   /**
    * Drag state: whether a drag is active, the folder under the pointer, whether dropping there is
    * allowed, and the dragged folder's parent.
    */
   boolean _dragging = false;
   RootNode _targetNode = null;
   boolean _acceptDrop;
   RootNode _parentNode;
   boolean _editFromMenu;
   /**
    * The menu most recently built for a right click or Shift+F10.
    */
   JPopupMenu contextMenu = new JPopupMenu();
// this will house all of the folders in the tree for the logged in user  
   Vector _accessibleFolders = new Vector(); 

   /**
    * Static, so an EVENT_OPEN seen by any Tree sets it for all of them.
    */
   static boolean _isNewFolderAdded = false;

}
