/*
 * Swing panel that lists the internal user accounts of the current target and lets the user add,
 * edit, delete, delete all, set up groups and change the account authentication settings (email
 * required, which credentials are needed). initialize must run first: it resets the target and
 * name lists, reads the group and settings data, then builds the GUI, because the table build and
 * the button states depend on those values. Remote work goes through _conduit.callMethod on
 * "securityConfig". Apply and the two delete actions post Runnables to the conduit and report
 * progress with eventOccurred busy, status, error and refresh events. The fields
 * requireEmailAddresses and userInput hold the last settings read, and undo restores the controls
 * from them.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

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
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class InternalAccountsManagement extends AbstractSecuritySettings
{	

	private static final long serialVersionUID = 1218929664189200923L;
	/**
	 * Reply of getInternalAccount for the target MiddlePanel is processing; it is reset to null
	 * for each target so a failed call is not mistaken for the previous target's data.
	 */
	private Element _internalAccountConfig;
	/**
	 * Holds the "data" child of getInternalAccountAuthentication; child 1, child 0 of it is the
	 * settings map that carries "groups", "requireEmailAddresses" and "userInput". It stays an
	 * empty list when not in single selection.
	 */
	private Element _internalAccountGroup;
	private MVPButton _editBtn;
	protected MVPButton _deleteBtn;
	MiddlePanel _middlePanel;
	/**
	 * Shared by every drawPanel call, which clears it first so rebuilding does not stack duplicate
	 * buttons.
	 */
	JPanel buttonPanel = new JPanel();
	/**
	 * Username elements of every account shown, gathered by MiddlePanel across targets; the whole
	 * list is sent to deleteAllAccount, and its size decides whether DeleteAll is enabled.
	 */
	ListElem _nameList;
	MVPButton applyBtn;
	MVPCheckBox _emailRequireCheck;
	MVPComboBox _groupAuthorizationCombo;
	/**
	 * Last values read from the device: requireEmailAddresses non-zero checks the email box, and
	 * userInput 0 selects the user-ID-and-password item while any other value selects user ID
	 * only.
	 */
	int requireEmailAddresses = 0;
	int requirePasswords = 0;
	int userInput = 0;
	ListElem _groupList;
	MVPButton undoButton;
	/**
	 * Resolved once; besides filling the combo, createAuthenticationSettings compares the
	 * selection with userIDPassword to choose userInput 0 or 1.
	 */
	String userIDPassword=_labels.getString("UserIdPassword");
	String userID=_labels.getString("UserID");
	
	protected MVPButton _groupButton;
    /**
     * Map from groupNumber string to group name element, filled by readInternalAccountGroup and
     * used by MiddlePanel to turn an account's selected group numbers into names.
     */
    protected MapElem _groupNumberToFriendlyNameMap;
    /**
     * Reverse map from group name string to groupNumber element, filled in the same loop.
     */
    MapElem _friendlyNameTogroupNumberMap;
    Object _sync = new Object();
    
	public InternalAccountsManagement( OutputConduit conduit, Hashtable<Object,Object> profiles )
	{
		super(conduit,profiles);
	}
	
	public void initialize()
	{
		super.initialize();
		// Only with _authenticationFlag set is the account view built; otherwise a single message
		// label is shown instead.
		if (_authenticationFlag)
		{
			// Order matters: _nameList must be fresh before buildGUI because MiddlePanel appends
			// to it, and readInternalAccountGroup must run before buildGUI so the group-name map
			// and settings fields are ready for the table and controls.
			_nameList = new ListElem();
			// MiddlePanel enumerates _targetList, so it is reset here before
			// createTargetList(_target).
			_targetList = new ListElem();
			createTargetList(_target);
			readInternalAccountGroup();
			buildGUI();
			CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
			revalidate();
			repaint();
		}
		else
		{
			JPanel temp = new JPanel(new GridBagLayout());
			temp.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			temp.setBackground(Color.white);
			
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = c.NORTHWEST;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			
			temp.add(new MVPLabel("OneorMoreUnauthenticatedDevices"),c);
			add(temp, BorderLayout.NORTH);
			// Revalidate and repaint are deferred to the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					revalidate();
					repaint();
				}
			});
		}
	}
	
	protected void buildGUI()
	{
		// Clears earlier content so a repeat call, such as the one made from deleteAllAcounts,
		// replaces the view instead of adding to it.
		removeAll();
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		// MiddlePanel performs the remote account fetch and fills _nameList in its constructor, so
		// it is created before drawPanel reads the list size.
		_middlePanel = new MiddlePanel();
		_middlePanel.setPreferredSize(new Dimension(400,300));
		add(_middlePanel, BorderLayout.NORTH);
		add(drawPanel(new ListElem()), BorderLayout.CENTER);
		add(drawActionPanel(new ListElem()), BorderLayout.SOUTH);
		revalidate();
		repaint();
	}

	public JPanel drawPanel( ListElem groups )
	{
		
		buttonPanel.removeAll();
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,15));
		buttonPanel.setBackground(Color.white);
		// Delete and Edit start disabled; rowSelected enables them once a row is picked.
		_deleteBtn = new MVPButton("Delete");
	
		_deleteBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ev )
			{
				deleteAccount();
			}
		});
		_deleteBtn.setEnabled(false);
		buttonPanel.add(_deleteBtn);
		MVPButton dallbtn = new MVPButton("DeleteAll");
		dallbtn.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ev )
			{
				deleteAllAcounts();
			}
		});
		// DeleteAll needs at least one listed account and a single selected target; e.g. three
		// accounts in multi-selection still leave it disabled.
		dallbtn.setEnabled(_nameList.getNumChildren()>0 && _singleSelection);
		buttonPanel.add(dallbtn);
		MVPButton addbtn = new MVPButton("Add");
		
		addbtn.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ev )
			{
				createNewInternalAccount();
			}
		});
		buttonPanel.add(addbtn);
		_editBtn = new MVPButton("Edit");
		_editBtn.setEnabled( false );
		_editBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ev )
			{
				editInternalAccount();
			}
		});
		buttonPanel.add(_editBtn);
		buttonPanel.repaint();
		buttonPanel.revalidate();
		return buttonPanel;
		
	}

	public JPanel drawActionPanel( ListElem securityGroups )
	{
		// A new local panel, separate from the buttonPanel field used by drawPanel.
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		buttonPanel.setBackground(Color.WHITE);
		GridBagConstraints c = new GridBagConstraints();
		MVPButton setupBtn = new MVPButton("SetupGroups");
		// Settings are only read for a single target, so the group and settings controls stay
		// disabled otherwise.
		if(!_singleSelection)
			setupBtn.setEnabled(false);
		setupBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ev )
			{
				setupGroups();
			}
		});	
		c.anchor = c.NORTHEAST;
		c.gridy = 0;
		c.weightx = 1.0;
		c.insets = new Insets(5,2,5,20);
		buttonPanel.add(setupBtn,c);
		JPanel pnl = new JPanel();
		pnl.setBackground(Color.WHITE);
		pnl.setLayout(new GridBagLayout());
		pnl.setBorder(BorderFactory.createTitledBorder(_labels.getString("InternalAccountSettings")));
		pnl.setBackground(Color.white);
		_emailRequireCheck = new MVPCheckBox("RequireEmail");
		_emailRequireCheck.setBackground(Color.white);
		if(!_singleSelection)
			_emailRequireCheck.setEnabled(false);
		// The initial control states mirror the values read by readInternalAccountGroup.
		_emailRequireCheck.setSelected(requireEmailAddresses!=0);
		// Any change to the box or the combo enables Apply and Undo; nothing compares against the
		// stored values, so changing back still leaves both enabled until Undo or Apply.
		_emailRequireCheck.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				validateComboBoxes();
				
			}
		});
			 
		c.anchor = c.NORTHWEST;
		c.gridx = 0;
		c.gridy = 1;
		pnl.add(_emailRequireCheck,c);
		
		MVPLabel authenticationLabel = new MVPLabel("RequiredUserCredentials");
		c.gridx = 0;
		c.gridy = 2;
		c.insets = new Insets(5,2,5,2);
		pnl.add(authenticationLabel,c);
		SortedComboBoxModel _model = new SortedComboBoxModel();
		_model.addItem(userIDPassword);
		_model.addItem(userID);
		_groupAuthorizationCombo = new MVPComboBox(_model);
		if(!_singleSelection)
			_groupAuthorizationCombo.setEnabled(false);
		_groupAuthorizationCombo.setBackground(Color.LIGHT_GRAY);
		// userInput 0 maps to userIDPassword, any other value to userID.
		_groupAuthorizationCombo.setSelectedItem(userInput==0?userIDPassword:userID);
		_groupAuthorizationCombo.addActionListener(new ActionListener(){
			public void actionPerformed( ActionEvent ev )
			{
				validateComboBoxes();
			}
		});
		c.anchor = c.NORTHWEST;
		c.gridx = 1;
		c.gridy = 2;
		c.insets = new Insets(5,2,5,2);
		pnl.add(_groupAuthorizationCombo,c);
		// Undo and Apply stay disabled until validateComboBoxes enables them.
		undoButton = new MVPButton("Undo");
		undoButton.setEnabled(false);
		undoButton.addActionListener(new ActionListener(){
			public void actionPerformed( ActionEvent ev )
			{
				undo();
			}
		});
		c.anchor = c.NORTHEAST;
		c.gridx = 2;
		c.gridy = 2;
		 
		c.weightx = 1.0;
		pnl.add(undoButton,c);
		applyBtn = new MVPButton("InternalApply");
		applyBtn.setEnabled(false);
		applyBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ev )
			{
				applyAuthenticationSettings();
			}
		});
		c.anchor = c.NORTHEAST;
		c.gridx = 3;
		c.gridy = 2;
				 
		c.weightx = 1.0;
	    pnl.add(applyBtn,c);
		// c still carries weightx 1.0 and the last insets; the settings panel goes in row 1, under
		// the SetupGroups button in row 0.
		c.anchor = c.CENTER;
		c.gridx = 0;
		c.gridy = 1;
		buttonPanel.add(pnl,c);
		buttonPanel.revalidate();
		buttonPanel.repaint();
		return buttonPanel;
		
	}
	
	/**
	 * Restores the controls from the stored fields. Setting the selections can fire the listeners
	 * that enable Apply and Undo, so both buttons are disabled afterwards, not before.
	 */
	private void undo(){
		
		_groupAuthorizationCombo.setSelectedItem(userInput==0?userIDPassword:userID);
		_emailRequireCheck.setSelected(requireEmailAddresses!=0);
		applyBtn.setEnabled(false);
		undoButton.setEnabled(false);
		 		 
	}
	
	
	private void validateComboBoxes()
	{
		applyBtn.setEnabled(true);
		undoButton.setEnabled(true);
	}
	
	/**
	 * Builds the settings map sent by applyAuthenticationSettings; e.g. userID selected with the
	 * box checked gives userInput 1 and requireEmailAddresses 1, plus the fixed name entry.
	 */
	private MapElem createAuthenticationSettings()
	{
		  MapElem groupAuthSettings = new MapElem();
		  if (_groupAuthorizationCombo.getSelectedItem().equals(userIDPassword))
	      {
	            groupAuthSettings.addChild("userInput", new IntegerElem(0));
	      }
	      else
	      {
	            groupAuthSettings.addChild("userInput", new IntegerElem(1));
	      }
		  groupAuthSettings.addChild("name", new StringElem("Internal_Accounts_Building_Block"));
		  groupAuthSettings.addChild("requireEmailAddresses",new IntegerElem(_emailRequireCheck.isSelected() ? 1 : 0));
		  return groupAuthSettings;
	}
	
	/**
	 * The stored requireEmailAddresses and userInput are not updated here, so a later Undo returns
	 * the controls to the values read at initialization.
	 */
	private void applyAuthenticationSettings()
	{
		// Runs on the conduit's queue rather than the calling thread; the busy event comes first
		// and not-busy last.
		_conduit.post( new Runnable()
		{
			public void run()
			{
				eventOccurred(this,new String(),MVEventListener.EVENT_BUSY);
				eventOccurred(this,new String(VisualProxy._labels.getString("Setup.ChangesApplying")),MVEventListener.EVENT_STATUSMESSAGE);
				Element groupResponse = new MapElem();
				// Stays empty if getName fails, since that exception is ignored, and messages then
				// end with a bare colon.
				String targetName = "";
					
				try
				{
					targetName = _conduit.callMethod(_target, "getName", new ListElem() ).stringValue();
				}
				catch(Exception e){}
				// On failure an error and not-busy are sent, and groupResponse remains the empty
				// map, so the response check below is skipped while refresh and not-busy still
				// follow.
				try
				{
					groupResponse = (_conduit.callMethod("securityConfig", "setInternalAccountGroups", 
							new ListElem()
	                        	.add(new StringElem(_target))
	                        		.add(createAuthenticationSettings())));
					
				}
				catch( Exception e )
		        {
		        	e.printStackTrace();
		        	eventOccurred( this, new String(VisualProxy._labels.getString("FailureApplyingChanges")), MVEventListener.EVENT_ERRORMESSAGE);
		        	eventOccurred(this,new String(),MVEventListener.EVENT_NOTBUSY);
		        }
				
				// A reply carries its result code as the first child of "data": 0 reports success
				// with the target name, and any other code goes to throwMessage.
				if( groupResponse.hasChild( "data" ) && groupResponse.getChild( "data" ).hasChild( 0 ) )
		        {
		            int responseCode = groupResponse.getChild( "data" ).getChild( 0 ).intValue();
	               	if( responseCode == 0 )
					{
					    eventOccurred( this, new String(VisualProxy._labels.getString("SuccessApplyingChanges") + ":" + targetName), MVEventListener.EVENT_STATUSMESSAGE);
					}
					else
					{	
						throwMessage(responseCode,targetName);
					}
		        }
				eventOccurred(this,new String(),MVEventListener.EVENT_REFRESH_RESOURCES);
				eventOccurred(this,new String(),MVEventListener.EVENT_NOTBUSY);
			}
		});
	}


	private void deleteAccount(){
		// The confirmation dialog runs on the calling thread, and only a YES posts the deletion
		// work.
		if(JOptionPane.showConfirmDialog(this,_labels.getString("SecurityDeleteMessage"),_labels.getString("ConfirmDelete"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION)	
		{
			// Child 2 of the selected row is the account map, following the [username, target,
			// account] layout MiddlePanel stores in _valueMap.
			if(_selectedValue!=null && _selectedValue.hasChild(2))
			{
				_conduit.post(new Runnable(){
				
				public void run(){
				eventOccurred(this,new String(),MVEventListener.EVENT_BUSY);
				eventOccurred(this,new String(VisualProxy._labels.getString("DeletingAccount")),MVEventListener.EVENT_STATUSMESSAGE);
				ListElem targets = new ListElem();
		        // _target may hold several ';'-separated targets; e.g. "a;b" gives two
		        // deleteAccount calls, each with the same username.
		        StringTokenizer st = new StringTokenizer(_target,";");
		        while(st.hasMoreTokens()){
		        	targets.add(new StringElem(st.nextToken()));
		        }
		        Enumeration poss = targets.getChildren();
		        Element response = new MapElem();
		        // The username is read once from the selected row and reused for every target.
		        StringElem _username = (StringElem)_selectedValue.getChild(2).getChild("username");
		        
				while(poss.hasMoreElements()){
				String target = ((Element)poss.nextElement()).stringValue();
				// Reset for each target so a failed call does not reread the previous target's
				// reply.
				response = new MapElem();
				
				String targetName = "";
				
				try
				{
					targetName = _conduit.callMethod(target, "getName", new ListElem() ).stringValue();
				}
				catch(Exception e){ }
				
				try
		        {
					
					response  = (_conduit.callMethod("securityConfig", "deleteAccount", 
															new ListElem()
		                                                  		.add(new StringElem(target))
		                                                  			.add(_username)));
					
				}
				catch(MethodException e)
				{
					eventOccurred( this, new String(VisualProxy._labels.getString("ErrorDeletingAccount") + ":" + targetName), MVEventListener.EVENT_ERRORMESSAGE);
					e.printStackTrace();
				}
				catch(Exception e)
				{
					eventOccurred( this, new String(VisualProxy._labels.getString("ErrorDeletingAccount") + ":" + targetName), MVEventListener.EVENT_ERRORMESSAGE);
					e.printStackTrace();
				}
				
				
				
				if( response.hasChild( "data" ) && response.getChild( "data" ).hasChild( 0 ) )
		        {
					int responseCode = response.getChild( "data" ).getChild( 0 ).intValue();
					if (responseCode==0)
					{
					 eventOccurred( this, new String(VisualProxy._labels.getString("AccountDeletedSuccessfully") + ":" + targetName), MVEventListener.EVENT_STATUSMESSAGE);
					}
					else
					{
						throwMessage(responseCode,targetName);
					}
		        }
				
				}
				// Not-busy is sent only after every target has been processed.
				eventOccurred(this,new String(),MVEventListener.EVENT_NOTBUSY);
				eventOccurred(this,new String(),MVEventListener.EVENT_REFRESH_RESOURCES);
			
			}
			});
			}
			else
				eventOccurred( this, new String(_labels.getString("ErrorDeletingAccount")), MVEventListener.EVENT_ERRORMESSAGE);
				
			
			
		}
	}
	
	private void deleteAllAcounts(){
		// BUSY is sent on the calling thread before the choice is checked, and NOTBUSY at the end
		// of this method right after posting, so neither waits for the posted deletion.
		int choice = JOptionPane.showConfirmDialog(this,_labels.getString("SecurityDeleteAllMessage"),_labels.getString("ConfirmDelete"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
		eventOccurred(this,new String(),MVEventListener.EVENT_BUSY);
		
		if(choice==JOptionPane.YES_OPTION)	
		{
			_conduit.post(new Runnable(){
				
			public void run(){
			
			// The list is rechecked inside the Runnable; if it is empty, nothing is sent and no
			// message appears.
			if(_nameList!=null && _nameList.getNumChildren()>0){
			eventOccurred(this,new String(VisualProxy._labels.getString("DeletingAccount")),MVEventListener.EVENT_STATUSMESSAGE);
			ListElem targets = new ListElem();
	        
	        StringTokenizer st = new StringTokenizer(_target,";");
	        
	        // This is the same list object as _nameList, so every target receives the full list of
	        // displayed usernames.
	        ListElem userNames = _nameList;
	        while(st.hasMoreTokens()){
	            targets.add(new StringElem(st.nextToken()));
	        }
	        Enumeration poss = targets.getChildren();
	        Element response = new MapElem();
	     
			while(poss.hasMoreElements()){
			String target = ((Element)poss.nextElement()).stringValue();
			String targetName = "";
				try
				{
					targetName = _conduit.callMethod( target, "getName", new ListElem() ).stringValue();
				}
				catch(Exception e){}
				
				try{
				response= (_conduit.callMethod( "securityConfig", "deleteAllAccount", 
						new ListElem().add(new StringElem(target)).add(userNames)));
			
				}
				catch(MethodException e){
					eventOccurred( this, new String(VisualProxy._labels.getString("ErrorDeletingAccount") + ":" + targetName), MVEventListener.EVENT_ERRORMESSAGE);
					e.printStackTrace();
				}
				catch(Exception e)
				{
					eventOccurred( this, new String(VisualProxy._labels.getString("ErrorDeletingAccount") + ":" + targetName), MVEventListener.EVENT_ERRORMESSAGE);
					e.printStackTrace();
				}
		       
				// The reply is a map keyed by username, each entry holding its own "data" result
				// code; each entry is removed as it is reported.
				try
				{
					for (int i = 0;i < userNames.getNumChildren(); i++)
					{
						
						String userName=userNames.getChild(i).stringValue();
						if(response.hasChild(userName))
						{
							Element nameResp = response.removeChild(userName);
							
							if( nameResp.hasChild( "data" ) && nameResp.getChild( "data" ).hasChild( 0 ) )
					        {
								int responseCode = nameResp.getChild( "data" ).getChild( 0 ).intValue();
								if (responseCode==0)
								{
								 eventOccurred( this, new String(VisualProxy._labels.getString("AccountDeletedSuccessfully") + ":" + userName), MVEventListener.EVENT_STATUSMESSAGE);
								}
								else
								{
									
									throwMessage(responseCode,userName);
								}
					        }
						}
						
					}
				}
				catch (NoSuchElementException e)
				{
					
					eventOccurred( this, new String(VisualProxy._labels.getString("AccountDeletedSuccessfully")), MVEventListener.EVENT_STATUSMESSAGE);
					initialize();	
				}
				catch (Exception e)
				{ 
			       eventOccurred( this, new String(VisualProxy._labels.getString("ErrorDeletingAccount") + ":" + targetName), MVEventListener.EVENT_ERRORMESSAGE);
				}
			
			}
			// Refresh is sent once after all targets.
			eventOccurred(this,new String(),MVEventListener.EVENT_REFRESH_RESOURCES);
			
			
			}
			
		    
			}});
			}else
		{ 
		  eventOccurred( this, new String(_labels.getString("ErrorDeletingAccount")), MVEventListener.EVENT_ERRORMESSAGE);
		}
		eventOccurred(this,new String(),MVEventListener.EVENT_NOTBUSY);
		
		
		}
	
	
	
	/**
	 * Resets both group maps and the group list on each call, then fetches only for a single
	 * selection; an exception is printed and leaves whatever was filled so far.
	 */
	private void readInternalAccountGroup() {

		_internalAccountGroup = new ListElem();
		_groupNumberToFriendlyNameMap = new MapElem();
		_friendlyNameTogroupNumberMap = new MapElem();
		_groupList = new ListElem();
		
		if (_singleSelection) {
			
			try {
				
				_internalAccountGroup = (ListElem) _conduit.callMethod("securityConfig", "getInternalAccountAuthentication", new ListElem().add(_target)).getChild("data");
				_groupList = (ListElem) _internalAccountGroup.getChild(1).getChild(0).getChild("groups");
				
				for (int i = 0; i < _groupList.getNumChildren(); i++) {
					
					// Each group fills both maps, keyed by its number string and by its name
					// string respectively.
					_groupNumberToFriendlyNameMap.addChild(_groupList.getChild(i).getChild("groupNumber").stringValue(), _groupList.getChild(i).getChild("name"));
					_friendlyNameTogroupNumberMap.addChild(_groupList.getChild(i).getChild("name").stringValue(), _groupList.getChild(i).getChild("groupNumber"));
				}
			}catch(Exception e){e.printStackTrace();}
			
		} 
		// Runs even without a single selection; if a lookup throws NoSuchElementException, the
		// fields not yet assigned keep their earlier values (0 on first use).
		try
		{
			Element _settings = _internalAccountGroup.getChild(1).getChild(0);
			requireEmailAddresses = _settings.getChild("requireEmailAddresses").intValue();
			userInput = _settings.getChild("userInput").intValue();
		}
		catch(NoSuchElementException e) {

		}
	}

	private void createNewInternalAccount()
	{
		// The dialog receives the current requirement values; being modal, setVisible blocks until
		// it closes.
		InternalAccount temp = new InternalAccount(_frame,_conduit,InternalAccountsManagement.this,new Dimension(320,450),_target,requireEmailAddresses, userInput);
		temp.setModal(true);
		temp.setResizable(false);
		temp.setVisible(true);
	}
	
	private void setupGroups(){

		// Opens the modal group setup dialog for _target.
		SetupGroupsForInternalAccount temp = new SetupGroupsForInternalAccount(_frame, _conduit, InternalAccountsManagement.this, new Dimension(360, 500), _target);
		temp.setModal(true);
		temp.setResizable(false);
		temp.setVisible(true);

	}

	private void editInternalAccount()
	{
		// Edit is disabled before showing, so another row selection is needed to re-enable it.
		InternalAccount temp = new InternalAccount(_frame, _conduit, InternalAccountsManagement.this, new Dimension(320,450),_target ,_selectedValue, requireEmailAddresses, userInput);
		temp.setModal(true);
		_editBtn.setEnabled(false);
		temp.setResizable(false);
		temp.setVisible(true);
	}
	
	/**
	 * Fetches the accounts of each target (single selection only) and flattens them into four
	 * strings per account: username, account name, email and groups. These are reshaped into table
	 * rows, and each row index is recorded in _valueMap and each username in _nameList.
	 */
	public class MiddlePanel extends JPanel
	{
		private static final long serialVersionUID = -5729840342804923928L;

		public MiddlePanel()
		{
			setLayout( new BorderLayout() );
			setBackground(Color.WHITE);
			setBorder(BorderFactory.createTitledBorder( VisualProxy._labels.getString( "InternalAccounts" ) ) );
			
			String[] tableNames = { VisualProxy._labels.getString("UserID"), VisualProxy._labels.getString("AccountName"), VisualProxy._labels.getString("E-mail"), VisualProxy._labels.getString("Groups")};
			// p is the running row index across all targets; col must match the four column
			// titles.
			int p = 0;
			int col = 4;
			
			try
			{
				Enumeration e = _targetList.getChildren();
				Vector temp = new Vector();
				_valueMap = new MapElem();
				// Left null and passed to paintTable when no account rows were collected.
				Object[][] tmpdata = (Object[][])null;
				if(_singleSelection)
				{
					while( e.hasMoreElements() )
					{
						String thisTarget = ((Element)e.nextElement()).stringValue();
						_internalAccountConfig = null;
						
						try{
							_internalAccountConfig = (_conduit.callMethod( "securityConfig", "getInternalAccount", 
																			new ListElem().add(new StringElem(thisTarget))));
							}catch(MethodException ex){ex.printStackTrace();}
						catch(Exception x){x.printStackTrace();}
						
						
						if(_internalAccountConfig!=null && !(_internalAccountConfig instanceof NullElem) && _internalAccountConfig.hasChild("data"))
						{	
							ListElem _internalAccountList = new ListElem();
							
								try
								{
									// The account list sits at child 1 of "data"; if it is absent,
									// the empty list yields no rows.
									if (_internalAccountConfig.getChild("data").hasChild(1))
										_internalAccountList =(ListElem)_internalAccountConfig.getChild("data").getChild(1);
									
									if (_internalAccountList.getNumChildren() >0)
									{
										for (int i=0; i<_internalAccountList.getNumChildren();i++)
										{
											Element account = _internalAccountList.getChild(i);
											
											// Missing fields become empty strings, so each account
											// adds four entries and the row reshape stays aligned.
											temp.addElement(account.hasChild("username")?account.getChild("username").stringValue():"");
											temp.addElement(account.hasChild("accountName")?account.getChild("accountName").stringValue():"");
											temp.addElement(account.hasChild("email")?account.getChild("email").stringValue():"");
											String groupName ="";
											if (account.hasChild("selectedGroups") && account.getChild("selectedGroups").getNumChildren() >0){
												ListElem groups = (ListElem)account.getChild("selectedGroups");
												for (int x=0; x < groups.getNumChildren(); x++)
												{
													
													// Names are joined with a leading space and commas
													// between them; e.g. groups 1 and 2 named Admins and
													// Users give " Admins, Users".
													groupName = groupName + " " + _groupNumberToFriendlyNameMap.getChild(groups.getChild(x).getChild("groupNumber").stringValue()).stringValue();
													if (groups.getNumChildren() > 1 && x < (groups.getNumChildren() -1))
														groupName = groupName + ",";
												}
											}	
												temp.addElement(groupName);
												_nameList.add(account.getChild("username"));
												// The key is the row index as a string, and the
												// value is [username, target, account], the layout
												// deleteAccount reads from _selectedValue.
												_valueMap.add(String.valueOf(p),new ListElem().add(account.getChild("username").stringValue()).add(thisTarget).add(account));
												p++;	
										}
									}
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
									
								}			
						}
					}
				}
				if(temp.size()>0)
				{
					String []data = new String[temp.size()];
					temp.toArray(data);
					int l = 0;
					// Reshapes the flat list row by row; e.g. 8 strings give 2 rows of 4, filled
					// by data[l++].
					Object[][] tmp = new Object[data.length/col][col];
					for(int d=0; d<(data.length)/col; d++)
					{
						for(int g=0; g<col; g++)
						{
							tmp[d][g]= data[l++];					
						}
					}
					paintTable(tmp,tableNames);
				}
				else
				{
					paintTable(tmpdata,tableNames);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				
			} 
			
			add(new JScrollPane(table),BorderLayout.CENTER);
			
		}
		
	}
	/**
	 * Edit and Delete are enabled only when a single target is shown.
	 */
	public void rowSelected()
	{
		_editBtn.setEnabled(_singleSelection);
		_deleteBtn.setEnabled(_singleSelection);
	}

	/**
	 * Does nothing; settings are sent by applyAuthenticationSettings from the InternalApply
	 * button.
	 */
	@Override
	protected void applyAction() {
		
	}
}
