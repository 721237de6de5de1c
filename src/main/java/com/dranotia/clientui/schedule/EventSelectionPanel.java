/*
 * Builds a radio-button list of schedule services from the "ScheduleWizard" keys, one per service
 * in _scheduleServices, with a description label under each and a free-text description field
 * below. Choosing a service raises EVENT_SELECTION with its name, then EVENT_COMPLETE with the
 * service's label and the description text joined by a newline; editing the description raises
 * EVENT_COMPLETE again once a service is set. refresh loads an existing schedule element into the
 * same controls, and getRunData returns only the description text. _scheduleServices must be
 * filled before the layout loop runs, because only its keys become buttons.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Class to provide user with an interface for choosing the event of a schedule and entering a description for it.
 */
public class EventSelectionPanel extends MVPanel implements ScheduledService
{
	private static final long serialVersionUID = -7272343046647749740L;
	private static final Font BOLD_FONT = FontFactory.getInstance().deriveFont(UIManager.getFont("Label.font"), Font.BOLD);
	/**
	 * Maps each service key to its radio button so refresh can select one by name and setEnabled
	 * can walk them all.
	 */
	HashMap _buttons = new HashMap(5);
	JTextField _description;
	/**
	 * Starts empty, so the description listener raises no EVENT_COMPLETE until a button is chosen
	 * or refresh sets a service.
	 */
	String _service = new String();
	/**
	 * Service name to usability flag, filled by cacheUserServiceSelectionData; a service the user
	 * is denied is never put here, so it gets no button at all.
	 */
	Hashtable<String, Boolean> _scheduleServices = new Hashtable<String, Boolean>();

