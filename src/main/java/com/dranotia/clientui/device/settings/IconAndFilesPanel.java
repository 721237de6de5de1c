package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ObjectElem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This class is used for display of the Icon and File custom control.
 */
public class IconAndFilesPanel extends MVPanel 
{
	private static final long	serialVersionUID	= -7638133748655960943L;
	private Element				_finalData;
	private String				_key;
	private List<String>		_params				= new LinkedList<String>();
	String _functionString;
	/** A list of composite listeners attached to this object. */
	private Vector<CompositeSettingsListener>	_compositeListeners;
	/** Internal label to show the state of the field. */
	MVPLabel		_label;

	JPanel							_panel;

	boolean							lesfSettings	= false;

	MVPButton						_cancelButton;
	MVPButton						_browseButton;

	/**
	 * Used to create a custom IconAndFilesPanel object for solution data communication
	 * 
	 * @param conduit
	 * @param parameters
	 */
	public IconAndFilesPanel(OutputConduit conduit, Hashtable parameters)
	{
		// Missing "Target" or "Settings" entries are passed on as null; without a "ConfigResource"
		// entry the shared _core resource is used.
		this(conduit, (String) parameters.get("Target"), (String) parameters.get("Settings"),
				parameters.containsKey("ConfigResource") ? (ConfigResource) parameters.get("ConfigResource") : _core);
	}
	
	/**
	 * Used to create a custom IconAndFilesPanel object for solution data communication
	 * 
	 * @param conduit
	 * @param target
	 * @param key
	 * @param rsrc
	 */
	public IconAndFilesPanel(OutputConduit conduit, String target, String key, ConfigResource rsrc)
	{
		super(conduit, true, true);
		_compositeListeners = new Vector<CompositeSettingsListener>(); 
		_label = new MVPLabel();
		_key = key;

		// Each value under "<key>.table" is appended to _params in the order the resource
		// enumerates its keys.
		Enumeration<String> tableData = rsrc.getKeys(_key + ".table");

		int i = 0;

		while (tableData.hasMoreElements())
		{
			String str = tableData.nextElement();
			String value = rsrc.getValue(_key + ".table." + str);
			_params.add(value);
			i++;
		}
	}

	/**
	 * Used to create an IconAndFilesPanel object
	 * 
	 * @param conduit
	 * @param eBundle
	 * @param target
	 */
	public IconAndFilesPanel(OutputConduit conduit, Element eBundle, String target)
	{
		super(conduit);
		_compositeListeners = new Vector<CompositeSettingsListener>(); 
		_label = new MVPLabel();

		this.setLayout(new GridBagLayout());
		this.setOpaque(false);

		_panel = new JPanel();
		_panel.setLayout(new GridBagLayout());
		_panel.setOpaque(false);
		// Preferred, minimum and maximum sizes are all 300x25, so GridBagLayout keeps the control
		// row at a fixed size.
		_panel.setPreferredSize(new Dimension(300, 25));
		_panel.setMaximumSize(new Dimension(300, 25));
		_panel.setMinimumSize(new Dimension(300, 25));
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		this.add(_panel, c);

		// Keeps the text after the last dot, e.g. "a.b.Icon" gives "Icon"; with no dot,
		// lastIndexOf returns -1 and the whole target is kept.
		_functionString = target.substring(target.lastIndexOf(".") + 1, target.length());

			createFields(null);

			_params.add(target);
	}

	public void addCompositeSettingsListener(CompositeSettingsListener listener)
	{
		_compositeListeners.addElement(listener);
	}

	public void removeCompositeSettingsListener(CompositeSettingsListener listener)
	{
		_compositeListeners.removeElement(listener);
	}
	
	/**
	 * Requires _finalData to be an ObjectElem; before any file is loaded it is null and the
	 * setCompression call throws.
	 */
	public Element retrieveCurrentData()
	{
		ObjectElem recordData = (ObjectElem) _finalData;
		recordData.setCompression(true);
		return recordData;
	}

	/**
	 * Stores the given data, if any, and lays out the state label together
	 * with the browse and clear buttons.
	 * 
	 * @param holder
	 */
	public void createFields(Element holder)
	{
		// A null holder only blanks the label; _finalData keeps its previous value.
		if (null != holder)
		{
			_finalData = holder;

			_label.superSetText(_labels.getString("FileData"));
		} else
		{
			_label.superSetText("");
		}

		_label.setOpaque(false);
		_label.setHorizontalTextPosition(SwingConstants.CENTER);
		_label.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1;
		c.gridy = 0;
		// The same constraints object is reused for both buttons, so they share the WEST anchor
		// and row 0.
		_panel.removeAll();
		_panel.add(_label, c);

		_browseButton = new MVPButton("Browse");
		_browseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				onBrowse();
				repaint();
				revalidate();
			}
		});
		
		c.gridx = 2;
		c.gridy = 0;
		_panel.add(_browseButton, c);

		_cancelButton = new MVPButton("Clear");
		_cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				clearIconAndFileData();
				repaint();
				revalidate();
			}
		});
		
		c.gridx = 3;
		c.gridy = 0;
		_panel.add(_cancelButton, c);
		_panel.repaint();
		_panel.revalidate();
	}

	/**
	 * This method is used to reset the icon and files field display.
	 */
	public void clearIconAndFileData()
	{
			_finalData = null;
			createFields(null);
	}

	/**
	 * This method is used to browse and select the file of icon and files.
	 */
	private void onBrowse()
	{
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(_labels.getString("ChooseFile"));
		int returnValue = fc.showOpenDialog(this);
		if (returnValue == JFileChooser.APPROVE_OPTION)
		{
			// Empty files are refused, files up to 11264 bytes (11 x 1024) are accepted, and
			// larger files are refused.
			if (fc.getSelectedFile().length() > 0)
			{
				if (fc.getSelectedFile().length() > 11264)
				{
					JOptionPane.showMessageDialog(this, _labels.getString("InvalidFileLength"), _labels.getString("Error"),
							JOptionPane.WARNING_MESSAGE);
				} else
				{
					File selected = fc.getSelectedFile();
					InputStream in = null;
					try
					{
						in = new FileInputStream(selected);
						// The size check above keeps the length within int range.
						byte[] buffer = new byte[new Long(selected.length()).intValue()];
						in.read(buffer);
						_finalData = new ObjectElem(buffer);
					} catch (Exception e)
					{
						// If reading fails, _finalData keeps whatever it held before.
						e.printStackTrace();
					} finally
					{
						if (null != in)
						{
							try
							{
								in.close();
							} catch (Exception e)
							{
							}
						}
					}
				}
			} else
			{
				JOptionPane.showMessageDialog(this, _labels.getString("InvalidFileSize"), _labels.getString("Error"),
						JOptionPane.WARNING_MESSAGE);
			}	

			// This also runs after a refused file, so earlier data signals a change again. Only
			// the listener at index 0 is notified, and if none is registered the thrown exception
			// is ignored.
			try
			{
				if (null != _finalData)
				{
					_label.superSetText(_labels.getString("FileData"));
					_compositeListeners.elementAt(0).settingsChanged();
				}
			} catch (Exception e)
			{

			}
		}
	}
}
