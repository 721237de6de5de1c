/*
 * Shows the security templates of the selected target devices in a four-column table and lets the
 * user add, edit, delete one or delete all of them. When `_authenticationFlag` is set,
 * `initialize` loads authentication templates first. It also fills the authorization cache through
 * `getAuthorizationName`, then builds `MiddlePanel`, which queries each target and fills
 * `_nameList` and `_valueMap`. After that it builds the button row. Remote data is only fetched
 * when `_singleSelection` is true. Deletions are handed to the conduit as Runnables that call the
 * `securityConfig` service once per device, report busy, status and error events, and finish with
 * `EVENT_NOTBUSY` and `EVENT_REFRESH_RESOURCES`.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This view allows you to create, edit and delete the
 * Security Templates (also called Security Policies).
 */
public class SecurityTemplateConfiguration extends AbstractSecuritySettings
{

    private static final long serialVersionUID = 1218929664189200923L;
    /**
     * Holds the last reply of `getSecurityTemplates`; `MiddlePanel` sets it to null before each
     * target's query so a failed call is not read as that target's data.
     */
    private Element _securityTemplateConfig;
    /**
     * Kept as fields, unlike the other buttons, so `rowSelected` can enable Edit and Delete once a
     * row is picked; `drawPanel` replaces both each time it runs.
     */
    private MVPButton _editBtn;
    private MVPButton _deleteBtn;
    /**
     * A single panel reused by every `drawPanel` call, which empties it before adding fresh
     * buttons so repeated builds do not stack duplicates.
     */
    private JPanel _buttonPanel = new JPanel();

    MiddlePanel _middlePanel;

    protected Element _authorizationMapToAuthenticationIdMap;
    protected Element _allAuthenticationTemplates;
    ListElem _groupAuthenticationNameList;
    /**
     * Names of the templates shown in the table, in row order; `MiddlePanel` appends to it, Delete
     * All is enabled only when it is non-empty, and the whole list is sent by
     * `deleteAllSecurityTemplates`.
     */
    ListElem _nameList;
    /**
     * Filled by `getAllAuthenticationTemplates` from the same reply as the reverse map below.
     */
    MapElem _authenticationNameInstanceMap;//has name as key and  instance id as values
    /**
     * `MiddlePanel` looks up each template's `authnId` here; an id with no entry leaves the
     * Authentication cell empty.
     */
    MapElem _instanceToAuthenticationNameMap;//has instanceId as the key and the name as the value
    /**
     * Cache keyed by authentication instance id, each value a map with nameList, nameToInstance,
     * instanceToName and groupsMap; it is created once with the object and `initialize` does not
     * reset it.
     */
    MapElem _instanceToNameAndGroupMap=new MapElem();
    

    /**
     * Only hands the conduit and table to the parent; nothing is loaded or drawn until
     * `initialize` runs.
     */
    public SecurityTemplateConfiguration(OutputConduit conduit, Hashtable<Object, Object> table)
    {
    	super(conduit, table);
    }