	/**
	 * Constructor 
	 * @param conduit conduit used by the panel
	 */
	public EventSelectionPanel(OutputConduit conduit)
	{
		super(conduit);

		// Must run before the button loop below, which enumerates this table's keys.
		cacheUserServiceSelectionData();

		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		constraints.gridy = 0;

		final Insets descInsets = new Insets(0, 25, 4, 0);
		final Insets serviceInsets = new Insets(0, 5, 1, 0);
		String caption = "PleaseChooseOneOfTheFollowingEvents";
		MVPLabel label = new MVPLabel(caption);
		add(label, constraints);
		MVPRadioButtonGroup group = new MVPRadioButtonGroup();

		// Hashtable key order is unspecified, so buttons need not follow the order of the
		// ScheduleWizard keys.
		Enumeration serviceNames= _scheduleServices.keys();
		while (serviceNames.hasMoreElements())
		{
			final String service = (String)serviceNames.nextElement();
			String description = _core.getValue("ScheduleWizard."+service+".description");
			MVPRadioButton button = new MVPRadioButton(service);
			button.setFont(BOLD_FONT);
			button.setBorder(null);
			if (_scheduleServices.get(service).booleanValue())
			{
				button.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// Set before raising events so the description listener and the check
							// below see the new choice.
							_service = service;
							eventOccurred(EventSelectionPanel.this, new String(service), MVEventListener.EVENT_SELECTION);
							
							if (_service != null && ! _service.equals("")) {
								Object value = new String(_labels.getString(service) + "\n" + _description.getText());
								eventOccurred(EventSelectionPanel.this, value, MVEventListener.EVENT_COMPLETE);
							}
						}
					}
				);
			}
			else
			{
				button.setEnabled(false);
			}
			
			// Kept on the button so setEnabled re-enables only usable services and never wakes a
			// disabled one.
			button.putClientProperty("Usable", _scheduleServices.get(service));

			_buttons.put(service, button);
			group.add(button);

			constraints.gridy++;
			constraints.insets = serviceInsets;
			add(button, constraints);
			
			constraints.gridy++;
			constraints.insets = descInsets;
			add(new MVPLabel(description, false), constraints);
		}

		constraints.gridy++;
		constraints.insets = new Insets(35, 0, 0, 0);
		_description = new JTextField(30);
		add(new MVPLabel("(Optional)PleaseTypeInADescription", _description), constraints);

		constraints.gridy++;
		constraints.insets = serviceInsets;
		constraints.fill = GridBagConstraints.NONE;
		// Pins the minimum to the preferred width so GridBagLayout, with fill NONE, cannot shrink
		// the field below 30 columns.
		_description.setMinimumSize(_description.getPreferredSize());
		
		// Insert and remove both route to changedUpdate, so each keystroke re-sends EVENT_COMPLETE
		// with the current text.
		_description.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			public void changedUpdate(DocumentEvent e) {
				if (_service.length() > 0) {
		            Object value = new String(_labels.getString(_service) + 
		                    "\n" + _description.getText());
		            eventOccurred(EventSelectionPanel.this, value, MVEventListener.EVENT_COMPLETE);
				}
			}
		});
			
		add(_description, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weighty = 1.0;
		constraints.gridy++;
		add(new MVPLabel("ForExamplePrintersOnThe5thFloor"), constraints);
	}

	public void refresh(Object value)
	{
		String service = ((Element)value).getChild("service").stringValue();
		// For an enhanced service the key becomes the service name plus the first parameter's
		// string, for example service "A" with parameter "B" gives "AB", so it can match a button
		// key.
		_service = "true".equalsIgnoreCase(_core.getValue("EnhancedServices." + service)) ? service + ((Element)value).getChild("parameters").getChild(0).stringValue() : service;
		Element schedule = ((Element)value).getChild("schedule");
        // setText fires the document listener, and since _service is already non-empty that raises
        // one EVENT_COMPLETE before the explicit one below.
        _description.setText(schedule.hasChild("description") ? schedule.getChild("description").stringValue() : " ");
		// Null when no button has this key, as for a denied service; the selection is then left as
		// is but the event is still sent.
		MVPRadioButton selected = (MVPRadioButton)_buttons.get(_service);
		if (selected != null)
		{
			selected.setSelected(true);
		}
        Object eventValue = new String(_labels.getString(_service.toString()) + 
                "\n" + _description.getText());
        eventOccurred(this, eventValue, MVEventListener.EVENT_COMPLETE);
	}

	/**
	 * Sets the enabled status of the components.
	 *
	 * @param enabled  True if the components should be enabled, False otherwise.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// The cast holds because only MVPRadioButtons are put into _buttons.
		for (MVPRadioButton button: (Collection<MVPRadioButton>)_buttons.values())
		{
			if (((Boolean)button.getClientProperty("Usable")).booleanValue())
			{
				button.setEnabled(enabled);
			}
		}
	}

	public Element getRunData()
	{
		// Only the description travels here; the chosen service reaches listeners through the
		// selection events.
		return new StringElem(_description.getText());
	}

	/**
	 * Generates cached data relating to the users access to tasks associated with each available service.  
	 */
	public void cacheUserServiceSelectionData()
	{
		Enumeration services = _core.getKeys("ScheduleWizard");

		while(services.hasMoreElements())
		{
			String service = (String)services.nextElement();
			String associatedTask = _core.getValue("ScheduleWizard." + service + ".associatedTask");

			// check if the user is allowed to perform the task
			try
			{
				// A RuleException from GetCurrentUser is taken as security being off, and the
				// service is allowed.
				String userName = _conduit.callRule("GetCurrentUser").stringValue();
				try
				{
					// A direct privilege check; a MethodException means the user lacks it
					// directly, so the first group is tried.
					_conduit.callMethod(userName, "getPrivilege", new ListElem().add(associatedTask));						
					// user can do that so keep hashtable up-to-date
					_scheduleServices.put(service, true); 
				}
				catch(MethodException e)
				{
					// this isn't a failure unless the user isn't a member of a group with the appropriate privilege
					try
					{
						// get all the groups for a user
						Element groups = _conduit.callMethod(userName, "getGroups");
						
						// Only the first group is consulted; with no groups, or a group that also
						// fails, the service is left out of the table.
						if(groups.getNumChildren() > 0)
						{
							// there are groups so see if the first one allows the operation
							_conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", new ListElem().add(associatedTask));
							// success so make sure the hashtable up to date
							_scheduleServices.put(service, true);

						}
					}
					catch(MethodException ee)
					{
						// the user is not allowed
						continue;
					}
				}
			}
			catch(RuleException e)
			{
				// security isn't enabled
				_scheduleServices.put(service, true);
			}
		}
	}
}
