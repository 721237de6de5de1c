/*
 * Builds a three-step wizard pane for adding or editing accounts or groups: a sequence pane of
 * steps sits above a CardLayout holding name, privilege and folder-access proxies. Child and
 * navigation events come in through eventOccurred, which tracks clean and complete state and
 * forwards both, with the button text, to the parent MVPanel. synchronize lets the name panel
 * synchronize first, then gathers each panel's data into one map and fires a Finish event before
 * telling the listener.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public abstract class AbstractPane extends MVPanel implements SequencePaneListener {

	/**
	 * Shared wizard map; the name and privilege proxies get it directly, the device access proxy
	 * gets a Hashtable copy.
	 */
	protected Map _hash;
	// Sequence pane
	protected SequencePane _sequencePane;
	protected JPanel _visualPanel;
	// CardLayout holding the panes
	protected CardLayout _cardPane;
	// Panes
	protected VisualProxy _nameProxy;
	protected VisualProxy _privilegeProxy;
	protected VisualProxy _deviceAccessProxy;

	/**
	 * Used to decide when only the Back button applies; _paneNumber only has an effect when it is
	 * 0.
	 */
	protected int _numberOfPanels;
	protected int _paneNumber;
	protected String _accountsOrGroups;
	protected String _addOrEdit;
	protected String _addTitleKey;
	protected String _editTitleKey;
	/**
	 * Both flags start false and are updated only by eventOccurred, which reports both after every
	 * event.
	 */
	protected boolean _bClean;
	protected boolean _bComplete;

	protected Map _accountsOrGroupsHash;
	/**
	 * Null until synchronize has run.
	 */
	protected HashMap _accountsGroupsWizard;
	
	public AbstractPane(OutputConduit outputConduit, Map hash, String accountsOrGroups, String addTitleKey, String editTitleKey) {
		super(outputConduit);

		_hash = hash;
		// The map must hold accountsOrGroups as a key mapping to a Map with an "operation" entry,
		// or a NullPointerException follows.
		_accountsOrGroupsHash = (Map)_hash.get(accountsOrGroups);
		_addOrEdit = (String)_accountsOrGroupsHash.get("operation");
		// Both counts are stored as decimal strings; a missing or non-numeric value throws here.
		_numberOfPanels = (new Integer((String)_hash.get("numberOfPanels"))).intValue();
		_paneNumber = (new Integer((String)_hash.get("paneNumber"))).intValue();
		_addTitleKey = addTitleKey;
		_editTitleKey = editTitleKey;

		// Runs last because buildGUI reads _hash and _paneNumber.
		buildGUI();
	}

	protected void buildGUI() {
		
		setLayout(new BorderLayout(0, 0));
		
		// For autosizing the wizard to fit within the desktop
		int iMaxWidth, iMaxHeight;
		Dimension defaultDim, visualDim;
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Caps the wizard at 90% of the screen. On 640x480, the limit is 576x432; 576 is at most
		// 695, so the width becomes 556; 432 is at most 445, so the height becomes 362. On
		// 1024x768 the defaults stay.
		iMaxWidth = (int)(0.9 * dim.width);
		iMaxHeight = (int)(0.9 * dim.height);
		
		int defaultWidth = 675;
		int defaultHeight = 375;
		
		int sequenceHeight = 100;
		int iBuffer = 20;
		int iHeightDiff = 70;
		if (iMaxWidth <= (defaultWidth + iBuffer)) {
		    defaultWidth = iMaxWidth - iBuffer;
		}
		if (iMaxHeight <= (defaultHeight + iHeightDiff)) {
		    defaultHeight = iMaxHeight - iHeightDiff;
		}
		
		defaultDim = new Dimension (defaultWidth, sequenceHeight);
		visualDim = new Dimension (defaultWidth, defaultHeight);
		
		// Add a Pane to the sequence list pane here:
		Vector v = new Vector();
		// Each entry's Index must match a card name added to _visualPanel below, "0" to "2".
		HashMap hashMap = new HashMap(2);

		// First Sequence Pane
		hashMap.put("Index", new Integer(0));
		hashMap.put("Label", "BasicInformation");
		v.add(hashMap);

		hashMap = new HashMap(2);
		// Second Sequence Pane
		hashMap.put("Index", new Integer(1));
		hashMap.put("Label", "Privileges");
		v.add(hashMap);

		hashMap = new HashMap(2);
		// Third Sequence Pane
		hashMap.put("Index", new Integer(2));
		hashMap.put("Label", "FolderAccess");
		v.add(hashMap);

		// Initialize/create the sequence pane
		_sequencePane = new SequencePane(_conduit, 3, new Vector(v));

		// Registers this pane as the sequence pane's listener.
		_sequencePane.addSequencePaneListener(this);
		_sequencePane.setMinimumSize(defaultDim);
		_sequencePane.setPreferredSize(defaultDim);

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		int row = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 10;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 0, 5, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(_sequencePane, gbc);
		
		gbc.gridy = ++row;
		
		_nameProxy = _conduit.requestVisualProxy("clientui.account.NamePanel", _hash);
		visualProxyEventRegistration(_nameProxy, true);
		
		_privilegeProxy = _conduit.requestVisualProxy("clientui.account.PrivilegePanel", _hash);
		visualProxyEventRegistration(_privilegeProxy, true);
		
		// Hashtable rejects null keys and values, so a null in _hash makes this copy throw.
		_deviceAccessProxy = _conduit.requestVisualProxy("clientui.account.DeviceAccessPanel", new Hashtable(_hash));
		visualProxyEventRegistration(_deviceAccessProxy, true);
		
		// Create the CardLayout pane:
		int hgap = 10;
		int vgap = hgap;
		_cardPane = new CardLayout(hgap, vgap);
		_visualPanel = new JPanel(_cardPane);
		// The casts require each proxy to be a JComponent; card names match the sequence indexes.
		_visualPanel.add((JComponent)_nameProxy, "0");
		_visualPanel.add((JComponent)_privilegeProxy, "1");
		_visualPanel.add((JComponent)_deviceAccessProxy, "2");
		_visualPanel.setBorder(
			new Border() {
				public boolean isBorderOpaque() {
					return true;
				}

				// Zero insets mean the painted frame draws over the content instead of reserving
				// space for it.
				public Insets getBorderInsets(Component c) {
					return new Insets(0, 0, 0, 0);
				}

				// Paints a 5-pixel light grey frame set 5 pixels in from each edge.
				public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
					g.setColor(new Color(224, 224, 224));
					// top border
					g.fillRect(x + 5, y + 5, w - 10, 5);
					// right border
					g.fillRect(w - 10, y + 5, 5, h - 10);
					// bottom border
					g.fillRect(x + 5, h - 10, w - 10, 5);
					// left border
					g.fillRect(x + 5, y + 5, 5, h - 10);
				}
			});

		// show the initial pane
		if (_paneNumber == 0) {
			_cardPane.show(_visualPanel, "0");    
		}
		
		_visualPanel.setMinimumSize(visualDim);
		_visualPanel.setPreferredSize(visualDim);

		// gridy is still 1 from the increment above, so the card panel sits below the sequence
		// pane.
		gbc.gridheight = 10;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(_visualPanel, gbc);

		add(panel, BorderLayout.CENTER);
	}

	/**
	 * Handles navigation and clean/complete state events, then updates the wizard buttons.
	 */

	public boolean eventOccurred(Object source, Object event, int event_id) {

		boolean bEventIdHandled = false;

		// "Next" moves the selected step forward one; any other selection value moves it back one.
		if (event_id == MVEventListener.EVENT_SELECTION) {
			int index = _sequencePane.getSelectedIndex();
			if (event.equals("Next")) {
				index++;
			} else {
				index--;
			}
			_sequencePane.setSelectedIndex(index);
			bEventIdHandled = true;
		} else if ((event_id == MVEventListener.EVENT_CLEAN) || (event_id == MVEventListener.EVENT_DIRTY) || (event_id == MVEventListener.EVENT_COMPLETE)
				|| (event_id == MVEventListener.EVENT_INCOMPLETE)) {

			if (event_id == MVEventListener.EVENT_DIRTY) {
				_bClean = false;
			} else if (event_id == MVEventListener.EVENT_CLEAN) {
				_bClean = true;
			} else if (event_id == MVEventListener.EVENT_INCOMPLETE) {
				_bComplete = false;
			} else if (event_id == MVEventListener.EVENT_COMPLETE) {
				_bComplete = true;
			}
			bEventIdHandled = true;
		}

		// Both state events are forwarded after every call, handled or not, so the parent always
		// sees the current flags.
		super.eventOccurred(this, new String(), (_bClean) ? MVEventListener.EVENT_CLEAN : MVEventListener.EVENT_DIRTY);

		String buttonText;
		// With three panels, index 0 gives "Next", index 2 gives "Back" and index 1 gives
		// "BackNext".
		if (_sequencePane.getSelectedIndex() == 0) {
			buttonText = new String("Next"); // Only show "Next" button
		} else if (_sequencePane.getSelectedIndex() == (_numberOfPanels - 1)) {
			buttonText = new String("Back"); // Only show "Back" button
		} else {
			buttonText = new String("BackNext"); // Show both next and back
		}

		super.eventOccurred(this, buttonText, (_bComplete) ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);

		boolean bStatus = true;

		// Events this pane did not handle are passed up with their original source and id.
		if (!bEventIdHandled) {
			bStatus = super.eventOccurred(source, event, event_id);
		}
		return bStatus;
	}

	public String getTitle() {
		String wizardTitle = "";
		// Any operation other than "Add" or "Edit" leaves the title empty.
		if (_addOrEdit.equals("Add")) {
			wizardTitle = _labels.getString(_addTitleKey);
		} else if (_addOrEdit.equals("Edit")) {
			wizardTitle = _labels.getString(_editTitleKey);
		}
		return(wizardTitle);
	}

	public void setButtonState(boolean bFinish) {
	}

	/**
	 * The casts below require the proxies to be NamePanel, PrivilegePanel and DeviceAccessPanel
	 * instances.
	 */
	public void synchronize(final SynchronizationListener listener) {

		_accountsGroupsWizard = new HashMap();

		Map map = new HashMap(2);
		map.put("Privilege", _privilegeProxy);
		map.put("FolderAccess", _deviceAccessProxy);
		((NamePanel)_nameProxy).synchronize(listener, map);
		_accountsGroupsWizard.put("NamePanel", ((NamePanel)_nameProxy).getNamePanelData());
		_accountsGroupsWizard.put("PrivilegePanel", ((PrivilegePanel)_privilegeProxy).getPrivilegePanelData());
		_accountsGroupsWizard.put("DeviceAccessPanel", ((DeviceAccessPanel)_deviceAccessProxy).getDeviceAccessData());
		// The Finish event is sent before the listener hears of success, which happens later on
		// the event thread.
		super.eventOccurred(this, new String("Finish"), MVEventListener.EVENT_COMPLETE);

		// Notify the listener on the swing thread, because eventOccurred can
		// cause GUI work to be executed.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					if (listener != null) {
						listener.synchronizationSucceeded(AbstractPane.this);
					}
				}
			});

	}

	protected HashMap getAccountsOrGroupsData() {
		return(_accountsGroupsWizard);
	}
	
	/**
	 * Registers for every id from FIRST_MESSAGE to LAST_MESSAGE plus complete and incomplete;
	 * false removes that same set.
	 */
	private void visualProxyEventRegistration(VisualProxy proxy, boolean bRegister) {
		
		if (bRegister) {
			for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; ++i) {
				proxy.registerForEvent(i, this);
			}
			proxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
			proxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		}
		else {
			for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; ++i) {
				proxy.unregisterForEvent(i, this);
			}
			proxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
			proxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		}
	}
}
