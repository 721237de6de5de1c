/*
 * Builds the user accounts and groups setup step: a title, an intro with icon and description, a
 * tab pane holding account and group sub-panels from the conduit, and a hint panel below.
 * paintPanel places these components and runs again whenever EVENT_CLEAN arrives, with
 * _hasAdminPanel deciding whether the tabs or the hint row takes spare height. Sub-panel complete
 * or incomplete reports are kept in _stepStatus and, once the step has been selected, passed
 * upward as one status for the whole step. Tab switches and selection of this step announce the
 * current tab's panel name. The constructor builds everything, initialize must then register
 * listeners and seed statuses, and shutDown reverses them.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class UserAccountsGroupsPanel extends MVPanel implements ChangeListener
{
	private static final long serialVersionUID = -3889948416976325470L;

	Hashtable  _extraInfo;
	
	VisualProxy _accountProxy;
	VisualProxy _groupProxy;
	
	/**
	 * Set from the data of each EVENT_CLEAN event; chooses which row gets the vertical weight in
	 * paintPanel.
	 */
	boolean _hasAdminPanel = false;
	
	boolean lowResolution = false;

	/**
	 * Built once in buildPanel and kept as fields so paintPanel can add them again after
	 * removeAll.
	 */
	JPanel _introPanel;
	JPanel _useTaskLaterPanel;

	/**
	 * Maps each sub-panel name to its last reported status code; any value of 9 makes the whole
	 * step incomplete.
	 */
	Hashtable _stepStatus = new Hashtable(2);
	
	JTabbedPane _tabbedPane;
	JLabel _titleLabel;
	
	/**
	 * Set on first selection of this step; gates both status forwarding and synchronize.
	 */
	boolean _viewed = false;
	
	public UserAccountsGroupsPanel(OutputConduit conduit, Hashtable extraInfo)
	{
		super(conduit);
		
		_extraInfo = extraInfo;
	
		buildPanel();
	}
	
	public boolean eventOccurred(Object source, Object data, int eventCode)
	{
		String accountName = ((SetupPanel)_accountProxy).getPanelName();
		String groupName = ((SetupPanel)_groupProxy).getPanelName();
		
		boolean statusChange = false;
		boolean allOK = true;
		boolean panelChange = false;
		
		String componentName;
		// event 3 tells whether an admin panel is present and triggers a relayout
		if (eventCode == MVEventListener.EVENT_CLEAN)
		{
			if(data instanceof String)
			{
				// Only the exact string "hasAdminPanel" sets the flag, and any other String clears
				// it; data that is not a String leaves the flag unchanged but still triggers the
				// relayout.
				if(((String)data).equals("hasAdminPanel"))
					_hasAdminPanel = true;
				else
					_hasAdminPanel = false;
			}

			// The relayout runs later on the event dispatch thread, where paintPanel rebuilds the
			// grid and revalidate and repaint apply the new weights.
			SwingUtilities.invokeLater(new Runnable() { public void run() {paintPanel(); invalidate(); revalidate(); repaint();}});
			// The clean event is consumed here: the method returns true and the superclass never
			// sees it.
			panelChange = true;
		}
		else if ((eventCode == MVEventListener.EVENT_COMPLETE) || (eventCode == MVEventListener.EVENT_INCOMPLETE))
		{
			statusChange = true;
			if(data instanceof String)
			{
				// Data matching neither name leaves the table unchanged, but the aggregate is
				// still recomputed below.
				if(((String)data).equals(accountName))
					_stepStatus.put(accountName, new Integer(eventCode));		
				else if(((String)data).equals(groupName))
					_stepStatus.put(groupName, new Integer(eventCode));
			}
			
			// Example: accounts reported 10 and groups still holds the seeded 3, so no entry is 9
			// and complete is forwarded; a 9 from either stops the loop with allOK false.
			Enumeration e = _stepStatus.keys();
			while(e.hasMoreElements())
			{
				componentName = (String)e.nextElement();
				int status = ((Integer)_stepStatus.get(componentName)).intValue();
				if(status == 9)
				{
					allOK = false;
					break;
				}
			}
		}
		else if ((eventCode == MVEventListener.EVENT_SELECTION) && (data instanceof String) && (((String)data).equals(_extraInfo.get("Step"))))
		{
			// A selection for this step's "Step" value marks the step viewed and is re-sent with
			// the selected tab's panel name; selections for other steps go to the superclass
			// unchanged.
			if (!_viewed) _viewed = true;
			int step = _tabbedPane.getSelectedIndex();
			String stepName = ((SetupPanel)_tabbedPane.getComponentAt(step)).getPanelName();
			
			return super.eventOccurred(this, new String(stepName), MVEventListener.EVENT_SELECTION);
		}
			
		if (statusChange)
		{
			// Before viewing, reports are absorbed by returning true; afterwards the reporting
			// sub-panel's data goes up with the aggregate code.
			if (_viewed)
			{
				if (allOK)
					return super.eventOccurred(this, data, MVEventListener.EVENT_COMPLETE);
				else
					return super.eventOccurred(this, data, MVEventListener.EVENT_INCOMPLETE);
			}
			else
				return true;
		}
		else if (panelChange)
			return true;
		else
			return super.eventOccurred(source, data, eventCode);
	}
	
	public Hashtable getExtraInfo()
	{
		// Returns the constructor's table itself, so changes made through it are seen by this
		// panel.
		return _extraInfo;
	}

	public void initialize() 
	{
		for (int i=MVEventListener.FIRST_MESSAGE;i<=MVEventListener.LAST_MESSAGE;i++)
		{
			_accountProxy.registerForEvent(i, this);
			_groupProxy.registerForEvent(i,this);
		}
		// Clean events from the account panel reach this panel and trigger the relayout, while the
		// group panel is registered as a listener for this panel's clean events.
		_accountProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
		this.registerForEvent(MVEventListener.EVENT_CLEAN, _groupProxy); 
		
		_accountProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
		_accountProxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		// Each proxy is registered as a listener for this panel's selection events.
		this.registerForEvent(MVEventListener.EVENT_SELECTION, _accountProxy);
		
		_groupProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
		_groupProxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		this.registerForEvent(MVEventListener.EVENT_SELECTION, _groupProxy);

		_tabbedPane.addChangeListener(this);
		
		// Seeding both names with 3, which is not 9, makes the step count as complete until a
		// sub-panel reports 9.
		_stepStatus.put(((SetupPanel)_accountProxy).getPanelName(), new Integer(3));
		_stepStatus.put(((SetupPanel)_groupProxy).getPanelName(), new Integer(3));
	}
	
	public void shutDown()
	{
		// Reverses every registration made in initialize, then shuts both proxies down before the
		// superclass.
		for (int i=MVEventListener.FIRST_MESSAGE;i<=MVEventListener.LAST_MESSAGE;i++)
		{
			_accountProxy.unregisterForEvent(i, this);
			_groupProxy.unregisterForEvent(i,this);
		}
		_accountProxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
		this.unregisterForEvent(MVEventListener.EVENT_CLEAN, _groupProxy); 

		_accountProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
		_accountProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		this.unregisterForEvent(MVEventListener.EVENT_SELECTION, _accountProxy);

		_groupProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
		_groupProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		this.unregisterForEvent(MVEventListener.EVENT_SELECTION, _groupProxy);
			
		_tabbedPane.removeChangeListener(this);
		_accountProxy.shutDown();
		_groupProxy.shutDown();
		
		super.shutDown();
	}
	
	public void synchronize(SynchronizationListener listener)
	{
		// An unviewed step never passes the listener to its sub-panels.
		if (_viewed)
		{
			_accountProxy.synchronize(listener);
			_groupProxy.synchronize(listener);
		}
	}

	public void stateChanged(ChangeEvent e)
	{
		// A tab switch is turned into a selection of this step, so it marks the step viewed and
		// announces the new tab.
		eventOccurred(this, new String((String)_extraInfo.get("Step")), MVEventListener.EVENT_SELECTION);
	}
	