    @Override
    public void initialize()
    {
        super.initialize();
        // Without the flag, only a message label is shown and no remote call is made.
        if (_authenticationFlag){
        	// Fresh lists on every `initialize`, so rows from an earlier load are not added to the
        	// name list a second time.
        	_nameList = new ListElem();
        	_targetList = new ListElem();
        	this.createTargetList(_target);//selected targets only
        	// Has to run before `buildGUI`, because `MiddlePanel` reads
        	// `_instanceToAuthenticationNameMap`, which stays null on a first load until this
        	// method creates it.
        	getAllAuthenticationTemplates();//set all authentications templates globally conditionally
        	buildGUI();
        	CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
        	this.revalidate();
        	this.repaint();
        } else {
        	JPanel panel = new JPanel(new GridBagLayout());
        	panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        	panel.setBackground(Color.white);
        	GridBagConstraints c = new GridBagConstraints();
        	
        	// The NORTHWEST anchor with both weights at 1 lets the cell take all spare space while
        	// the label stays pinned to the top-left corner.
        	c.anchor = GridBagConstraints.NORTHWEST;
        	c.gridx = 0;
        	c.gridy = 0;
        	c.weightx = 1;
        	c.weighty = 1;
        	
            panel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), c);
            this.add(panel,  BorderLayout.NORTH);
            // The refresh is queued on the Swing event thread, since `initialize` can also be
            // reached from a conduit Runnable, as in the Delete All handler.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    revalidate();
                    repaint();
                }

            });
        }
    }

    protected void buildGUI() {
			// Removing every child first means a repeated build replaces the old table and buttons
			// instead of adding a second set.
			this.removeAll();
			this.setLayout(new BorderLayout());
			this.setBackground(Color.WHITE);
			
			// Constructing `MiddlePanel` performs the remote template queries right away, on
			// whatever thread called `buildGUI`.
			_middlePanel = new MiddlePanel();
			_middlePanel.setPreferredSize(new Dimension(400, 200));
			this.add(_middlePanel, BorderLayout.NORTH);
			// Added after `_middlePanel` is built so `drawPanel` sees the filled `_nameList` when
			// it decides whether Delete All is enabled.
			this.add(drawPanel(new ListElem()), BorderLayout.SOUTH);
			this.revalidate();
			this.repaint();
	}

    @Override
	public JPanel drawPanel(ListElem apselect) {
		_buttonPanel.removeAll();
		_buttonPanel.setBackground(Color.WHITE);
		
		_buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		
		// Starts disabled; `rowSelected` enables it only for a single selection.
		_deleteBtn = new MVPButton("Delete");
		_deleteBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
            	deleteSecurityTemplate();
            }
        });
		_deleteBtn.setEnabled(false);
		_buttonPanel.add(_deleteBtn);
		
		final MVPButton deleteAllBtn = new MVPButton("DeleteAll");
		deleteAllBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                deleteAllSecurityTemplates();
            }
        });
		// For example, three listed templates under a single selection enable it, while an empty
		// table leaves it disabled.
		deleteAllBtn.setEnabled(_nameList.getNumChildren() > 0 && _singleSelection);
		_buttonPanel.add(deleteAllBtn);
		
		final MVPButton addBtn = new MVPButton("Add");
		addBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
            	createNewSecurityTemplate();
            }
        });
		// Add is always enabled; the create dialog receives `_singleSelection` itself.
		_buttonPanel.add(addBtn);
		
		_editBtn = new MVPButton("Edit");
		_editBtn.setEnabled(false);
		_editBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
            	editSecurityTemplate();
            }
        });
		_buttonPanel.add(_editBtn);		
		
		_buttonPanel.repaint();
		_buttonPanel.revalidate();
		
		return _buttonPanel;
	}
    
    private void deleteSecurityTemplate()
    {
        // Nothing is changed unless the user answers Yes in this warning dialog.
        int confirm = JOptionPane.showConfirmDialog(this, 
                                                    _labels.getString("SecurityDeleteMessage"), _labels
                                                        .getString("ConfirmDelete"),
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.WARNING_MESSAGE);
        
        if (confirm == JOptionPane.YES_OPTION)
        {
            // Table rows in `_valueMap` are built as name, target, template, so child 2 is the
            // template map whose name is deleted; without it only an error message is raised.
            if (_selectedValue != null && _selectedValue.hasChild(2))
            {
                // The remote calls run inside a Runnable passed to the conduit rather than in this
                // listener.
                _conduit.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // `EVENT_BUSY` here is matched by `EVENT_NOTBUSY` after the loop, which
                        // also asks for a resource refresh.
                        eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
                        eventOccurred(this, new String(VisualProxy._labels.getString("DeletingSecurityTemplate")),
                                      MVEventListener.EVENT_STATUSMESSAGE);
                        ListElem targets = new ListElem();//devices
                        // `_target` is split on semicolons, so for example "devA;devB" gives two
                        // devices and each gets its own delete call.
                        StringTokenizer st = new StringTokenizer(_target, ";");
                        while (st.hasMoreTokens()) {
                        	targets.add(new StringElem(st.nextToken()));
                        }
                        Enumeration<?> en = targets.getChildren();
                        Element result = new MapElem();
                        // The name is read once and the same template name is deleted from every
                        // device.
                        StringElem templateName = (StringElem) _selectedValue.getChild(2).getChild("name");
                        while (en.hasMoreElements()) {
                            // Delete the selected template on each target device
                            String target = ((Element) en.nextElement()).stringValue();
                            // The device name is used only in messages and stays empty when
                            // `getName` fails.
                            String deviceName = "";
                            try {
							    deviceName = _conduit.callMethod(target, "getName", new ListElem()).stringValue();
							} catch (Exception e1) {
								// the device name stays empty
							}
                        	// Reset for each device so a failed call does not report the previous
                        	// device's reply again.
                        	result = new MapElem();
                        	try  {
        						//one template at a time
        						result = _conduit.callMethod("securityConfig", "deleteSecurityTemplate",
                                        new ListElem().add(new StringElem(target))
                                        .add(templateName));
        					} catch (MethodException e)	{
								String msg = VisualProxy._labels.getString("ErrorDeletingSecurityTemplate") + ":" + deviceName;
								eventOccurred(this, new String(msg), MVEventListener.EVENT_ERRORMESSAGE);
								e.printStackTrace();
							} catch (Exception e) {
								String msg = VisualProxy._labels.getString("ErrorDeletingSecurityTemplate") + ":" + deviceName;
								eventOccurred(this, new String(msg), MVEventListener.EVENT_ERRORMESSAGE);
								e.printStackTrace();
							}
                    		// The reply's data list carries an integer status at index 0; 0 gives
                    		// a success message naming the device, any other value goes to
                    		// `throwMessage`, and a reply without it gives no message.
                    		if (result.hasChild("data") && result.getChild("data").hasChild(0)) {
                                int returnValue = result.getChild("data").getChild(0).intValue();
                                if (returnValue == 0) {
                                    eventOccurred(this, new String(VisualProxy._labels.getString("SecurityTemplateDeletedSuccessfully") +
                                    		":" + deviceName), MVEventListener.EVENT_STATUSMESSAGE);
                                } else {
                                	throwMessage(returnValue, deviceName);
                                }
                    		}
                        }
                        eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
                        eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
                    }
                });
            }
            else
            {
                eventOccurred(this, new String(_labels.getString("ErrorDeletingSecurityTemplate")),
                              MVEventListener.EVENT_ERRORMESSAGE);
            }
        }
    }
    
    private void deleteAllSecurityTemplates()
    {
        int confirm = JOptionPane.showConfirmDialog(this, 
                                                    _labels.getString("SecurityDeleteAllMessage"), _labels
                                                        .getString("ConfirmDelete"),
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.WARNING_MESSAGE);
        
        if (confirm == JOptionPane.YES_OPTION)
        {
            // With no listed templates, an error is shown and the busy state and refresh events
            // are sent at once.
            if (_nameList != null && _nameList.getNumChildren() > 0)
            {
                _conduit.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
                        eventOccurred(this, new String(VisualProxy._labels.getString("DeletingSecurityTemplate")),
                                      MVEventListener.EVENT_STATUSMESSAGE);
                        Element result = new MapElem();
                        ListElem targets = new ListElem();
                        // This refers to `_nameList` itself, so the very list shown in the table
                        // is sent to each device.
                        ListElem sts = _nameList;
                        StringTokenizer st = new StringTokenizer(_target, ";");
                        while (st.hasMoreTokens()) {
                        	targets.add(new StringElem(st.nextToken()));
                        }
                        Enumeration<?> en = targets.getChildren();
                        while (en.hasMoreElements()) {
                            // Delete all listed templates on each target device
                            String target = ((Element) en.nextElement()).stringValue();
                            String deviceName = "";
                            try {
                            	deviceName = _conduit.callMethod(target, "getName", new ListElem()).stringValue();
                            } catch (Exception e) {
                            	// the device name stays empty
                            }
                        	try  {
        						// One call per device carries the whole name list; the reply is
        						// read as a map keyed by template name.
        						result = _conduit.callMethod("securityConfig", "deleteAllSecurityTemplates",
        								new ListElem().add(new StringElem(target)).add(sts));
        					} catch (MethodException e)	{
								String msg = VisualProxy._labels.getString("ErrorDeletingSecurityTemplate") + ":" + deviceName;
								eventOccurred(this, new String(msg), MVEventListener.EVENT_ERRORMESSAGE);
								e.printStackTrace();
							} catch (Exception e) {
								String msg = VisualProxy._labels.getString("ErrorDeletingSecurityTemplate") + ":" + deviceName;
								eventOccurred(this, new String(msg), MVEventListener.EVENT_ERRORMESSAGE);
								e.printStackTrace();
							}
                        	try  {
	                        	// Each requested name is looked up in the reply and its entry
	                        	// removed after reading; for example, names a and b with statuses
	                        	// 0 and 3 give a success message for a and `throwMessage(3, "b")`.
	                        	for (int i = 0; i < sts.getNumChildren(); i ++) {
	                        		String name = sts.getChild(i).stringValue();
		                            if (result.hasChild(name)) {
		                            	Element elem = result.removeChild(name);
		                                if (elem.hasChild("data") && elem.getChild("data").hasChild(0)) {
		                                    int returnValue = elem.getChild("data").getChild(0).intValue();
		                                    if (returnValue == 0) {
		                                        eventOccurred(this, new String(VisualProxy._labels.getString("SecurityTemplateDeletedSuccessfully") +
		                                        		":" + name), MVEventListener.EVENT_STATUSMESSAGE);
		                                    } else {
		                                    	// Here the message carries the template name rather
		                                    	// than the device name.
		                                    	throwMessage(returnValue, name);
		                                    }
		                                }
		                            }
	                        	}
                        	} catch (NoSuchElementException e1) {
        						String msg = VisualProxy._labels.getString("SecurityTemplateDeletedSuccessfully");
                                eventOccurred(this, new String(msg), MVEventListener.EVENT_STATUSMESSAGE);
                                initialize();
        					} catch (Exception e) {
        						String msg = VisualProxy._labels.getString("ErrorDeletingSecurityTemplate") + ":" + deviceName;
								eventOccurred(this, new String(msg), MVEventListener.EVENT_ERRORMESSAGE);
								eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
        					}
                        }
                        eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
                        eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
                    }
                });
            }
            else
            {
                eventOccurred(this, new String(_labels.getString("ErrorDeletingSecurityTemplate")),
                              MVEventListener.EVENT_ERRORMESSAGE);
                eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
                eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
            }
        }
    }
    
    private void createNewSecurityTemplate()
    {
    	// The dialog is modal, so `setVisible(true)` blocks until it is closed; 350 by 450 is its
    	// fixed size.
    	CreateSecurityTemplate createDialog = new CreateSecurityTemplate(_frame, _conduit, 
    			this, new Dimension(350, 450), _target, _singleSelection);
    	createDialog.setModal(true);
    	createDialog.setResizable(false);
    	createDialog.setVisible(true);
    }

    private void editSecurityTemplate()
    {
    	// Editing uses the constructor that takes the selected row instead of the selection flag.
    	CreateSecurityTemplate editDialog = new CreateSecurityTemplate(_frame, _conduit, 
    			this, new Dimension(350, 450), _target, _selectedValue);
    	editDialog.setModal(true);
    	// Disabled before the dialog opens, so Edit stays off after it closes until a row is
    	// selected again.
    	_editBtn.setEnabled(false);
    	editDialog.setResizable(false);
       	editDialog.setVisible(true);
    }
    
    @Override
    public void rowSelected()
    {
        // Both buttons follow the selection flag, so a multiple selection keeps Edit and Delete
        // disabled.
        _editBtn.setEnabled(_singleSelection);
        _deleteBtn.setEnabled(_singleSelection);
    }
    
    /**
     * Inner class, so its constructor reads and fills the outer view's fields; all loading happens
     * when it is constructed.
     */
    public  class MiddlePanel extends JPanel
    {

    	private static final long serialVersionUID = -5729840342804923928L;

    	public MiddlePanel()
        {
        	setLayout(new BorderLayout());
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createTitledBorder(VisualProxy._labels.getString("SecurityTemplates")));
            
            // The heading order matches the four values appended for each template below.
            String colNames[] = { VisualProxy._labels.getString("SecurityTemplateName"),
	            		VisualProxy._labels.getString("AuthenticationSetup"),
	            		VisualProxy._labels.getString("AuthorizationSetup"),
	            		VisualProxy._labels.getString("GroupAuthorizationSelection"),
            };
            
            int numRows = 0;
            // Must equal the four values added per template, since the flat list of cells is cut
            // into rows by this count.
            int numColumns = 4;
        	try {
            	Enumeration<?> en = _targetList.getChildren();
                Vector<String> v = new Vector<String>();
                // Rebuilt on each construction, keyed by row index as a string, "0", "1" and so
                // on.
                _valueMap = new MapElem();
                Object data[][] = null;
                if (_singleSelection) {
                	while (en.hasMoreElements()) {
                		String target = ((Element) en.nextElement()).stringValue();
                		_securityTemplateConfig = null;
                		try {
							_securityTemplateConfig = _conduit.callMethod("securityConfig", "getSecurityTemplates", new ListElem().add(new StringElem(target)));
                		} catch (MethodException e)	{
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
                		// A target that gave null, `NullElem` or a reply without data adds no
                		// rows.
                		if (_securityTemplateConfig != null && !(_securityTemplateConfig instanceof NullElem) && _securityTemplateConfig.hasChild("data")){
	                		ListElem sts = new ListElem();    
	                		try {
	                			// The template list sits at index 1 of data; when it is missing
	                			// the empty list stays and no rows are added.
	                			if (_securityTemplateConfig.getChild("data").hasChild(1))
	                				sts = (ListElem)_securityTemplateConfig.getChild("data").getChild(1);
	                			if (sts.getNumChildren() > 0) {
									for (int i = 0; i < sts.getNumChildren(); i ++) {
										Element st = sts.getChild(i);
										v.addElement(st.getChild("name").stringValue());
										// Authentication column: the `authnId` mapped to its name,
										// or empty when there is no id or the id is unknown.
										v.addElement(st.hasChild("authnId")? 
												(_instanceToAuthenticationNameMap.hasChild(st.getChild("authnId").stringValue())? 
														_instanceToAuthenticationNameMap.getChild(st.getChild("authnId").stringValue()).stringValue() : "") : "");
	                                  	// With an `authzId`, `getAuthorizationName` returns a map
	                                  	// with the template name and its groups by group number;
	                                  	// without one the cells are "None" and empty.
	                                  	if (st.hasChild("authzId")) {
	                                  		MapElem groups = (MapElem)getAuthorizationName(st.getChild("authzId").intValue());
	                                  		v.addElement(groups.hasChild("name") ? groups.getChild("name").stringValue() : VisualProxy._labels.getString("None"));
	                                  		st = sts.getChild(i);
	                                  		String grouplist = "";
	                                  		// Selected groups are joined by commas in list order;
	                                  		// for example, group numbers 2 and 5 with groups {2:
	                                  		// Ops, 5: Admins} give "Ops,Admins".
	                                  		if (st.hasChild("selectedGroups") && st.getChild("selectedGroups").getNumChildren() > 0) {
	                                  			ListElem slist = (ListElem)st.getChild("selectedGroups");
	                                  			if (groups.hasChild("groups")){ 
			                               			for (int j = 0; j < slist.getNumChildren(); j ++) {
			                               				grouplist += groups.getChild("groups").getChild(slist.getChild(j).getChild("groupNumber").stringValue()).stringValue();
			                               				if (j < slist.getNumChildren() - 1) grouplist += ",";
			                               			}
			                               		}
	                                  		}
	                               			v.addElement(grouplist);
	                                  	} else {
	                                  		v.addElement(VisualProxy._labels.getString("None"));
	                                  		v.addElement("");
	                                  	}
	                                  	// Row order here is the same as in `_valueMap` and in the
	                                  	// table.
	                                  	_nameList.add(st.getChild("name"));
	                                  	// Each row stores name, target and the template element,
	                                  	// which the Delete and Edit handlers read from the
	                                  	// selection.
	                                  	_valueMap.add(String.valueOf(numRows),
	                                  			new ListElem().add(st.getChild("name").stringValue()).
	                                  			add(target).add(st));
	                                  	numRows ++;
			                    	}
								}
	                		} catch (Exception e) {
							    e.printStackTrace();
							}
                		}
                	}
                }
		        // The flat cell list is cut into rows of four; for example, 8 strings give 2 rows,
		        // indexes 0–3 and 4–7, and integer division drops any partial row.
		        if (v.size() > 0) {
		        	String[] rowsArray = new String[v.size()];
		        	v.toArray(rowsArray);
		        	data = new Object[rowsArray.length / numColumns][numColumns];
		    		int intCounter = 0;
		    		for (int h = 0; h < (rowsArray.length / numColumns); h ++) {
		    			for (int j = 0; j < numColumns; j ++) {
		    				data[h][j] = rowsArray[intCounter++];
		    			}
		    		}
		        	paintTable(data, colNames);
		        } else paintTable(data, colNames);
		    } catch (Exception e) {
				e.printStackTrace();
			}
		    // The table built by `paintTable` is placed in a scroll pane in the panel's centre.
		    add(new JScrollPane(table), BorderLayout.CENTER);
        }
    }
    
    // Caches the authorization templates of the given instance and returns its name and groups
    private Element getAuthorizationName(int id) {
    	// Only queried under a single selection; otherwise an empty map is returned.
    	if (_singleSelection) {
    		try {
    			
    			// The call sends the target and the instance id; index 1 of the reply's data is
    			// expected to hold the list of authorization templates.
    			Element results =  _conduit.callMethod("securityConfig", "getAllAuthorizationTemplates",
	    				new ListElem().add(_target).add(new IntegerElem(id)));
                ListElem sts = (ListElem)results.getChild("data");
                // A `NullElem` at index 1 means no templates, so the method falls through to the
                // empty map.
                if (sts.hasChild(1) && sts.getChild(1)instanceof ListElem){//expect ListElem rather than NullElem
                	ListElem nl = new ListElem();
                	MapElem nm = new MapElem();
                	MapElem im = new MapElem();
                	MapElem im2 = new MapElem();
	                MapElem groupMap = new MapElem();
	                ListElem stsList =  (ListElem)sts.getChild(1);
	               
		                 // For each template, builds the name list, name-to-instance and
		                 // instance-to-name maps, and group maps in both directions; an entry that
		                 // throws is printed and skipped.
		                 for (int i = 0; i < stsList.getNumChildren(); i ++) {
                         	try {
	                              if (stsList.getChild(i).hasChild("name"))
	                            	  nl.add(stsList.getChild(i).getChild("name"));
	                              if (stsList.getChild(i).hasChild("name") && stsList.getChild(i).hasChild("instanceId")) {
	                            	  im.addChild(stsList.getChild(i).getChild("name").stringValue(), stsList.getChild(i).getChild("instanceId"));
	                          		  im2.addChild(stsList.getChild(i).getChild("instanceId").stringValue(), stsList.getChild(i).getChild("name"));
	                              }
	                              if (stsList.getChild(i).hasChild("groups") ) {
	                            	  ListElem groupsList = (ListElem) stsList.getChild(i).getChild("groups");
	                            	  MapElem groupsNameNumberMap = new MapElem();
	                            	  MapElem groupsNumberNameMap = new MapElem();
	                            	  MapElem all = new MapElem();
	                            	  for ( int j = 0; j < groupsList.getNumChildren(); j++ ) {
	                            		  // Groups without a name use their `groupFriendlyName`
	                            		  // instead.
	                            		  if(groupsList.getChild(j).hasChild("name")) {
	                            			  groupsNameNumberMap.addChild(groupsList.getChild(j).getChild("groupNumber").stringValue(), groupsList.getChild(j).getChild("name"));
	                            			  groupsNumberNameMap.addChild(groupsList.getChild(j).getChild("name").stringValue(), groupsList.getChild(j).getChild("groupNumber"));
	                            		  } else {
	                            			  groupsNameNumberMap.addChild(groupsList.getChild(j).getChild("groupNumber").stringValue(), groupsList.getChild(j).getChild("groupFriendlyName"));
	                            			  groupsNumberNameMap.addChild(groupsList.getChild(j).getChild("groupFriendlyName").stringValue(), groupsList.getChild(j).getChild("groupNumber"));
	                            		  }
	                            	  }
	                            	  all.addChild(new String("groupNumberToName"), groupsNameNumberMap);
	                            	  all.addChild(new String("nameTogroupNumber"), groupsNumberNameMap);
	                            	  groupMap.addChild(stsList.getChild(i).getChild("name").stringValue(), all);
	                            	  
		                          }
                         	} catch (Exception e) {
       						    e.printStackTrace();
       						}
                         }
		                 nm.addChild("nameList", nl);
		                 nm.addChild("nameToInstance", im);
		                 nm.addChild("instanceToName", im2);
		                 nm.addChild("groupsMap", groupMap);
		                 // Stored under the id on every call, while the value returned below is
		                 // worked out again from the same reply.
		                 _instanceToNameAndGroupMap.addChild(id, nm);
		                 ListElem isList = (ListElem)sts.getChild(1);
                         // Scans for the template whose `instanceId` equals `id`; for example, id
                         // 7 with name Zone and group 1 named Ops returns {name: Zone, groups:
                         // {"1": Ops}}.
                         for (int i = 0; i < isList.getNumChildren(); i ++) {
                        	MapElem groups = new MapElem();
                        	if (isList.getChild(i).hasChild("instanceId") && isList.getChild(i).getChild("instanceId").intValue() == id) {
	                            if (isList.getChild(i).hasChild("name"))
	                            	groups.addChild("name", isList.getChild(i).getChild("name"));
	                            else
	                            	groups.addChild("name", new StringElem(_labels.getString("None")));
	                            if (isList.getChild(i).hasChild("groups")) {
	                            	ListElem gs = (ListElem)isList.getChild(i).getChild("groups");
	                            	MapElem temp = new MapElem();
	                            	for (int j = 0; j < gs.getNumChildren(); j ++) {
	                            		if (gs.getChild(j).hasChild("name"))
	                            			temp.addChild(gs.getChild(j).getChild("groupNumber").stringValue(), gs.getChild(j).getChild("name"));
	                            		else temp.addChild(gs.getChild(j).getChild("groupNumber").stringValue(), gs.getChild(j).getChild("groupFriendlyName"));
	                            	}
                            		groups.addChild("groups", temp);
                            		return groups;
	                            } 
		                     	// A match without groups gets an empty list under "groups"; no
		                     	// match at all ends in the empty map at the end.
		                     	groups.addChild("groups", new ListElem());
		                     	return groups;
                        	}
                         }
                }
                
    		} catch (Exception e) {
                e.printStackTrace();
            }
    	}
	return new MapElem();
    }
    
    
    private void getAllAuthenticationTemplates() {
    	// All four fields are reset first, so a multiple selection or a failed call leaves them
    	// empty rather than holding an earlier device's data.
    	_allAuthenticationTemplates = new ListElem();
    	this._groupAuthenticationNameList = new ListElem();
    	this._authenticationNameInstanceMap = new MapElem();
    	this._instanceToAuthenticationNameMap = new MapElem();
    	if (_singleSelection) {
    		try {
                // Index 1 of the reply's data is cast to a list; if the reply lacks it, the
                // exception is printed and the fields stay as filled so far.
                _allAuthenticationTemplates =  (ListElem)_conduit.callMethod("securityConfig", "getAllAuthenticationTemplates",
                		new ListElem().add(_target)).getChild("data").getChild(1);
                // Each template adds its name and both id maps, then one more remote call through
                // `getAuthorizationName` fills the cache; three templates mean four calls in all.
                for (int i = 0; i < _allAuthenticationTemplates.getNumChildren(); i ++) {
                	_groupAuthenticationNameList.add(_allAuthenticationTemplates.getChild(i).getChild("name"));
                	_authenticationNameInstanceMap.addChild(_allAuthenticationTemplates.getChild(i).getChild("name").stringValue(), 
                			_allAuthenticationTemplates.getChild(i).getChild("instanceId"));
                	_instanceToAuthenticationNameMap.addChild(_allAuthenticationTemplates.getChild(i).getChild("instanceId").stringValue(), 
                			_allAuthenticationTemplates.getChild(i).getChild("name"));
                	getAuthorizationName(_allAuthenticationTemplates.getChild(i).getChild("instanceId").intValue());
                	
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    	}
    }

	/**
	 * Left empty; changes in this view go through the Add, Edit, Delete and Delete All handlers.
	 */
	@Override
	protected void applyAction() {
	} 
}
