package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This panel exists primarily as a building block for SettingsPanel.  The panel displays a "row" in the settings
 * panel in a grid bag layout with a label, a field, and an optional MVPHelpButton.
 */
public class SettingsRowPanel extends SettingsPanel
{
	/**
	 * Constructor used by part factories to create parts from proxy resources.
	 *
	 * @param parent The parent part for the part to be created
	 * @param settings The proxy settings for this part
	 */
	public SettingsRowPanel(OutputConduit parent, Hashtable settings)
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
	protected  SettingsRowPanel(OutputConduit parent, String target, String settings, ConfigResource core)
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
		// The constructor calls this before any rows exist, so then only the panel is coloured.
		// Children nested inside the help sub-panel are not reached, so they are set to white
		// where they are built.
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
		// Only direct children follow. For the help sub-panel that is the sub-panel itself, not
		// the field or button inside it.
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
	 * labels, fields, and optional help buttons to a grid bag layout forming a row for each setting.
	 *
	 * @throws OutputConduitException if unable to create the UI components
	 */
	protected void onInitialize() throws OutputConduitException
	{
		// Create the field components
		final HashMap components = createComponents(_target, new MVEventListener()
		{
			// Every event re-lays out the panel, whatever its source, value or ID, because a
			// field's size may have changed. It always reports success.
			public boolean eventOccurred(Object component, Object val, int ui32ID)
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
				// The rows are built later on the event dispatch thread. onInitialize returns with
				// the panel still empty, and an empty panel reports a 0x0 size.
				public void run()
				{
					// One constraints object is reused for every add. GridBagLayout copies the
					// constraints when a component is added, so later changes do not move earlier
					// cells.
					final GridBagConstraints gbLayout = new GridBagConstraints();
					gbLayout.anchor = GridBagConstraints.NORTHWEST;
					gbLayout.insets = new Insets(5, 0, 0, 20);
					gbLayout.gridwidth = 1;

					// Step through the list of parameters
					int ui32Row = 0;
					// Rows follow the order of _params, not the order of the component map.
					// Settings without a component take no row.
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
							// Only the row at index components.size()-1 gets vertical weight, so
							// spare height falls below the rows. With 3 fields, rows 0 and 1 get 0
							// and row 2 gets 1.
							gbLayout.weighty = (ui32Row < (components.size() - 1)) ? 0 : 1;
							gbLayout.gridx = 0;
							gbLayout.weightx = 0;

							// Add the label for the current parameter
							final JLabel label = new JLabel(getParameterDisplay(strParam));
							// Labels are discardable, so a panel holding only labels reports a 0x0
							// size. Fields are never marked.
							label.putClientProperty("Discardable", Boolean.TRUE);
							add(label, gbLayout);

							// Add the component for the label
							gbLayout.gridx++;
							// All spare width goes to the field column; the label column stays at
							// its preferred width.
							gbLayout.weightx = 1;
							final JComponent component = (JComponent) components.get(strParam);

							// Drop the label when the field has no height
							if (component.getMinimumSize().getHeight() == 0)
							{
								// Collapse the label and remove it from the panel
								label.setPreferredSize(new Dimension(0, 0));
								// The label was already added, so it is removed again and its row
								// shows only the field.
								remove(label);
							}	

							// Does the setting have a help button or support text?
							if (VisualProxy._core.containsKey("SettingsPanel.settings." + strParam + ".helpID") ||
									VisualProxy._core.containsKey("SettingsPanel.settings." + strParam + ".supportText"))
							{
								// Help and support text keys are read from VisualProxy._core, not
								// from the ConfigResource given to the constructor. The sub-panel
								// keeps the field and its extras in the single field cell.
								final JPanel panel = new JPanel(new GridBagLayout());
								panel.setBackground(Color.white);
								GridBagConstraints gridBagLayout = new GridBagConstraints();
								gridBagLayout.anchor = GridBagConstraints.NORTHWEST;
								gridBagLayout.insets = new Insets(0, 0, 0, 7);
								gridBagLayout.gridx = 0;
								gridBagLayout.gridy = 0;
								gridBagLayout.weightx = 0;
								panel.add(component, gridBagLayout);

								// Does the device setting have a corresponding helpID parameter ?
								if (VisualProxy._core.containsKey("SettingsPanel.settings." + strParam + ".helpID"))
								{
									// Generate the help button bound to the component and setup the layout constraints
									final String strHelpID = VisualProxy._core.getValue("SettingsPanel.settings." + strParam + ".helpID");
									final MVPHelpButton dlgHelp = new MVPHelpButton(component, strHelpID);
									dlgHelp.setBackground(Color.white);
									gridBagLayout.gridx++;
									// The help button takes the sub-panel's spare width, so the
									// field keeps its own width on the left.
									gridBagLayout.weightx = 1;
									panel.add(dlgHelp, gridBagLayout);
								}

								// Does the device setting have a corresponding supportText parameter?
								if (VisualProxy._core.containsKey("SettingsPanel.settings." + strParam + ".supportText"))
								{
									// Generate the support text label and setup the layout constraints
									final String dspSupportText = VisualProxy._core.getValue("SettingsPanel.settings." + strParam + ".supportText");
									final MVPLabel mvpLblSupportText = new MVPLabel(dspSupportText);
									mvpLblSupportText.setBackground(Color.white);
									gridBagLayout.gridx++;
									panel.add(mvpLblSupportText, gridBagLayout);
								}
								// This uses the outer constraints, still at column 1 with weightx
								// 1.
								add(panel, gbLayout);
							}
							else
							{
								// Add the component
								add(component, gbLayout);

								// Special case: Display portrait width / height in inches
								if ( strParam.equals( "Printer.src.portraitWidthInches" ) ||
									 strParam.equals( "Printer.src.portraitHeightInches" ) )
								{
									// Generate the units label and setup the layout constraints
									final MVPLabel mvpLblHelp = new MVPLabel("portraitHeightWidthInInches");
									mvpLblHelp.setBackground(Color.white);
									// The units label goes in column 2 of the same row. gridx is
									// reset to 0 on the next row.
									gbLayout.gridx++;
									gbLayout.weightx = 1;
									add(mvpLblHelp, gbLayout);
								}
							}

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