//	*******************************************************************************************************
//	Utilities
//	*******************************************************************************************************
	
	private void buildPanel()
	{
		Font bigFont = (Font)_extraInfo.get("bigFont");
		Font font = (Font)_extraInfo.get("font");
		// "notEnoughHeight" must hold a Boolean in the table, or unboxing it throws.
		lowResolution = ((Boolean)_extraInfo.get("notEnoughHeight")).booleanValue();
		
		String step = (String)_extraInfo.get("stepText");
		String title = _labels.getString("Setup.UserAccountsGroups");
		_titleLabel = new JLabel(step + title);
		_titleLabel.setFont(bigFont);

		_introPanel = new JPanel(new BorderLayout());
		String descr = "    " + _labels.getString("SetupDescr.UserAccountsGroups");
		JTextPane descrPane = new JTextPane();
		descrPane.setBackground(getBackground());
		descrPane.setEditable(false);
		String descrPaneStyle = "regular";
		StyleContext scDefault = StyleContext.getDefaultStyleContext();
		Style descrRegStyle = descrPane.addStyle(descrPaneStyle, scDefault.getStyle(StyleContext.DEFAULT_STYLE));
		StyleConstants.setFontSize(descrRegStyle, font.getSize());
		StyleConstants.setFontFamily(descrRegStyle, font.getFamily());
		StyleConstants.setBackground(descrRegStyle, getBackground());
		Document doc = descrPane.getDocument();
		try { doc.insertString(doc.getLength(),descr,descrPane.getStyle(descrPaneStyle)); }
		catch (BadLocationException ble) { System.err.println("Couldn't insert initial text."); }
		_introPanel.add(descrPane, BorderLayout.CENTER);
		descrPane.setBackground(getBackground());
		
		JPanel indentPanel = new JPanel();
		indentPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		ImageIcon userIcon = null;
		// If the image cannot be read, the exception is swallowed, userIcon stays null and the
		// label shows no image.
		try{userIcon = new ImageIcon(ImageLoader.getImage("/graphics/tasks/AG.gif"));}
		catch(IOException e){};
		indentPanel.add(new JLabel(userIcon, JLabel.LEFT));
		_introPanel.add(indentPanel, BorderLayout.WEST);
		
		Hashtable paramTable = new Hashtable();
		paramTable.put("font", font);
		paramTable.put("notEnoughWidth", _extraInfo.get("notEnoughWidth"));
		paramTable.put("descriptionColor", _extraInfo.get("descriptionColor"));

		_tabbedPane = new JTabbedPane(JTabbedPane.TOP);

		_accountProxy = _conduit.requestVisualProxy("clientui.setup.AccountSetupPanel", paramTable);
		_tabbedPane.add(((SetupPanel)_accountProxy).getTitle(), (JComponent)_accountProxy);
		_groupProxy = _conduit.requestVisualProxy("clientui.setup.GroupSetupPanel", paramTable);
		_tabbedPane.add(((SetupPanel)_groupProxy).getTitle(), (JComponent)_groupProxy);
		_tabbedPane.setPreferredSize(new Dimension(600, 160));
		_tabbedPane.setMinimumSize(new Dimension(600, 160));
		
		// The pattern's first argument is the accounts and groups labels joined by "/", and its
		// second is the "AccountsGroups" label.
		String useTaskLaterStr = "   " + MessageFormat.format(_labels.getString("Setup.UseTaskLater"), 
				_labels.getString("UserAccounts")+"/" + _labels.getString("UserGroups"),
				_labels.getString("AccountsGroups"));

		_useTaskLaterPanel = new JPanel(new BorderLayout());
		_useTaskLaterPanel.setBorder(BorderFactory.createEmptyBorder(3,0,0,0));
		JTextPane _useTaskLaterPane = new JTextPane();
		_useTaskLaterPane.setBorder(BorderFactory.createEmptyBorder());
		_useTaskLaterPane.setBackground(_useTaskLaterPanel.getBackground());
		_useTaskLaterPane.setEditable(false);
		Style _useTaskLaterRegStyle = _useTaskLaterPane.addStyle(descrPaneStyle, scDefault.getStyle(StyleContext.DEFAULT_STYLE));
		StyleConstants.setFontSize(_useTaskLaterRegStyle, font.getSize());
		StyleConstants.setFontFamily(_useTaskLaterRegStyle, font.getFamily());
		StyleConstants.setBackground(_useTaskLaterRegStyle, _useTaskLaterPanel.getBackground());
		Document _useTaskLaterDoc = _useTaskLaterPane.getDocument();
		try { _useTaskLaterDoc.insertString(_useTaskLaterDoc.getLength(), useTaskLaterStr,descrPane.getStyle(descrPaneStyle)); }
		catch (BadLocationException ble) { System.err.println("Couldn't insert initial text."); }
		_useTaskLaterPanel.add(_useTaskLaterPane, BorderLayout.CENTER);
		_useTaskLaterPane.setBackground(_useTaskLaterPanel.getBackground());

		// Performs the initial layout; the same method rebuilds the layout after each clean event.
		paintPanel();
	}
	
	private void paintPanel()
	{
		// removeAll lets this run repeatedly without adding duplicate components.
		removeAll();
		this.setLayout(new GridBagLayout());
		this.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0f;
		gridBagConstraints.weighty = 0.0f;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		this.add(_titleLabel, gridBagConstraints);
		
		gridBagConstraints.insets = new Insets(5,20,0,20);
		gridBagConstraints.gridy++;
		this.add(_introPanel,gridBagConstraints);
		
		gridBagConstraints.insets = new Insets(5,40,0,20);
		gridBagConstraints.gridy++;
		// Example: with _hasAdminPanel true the tabs get weight 1 and fill both ways while the
		// hint gets 0; when false the tabs keep their 160-pixel height and the hint row below
		// absorbs the spare space.
		gridBagConstraints.weighty = _hasAdminPanel?1.0f:0.0f; 
		gridBagConstraints.fill = _hasAdminPanel?GridBagConstraints.BOTH:GridBagConstraints.HORIZONTAL;
		this.add(_tabbedPane, gridBagConstraints);		
		
		gridBagConstraints.gridy++;
		gridBagConstraints.weighty = _hasAdminPanel?0.0f:1.0f; 
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5,65,0,25);
		this.add(_useTaskLaterPanel,gridBagConstraints);
	}
}
