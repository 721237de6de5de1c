/*
 * Shows one printer storage device and runs its file and device operations through the output
 * conduit. The constructor builds every control disabled. initialize() asks the conduit which
 * features the device supports and records each one as a "Supported" client property, then queues
 * refresh(). refresh() loads size, free space, lock state and buffering settings, then hands over
 * to refresh(false), which loads the file listing and puts in a new table. Table selections, the
 * "Supported" and "Changed" properties and the lock button's state are the shared state that
 * setEnabled reads, and synchronize() applies the marked changes to the device.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.PressedButtonModel;
import com.dranotia.util.StorageSize;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NumberElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel is its own listener for three kinds of control: the job accounting check box
 * (ActionListener), the buffer size slider (ChangeListener) and the port buffering combos
 * (ItemListener).
 */
public class StorageDevicePanel extends MVPanel implements ActionListener, ChangeListener, ItemListener
{
	private static final long serialVersionUID = 8407665764960372272L;
	/**
	 * Prefix of every conduit path and method target used by this panel.
	 */
	private String _target;
	/**
	 * Key of this device as given by the caller; the code tests it with startsWith("Disk") and
	 * startsWith("Flash") to choose which controls exist, and sends it as the device argument of
	 * every storage call.
	 */
	private String _device;
	/**
	 * Localized title, also appended to every status and error message as ": " plus this name.
	 */
	private String _deviceName;
	/**
	 * Names of every storage device on the printer; initialize uses its size to decide whether
	 * copy and move are possible, and selectTargetDevice picks the destination from it.
	 */
	private List _allDevices;

	/**
	 * The stats labels show "--" until refresh() and refresh(false) put in the real size, free
	 * space and file count.
	 */
	private JLabel _totalLabel = new JLabel(_labels.getString("Size") + ": --");
	private JLabel _freeLabel = new JLabel(_labels.getString("Free") + ": --", SwingConstants.CENTER);
	private JLabel _filesLabel = new JLabel(_labels.getString("Files") + ": --", SwingConstants.RIGHT);
	/**
	 * Replaced by a new table on every refresh(false), and null until the first listing arrives,
	 * so each use checks for null or runs only after a listing.
	 */
	private VisualProxy _storageDeviceTable;

	//	Button Declarations For Storage Device Panel
	private MVPButton _refreshButton = new MVPButton(
			REFRESH_ICON,
			"StorageDeviceRefresh");

	/**
	 * Each toolbar button starts disabled and is later enabled only by setEnabled or by the
	 * selection handling in eventOccurred.
	 */
	private MVPButton _moveButton = new MVPButton(
			MOVE_ICON,
			"StorageDeviceMove");

	private MVPButton _copyButton = new MVPButton(
			COPY_ICON,
			"StorageDeviceCopy");

	private MVPButton _renameButton = new MVPButton(
			RENAME_ICON,
			"StorageDeviceRename");

	private MVPButton _deleteButton = new MVPButton(
			DELETE_ICON,
			"StorageDeviceDelete");

	private MVPButton _formatButton = new MVPButton(
			FORMAT_ICON,
			"StorageDeviceFormat");

	/**
	 * Created only in the constructor for devices whose name starts with "Flash", so it stays null
	 * for every other device.
	 */
	private MVPButton _optimizeButton;

	private MVPButton _lockButton = new MVPButton(
			LOCK_ICON,
			"StorageDeviceLock");
	private MVPButton _unlockButton = new MVPButton(
			UNLOCK_ICON,
			"StorageDeviceUnlock");

	/**
	 * The slider, the ports panel, the apply and undo buttons and the job accounting box are
	 * created only for devices whose name starts with "Disk", and stay null otherwise.
	 */
	private JSlider _bufferSizeSlider;

	private JPanel _bufferPortsPanel;
	/**
	 * Maps each bufferable port name to its combo box; shutDown and synchronize read each
	 * selection through this map.
	 */
	private Map _comboHolder = new HashMap(5);
	/**
	 * Maps each bufferable port name to its localized label; its key set is the list of ports that
	 * shutDown and synchronize send to the device.
	 */
	private Map _ports = new HashMap(5);

	/**
	 * The selected entry string is sent to the device as the port's buffering value. For a
	 * non-editable JComboBox, setSelectedItem leaves the selection unchanged when the value is not
	 * one of these entries.
	 */
	private static final Object[] BUFFER_PORTS_COMBO_TEXT =
	{
			_labels.getString("Yes"),
			_labels.getString("No"),
			_labels.getString("Auto") };

	private MVPButton _bufferApplyButton;

	private MVPButton _undoButton;

	private MVPCheckBox _enableJobAccounting;

	/**
	 * Semicolon-separated names of the files selected in the table, as reported by selection
	 * events; an empty string means no selection.
	 */
	private String _selectedFiles = "";

	private static ImageIcon MOVE_ICON;
	private static ImageIcon COPY_ICON;
	private static ImageIcon RENAME_ICON;
	private static ImageIcon DELETE_ICON;
	private static ImageIcon REFRESH_ICON;
	private static ImageIcon LOCK_ICON;
	private static ImageIcon UNLOCK_ICON;
	private static ImageIcon FORMAT_ICON;
	private static ImageIcon OPTIMIZE_ICON;

	/**
	 * Runs once when the class loads, before any instance field initializer uses the icons. If one
	 * image fails to load, the icons before it keep their values and the rest stay null.
	 */
	static
	{
		try
		{
			MOVE_ICON =
					new ImageIcon(ImageLoader.getImage("/graphics/storage/Move.gif"));
			COPY_ICON =
					new ImageIcon(ImageLoader.getImage("/graphics/storage/Copy.gif"));
			RENAME_ICON =
					new ImageIcon(ImageLoader.getImage("/graphics/storage/Rename.gif"));
			DELETE_ICON =
					new ImageIcon(ImageLoader.getImage("/graphics/storage/Delete.gif"));
			REFRESH_ICON =
					new ImageIcon(ImageLoader.getImage("/graphics/storage/Refresh.gif"));
			LOCK_ICON =
					new ImageIcon(ImageLoader.getImage("/graphics/storage/Lock.gif"));
			UNLOCK_ICON =
					new ImageIcon(ImageLoader.getImage("/graphics/storage/Unlock.gif"));
			FORMAT_ICON =
					new ImageIcon(ImageLoader.getImage("/graphics/storage/Format.gif"));
			OPTIMIZE_ICON =
					new ImageIcon(
							ImageLoader.getImage("/graphics/storage/Optimize.gif"));

		}
		catch (IOException ioe)
		{
			// A load failure is only logged, so the buttons still get built, with a null icon.
			System.err.println("Error loading storage device icons: " + ioe.getMessage());
		}
	}

