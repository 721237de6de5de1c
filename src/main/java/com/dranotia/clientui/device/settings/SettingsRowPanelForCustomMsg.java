package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * This panel exists primarily as a building block for SettingsPanel.  The panel displays a "row" in the settings
 * panel in a grid bag layout with a label and a field, laid out for custom message settings.
 */
public class SettingsRowPanelForCustomMsg extends SettingsPanel
{
	/**
	 * Constructor used by part factories to create parts from proxy resources.
	 *
	 * @param parent The parent part for the part to be created
	 * @param settings The proxy settings for this part
	 */
	public SettingsRowPanelForCustomMsg(OutputConduit parent, Hashtable settings)
	{
		// Missing "ConfigResource" falls back to the shared _core. Missing "Target" or "Settings"
		// pass on as null.
		this(parent,
				(String) settings.get("Target"),
				(String) settings.get("Settings"),
				settings.containsKey("ConfigResource") ? (ConfigResource) settings.get("ConfigResource") : _core);

		return;
	}

	/**
	 * Creates a new settings panel for the specified target and settings.
	 *
	 * @param parent the parent Conduit for this part
	 * @param target the MVP target path used as the domain for the settings in this panel
	 * @param settings the comma delimited string of settings names used by this panel
	 * @param core the ConfigResource for this part
	 */
	protected  SettingsRowPanelForCustomMsg(OutputConduit parent, String target, String settings, ConfigResource core)
	{
		// Use the super class constructor with both flags disabled
		super(parent, target, settings, core, false, false);

		// Apply the grid bag layout
		setLayout(new GridBagLayout());

		// Set the background color to white
		setBackground(Color.white);

		return;
	}

	/**
	 * Get the maximum size for this container.  If every component is marked as discardable the container is
	 * reported with an empty size.
	 *
	 * @return Dimension containing the maximum size for this container.
	 */
	public Dimension getMaximumSize()
	{
		// Cycle through this containers components
		for (int ui32Index = 0; ui32Index < getComponentCount(); ui32Index++)
		{
			// Check to see if the current container component will discard
			final Boolean blnDiscard = (Boolean) ((JComponent) getComponent(ui32Index)).getClientProperty("Discardable");

			// Did the container component specify that it should be discarded when not needed
			if ((null == blnDiscard) || !blnDiscard)
			{
				// Not discardable return the super maximum size
				return super.getMaximumSize();
			}
		}

		// All components are discardable, discard the container
		return new Dimension();
	}

	/**
	 * Get the minimum size for this container.  If every component is marked as discardable the container is
	 * reported with an empty size.
	 *
	 * @return Dimension containing the minimum size for this container.
	 */
	public Dimension getMinimumSize()
	{
		// Cycle through this containers components
		for (int ui32Index = 0; ui32Index < getComponentCount(); ui32Index++)
		{
			// Check to see if the current container component will discard
			final Boolean blnDiscard = (Boolean) ((JComponent) getComponent(ui32Index)).getClientProperty("Discardable");

			// Did the container component specify that it should be discarded when not needed
			if ((null == blnDiscard) || !blnDiscard)
			{
				// Not discardable return the super minimum size
				return super.getMinimumSize();
			}
		}

		// All components are discardable, discard the container
		return new Dimension();
	}

	/**
	 * Get the preferred size for this container.  If every component is marked as discardable the container is
	 * reported with an empty size.
	 *
	 * @return Dimension containing the preferred size for this container.
	 */
	public Dimension getPreferredSize()
	{
		// Cycle through this containers components
		for (int ui32Index = 0; ui32Index < getComponentCount(); ui32Index++)
		{
			// Check to see if the current container component will discard
			final Boolean blnDiscard = (Boolean) ((JComponent) getComponent(ui32Index)).getClientProperty("Discardable");

			// Did the container component specify that it should be discarded when not needed
			if ((null == blnDiscard) || !blnDiscard)
			{
				// Not discardable return the super preferred size
				return super.getPreferredSize();
			}
		}

		// All components are discardable, discard the container
		return new Dimension();
	}

	/**
	 * Sets the background color on this panel and its direct children.
	 *
	 * @param c the Color to use as the background color
	 */
	public void setBackground(Color c)
	{
		super.setBackground(c);

		for (int ui32Index = 0; ui32Index < getComponentCount(); ui32Index++)
		{
			getComponent(ui32Index).setBackground(c);
		}

		return;
	}

	/**
	 * Enables or disables this panel and its direct children.
	 *
	 * @param bln true to enable this panel and false to disable it
	 */
	public void setEnabled(boolean bln)
	{
		super.setEnabled(bln);

		for (int ui32Index = 0; ui32Index < getComponentCount(); ui32Index++)
		{
			getComponent(ui32Index).setEnabled(bln);
		}

		return;
	}

