/*
 * Builds one setup step as a title, a read-only description and a two-tab pane holding table and
 * view sub-panels requested from the conduit, then relays events between those sub-panels and the
 * superclass. Each sub-panel's latest complete or incomplete report is kept in _stepStatus. Once
 * this step has been selected, every report is passed upward as a single complete or incomplete
 * status for the whole step. Selecting the step or switching tabs announces the selected tab's
 * panel name instead. The constructor builds the proxies, initialize must then register listeners
 * and seed the statuses, and shutDown undoes that registration.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class TablesViewsPanel extends MVPanel implements ChangeListener
{
	private static final long serialVersionUID = 1800645734941753884L;
	
	/**
	 * Caller-supplied parameter table read for fonts, layout flags, "stepText" and "Step";
	 * "notEnoughHeight" must hold a Boolean or buildPanel fails when unboxing it.
	 */
	Hashtable _extraInfo;
	
	/**
	 * Maps each sub-panel name to the last status code it reported; a value of 9 for any entry
	 * makes the whole step incomplete.
	 */
	Hashtable _stepStatus = new Hashtable(2);
	
	JTabbedPane _tabbedPane = new JTabbedPane(JTabbedPane.TOP);
	
	VisualProxy _tableProxy;
	VisualProxy _viewProxy;

	/**
	 * Set on the first selection of this step; until then status reports are not forwarded and
	 * synchronize does nothing.
	 */
	boolean _viewed = false;
	
	public TablesViewsPanel(OutputConduit conduit, Hashtable extraInfo)
	{
		super(conduit);
		
		_extraInfo = extraInfo;
	
		// buildPanel creates both proxies, so they are non-null before initialize or eventOccurred
		// can use them.
		buildPanel();
	}
	
	public boolean eventOccurred(Object source, Object data, int eventCode)
	{
		// Names are read on every call, and the casts require both proxies to be SetupPanel
		// instances.
		String tableName = ((SetupPanel)_tableProxy).getPanelName();
		String viewName = ((SetupPanel)_viewProxy).getPanelName();

		boolean statusChange = false;
		boolean allOK = true;
		
		String componentName;
		// status events 10 and 9 from the sub panels
		if ((eventCode == MVEventListener.EVENT_COMPLETE) || (eventCode == MVEventListener.EVENT_INCOMPLETE))
		{
			statusChange = true;
			// Data that is not a String, or that matches neither name, leaves the table unchanged,
			// but the aggregate is still recomputed and reported.
			if(data instanceof String)
			{
				if(((String)data).equals(tableName))
					_stepStatus.put(tableName, new Integer(eventCode));		
				else if(((String)data).equals(viewName))
					_stepStatus.put(viewName, new Integer(eventCode));
			}
			
			// Example: table reported 10 and view still holds the seeded 3, so no entry is 9 and
			// allOK stays true; if view had reported 9, the loop stops there and allOK is false.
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
			// Only a selection whose data equals this panel's "Step" value is handled here; it is
			// replaced by a selection carrying the current tab's panel name with this panel as
			// source, while selections for other steps fall through to the superclass unchanged.
			if (!_viewed) _viewed = true;
			int step = _tabbedPane.getSelectedIndex();
			String stepName = ((SetupPanel)_tabbedPane.getComponentAt(step)).getPanelName();
			
			return super.eventOccurred(this, new String(stepName), MVEventListener.EVENT_SELECTION);
		}
			
		if (statusChange)
		{
			// Before the step is viewed, reports are consumed by returning true, yet _stepStatus
			// still updates, so the first report after viewing reflects both sub-panels; the data
			// passed upward is the reporting sub-panel's data.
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
		else
			return super.eventOccurred(source, data, eventCode);
	}

	public void initialize() 
	{
		for (int i=MVEventListener.FIRST_MESSAGE;i<=MVEventListener.LAST_MESSAGE;i++)
		{
			_tableProxy.registerForEvent(i, this);
			_viewProxy.registerForEvent(i,this);
		}
		
		// Complete and incomplete reports from each proxy are registered explicitly in addition to
		// the range loop above.
		_tableProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
		_tableProxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		// Each proxy is registered as a listener for this panel's selection events, the reverse
		// direction of the lines above.
		this.registerForEvent(MVEventListener.EVENT_SELECTION, _tableProxy);
		
		_viewProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
		_viewProxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		this.registerForEvent(MVEventListener.EVENT_SELECTION, _viewProxy);
		
		_tabbedPane.addChangeListener(this);
		
		// Both names are seeded with 3, which is not 9, so the step counts as complete until a
		// sub-panel reports 9.
		_stepStatus.put(((SetupPanel)_tableProxy).getPanelName(), new Integer(3));
		_stepStatus.put(((SetupPanel)_viewProxy).getPanelName(), new Integer(3));
	}
	
	public void shutDown()
	{
		// Mirrors initialize registration by registration, then shuts both proxies down before the
		// superclass.
		for (int i=MVEventListener.FIRST_MESSAGE;i<=MVEventListener.LAST_MESSAGE;i++)
		{
			_tableProxy.unregisterForEvent(i, this);
			_viewProxy.unregisterForEvent(i,this);
		}
		
		_tableProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
		_tableProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		this.unregisterForEvent(MVEventListener.EVENT_SELECTION, _tableProxy);

		_viewProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
		_viewProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		this.unregisterForEvent(MVEventListener.EVENT_SELECTION, _viewProxy);
			
		_tabbedPane.removeChangeListener(this);
		_tableProxy.shutDown();
		_viewProxy.shutDown();
		
		super.shutDown();
	}
	
	public void stateChanged(ChangeEvent e)
	{
		// A tab switch is turned into a selection of this step, which marks it viewed and
		// announces the newly selected tab through eventOccurred.
		eventOccurred(this, new String((String)_extraInfo.get("Step")), MVEventListener.EVENT_SELECTION);
	}
	
	public void synchronize(SynchronizationListener listener)
	{
		// If the step was never selected, the listener is not passed to either sub-panel.
		if (_viewed)
		{
			_tableProxy.synchronize(listener);
			_viewProxy.synchronize(listener);
		}
	}
	
//	*******************************************************************************************************
//	Utilities
//	*******************************************************************************************************
	
	private void buildPanel()
	{
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		
		Font bigFont = (Font)_extraInfo.get("bigFont");
		Font font = (Font)_extraInfo.get("font");
		boolean low_res = ((Boolean)_extraInfo.get("notEnoughHeight")).booleanValue();
		
		String step = (String)_extraInfo.get("stepText");
		String title = _labels.getString("Setup.TablesViews");
		JLabel label = new JLabel(step + title);
		label.setFont(bigFont);

		gridBagConstraints.weightx = 1.0f;
		gridBagConstraints.weighty = 0.0f;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		this.add(label, gridBagConstraints);
		
		JPanel descrPanel = new JPanel(new BorderLayout());
		descrPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		String descr = _labels.getLabelString("SetupDescr.TablesViews");
		JTextPane descrPane = new JTextPane();
		descrPane.setBackground(descrPanel.getBackground());
		descrPane.setEditable(false);
		String descrPaneStyle = "regular";
		StyleContext scDefault = StyleContext.getDefaultStyleContext();
		// The style derives from the default style but takes its size and family from the supplied
		// font, so the description matches the rest of the setup text.
		Style descrRegStyle = descrPane.addStyle(descrPaneStyle, scDefault.getStyle(StyleContext.DEFAULT_STYLE));
		StyleConstants.setFontSize(descrRegStyle, font.getSize());
		StyleConstants.setFontFamily(descrRegStyle, font.getFamily());
		StyleConstants.setBackground(descrRegStyle, descrPanel.getBackground());
		Document doc = descrPane.getDocument();
		// Inserting into the empty document; a failure is only logged and the panel is built with
		// no description.
		try { doc.insertString(doc.getLength(),descr,descrPane.getStyle(descrPaneStyle)); }
		catch (BadLocationException ble) { System.err.println("Couldn't insert initial text."); }
		descrPanel.add(descrPane, BorderLayout.CENTER);
		descrPane.setBackground(descrPanel.getBackground());
		
		gridBagConstraints.insets = new Insets(10,45,0,25);
		gridBagConstraints.gridy++;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		this.add(descrPanel,gridBagConstraints);
		
		Hashtable paramTable = new Hashtable();
		paramTable.put("font", font);
		paramTable.put("notEnoughWidth", _extraInfo.get("notEnoughWidth"));
		paramTable.put("descriptionColor", _extraInfo.get("descriptionColor"));
		
		// Both proxies receive the same parameter table, and each returned object must be both a
		// SetupPanel and a JComponent for the casts that follow.
		_tableProxy = _conduit.requestVisualProxy("clientui.setup.TableSetupPanel", paramTable);
		_tabbedPane.add(((SetupPanel)_tableProxy).getTitle(), (JComponent)_tableProxy);
		_viewProxy = _conduit.requestVisualProxy("clientui.setup.ViewSetupPanel", paramTable);
		_tabbedPane.add(((SetupPanel)_viewProxy).getTitle(), (JComponent)_viewProxy);

		_tabbedPane.setPreferredSize(new Dimension(600,240));
		_tabbedPane.setMinimumSize(new Dimension(600,240));
		
		gridBagConstraints.insets = new Insets(10,40,5,20);
		gridBagConstraints.gridy++;
		// With too little height the tab pane takes all spare vertical space and fills both ways;
		// otherwise it stays at its 240-pixel height and the empty label added below absorbs the
		// spare space, keeping the content at the top.
		gridBagConstraints.weighty = low_res?1.0f:0.0f; 
		gridBagConstraints.fill = low_res?GridBagConstraints.BOTH:GridBagConstraints.HORIZONTAL;
		this.add(_tabbedPane, gridBagConstraints);

		if (!low_res)
		{
			gridBagConstraints.gridy++;
			gridBagConstraints.weighty = 1.0f;
			this.add(new JLabel(""), gridBagConstraints);
		}
	}
}