	/**
	 * Reads three entries from info: "Target", "StorageDevice" and "StorageDevices". The last one
	 * must be a LinkedList, or the cast below fails.
	 */
	public StorageDevicePanel(OutputConduit conduit, HashMap info)
	{
		super(conduit);

		_target = (String) info.get("Target");

		_device = (String) info.get("StorageDevice");

		// Every device whose name starts with "Flash" shares the "FlashMemory" label; any other
		// device name is used directly as the label key.
		_deviceName = _labels.getString(_device.startsWith("Flash") ? "FlashMemory" : _device);

		_allDevices = (LinkedList) info.get("StorageDevices");

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEmptyBorder(), _deviceName), BorderFactory.createLineBorder(
				Color.gray)));
		setBackground(Color.white);

		//	North Panel Creations For Storage Device Panel

		JPanel north = new JPanel();
		// Two rows: the size, free and files stats on top and the toolbar below.
		north.setLayout(new GridLayout(2, 1));
		north.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		north.setBackground(Color.white);

		JPanel stats = new JPanel();
		stats.setLayout(new GridLayout(1, 3));
		stats.setBackground(Color.white);
		stats.add(_totalLabel);
		stats.add(_freeLabel);
		stats.add(_filesLabel);
		north.add(stats);

		JToolBar tools = new JToolBar();
		tools.setBackground(Color.white);
		tools.setBorderPainted(false);
		tools.setFloatable(false);

		//	Toolbar buttons for the file and device operations
		_moveButton.setEnabled(false);
		// The fixed 24x24 preferred and maximum sizes keep the toolbar from stretching its icon
		// buttons.
		_moveButton.setPreferredSize(new Dimension(24, 24));
		_moveButton.setMaximumSize(new Dimension(24, 24));
		_moveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				onMove();
			}
		});
		tools.add(_moveButton);

		_copyButton.setEnabled(false);
		_copyButton.setPreferredSize(new Dimension(24, 24));
		_copyButton.setMaximumSize(new Dimension(24, 24));
		_copyButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				onCopy();
			}
		});
		tools.add(_copyButton);

		_renameButton.setEnabled(false);
		_renameButton.setPreferredSize(new Dimension(24, 24));
		_renameButton.setMaximumSize(new Dimension(24, 24));
		_renameButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				onRename();
			}
		});
		tools.add(_renameButton);

		_deleteButton.setEnabled(false);
		_deleteButton.setPreferredSize(new Dimension(24, 24));
		_deleteButton.setMaximumSize(new Dimension(24, 24));
		_deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				onDelete();
			}
		});
		tools.add(_deleteButton);

		tools.addSeparator();

		_refreshButton.setEnabled(false);
		_refreshButton.setPreferredSize(new Dimension(24, 24));
		_refreshButton.setMaximumSize(new Dimension(24, 24));
		_refreshButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// Calls refresh(true), which reloads only the file listing and posts progress
				// messages; size, free space and lock state are not reread.
				refresh(true);
			}
		});
		tools.add(_refreshButton);

		_formatButton.setEnabled(false);
		_formatButton.setPreferredSize(new Dimension(24, 24));
		_formatButton.setMaximumSize(new Dimension(24, 24));
		_formatButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				onFormat();
			}
		});
		tools.add(_formatButton);

		// Only flash devices get an optimize button, and initialize may enable it when the device
		// reports the optimize capability.
		if (_device.startsWith("Flash"))
		{
			_optimizeButton = new MVPButton(
					OPTIMIZE_ICON,
					"StorageDeviceOptimize");
			_optimizeButton.setEnabled(false);
			_optimizeButton.setPreferredSize(new Dimension(24, 24));
			_optimizeButton.setMaximumSize(new Dimension(24, 24));
			_optimizeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					onOptimize();
				}
			});
			tools.add(_optimizeButton);
		}

		// Putting the lock and unlock buttons in one group lets only one of them be selected at a
		// time. The rest of the panel reads the lock state from _lockButton.isSelected() alone.
		ButtonGroup locks = new ButtonGroup();

		tools.addSeparator();

		// These buttons act as the group's toggles: clicking one selects it before its handler
		// runs, so onLock and onUnlock switch the selection back when the password dialog is
		// cancelled.
		_lockButton.setModel(new PressedButtonModel());
		_lockButton.setEnabled(false);
		_lockButton.setToolTipText(_labels.getString("Lock"));
		_lockButton.setPreferredSize(new Dimension(24, 24));
		_lockButton.setMaximumSize(new Dimension(24, 24));
		_lockButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				onLock();
			}
		});
		locks.add(_lockButton);
		tools.add(_lockButton);

		_unlockButton.setModel(new PressedButtonModel());
		_unlockButton.setEnabled(false);
		_unlockButton.setToolTipText(_labels.getString("Unlock"));
		_unlockButton.setPreferredSize(new Dimension(24, 24));
		_unlockButton.setMaximumSize(new Dimension(24, 24));
		_unlockButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				onUnlock();
			}
		});
		locks.add(_unlockButton);
		tools.add(_unlockButton);

		north.add(tools);

		add(north, BorderLayout.NORTH);

		//	South Panel Creations For Storage Device Panel

		if (_device.startsWith("Disk"))
		{
			// The south section, with port buffering, buffer size, job accounting, undo and apply,
			// exists only for disk devices.
			JPanel south = new JPanel(new BorderLayout());
			south.setBackground(Color.white);
			south.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

			JPanel southCenter = new JPanel(new GridBagLayout());
			southCenter.setBackground(Color.WHITE);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;

			_bufferPortsPanel = new JPanel(new GridBagLayout());
			_bufferPortsPanel.setBackground(Color.white);
			_bufferPortsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

			JPanel portBufferingPanel = new JPanel();
			portBufferingPanel.setLayout(new BorderLayout());
			portBufferingPanel.setBackground(Color.white);
			portBufferingPanel.add(new MVPLabel("PortsToBuffer"), BorderLayout.NORTH);
			portBufferingPanel.add(new InnerScrollPane(_bufferPortsPanel, true), BorderLayout.CENTER);

			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 5, 10);
			southCenter.add(portBufferingPanel, gbc);

			// Percentage range 0 to 100, starting at 0. It stays disabled until setEnabled finds
			// the slider marked "Supported" and the device unlocked.
			_bufferSizeSlider = new JSlider(0, 100, 0);
			_bufferSizeSlider.setBackground(Color.white);
			_bufferSizeSlider.setEnabled(false);
			_bufferSizeSlider.createStandardLabels(50);
			_bufferSizeSlider.setPaintLabels(true);
			_bufferSizeSlider.setPaintTicks(true);
			_bufferSizeSlider.setMajorTickSpacing(25);
			_bufferSizeSlider.setMinorTickSpacing(5);
			// Maps the values 0 and 100 to labels that show a percent sign. Because setEnabled
			// grays every entry in this table, each value must be a Component.
			_bufferSizeSlider.getLabelTable().put(
					new Integer(0),
					new JLabel("0%", SwingConstants.CENTER));
			_bufferSizeSlider.getLabelTable().put(
					new Integer(100),
					new JLabel("100%", SwingConstants.CENTER));
			// Sets the changed table back on the slider so its labels pick up the new entries.
			_bufferSizeSlider.setLabelTable(_bufferSizeSlider.getLabelTable());
			_bufferSizeSlider.setToolTipText(_labels.getString("DiskBufferPercentageTip"));
			// Using the preferred size as the minimum stops GridBagLayout from squeezing the
			// slider when space is short.
			_bufferSizeSlider.setMinimumSize(_bufferSizeSlider.getPreferredSize());
			// stateChanged marks the slider "Changed". refresh() removes this listener while it
			// sets the value itself, so loading a value does not count as an edit.
			_bufferSizeSlider.addChangeListener(this);

			JPanel diskBufferingPanel = new JPanel();
			diskBufferingPanel.setLayout(new BorderLayout());
			diskBufferingPanel.setBackground(Color.white);
			diskBufferingPanel.add(new MVPLabel("DiskBuffer"), BorderLayout.NORTH);
			diskBufferingPanel.add(_bufferSizeSlider, BorderLayout.CENTER);

			// The slider column takes the extra width and spans two cells to the right of the
			// ports list.
			gbc.weightx = 1;
			gbc.gridwidth = 2;
			++gbc.gridx;
			southCenter.add(diskBufferingPanel, gbc);

			JPanel southSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			southSouth.setBackground(Color.WHITE);

			_enableJobAccounting = new MVPCheckBox("EnableBillableJA");
			_enableJobAccounting.setBackground(Color.white);
			_enableJobAccounting.setEnabled(false);
			// Routed to actionPerformed below, which marks the job accounting setting "Changed".
			_enableJobAccounting.addActionListener(this);

			_undoButton = new MVPButton("Undo", MVPButton.PLAIN_BUTTON);
			_undoButton.setEnabled(false);
			_undoButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// Undo throws away pending edits by reloading every value from the device with
					// refresh(), which also clears the "Changed" markers.
					refresh();
				}
			});

			_bufferApplyButton = new MVPButton("Apply", MVPButton.PLAIN_BUTTON);
			_bufferApplyButton.setEnabled(false);
			_bufferApplyButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// Calls the inherited no-argument synchronize().
					synchronize();
				}
			});

			southSouth.add(_enableJobAccounting);
			southSouth.add(_undoButton);
			southSouth.add(_bufferApplyButton);

			south.add(southCenter, BorderLayout.NORTH);
			south.add(southSouth, BorderLayout.SOUTH);

			add(south, BorderLayout.SOUTH);
		}
	}

	/**
	 * Marks the billable job accounting setting as changed and
	 * enables the apply and undo buttons.
	 */

	public void actionPerformed(ActionEvent ev)
	{
		// The apply and undo buttons are enabled here directly; setEnabled later computes the same
		// result from the "Changed" markers.
		_bufferApplyButton.setEnabled(true);
		_undoButton.setEnabled(true);
		_enableJobAccounting.putClientProperty("Changed", Boolean.TRUE);
		// An empty string is passed as the event info.
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
		// Format stays disabled while billable job accounting is checked, the same rule setEnabled
		// applies.
		_formatButton.setEnabled(!_enableJobAccounting.isSelected());
	}

	/**
	 * Handles file selection events from the storage device table;
	 * all other events are passed on to the superclass.
	 *
	 * @return true if the event was handled here
	 */

	public boolean eventOccurred(Object source, Object info, int type)
	{
		// The source test is by identity with the current table, so a selection event from a
		// replaced table falls through to the superclass.
		if (type == MVEventListener.EVENT_SELECTION && source == _storageDeviceTable)
		{
			_selectedFiles = (String) info;
			// File operations need an unlocked device and at least one selected name. For example,
			// ";"-joined "a;b" enables them, while "" does not.
			boolean enabled = !_lockButton.isSelected() && _selectedFiles.length() > 0;
			// The table may report its localized "None" text as the selection, which must count as
			// no selection.
			if (_selectedFiles.equals(_labels.getString("None")))
			{
				enabled = false;
			}
			// Move uses the copy button's "Supported" flag, because both need a second device.
			// Rename and delete work within this device and skip that check.
			_moveButton.setEnabled(enabled && _copyButton.getClientProperty("Supported") != null);
			_copyButton.setEnabled(enabled && _copyButton.getClientProperty("Supported") != null);
			_renameButton.setEnabled(enabled);
			_deleteButton.setEnabled(enabled);
			return true;
		}
		else
		{
			return super.eventOccurred(source, info, type);
		}
	}

	/**
	 * Queries the device capabilities and sets up the
	 * supported features.
	 */

	public void initialize()
	{
		// Disks probe lock, port buffering, buffer size and job accounting. Every other device is
		// probed with the Flash capability paths for lock and optimize.
		if (_device.startsWith("Disk"))
		{
			// Find out if we should enable the lock button.
			try
			{
				// Lock is supported unless the device explicitly reports disableLock as true.
				if (!_conduit
						.getData(_target +
								".capabilities.storageManagement.Disk.disableLock")
						.booleanValue())
				{
					_lockButton.putClientProperty("Supported", Boolean.TRUE);
				}
			}
			catch (GetDataException e)
			{
				// If the capability cannot be read, lock is still treated as supported.
				_lockButton.putClientProperty("Supported", Boolean.TRUE);
			}

			// Find out what ports can buffered.
			try
			{
				// Port buffering, and the buffer size slider after it, are considered only when
				// basic job buffering is reported true.
				if (_conduit
						.getData(
								_target +
										".capabilities.storageManagement.Disk.basicJobBuffering")
										.booleanValue())
				{
					_bufferPortsPanel.putClientProperty("Supported", Boolean.TRUE);
					Vector ports = new Vector(3, 3);
					// Goes through the physical ports by name and skips any name containing
					// "Internal"; only the remaining ports get combos and labels.
					ElementIterator i = _conduit.getData(_target + ".configuration.physicalPorts.id").iterator();
					while (i.hasNext())
					{
						String n = i.next().getChild("name").stringValue();
						if (n.indexOf("Internal") == -1)
						{
							ports.add(n);
							_ports.put(
									n,
									_labels.getString(n));
						}
					}
					if (ports.size() > 0)
					{
						GridBagConstraints gbc = new GridBagConstraints();
						gbc.anchor = GridBagConstraints.NORTHWEST;
						gbc.weightx = 0;
						gbc.weighty = 0;
						gbc.gridx = 0;
						gbc.gridy = 0;
						gbc.insets = new Insets(0, 0, 5, 10);
						// Puts one row per port, with the combo in column 0 and its label in
						// column 1. For example, three ports fill rows 0 to 2.
						for (int c = 0; c < ports.size(); ++c)
						{
							JComboBox combo = new JComboBox(BUFFER_PORTS_COMBO_TEXT);
							combo.setFont(_bufferPortsPanel.getFont());
							String p = (String) ports.get(c);
							_comboHolder.put(
									p,
									combo);
							_bufferPortsPanel.add(combo, gbc);
							++gbc.gridx;
							_bufferPortsPanel.add(new MVPLabel(p, combo), gbc);
							gbc.gridx = 0;
							++gbc.gridy;
						}
					}
					// The buffer size slider is supported only when jobBufferingVersion is exactly
					// 1. Any other version leaves it unsupported.
					if (_conduit
							.getData(
									_target +
											".capabilities.storageManagement.Disk.jobBufferingVersion")
											.intValue() == 1)
					{
						_bufferSizeSlider.putClientProperty("Supported", Boolean.TRUE);
					}
				}
			}
			catch (GetDataException gde)
			{
			}

			// Find out if Billable Job Accounting is supported.
			try
			{
				if (_conduit
						.getData(
								_target + ".capabilities.storageManagement.Disk.jobAccounting")
								.booleanValue())
				{
					_enableJobAccounting.putClientProperty("Supported", Boolean.TRUE);
				}
			}
			catch (GetDataException e)
			{
			}
		}
		else
		{
			// Find out if we should enable the lock button.
			try
			{
				if (!_conduit
						.getData(
								_target + ".capabilities.storageManagement.Flash.disableLock")
								.booleanValue())
				{
					_lockButton.putClientProperty("Supported", Boolean.TRUE);
				}
			}
			catch (GetDataException e)
			{
				_lockButton.putClientProperty("Supported", Boolean.TRUE);
			}

			// Find out if the Flash supports optimizing.
			try
			{
				// Optimize is marked supported only when the device reports it, and the button is
				// then enabled on the Swing event thread.
				if (_conduit
						.getData(
								_target + ".capabilities.storageManagement.Flash.optimize")
								.booleanValue())
				{
					_optimizeButton.putClientProperty("Supported", Boolean.TRUE);
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							_optimizeButton.setEnabled(true);
						}
					});
				}
			}
			catch (GetDataException e)
			{
			}
		}

		// Copy and move need another device. With two devices in the list they become available;
		// with one they never do.
		if (_allDevices.size() > 1)
		{
			_copyButton.putClientProperty("Supported", Boolean.TRUE);
		}

		// Queued after every capability flag is set, so refresh() and the setEnabled calls it
		// leads to see the final "Supported" markers.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				refresh();
			}
		});
	}

	/**
	 * Reloads the size, free space, lock state and buffering
	 * settings of the device, then the file listing.
	 */

	public void refresh()
	{
		// The whole panel is disabled while data loads. It is enabled again only at the end of
		// refresh(false), which this method reaches last.
		setEnabled(false);

		// Every device query runs inside the posted Runnable, and each Swing update is passed back
		// through SwingUtilities.invokeLater.
		_conduit.post(new Runnable()
		{
			public void run()
			{
				try
				{
					final StorageSize total =
							new StorageSize(
									_conduit.getData(
											_target +
													".configuration.options.name." +
													_device +
													".size").numberValue().longValue(), 2,
																						1.0);
							final StorageSize free =
									new StorageSize(
											_conduit.getData(
													_target +
															".configuration.options.name." +
															_device +
															".freeSpace").numberValue().longValue(), 1,
																								1.0);

							// The label text is set on the Swing event thread.
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									_totalLabel.setText(_labels.getString("Size") +
											": " + total.getNormalizedString());
									_freeLabel.setText(_labels.getString("Free") +
											": " + free.getNormalizedString());
								}
							});

							// Reads the "write" password state only when lock is supported.
							// Selecting one button of the group deselects the other, which is how
							// setEnabled learns the lock state.
							if (_lockButton.getClientProperty("Supported") != null)
							{
								final boolean lock =
										_conduit.callMethod(
												_target + ".storageManagement.devices",
												"isPasswordSet",
												new ListElem().add(_device).add("write")).
														booleanValue();

								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										if (lock)
										{
											_lockButton.setSelected(true);
										}
										else
										{
											_unlockButton.setSelected(true);
										}
									}
								});
							}

							if (_device.startsWith("Disk"))
							{
								if (_bufferPortsPanel.getClientProperty("Supported") != null)
								{
									Element info = _conduit.callMethod(_target + ".storageManagement.devices",
											"getBufferingSummary");

									// The summary holds a "ports" child with one entry per port
									// name and a buffering value string for each.
									Element ports = info.getChild("ports");
									Enumeration e = ports.getChildNames();
									while (e.hasMoreElements())
									{
										String port = (String) e.nextElement();
										String buffered =
												ports.getChild(port).getChild("isBufferedAfterNextPor").stringValue();
										final JComboBox combo = (JComboBox) _comboHolder.get(port);
										// Internal ports never got a combo in initialize, so they
										// are skipped.
										if (port.indexOf("Internal") == -1)
										{
											combo.setSelectedItem(buffered);
											combo.addItemListener(StorageDevicePanel.this);
										}
									}
									// Clearing this after the loop undoes any "Changed" mark that
									// listeners attached by an earlier refresh set while the
									// selections above were made.
									_bufferPortsPanel.putClientProperty("Changed", null);

									if (_bufferSizeSlider.getClientProperty("Supported") != null)
									{
										// The partition size goes straight into the slider's 0 to
										// 100 range.
										final int size = info.getChild("bufferPartitionSize").intValue();
										SwingUtilities.invokeLater(new Runnable()
										{
											public void run()
											{
												// The listener is removed around setValue so
												// stateChanged does not fire and mark the slider
												// dirty.
												_bufferSizeSlider.removeChangeListener(StorageDevicePanel.this);
												_bufferSizeSlider.setValue(size);
												_bufferSizeSlider.putClientProperty("Changed", null);
												_bufferSizeSlider.addChangeListener(StorageDevicePanel.this);
											}
										});
									}
									else
									{
										// When buffer size is not supported the slider just shows
										// 100 and stays disabled in setEnabled.
										SwingUtilities.invokeLater(new Runnable()
										{
											public void run()
											{
												_bufferSizeSlider.removeChangeListener(StorageDevicePanel.this);
												_bufferSizeSlider.setValue(100);
												_bufferSizeSlider.addChangeListener(StorageDevicePanel.this);
											}
										});
									}
								}

								// The job accounting box is loaded from the device variable
								// nvram.jobAccountingFromDisk. Its action listener is removed
								// while the box is set, so actionPerformed does not mark it
								// changed.
								if (_enableJobAccounting.getClientProperty("Supported") != null)
								{
									final boolean enabled =
											_conduit.callMethod(_target, "getVariable",
													new ListElem().add("nvram.jobAccountingFromDisk"))
													.getChild("nvram.jobAccountingFromDisk").
													booleanValue();
									SwingUtilities.invokeLater(new Runnable()
									{
										public void run()
										{
											_enableJobAccounting.removeActionListener(StorageDevicePanel.this);
											_enableJobAccounting.setSelected(enabled);
											_enableJobAccounting.putClientProperty("Changed", null);
											_enableJobAccounting.addActionListener(StorageDevicePanel.this);
										}
									});
								}
							}

							// The file listing comes last; its completion enables the panel again
							// through setEnabled(true).
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									refresh(false);
								}
							});
				}
				catch (OutputConduitException e)
				{
				}
			}
		});

		// EVENT_CLEAN is sent as soon as the work is posted, not when it finishes.
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	/**
	 * Enables or disables the components of the panel according
	 * to the supported features and the current lock and change state.
	 */

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		_totalLabel.setEnabled(enabled);
		_freeLabel.setEnabled(enabled);
		_filesLabel.setEnabled(enabled);

		// Null until the first listing has been loaded.
		if (_storageDeviceTable != null)
		{
			((JComponent) _storageDeviceTable).setEnabled(enabled);
		}

		// While locked, refresh and every file and device operation stay disabled; only lock and
		// unlock remain usable.
		_refreshButton.setEnabled(enabled && !_lockButton.isSelected());

		// The same enable rules as eventOccurred, apart from the "None" check, computed from the
		// stored selection string.
		_moveButton.setEnabled(
				enabled &&
				!_lockButton.isSelected() &&
				_copyButton.getClientProperty("Supported") != null && _selectedFiles.length() > 0);
		_copyButton.setEnabled(
				enabled &&
				!_lockButton.isSelected() &&
				_copyButton.getClientProperty("Supported") != null && _selectedFiles.length() > 0);
		_renameButton.setEnabled(
				enabled &&
				!_lockButton.isSelected() && _selectedFiles.length() > 0);
		_deleteButton.setEnabled(
				enabled &&
				!_lockButton.isSelected() && _selectedFiles.length() > 0);

		// The job accounting check box only exists for disks.
		_formatButton.setEnabled(
				enabled &&
				!_lockButton.isSelected() && (_enableJobAccounting == null || !_enableJobAccounting.isSelected()));

		// Lock and unlock depend only on support and the enabled flag, not on the current lock
		// state, so the user can always switch it.
		_lockButton.setEnabled(
				enabled &&
				_lockButton.getClientProperty("Supported") != null);

		_unlockButton.setEnabled(
				enabled &&
				_lockButton.getClientProperty("Supported") != null);

		// The else branch assumes the disk-only controls exist.
		if (_device.startsWith("Flash"))
		{
			_optimizeButton.setEnabled(enabled && !_lockButton.isSelected());
		}
		else
		{
			boolean b = enabled
					&& _bufferSizeSlider.getClientProperty("Supported") != null
					&& !_lockButton.isSelected();
			_bufferSizeSlider.setEnabled(b);
			// Each label in the slider's table is grayed along with the slider itself.
			Enumeration e = _bufferSizeSlider.getLabelTable().elements();
			while (e.hasMoreElements())
			{
				((Component) e.nextElement()).setEnabled(b);
			}

			_bufferPortsPanel.setEnabled(
					enabled
							&& _bufferPortsPanel.getClientProperty("Supported") != null
							&& !_lockButton.isSelected());

			_enableJobAccounting.setEnabled(
					enabled
							&& _enableJobAccounting.getClientProperty("Supported") != null && !_lockButton
							.isSelected());

			// Apply and undo become active when any one of the three "Changed" markers is set. For
			// example, a changed port combo alone enables both.
			_bufferApplyButton.setEnabled(enabled &&
					(_bufferSizeSlider.getClientProperty("Changed") != null
							|| _bufferPortsPanel.getClientProperty("Changed") != null || _enableJobAccounting
							.getClientProperty("Changed") != null));

			_undoButton.setEnabled(enabled &&
					(_bufferSizeSlider.getClientProperty("Changed") != null
							|| _bufferPortsPanel.getClientProperty("Changed") != null || _enableJobAccounting
							.getClientProperty("Changed") != null));
		}
	}

	/**
	 * Shuts down the file table and, when the GetYesNo rule
	 * returns entries, sends pending port buffering changes
	 * to the printer.
	 */

	public void shutDown()
	{
		super.shutDown();

		if (_storageDeviceTable != null)
		{
			_storageDeviceTable.shutDown();
		}

		try
		{
			// Pending changes are sent only when the GetYesNo rule returns a non-empty list, and
			// SetYesNo is called with an empty list before that.
			ListElem yn = (ListElem) _conduit.callRule("GetYesNo", new ListElem());
			if (yn != null && yn.getNumChildren() > 0)
			{
				_conduit.callRule("SetYesNo", new ListElem());
				boolean settingsChanged = false;

				// Only port buffering is sent here. Slider and job accounting changes that were
				// never applied are dropped at shutdown.
				if (_bufferPortsPanel.getClientProperty("Changed") != null)
				{
					// Send new ports to buffer to the printer.
					if (_bufferSizeSlider.getClientProperty("Supported") != null ? _bufferSizeSlider.getValue() > 0
							: true)
					{
						Iterator i = _ports.keySet().iterator();
						while (i.hasNext())
						{
							String p = (String) i.next();
							String s = (String) ((JComboBox) _comboHolder.get(p)).getSelectedItem();
							try
							{
								_conduit.callMethod(_target +
										".storageManagement.devices",
										"setPortBuffering",
										new ListElem().add(p).add(s));
							}
							catch (Exception e)
							{
							}
						}
						settingsChanged = true;
						// The combos are disabled once their values are sent, and the "Changed"
						// marker is cleared.
						disablePortsToBuffer(true);
						_bufferPortsPanel.putClientProperty("Changed", null);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Marks the buffer size as changed and enables the apply
	 * and undo buttons.
	 */

	public void stateChanged(ChangeEvent ev)
	{
		_bufferApplyButton.setEnabled(true);
		_undoButton.setEnabled(true);
		// The slider's "Changed" marker makes setEnabled keep apply and undo active and makes
		// synchronize send the new size.
		_bufferSizeSlider.putClientProperty("Changed", Boolean.TRUE);
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}

	/**
	 * Applies the changed buffer size, port buffering and job
	 * accounting settings after confirmation, resetting the
	 * printer when needed.
	 */

	public void synchronize(final SynchronizationListener sl)
	{
		// Only disks have settings to apply; every other device reports success right away.
		if (_device.startsWith("Disk"))
		{
			_conduit.post(new Runnable()
			{
				public void run()
				{
					// The prompt depends on whether the buffer size changed. If it did, the user
					// is asked to confirm the buffer change; otherwise a device reset.
					final boolean settingBuffer = _bufferSizeSlider.getClientProperty("Changed") != null;
					if (JOptionPane.showConfirmDialog(
							StorageDevicePanel.this,
							settingBuffer ? _labels.getString("VerifyBuffer") : _labels
									.getString("VerifyDeviceReset"),
							settingBuffer ? _labels.getString("ConfirmBuffer") : _labels
									.getString("ConfirmDeviceReset"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
					{
						// Answering no still reports success to the listener, and the "Changed"
						// markers stay set for a later apply.
						sl.synchronizationSucceeded(StorageDevicePanel.this);
					}
					else
					{
						// Set when a step needs the printer reset afterwards.
						boolean reset = false;
						try
						{
							if (settingBuffer)
							{
								eventOccurred(StorageDevicePanel.this,
										_labels.getString("SettingBufferPartitionSize") +
										": " + _deviceName,
										MVEventListener.EVENT_STATUSMESSAGE);
								// A false reply is turned into a MethodException, which the outer
								// catch reports as a buffer partition size error.
								if (_conduit.callMethod(_target +
										".storageManagement.devices",
										"setBufferPartitionSize",
										new ListElem().
												add(_bufferSizeSlider.getValue())).
														booleanValue())
								{
									reset = true;
									_bufferSizeSlider.putClientProperty("Changed", null);
									eventOccurred(StorageDevicePanel.this,
											_labels.getString("FinishedSettingBufferPartitionSize") +
											": " + _deviceName,
											MVEventListener.EVENT_STATUSMESSAGE);
								}
								else
								{
									throw new MethodException(
											null,
											null,
											null,
											null);
								}
							}

							// Any exception from here through the job accounting step, including
							// the MethodException raised for a failed write below, is reported by
							// the catch further down with the ports-to-buffer error text.
							try
							{
								// Uses the same slider rule as shutDown: with slider support,
								// ports are sent only when the size is above 0.
								if (_bufferPortsPanel.getClientProperty("Changed") != null
										&& (_bufferSizeSlider.getClientProperty("Supported") != null ? _bufferSizeSlider
												.getValue() > 0 : true))
								{
									eventOccurred(StorageDevicePanel.this,
											_labels.getString("SettingPortsToBuffer") +
											": " + _deviceName,
											MVEventListener.EVENT_STATUSMESSAGE);
									Iterator i = _ports.keySet().iterator();
									while (i.hasNext())
									{
										String p = (String) i.next();
										String s = (String) ((JComboBox) _comboHolder.get(p)).getSelectedItem();
										try
										{
											_conduit.callMethod(_target +
													".storageManagement.devices",
													"setPortBuffering",
													new ListElem().add(p).add(s));
										}
										catch (Exception e)
										{
										}
									}
									reset = true;
									// The combos are disabled after the ports are sent. They are
									// enabled again only after a successful printer reset.
									disablePortsToBuffer(true);
									_bufferPortsPanel.putClientProperty("Changed", null);
									eventOccurred(StorageDevicePanel.this,
											_labels.getString("FinishedSettingPortsToBuffer") +
											": " + _deviceName,
											MVEventListener.EVENT_STATUSMESSAGE);
								}

								if (_enableJobAccounting.getClientProperty("Changed") != null)
								{
									boolean set =
											_enableJobAccounting.isSelected();
									Element e =
											_conduit.callMethod(_target, "getNvramVariableInfo",
													new ListElem().add("English").
															add("nvram.jobAccountingFromDisk")).getChild(
																	"nvram.jobAccountingFromDisk");
									// The checked state corresponds to the value 2 and the
									// unchecked state to 0. The write happens only when the
									// current value differs; for example, checked with a current
									// value of 2 just clears the marker.
									if (e.getChild("current").intValue() != (set ? 2 : 0))
									{
										eventOccurred(StorageDevicePanel.this,
												_labels.getString("ApplyingBillableJobAccountingChanges") +
												": " +
												_deviceName,
												MVEventListener.EVENT_STATUSMESSAGE);
										// The write counts as successful only when the reply
										// contains a child named nvram.jobAccountingFromDisk;
										// otherwise a MethodException is raised.
										if (_conduit.callMethod(_target, "setOfflineNvramVariable",
												new ListElem().add("").add("nvram.jobAccountingFromDisk").add(
														e.getChild("variableInformation")).add(new NumberElem(
																new Integer(set ? 2 : 0)))).hasChild("nvram.jobAccountingFromDisk"))
										{
											reset = false;
											eventOccurred(StorageDevicePanel.this,
													_labels.getString("FinishedApplyingBillableJobAccountingChanges") +
													": " +
													_deviceName,
													MVEventListener.EVENT_STATUSMESSAGE);
										}
										else
										{
											throw new MethodException(
													null,
													null,
													null,
													null);
										}
									}
									_enableJobAccounting.putClientProperty("Changed", null);
								}

								try
								{
									if (reset)
									{
										// The printer name is fetched only for the reset progress
										// messages.
										String printerName = _conduit.callMethod(_target, "getName").stringValue();
										try
										{
											eventOccurred(StorageDevicePanel.this,
													MessageFormat.format(
															_labels.getString("ResetingX"),
															new Object[]
																	{
																			printerName }),
															MVEventListener.EVENT_STATUSMESSAGE);

															_conduit.callMethod(_target, "reset");

															eventOccurred(StorageDevicePanel.this,
																	MessageFormat.format(
																			_labels.getString("FinishedResetingX"),
																			new Object[]
																					{
																							printerName }),
																			MVEventListener.EVENT_STATUSMESSAGE);

						// Enables the combos again that were disabled when the ports were sent.
						disablePortsToBuffer(false);
						}
						catch (MethodException me)
						{
							eventOccurred(StorageDevicePanel.this,
									MessageFormat.format(
											_labels.getString("ErrorResetingX"),
											new Object[]
													{
															printerName }),
															MVEventListener.EVENT_ERRORMESSAGE);
															// Rethrown so the enclosing catch reports failure to
															// the listener after the error message.
															throw me;
						}
						}


						// Reached only when every requested step finished without an exception.
						sl.synchronizationSucceeded(StorageDevicePanel.this);
						}
						catch (MethodException me)
						{
						sl.synchronizationFailed(StorageDevicePanel.this);
						}
						}
						catch (Exception me)
						{
						eventOccurred(StorageDevicePanel.this,
						_labels.getString("ErrorSettingPortsToBuffer") +
						": " + _deviceName,
						MVEventListener.EVENT_ERRORMESSAGE);
						sl.synchronizationFailed(StorageDevicePanel.this);
						}
						}
						catch (MethodException me)
						{
						eventOccurred(
						StorageDevicePanel.this,
						_labels.getString("ErrorSettingBufferPartitionSize") +
						": " + _deviceName,
						MVEventListener.EVENT_ERRORMESSAGE);
						sl.synchronizationFailed(StorageDevicePanel.this);
						}
						}
						}
				});
		}
		else
		{
			// Non-disk panels have nothing to apply.
			sl.synchronizationSucceeded(this);
		}

	}

	/**
	 * Marks the port buffering settings as changed and enables
	 * the apply and undo buttons.
	 */

	public void itemStateChanged(ItemEvent ev)
	{
		_bufferApplyButton.setEnabled(true);
		_undoButton.setEnabled(true);
		// Any item event from a port combo marks the whole ports panel changed; per-port changes
		// are not tracked.
		_bufferPortsPanel.putClientProperty("Changed", Boolean.TRUE);
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}

	protected void onCopy()
	{
		// Disabled before the destination is chosen. When there is no other device, nothing is
		// posted and the panel stays disabled.
		setEnabled(false);

		final String toDevice = selectTargetDevice();

		if (toDevice != null)
		{
			_conduit.post(new Runnable()
			{
				public void run()
				{
					// Each selected name is copied under the same name to the destination. A
					// failed or false result for one file posts an error and the loop continues.
					StringTokenizer st = new StringTokenizer(_selectedFiles, ";");
					while (st.hasMoreTokens())
					{
						String fileName = st.nextToken();
						try
						{
							eventOccurred(StorageDevicePanel.this,
									MessageFormat.format(
											_labels.getString("CopyingXFromYtoZ"),
											new Object[]
													{
															fileName,
															_deviceName,
															_labels.getString(toDevice) }),
															MVEventListener.EVENT_STATUSMESSAGE);

															boolean b =
																	_conduit.callMethod(_target + ".storageManagement.files",
																			"copy",
																			new ListElem().add(_device).add(fileName).add(
																					toDevice).add(fileName)).booleanValue();

																					eventOccurred(StorageDevicePanel.this,
																							MessageFormat.format(
																									_labels.getString(
																											b ? "FinishedCopyingXFromYtoZ"
																													: "ErrorCopyingXFromYtoZ"),
																									new Object[]
																											{
																													fileName,
																													_deviceName,
																													_labels.getString(toDevice) }),
																													(b ? MVEventListener.EVENT_STATUSMESSAGE
																															: MVEventListener.EVENT_ERRORMESSAGE));
						}
						catch (MethodException firmwareFailure)
						{
							eventOccurred(StorageDevicePanel.this,
									MessageFormat.format(
											_labels.getString("ErrorCopyingXFromYtoZ"),
											new Object[]
													{
															fileName,
															_deviceName,
															_labels.getString(toDevice) }),
															MVEventListener.EVENT_ERRORMESSAGE);
						}
					}

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Reports the destination device name as a dirty event once all files
							// are processed.
							eventOccurred(StorageDevicePanel.this, new String(toDevice), MVEventListener.EVENT_DIRTY);
							// refresh(false) reloads only the listing, so the size and free labels
							// keep their old values.
							refresh(false);
						}
					});
				}
			});
		}
	}

	protected void onDelete()
	{
		// One confirmation covers every selected file.
		if (JOptionPane.showConfirmDialog(
				this,
				_labels.getString("VerifyDelete"),
				_labels.getString("ConfirmDelete"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
		{
			setEnabled(false);
			_conduit.post(new Runnable()
			{
				public void run()
				{
					StringTokenizer st = new StringTokenizer(_selectedFiles, ";");
					while (st.hasMoreTokens())
					{
						String fileName = st.nextToken();
						try
						{
							eventOccurred(StorageDevicePanel.this,
									MessageFormat.format(
											_labels.getString("DeletingXFromY"),
											new Object[]
													{
															fileName,
															_deviceName }),
															MVEventListener.EVENT_STATUSMESSAGE);

															boolean b =
																	_conduit.callMethod(
																			_target + ".storageManagement.files",
																			"delete",
																			new ListElem().add(_device).add(fileName)).booleanValue();

																			eventOccurred(StorageDevicePanel.this,
																					MessageFormat.format(
																							_labels.getString(
																									b ? "FinishedDeletingXFromY"
																											: "ErrorDeletingXFromY"),
																									new Object[]
																											{
																													fileName,
																													_deviceName }),
																													(b ? MVEventListener.EVENT_STATUSMESSAGE
																															: MVEventListener.EVENT_ERRORMESSAGE));
						}
						catch (MethodException firmwareFailure)
						{
							eventOccurred(StorageDevicePanel.this,
									MessageFormat.format(
											_labels.getString("ErrorDeletingXFromY"),
											new Object[]
													{
															fileName,
															_deviceName }),
															MVEventListener.EVENT_ERRORMESSAGE);
						}
					}

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							refresh(false);
						}
					});
				}
			});
		}
	}

	protected void onFormat()
	{
		if (JOptionPane.showConfirmDialog(
				this,
				_labels.getString("VerifyFormat"),
				_labels.getString("ConfirmFormat"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
		{
			setEnabled(false);
			eventOccurred(this,
					_labels.getString("Formatting") +
					": " + _deviceName,
					MVEventListener.EVENT_STATUSMESSAGE);
			_conduit.post(new Runnable()
			{
				public void run()
				{
					try
					{
						// The method's reply is not checked; only an exception produces the error
						// message.
						_conduit.callMethod(
								_target + ".storageManagement.devices",
								"format",
								new ListElem().add(_device));
						eventOccurred(StorageDevicePanel.this,
								_labels.getString("FinishedFormatting") +
								": " + _deviceName,
								MVEventListener.EVENT_STATUSMESSAGE);
					}
					catch (MethodException firmwareFailure)
					{
						eventOccurred(StorageDevicePanel.this,
								_labels.getString("ErrorFormatting") +
								": " + _deviceName,
								MVEventListener.EVENT_ERRORMESSAGE);
					}

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// A full refresh() follows because formatting changes size, free space
							// and the listing.
							refresh();
						}
					});
				}
			});
		}
	}

	protected void onLock()
	{
		// A null password means the dialog was cancelled or closed.
		final String password = getPassword();

		if (password != null)
		{
			setEnabled(false);
			eventOccurred(this,
					_labels.getString("SettingPassword") +
					": " + _deviceName,
					MVEventListener.EVENT_STATUSMESSAGE);
			_conduit.post(new Runnable()
			{
				public void run()
				{
					try
					{
						// Sets the "write" password first and then locks. A false reply from
						// either step raises a MethodException that names the step, and the catch
						// uses that name to pick the message.
						if (_conduit
								.callMethod(
										_target + ".storageManagement.devices",
										"setPassword",
										new ListElem()
												.add(_device)
												.add("write")
												.add(password)).
												booleanValue())
						{
							eventOccurred(StorageDevicePanel.this,
									_labels.getString("FinishedSettingPassword") +
									": " + _deviceName,
									MVEventListener.EVENT_STATUSMESSAGE);

							eventOccurred(StorageDevicePanel.this,
									_labels.getString("Locking") +
									": " + _deviceName,
									MVEventListener.EVENT_STATUSMESSAGE);

							if (_conduit
									.callMethod(
											_target + ".storageManagement.devices",
											"lock",
											new ListElem().add(_device)).
											booleanValue())
							{
								eventOccurred(StorageDevicePanel.this,
										_labels.getString("FinishedLocking") +
										": " + _deviceName,
										MVEventListener.EVENT_STATUSMESSAGE);

								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										// On success the lock button stays selected and setEnabled
										// keeps file operations off.
										setEnabled(true);
									}
								});
							}
							else
							{
								throw new MethodException(
										null,
										"lock",
										null,
										null);
							}
						}
						else
						{
							throw new MethodException(
									null,
									"setPassword",
									null,
									null);
						}
					}
					catch (MethodException firmwareFailure)
					{
						eventOccurred(StorageDevicePanel.this,
								_labels.getString(
										firmwareFailure.getMethod().equals("setPassword") ? "ErrorSettingPassword"
												: "ErrorLocking") +
								": " + _deviceName,
								MVEventListener.EVENT_ERRORMESSAGE);
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								// On failure a full refresh() reads the real lock state back into
								// the buttons.
								refresh();
							}
						});
					}
				}
			});
		}
		else
		{
			// Clicking lock already selected it through the button group, so cancelling selects
			// unlock again.
			_unlockButton.setSelected(true);
		}
	}

	protected void onMove()
	{
		setEnabled(false);

		final String toDevice = selectTargetDevice();

		if (toDevice != null)
		{
			_conduit.post(new Runnable()
			{
				public void run()
				{
					// Uses the same per-file loop as copy, but calls the device's "move" method.
					StringTokenizer st = new StringTokenizer(_selectedFiles, ";");
					while (st.hasMoreTokens())
					{
						String fileName = st.nextToken();
						try
						{
							eventOccurred(StorageDevicePanel.this,
									MessageFormat.format(
											_labels.getString("MovingXFromYtoZ"),
											new Object[]
													{
															fileName,
															_deviceName,
															_labels.getString(toDevice) }),
															MVEventListener.EVENT_STATUSMESSAGE);

															boolean b =
																	_conduit.callMethod(_target + ".storageManagement.files",
																			"move",
																			new ListElem().add(_device).add(fileName).add(
																					toDevice).add(fileName)).booleanValue();

																					eventOccurred(StorageDevicePanel.this,
																							MessageFormat.format(
																									_labels.getString(
																											b ? "FinishedMovingXFromYtoZ"
																													: "ErrorMovingXFromYtoZ"),
																									new Object[]
																											{
																													fileName,
																													_deviceName,
																													_labels.getString(toDevice) }),
																													(b ? MVEventListener.EVENT_STATUSMESSAGE
																															: MVEventListener.EVENT_ERRORMESSAGE));
						}
						catch (MethodException firmwareFailure)
						{
							eventOccurred(StorageDevicePanel.this,
									MessageFormat.format(
											_labels.getString("ErrorMovingXFromYtoZ"),
											new Object[]
													{
															fileName,
															_deviceName,
															_labels.getString(toDevice) }),
															MVEventListener.EVENT_ERRORMESSAGE);
						}
					}

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							eventOccurred(StorageDevicePanel.this, new String(toDevice), MVEventListener.EVENT_DIRTY);
							refresh(false);
						}
					});
				}
			});
		}
	}

	protected void onOptimize()
	{
		if (JOptionPane.showConfirmDialog(
				this,
				_labels.getString("VerifyOptimize"),
				_labels.getString("ConfirmOptimize"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
		{
			setEnabled(false);
			eventOccurred(this,
					_labels.getString("Optimizing") +
					": " + _deviceName,
					MVEventListener.EVENT_STATUSMESSAGE);
			_conduit.post(new Runnable()
			{
				public void run()
				{
					try
					{
						// As with format, only an exception counts as failure.
						_conduit.callMethod(
								_target + ".storageManagement.devices",
								"optimize",
								new ListElem().add(_device));
						eventOccurred(StorageDevicePanel.this,
								_labels.getString("FinishedOptimizing") +
								": " + _deviceName,
								MVEventListener.EVENT_STATUSMESSAGE);
					}
					catch (MethodException firmwareFailure)
					{
						eventOccurred(StorageDevicePanel.this,
								_labels.getString("ErrorOptimizing") +
								": " + _deviceName,
								MVEventListener.EVENT_ERRORMESSAGE);
					}

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							refresh();
						}
					});
				}
			});
		}
	}

	protected void onRename()
	{
		// Build Rename Dialog.
		JPanel renamePanel = new JPanel(new GridBagLayout());
		final JLabel label = new JLabel();
		final JTextField newName = new JTextField(20);
		// New names are limited to 127 characters.
		newName.setDocument(new LimitInputCharactersDocument(127));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0, 0, 5, 10);

		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.gridy = 0;
		gbc.weighty = 0;
		renamePanel.add(new MVPLabel("RenameOldName"), gbc);
		++gbc.gridx;
		gbc.weightx = 1;
		renamePanel.add(label, gbc);

		gbc.gridx = 0;
		gbc.weightx = 0;
		++gbc.gridy;
		gbc.weighty = 1;
		renamePanel.add(new MVPLabel("RenameNewName", newName), gbc);
		++gbc.gridx;
		gbc.weightx = 1;
		renamePanel.add(newName, gbc);

		// Ask user about renaming each file.
		final Map renameMap = new HashMap(10);
		// One dialog panel is reused for each selected file, with the old name shown and the
		// new-name field filled with the old name.
		StringTokenizer st = new StringTokenizer(_selectedFiles, ";");
		while (st.hasMoreTokens())
		{
			String fileName = st.nextToken();
			label.setText(fileName);
			newName.setText(fileName);
			JOptionPane optionPane = new JOptionPane(renamePanel,
					JOptionPane.QUESTION_MESSAGE,
					JOptionPane.OK_CANCEL_OPTION);
			JDialog dialog = optionPane.createDialog(
					this,
					_labels.getString("Rename"));
			dialog.setModal(true);
			dialog.show();

			try
			{
				// Closing the dialog without a button leaves the value null; the resulting
				// NullPointerException is caught and that file is skipped.
				if (((Integer) optionPane.getValue()).intValue() == JOptionPane.OK_OPTION)
				{
					// Blank or whitespace-only names are skipped. The untrimmed text is what gets
					// stored.
					if (newName.getText().trim().length() > 0)
					{
						renameMap.put(
								fileName,
								newName.getText());
					}
				}
			}
			catch (NullPointerException npe)
			{
			}
		}

		if (renameMap.size() > 0)
		{
			setEnabled(false);
			_conduit.post(new Runnable()
			{
				public void run()
				{
					// Renames happen in HashMap order, not in selection order.
					Iterator i = renameMap.keySet().iterator();
					while (i.hasNext())
					{
						String oldName = (String) i.next();
						String newName = (String) renameMap.get(oldName);
						try
						{
							eventOccurred(StorageDevicePanel.this,
									MessageFormat.format(
											_labels.getString("RenamingXtoY"),
											new Object[]
													{
															oldName,
															newName }),
															MVEventListener.EVENT_STATUSMESSAGE);

															// A rename is a "move" with this device as both
															// source and destination.
															boolean b =
																	_conduit.callMethod(
																			_target + ".storageManagement.files",
																			"move",
																			new ListElem().add(_device).add(oldName).add(_device).
																					add(newName)).booleanValue();

																					eventOccurred(StorageDevicePanel.this,
																							MessageFormat.format(
																									_labels.getString(
																											b ? "FinishedRenamingXtoY"
																													: "ErrorRenamingXtoY"),
																									new Object[]
																											{
																													oldName,
																													newName }),
																													(b ? MVEventListener.EVENT_STATUSMESSAGE
																															: MVEventListener.EVENT_ERRORMESSAGE));
						}
						catch (MethodException firmwareFailure)
						{
							eventOccurred(StorageDevicePanel.this,
									MessageFormat.format(
											_labels.getString("ErrorRenamingXtoY"),
											new Object[]
													{
															oldName,
															newName }),
															MVEventListener.EVENT_ERRORMESSAGE);
						}
					}

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							refresh(false);
						}
					});
				}
			});
		}
	}

	protected void onUnlock()
	{
		final String password = getPassword();
		if (password != null)
		{
			setEnabled(false);
			eventOccurred(this,
					_labels.getString("Unlocking") +
					": " + _deviceName,
					MVEventListener.EVENT_STATUSMESSAGE);
			_conduit.post(new Runnable()
			{
				public void run()
				{
					try
					{
						// Unlocks with the entered "write" password and then calls setPassword
						// again with an empty value. As in onLock, the step that failed chooses
						// the error text.
						if (_conduit
								.callMethod(
										_target + ".storageManagement.devices",
										"unlock",
										new ListElem()
												.add(_device)
												.add("write")
												.add(password)).
												booleanValue())
						{
							eventOccurred(StorageDevicePanel.this,
									_labels.getString("FinishedUnlocking") +
									": " + _deviceName,
									MVEventListener.EVENT_STATUSMESSAGE);

							eventOccurred(StorageDevicePanel.this,
									_labels.getString("ClearingPassword") +
									": " + _deviceName,
									MVEventListener.EVENT_STATUSMESSAGE);

							if (_conduit
									.callMethod(
											_target + ".storageManagement.devices",
											"setPassword",
											new ListElem().add(_device).add("write").add("")).
											booleanValue())
							{
								eventOccurred(StorageDevicePanel.this,
										_labels.getString("FinishedClearingPassword") +
										": " + _deviceName,
										MVEventListener.EVENT_STATUSMESSAGE);

								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										setEnabled(true);
									}
								});
							}
							else
							{
								throw new MethodException(
										null,
										"setPassword",
										null,
										null);
							}
						}
						else
						{
							throw new MethodException(
									null,
									"unlock",
									null,
									null);
						}
					}
					catch (MethodException firmwareFailure)
					{
						eventOccurred(StorageDevicePanel.this,
								_labels.getString(
										firmwareFailure.getMethod().equals("setPassword") ? "ErrorClearingPassword"
												: "ErrorUnlocking") +
								": " + _deviceName,
								MVEventListener.EVENT_ERRORMESSAGE);
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								refresh();
							}
						});
					}
				}
			});
		}
		else
		{
			// Clicking unlock already selected it, so cancelling selects lock again.
			_lockButton.setSelected(true);
		}
	}

	/**
	 * Reloads the file listing and replaces the storage device
	 * table with one showing it.
	 *
	 * @param msg whether progress messages are broadcast
	 */

	protected void refresh(final boolean msg)
	{
		// Also called from file operations with msg false, so only refresh(true) posts progress
		// and error messages.
		setEnabled(false);

		if (msg)
		{
			eventOccurred(this,
					MessageFormat.format(
							_labels.getString("RefreshingX"),
							new Object[]
									{ _deviceName }),
									MVEventListener.EVENT_STATUSMESSAGE);
		}

		_conduit.post(new Runnable()
		{
			public void run()
			{
				try
				{
					final Element files =
							_conduit.callMethod(_target + ".storageManagement.files", "listing",
									new ListElem().add(_device)).getChild("listing");

					ElementIterator i = files.iterator();

					while (i.hasNext())
					{
						Element file = i.next();
						// System files are marked by appending " *" to their fileName in the
						// fetched element before the table sees it; for example, "x.dat" becomes
						// "x.dat *".
						if (file.hasChild("fileName") && file.hasChild("isSystemFile") && file.getChild("isSystemFile").booleanValue())
						{
							file.setChild("fileName", new StringElem(file.getChild("fileName").stringValue() + " *"));
						}
					}

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// The count includes every entry in the listing, system files too.
							_filesLabel.setText(_labels.getString("Files") + ": " + files.getNumChildren());
						}
					});

					final VisualProxy oldTable = _storageDeviceTable;
					// The new adapter answers requests for the listing path from the element
					// fetched above, without asking the conduit again. It passes any other
					// requested parameters to the real conduit.
					_storageDeviceTable = new OutputConduitAdapter(_conduit)
					{
						public void getData(Vector parameters, DataListener dl)
						{
							if (parameters.contains(_target + ".storageManagement.files.listing"))
							{
								Hashtable ht = new Hashtable(1);
								ht.put(_target + ".storageManagement.files.listing", files);
								dl.dataUpdate(ht);
								// Removed so the superclass is not asked for the listing again.
								parameters.removeElement(_target + ".storageManagement.files.listing");
							}

							if (parameters.size() > 0)
							{
								super.getData(parameters, dl);
							}
						}
					}.requestVisualProxy("clientui.device.printer.storage.StorageDeviceTable", _target);
					// Routes this table's selections to eventOccurred, which then matches it as
					// the current table by identity.
					_storageDeviceTable.registerForEvent(MVEventListener.EVENT_SELECTION, StorageDevicePanel.this);
					((JComponent) _storageDeviceTable).setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// The old table is shut down and removed on the Swing event thread,
							// only after the new one exists.
							if (oldTable != null)
							{
								oldTable.shutDown();
								remove((JComponent) oldTable);
							}

							add((JComponent) _storageDeviceTable, BorderLayout.CENTER);
							revalidate();
							repaint();

							// setEnabled(true) is the point where the panel comes back after every
							// refresh path.
							setEnabled(true);

							// The new table starts with no selection, so delete and rename are
							// forced off.
							_deleteButton.setEnabled(false);
							_renameButton.setEnabled(false);

							if (msg)
							{
								eventOccurred(StorageDevicePanel.this,
										MessageFormat.format(
												_labels.getString("FinishedRefreshingX"),
												new Object[]
														{ _deviceName }),
														MVEventListener.EVENT_STATUSMESSAGE);
							}
						}
					});
				}
				catch (MethodException firmwareFailure)
				{
					// When a message was requested, the failure is reported on the Swing event
					// thread. The panel stays disabled either way.
					if (msg)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								eventOccurred(StorageDevicePanel.this,
										MessageFormat.format(
												_labels.getString("ErrorRefreshingX"),
												new Object[]
														{ _deviceName }),
														MVEventListener.EVENT_ERRORMESSAGE);
							}
						});
					}
				}
			}
		});
	}

	private String getPassword()
	{
		JPasswordField password = new JPasswordField(8);
		// Passwords are limited to eight characters.
		password.setDocument(new LimitInputCharactersDocument(8));

		JPanel passwordPanel = new JPanel();
		passwordPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		passwordPanel.add(new MVPLabel("Password", password));
		passwordPanel.add(password);

		JOptionPane optionPane = new JOptionPane(passwordPanel,
				JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		optionPane.setNextFocusableComponent(password);
		JDialog dialog = optionPane.createDialog(
				this,
				_labels.getString("PasswordRequired"));
		dialog.setModal(true);
		dialog.show();

		try
		{
			// OK returns the typed text and Cancel returns null. Closing the window leaves the
			// value null, and the resulting NullPointerException also ends in null.
			return ((Integer) optionPane.getValue()).intValue() == JOptionPane.OK_OPTION ? String.valueOf(password.getPassword())
					: null;
		}
		catch (NullPointerException e)
		{
		}

		return null;
	}

	private String selectTargetDevice()
	{
		// Returns the first listed device other than this one, without asking. For example, with
		// devices Disk and Flash, a Disk panel always targets Flash. Returns null when there is no
		// other device.
		Iterator i = _allDevices.iterator();
		while (i.hasNext())
		{
			String device = (String) i.next();
			if (!device.equals(_device))
			{
				return device;
			}
		}
		return null;
	}

	private void disablePortsToBuffer(boolean disable)
	{
		// Goes through every port combo and disables or enables each one through the old Component
		// disable() and enable() methods.
		Iterator i = _comboHolder.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry e = (Map.Entry) i.next();
			JComboBox b = (JComboBox) e.getValue();
			if (disable)
			{
				b.disable();
			}
			else
			{
				b.enable();
			}
		}
	}
}