	/**
	 * Sets the foreground color on this panel and its direct children.
	 *
	 * @param c the Color to use in the foreground
	 */
	public void setForeground(Color c)
	{
		super.setForeground(c);

		for (int ui32Index = 0; ui32Index < getComponentCount(); ui32Index++)
		{
			getComponent(ui32Index).setForeground(c);
		}

		return;
	}

	/**
	 * Initialize all of the UI components for this panel.  Call the super class to create actual setting components and then add
	 * labels and fields to a grid bag layout forming a row for each setting.  Trigger settings are placed on the
	 * row of the preceding setting.
	 *
	 * @throws OutputConduitException if unable to create the UI components
	 */
	protected void onInitialize() throws OutputConduitException
	{
		// Create the field components
		final HashMap components = createComponents(_target, new MVEventListener()
		{
			// Every event re-lays out the panel, whatever its arguments. It always reports
			// success.
			public boolean eventOccurred(Object source, Object destination, int eventType)
			{
				// Clean up the current frame
				revalidate();
				repaint();
				// Success
				return true;
			}
		});

		// Did anything get created?
		if (components.size() > 0)
		{
			// Setup the grid bag constraints for the labels and fields
			SwingUtilities.invokeLater(new Runnable()
			{
				// The rows are built later on the event dispatch thread. Until then the panel is
				// empty and reports a 0x0 size.
				public void run()
				{
					final GridBagConstraints gbLayout = new GridBagConstraints();
					gbLayout.anchor = GridBagConstraints.NORTHWEST;
					// Unlike the plain row panel, cells also get a 5 pixel left inset.
					gbLayout.insets = new Insets(5, 5, 0, 20);
					gbLayout.gridwidth = 1;

					// Step through the list of parameters
					int ui32Row = 0;
					final Iterator settings = _params.iterator();

					while (settings.hasNext())
					{
						// Get the next setting
						final String strParam = (String) settings.next();

						// Any widget to work with for this setting?
						if (components.containsKey(strParam))
						{
							// Setup the grid bag constraints
							gbLayout.gridy = ui32Row;
							// This is computed before a trigger moves back a row. For settings A
							// then A.trigger (2 fields), A gets weight 0 on row 0, and the trigger
							// is computed as row 1, gets weight 1, and then lands on row 0.
							gbLayout.weighty = (ui32Row < (components.size() - 1)) ? 0 : 1;
							gbLayout.gridx = 0;
							gbLayout.weightx = 0;

							// Build the label for the current parameter
							JLabel label = new JLabel(getParameterDisplay(strParam));
							label.putClientProperty("Discardable", Boolean.TRUE);

							if(strParam.contains("defaultMsg")){
								// Trailing spaces widen this label and with it the whole label
								// column.
								label.setText(label.getText()+"                                   ");
							}

							if(strParam.contains("msgSelect")){
								// The title lies between ".customMsg" plus one following character
								// (10+1) and ".msgSelect". "X.customMsg.abc.msgSelect" gives
								// "abc". Both markers must be present, in that order, or substring
								// throws.
								String title = strParam.substring(strParam.indexOf(".customMsg")+11, strParam.indexOf(".msgSelect"));
								// The replacement label does not carry the "Discardable" property,
								// so it counts as real content in the size methods.
								label = new MVPLabel(title);
								label.setFont(new Font("Serif", Font.BOLD, 14));
							}

							// "homeTrigger" does not contain lowercase "trigger", so it keeps its
							// own row with this label.
							if(strParam.contains("homeTrigger")){
								label = new MVPLabel("home");
								label.setFont(new Font("Serif", Font.BOLD, 14));
							}

							// Trigger settings go on the previous row without a label
							if(strParam.contains("trigger")){
								// A trigger shares the previous row: the row goes back by one and
								// the field lands in column 2. The increment below restores the
								// count. A trigger matched first would get gridy -1, which
								// GridBagLayout reads as RELATIVE.
								ui32Row = ui32Row-1;
								gbLayout.gridy = ui32Row;
								gbLayout.gridx = gbLayout.gridx+1;
							} else {
								add(label, gbLayout);
							}

							// Add the component for the label
							gbLayout.gridx++;
							gbLayout.weightx = 1;
							// Trigger fields take almost all spare width on their shared row.
							if(strParam.contains("trigger")) gbLayout.weightx = 20;
							final JComponent component = (JComponent) components.get(strParam);

							// Drop the label when the field has no height
							if (component.getMinimumSize().getHeight() == 0)
							{
								// Collapse the label and remove it from the panel
								label.setPreferredSize(new Dimension(0, 0));
								// For trigger settings the label was never added, so this removal
								// has no effect.
								remove(label);
							}

							// Add the component
							add(component, gbLayout);

							// Next row
							ui32Row++;
						}
					}

					// Components were added after the panel may already be shown, so layout and
					// paint must be redone.
					revalidate();
					repaint();
					return;
				}
			});
		}
		return;
	}
}
