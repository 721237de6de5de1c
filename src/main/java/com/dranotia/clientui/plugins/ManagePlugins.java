package com.dranotia.clientui.plugins;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.FileStore;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.regex.Matcher;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import util.Parse;

/**
 * This panel provides administrators with the ability to install PlugIns. The MVP GUI communicates with several server-side components to
 * install this PlugIn. <br>
 * <br>
 * 
 * When the Install button is pushed, the MVP server: <br>
 * • gets the location for where PlugIns are installed on the MVP server <br>
 * • uploads the plug in file to the MVP server <br>
 * • installs the PlugIn using the plug in install rule in the server- side plug in manager. This call returns an Element object indicating
 * whether or not the PlugIn installation was successful. <br>
 * <br>
 * 
 * When a PlugIn is selected in the PluginsTable, the MVP Client's ManagePlugins panel receives an Event notification. The Event notification
 * is parsed and the MVP Client panel updates the panel's details summary. <br>
 * <br>
 * 
 * When the Remove button is pushed, the MVP server uninstalls the PlugIn using the plug in uninstall rule in the server-side plug-in
 * manager. This call returns an Element object indicating whether or not the PlugIn was successfully uninstalled.
 */
public class ManagePlugins extends MVPanel {
	private static final long serialVersionUID = -8368473002039600283L;

	/**
	 * The file extension of PlugIns for MVP.
	 */
	static final String PLUGIN_EXTENSION = ".mvp";

	/**
	 * The name of the server-side PlugIn manager component.
	 */
	public static final String PLUGIN_MANAGER = "pluginManager";

	/**
	 * The name of the MVP client PlugIn component.
	 */
	static final String MVP_PLUGIN_COMPONENT = "mvp_client";

	/**
	 * The name of the server PlugIn component.
	 */
	static final String SERVER_PLUGIN_COMPONENT = "server";

	/**
	 * State value reported when a plug-in operation fails.
	 */
	static final String PLUGIN_ERROR_STATE = "ERROR";

	/**
	 * VisualProxy for the PluginsTable panel.
	 */
	VisualProxy _table;

	/**
	 * The button used to add PlugIns.
	 */
	MVPButton _addButton;

	/**
	 * The button used to remove PlugIns.
	 */
	MVPButton _removeButton;

	/**
	 * The refIds or key of the PlugIns selected in the table.
	 */
	String _selectedPlugins = "";

	String _persistentData;

	final MVPLinkLabel linkLabel = new MVPLinkLabel("DranotiaPluginsPage");

	// panel for the details area of the plugins table
	JPanel detailPanel;

	// panel for the table of installed plugins
	JPanel tablePanel;

	// Details area of the table
	JTextArea detailArea;

	// GridBagConstraints for inserting table panel and details panel
	GridBagConstraints gbc;

	/**
	 * Sole constructor.
	 * 
	 * @param c
	 *          The conduit used by the panel.
	 */
	public ManagePlugins(OutputConduit c) {
		super(c);
		// The field is replaced right after super(c), so every later call in this panel goes
		// through the adapter.
		_conduit = new OutputConduitAdapter(_conduit);

		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		MVPLabel info = new MVPLabel("PluginsOnServer");
		info.setFont(FontFactory.getInstance().getFont(info.getFont().getName(), Font.BOLD, info.getFont().getSize()));
		JPanel titlePanel = new JPanel(new WrappedFlowLayout(FlowLayout.LEFT, 0, 0));
		titlePanel.setBorder(BorderFactory.createEmptyBorder());
		titlePanel.setOpaque(false);
		titlePanel.add(info);
		titlePanel.add(Box.createHorizontalStrut(25));
		info.setFocusable(true);

		MVPLinkLabel linklabel = new MVPLinkLabel("DranotiaPluginsPage");
		linklabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		linklabel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_conduit.post(new Runnable() {
					public void run() {
						final String strURL = VisualProxy._labels.getString("URL.PluginsPage");
						try {
							_conduit.callRule("AppLaunchConduit.LaunchURL", new ListElem().add(strURL));
						} catch (RuleException rex) {
							JOptionPane.showMessageDialog(null, VisualProxy._labels.getString("ErrorLaunchingApplication") + ": "
									+ strURL, VisualProxy._labels.getString("ErrorLaunchingBrowser"), JOptionPane.ERROR_MESSAGE);

						}

					}
				});

			}
		});
		titlePanel.add(linklabel);

		// GridBagLayout copies the constraints on each add, so one object can be reused. Fields
		// set for an earlier add carry into later ones unless they are reset. Rows are 0 title, 1
		// table, 2 detail label, 3 details and 4 buttons.
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		this.add(titlePanel, gbc);

		// button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		_addButton = new MVPButton("InstallPlugin");
		_addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onInstall();
			}
		});
		_addButton.setEnabled(false);
		buttonPanel.add(_addButton);

		_removeButton = new MVPButton("Remove");
		_removeButton.setEnabled(false);
		_removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onRemove();
			}
		});
		buttonPanel.add(_removeButton);

		gbc.gridx = 0;
		gbc.gridy = 4;
		this.add(buttonPanel, gbc);

		setPreferredSize(new Dimension(470, 350));
	}

	/**
	 * @see MVPanel#initialize()
	 */
	public void initialize() {

		// Add the table to display installed plugins
		_table = _conduit.requestVisualProxy("clientui.plugins.PluginTable");
		// The registration runs both ways on event 0. Selection changes from the table arrive in
		// eventOccurred as case 0.
		_table.registerForEvent(MVEventListener.EVENT_SELECTION, this);
		this.registerForEvent(MVEventListener.EVENT_SELECTION, _table);

		MVPLabel info = new MVPLabel("PluginsDetail");
		info.setFont(FontFactory.getInstance().getFont(info.getFont().getName(), Font.BOLD, info.getFont().getSize()));

		detailPanel = new JPanel(new BorderLayout());

		// Add details label
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.BOTH;

		this.add(info, gbc);

		detailArea = new JTextArea();
		detailArea.setEditable(false);
		detailArea.setFocusable(false);
		detailArea.setLineWrap(true);
		detailArea.setWrapStyleWord(true);
		JScrollPane detailScrollPane = new JScrollPane(detailArea);
		detailPanel.add(detailScrollPane);

		// Add details panel
		detailPanel.setPreferredSize(new Dimension(450, 90));
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		this.add(detailPanel, gbc);

		JComponent table = (JComponent) _table;
		table.setPreferredSize(new Dimension(450, 200));
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;

		gbc.fill = GridBagConstraints.BOTH;
		this.add(table, gbc);

		// Install stays disabled from construction until the table and detail area exist.
		_addButton.setEnabled(true);
	}

	/**
	 * @see MVPanel#eventOccurred(Object, Object, int)
	 */
	public boolean eventOccurred(Object src, Object data, int event) {
		// Events are handled only when the superclass accepts them, and true is returned whenever
		// it does, whatever the event number.
		if (super.eventOccurred(src, data, event)) {
			switch (event) {
			case MVEventListener.EVENT_SELECTION:
				// Data from PluginTable will contain an indicator of
				// the plugin selected.
				_selectedPlugins = (String) data;
				// The update runs on the Swing event thread. It reads _selectedPlugins when it
				// runs, not when the event arrived, so a newer selection made in between is the
				// one shown.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_removeButton.setEnabled(_selectedPlugins.length() > 0);
						if (_selectedPlugins.length() > 0) {

							Object details = null;
							String installDateValue = "";
							String installByValue = "";
							String disNameValue = "";
							int refIdValue = 0;

							try {
								// A value that does not parse leaves refIdValue at 0, and so does
								// the text "0". Both then go down the key branch. A
								// multi-selection such as "12;15" does not parse either, so it is
								// looked up as a key exactly as given.
								refIdValue = Integer.parseInt(_selectedPlugins);
							} catch (NumberFormatException e) {
							}

							// _selectedPlugins variable will hold the refId of
							// the installed plugin.
							if (refIdValue != 0) {

								details = ((PluginTable) _table).getPluginInfo(refIdValue);

								if (((Element) details).hasChild("date")) {
									// The "date" child holds milliseconds as a decimal string. For
									// example, "0" is formatted as the epoch start in the default
									// locale's date-time style.
									Long ms = new Long(((StringElem) ((Element) details).getChild("date")).stringValue());
									Date date = new Date(ms.longValue());
									installDateValue = DateFormat.getDateTimeInstance().format(date);
								}

								if (((Element) details).hasChild("userId"))
									installByValue = ((StringElem) ((Element) details).getChild("userId")).stringValue();
								if (((Element) details).hasChild("description"))
									disNameValue = ((StringElem) ((Element) details).getChild("description")).stringValue();
								else if (((Element) details).hasChild("displayName")) {

									String lang = "en";

									// Any exception during the translated lookup, including a
									// missing list or language entry, falls back to the plain
									// displayName.
									try {
										lang = System.getProperty("user.language");
										if (!"en".equalsIgnoreCase(lang)) {
											disNameValue = ((StringElem) ((Element) details).getChild("translatedDisplayNameList").getChild(
													lang)).stringValue();
										} else {
											disNameValue = ((StringElem) ((Element) details).getChild("displayName")).stringValue();
										}
									} catch (Exception localException) {
										disNameValue = ((StringElem) ((Element) details).getChild("displayName")).stringValue();
									}

								}
							}
							// _selectedPlugins variable will hold the plugin
							// key.
							else {
								details = ((PluginTable) _table).getPluginInfo(_selectedPlugins);

								if (((Element) details).hasChild("date")) {
									Long ms = new Long(((StringElem) ((Element) details).getChild("date")).stringValue());
									Date date = new Date(ms.longValue());
									installDateValue = DateFormat.getDateTimeInstance().format(date);
								}

								if (((Element) details).hasChild("userId"))
									installByValue = ((StringElem) ((Element) details).getChild("userId")).stringValue();
								if (((Element) details).hasChild("description"))
									disNameValue = ((StringElem) ((Element) details).getChild("description")).stringValue();
								else if (((Element) details).hasChild("displayName")) {

									String lang = "en";

									try {
										lang = System.getProperty("user.language");
										if (!"en".equalsIgnoreCase(lang)) {
											disNameValue = ((StringElem) ((Element) details).getChild("translatedDisplayNameList").getChild(
													lang)).stringValue();
										} else {
											disNameValue = ((StringElem) ((Element) details).getChild("displayName")).stringValue();
										}
									} catch (Exception localException) {
										disNameValue = ((StringElem) ((Element) details).getChild("displayName")).stringValue();
									}
								}
							}

							// "Unknown" in any letter case is shown as "Administrator".
							if (installByValue.equalsIgnoreCase("Unknown")) {
								installByValue = "Administrator";
							}

							detailArea.setText("");

							// The labels are joined with no separator, so each label has to carry
							// its own trailing separator text.
							String detailText = VisualProxy._labels.getString("InstallationDate") + installDateValue + "\n"
									+ VisualProxy._labels.getString("InstalledBy") + installByValue + "\n"
									+ VisualProxy._labels.getString("PluginDescription") + disNameValue;
							detailArea.setText(detailText);

						}
					}
				});
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * @see MVPanel#refresh()
	 */
	public void refresh() {
		_table.refresh();
	}

	/**
	 * @see MVPanel#shutDown()
	 */
	public void shutDown() {
		super.shutDown();
		_table.shutDown();
	}

	/**
	 * Launches a file chooser dialog which allows to add Plugins to the server. The selected file is uploaded to the Markvision server and
	 * the plugin manager is then called to install the plugin.
	 */
	protected void onInstall() {
		JFileChooser chooser = new JFileChooser();
		String defaultPluginDirectory;
		try {
			// If the setting cannot be read, the chooser opens in the user's home directory.
			defaultPluginDirectory = _conduit.getData("LocalSettings.PluginDirectory").stringValue();
		} catch (GetDataException e) {
			defaultPluginDirectory = System.getProperty("user.home");
		}
		chooser.setDialogTitle(_labels.getString("InstallPluginFile"));
		chooser.setApproveButtonText(_labels.getString("Open"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setCurrentDirectory(new File(defaultPluginDirectory));
		// Help buttons are hidden by walking the chooser's component tree before the dialog is
		// shown.
		scan(chooser);
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				// The extension check ignores case, and directories are accepted so the user can
				// navigate. The chooser's default all-files filter is still available.
				return file.isDirectory() || file.getName().toLowerCase().endsWith(".mvp");
			}

			public String getDescription() {
				return VisualProxy._labels.getString("PlugInFiles");
			}
		};
		chooser.addChoosableFileFilter(filter);

		if (chooser.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), _labels.getString("Open")) == JFileChooser.APPROVE_OPTION) {
			chooser.getCurrentDirectory().getPath();
			final File selectedFile = chooser.getSelectedFile();

			// The install runs later through the conduit. The chosen directory is saved straight
			// away, whatever the outcome of the install.
			_conduit.post(new Runnable() {
				public void run() {
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					installPlugin(selectedFile);
					setCursor(Cursor.getDefaultCursor());
				}
			});

			// update local settings
			Hashtable<String, Element> settingMap = new Hashtable<String, Element>(1);
			// The parent directory is stored so the next chooser opens where this file was found.
			settingMap.put("LocalSettings.PluginDirectory", new StringElem(selectedFile.getParent()));
			_conduit.setData(settingMap, new SetDataAdapter());
		}
	}

	/**
	 * Walks through every component in the container, calls itself if a container is found. Hides buttons whose text starts with "Help".
	 * This method is meant for JFileChooser.
	 */
	private static void scan(Container c) {
		// The walk is recursive and matches button text starting with "Help", so it depends on the
		// text the chooser uses.
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component comp = c.getComponent(i);
			if (comp instanceof JButton) {
				JButton button = (JButton) comp;
				if ((button.getText() != null) && button.getText().startsWith("Help")) {
					button.hide();
				}
			}

			if (comp instanceof Container) {
				scan((Container) comp);
			}
		}
	}

	/**
	 * reads a text file into memory
	 */
	private String readFileAsString(File f) throws java.io.IOException {
		// Reads the whole file in 1024-character chunks using the platform default charset.
		int bufferLength = 1000;
		StringBuffer buffer = new StringBuffer(bufferLength);
		BufferedReader br = new BufferedReader(new FileReader(f));
		int maxlength = 1024;
		char[] cbuf = new char[maxlength];
		int fillSize = 0;
		while ((fillSize = br.read(cbuf)) != -1) {
			buffer.append(String.valueOf(cbuf, 0, fillSize));
			cbuf = new char[maxlength];
		}
		br.close();
		return buffer.toString();
	}

	/**
	 * Installs the selected PlugIn with the MVP server.
	 * 
	 * @param f
	 *          The file containing the PlugIn to install.
	 */
	protected void installPlugin(File f) {
		Element pluginInfo = null;
		boolean upgradeFlag = false;
		boolean sameVersionFlag = false;
		boolean earlierVersionFlag = false;
		String currentPlugInVersion = "";
		String newPlugInVersion = "";
		String pluginDisplayName = f.getName();
		String version = "";
		String currentUserId = "";
		String installedBy = "Administrator";
		// The name only has to contain ".mvp" somewhere, and the match ignores case. For
		// example, "a.mvp.zip" gives index 1 and is accepted, and so is "A.MVP", which the
		// chooser filter also accepts.
		int indexPosition = pluginDisplayName.toLowerCase().indexOf(PLUGIN_EXTENSION);

		String installedPluginName = "";
		String installedPluginId = "";
		String currentPluginId = "";

		try {
			// If either call fails, installedBy falls back to "Administrator".
			installedBy = _conduit.callRule("GetCurrentUser").stringValue();
			currentUserId = _conduit.callMethod(installedBy, "getName").stringValue();
		} catch (RuleException rex) {
			installedBy = "Administrator";
		} catch (MethodException e) {
			installedBy = "Administrator";
		}

		// Check that the specified file is a PlugIn file.
		if (indexPosition != -1) {
			try {
				// If this call fails, pluginInfo stays null. The loop below then throws inside the
				// outer try, whose catch is empty. No version flag gets set, and the plain install
				// confirmation is shown.
				pluginInfo = _conduit.callMethod(PLUGIN_MANAGER, "getPluginInfo");
			} catch (MethodException m) {
				m.printStackTrace();
			}

			try {

				currentPluginId = pluginId(f);

				newPlugInVersion = pluginVers(f);

				Element pInfo = null;
				for (ElementIterator plugins = pluginInfo.iterator(); plugins.hasNext();) {
					String pName = null;
					try {
						// The name is read before next() advances the iterator. An exception for
						// one entry is printed and the loop goes on.
						pName = plugins.nextName();

						if (pName.equals(currentPluginId)) {
							pInfo = pluginInfo.getChild(pName);
							installedPluginId = pName;
							String version1 = pInfo.getChild("version").stringValue();
							String version2 = newPlugInVersion;
							installedPluginName = pInfo.getChild("displayName").stringValue();

							// The new version is passed first. Only the results 1, 0 and -1 set a
							// flag. Any other value leaves all three flags false, and the file is
							// handled as a fresh install.
							int result = Parse.compareJavaVersionStrings(version2, version1);

							// If selected PlugIn version is newer than the installed one
							if (result == 1)
								upgradeFlag = true;
							if (result == 0)
								sameVersionFlag = true;
							if (result == -1)
								earlierVersionFlag = true;
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						plugins.next();
					}
				}
			} catch (Exception e) {
			}

			String displayName = "";
			String versionDisplay = "";
			// The order of these checks matters: an older file is refused, then an equal version
			// is refused, and only after that is an upgrade confirmed.
			if (earlierVersionFlag) {
				displayName = pluginName(f);
				JOptionPane.showMessageDialog(null, _labels.getString("PluginNoUpgradeIntimation").replaceAll("\\{0\\}",
						Matcher.quoteReplacement("\"" + displayName + "\"")), _labels.getString("Warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (sameVersionFlag) {
				displayName = pluginName(f);
				JOptionPane.showMessageDialog(null, _labels.getString("PluginAlreadyInstall")
						.replaceAll("\\{0\\}", Matcher.quoteReplacement("\"" + displayName + "\"")), _labels.getString("Warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (upgradeFlag) {
				displayName = pluginName(f);
				// The installed name and the new version are quoted so that "$" and "\" in them
				// are inserted literally by replaceAll.
				int option = JOptionPane.showConfirmDialog(this,
						_labels.getString("PluginUpgradeConfirmation").replaceAll("\\{0\\}", Matcher.quoteReplacement("\"" + installedPluginName + "\""))
								.replaceAll("\\{1\\}", Matcher.quoteReplacement(newPlugInVersion)), _labels.getString("InstallPluginFile"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				// Keep the existing versions or Replace with the latest
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
			} else {
				displayName = pluginName(f);

				int option = JOptionPane.showConfirmDialog(this, _labels.getString("PluginInstallConfirmation").replaceAll("\\{0\\}",
						Matcher.quoteReplacement("\"" + displayName + "\"")), _labels.getString("InstallPluginFile"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				// Install the PlugIn only if the user confirms
				if (option != JOptionPane.YES_OPTION) {
					return;
				}

			}

			String targetDir = "";
			boolean error = false;

			StringElem pluginDirectory = new StringElem("");
			try {
				// The returned directory is joined to the file name with no separator added, so it
				// must already end with one. For example, "/opt/plugins/" + "x.mvp" gives
				// "/opt/plugins/x.mvp".
				pluginDirectory = (StringElem) _conduit.callMethod(PLUGIN_MANAGER, "getTargetDir");
			} catch (MethodException mex) {
				// Across this panel, event 5 carries failure text and event 7 carries success
				// text, and both are passed through eventOccurred on this panel.
				eventOccurred(this, _labels.getString("PluginInstallPathFailure"), MVEventListener.EVENT_ERRORMESSAGE);
				error = true;
			}

			if (!error) {
				targetDir = new String(pluginDirectory.stringValue() + f.getName());

				FileStore fs = new FileStore(_conduit);
				try {
					fs.putFile(f, targetDir);
				} catch (java.io.IOException e) {
					eventOccurred(this, MessageFormat.format(_labels.getString("PluginUploadFailed"), e.toString()), MVEventListener.EVENT_ERRORMESSAGE);
					error = true;
				}

				catch (MethodException mex) {
					eventOccurred(this, MessageFormat.format(_labels.getString("PluginUploadFailed"), mex.toString()), MVEventListener.EVENT_ERRORMESSAGE);
					error = true;
				}
			}

			if (!error) {
				try {
					File pluginFile = f;
					Element results = _conduit.callMethod(PLUGIN_MANAGER, "install",
							new ListElem().add(new StringElem(pluginDirectory.stringValue() + pluginFile.getName())));
					// The "state" child must be a StringElem. Any state other than ERROR is
					// reported as success.
					if (((StringElem) results.getChild("state")).stringValue().equals(PLUGIN_ERROR_STATE)) {
						// An error occurred installing the plugin.
						// Extract the error information received from the server
						// and display it.
						Element data = results.getChild("results");
						// One message is raised for each child of "results", and the child's name
						// is used as the label key.
						Enumeration e = data.getChildNames();
						while (e.hasMoreElements()) {
							String name = (String) e.nextElement();
							eventOccurred(this, formatPluginError(displayName, name, data.getChild(name)), MVEventListener.EVENT_ERRORMESSAGE);
						}
					} else {
						// The PlugIn was successfully installed.
						// Send a message to the status bar to indicate that the plug-in was
						// installed.

						String statusMessage = "";
						if (upgradeFlag) {
							statusMessage = MessageFormat.format(_labels.getString("PluginUpgradeSuccessful"), "\"" + displayName + "\"");
						} else {
							statusMessage = MessageFormat.format(_labels.getString("PluginInstallSuccessful"), "\"" + displayName + "\"");
						}
						eventOccurred(this, statusMessage, MVEventListener.EVENT_STATUSMESSAGE);
					}
				} catch (MethodException mex) {
					eventOccurred(this, MessageFormat.format(_labels.getString("PluginInstallFailed"), mex.toString()), MVEventListener.EVENT_ERRORMESSAGE);
				}
			}
		}
		// Else alert the user that only PlugIn files can be installed
		else
			eventOccurred(this, _labels.getString("OnlyMVPPlugInFile"), MVEventListener.EVENT_ERRORMESSAGE);
	}

	/**
	 * Initiates uninstall of the selected PlugIn(s).
	 */
	protected void onRemove() {
		int option = JOptionPane.showConfirmDialog(this, _labels.getString("ConfirmPluginRemoval"), _labels.getString("Remove"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Remove PlugIn
		if (option == JOptionPane.YES_OPTION) {
			linkLabel.setEnabled(false);
			_removeButton.setEnabled(false);
			// The selection string is split on ";". Numeric tokens are removed by refId. When a
			// token fails to parse, that token is taken as a plugin key.
			StringTokenizer st = new StringTokenizer(_selectedPlugins, ";");

			// There could be multiple plugIns to be uninstalled, so loop
			// over each selected plugIn.
			while (st.hasMoreElements()) {
				final String token = (String) st.nextElement();
				try {
					// Each removal is posted on its own, and each runnable keeps its own refId.
					final int refID = Integer.parseInt(token);
					_conduit.post(new Runnable() {
						public void run() {
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							removePlugin(refID, ((PluginTable) _table).getName(refID));
							setCursor(Cursor.getDefaultCursor());
						}
					});
				} catch (Exception e) {
					final String pluginKey = token;
					_conduit.post(new Runnable() {
						public void run() {
							removePlugin(pluginKey, ((PluginTable) _table).getVersion(pluginKey));
							((PluginTable)_table).refresh();
						}
					});
				}

			}

			// The details are cleared at once, before the posted removals run.
			detailArea.setText("");

		}

	}

	/**
	 * Removes the specified PlugIn.
	 * 
	 * @param refId
	 *          The PlugIn's refId.
	 * @param pluginName
	 *          The PlugIn name.
	 * @return <code>true</code> if the PlugIn manager was reached; <code>false</code> if the call failed
	 */
	protected boolean removePlugin(int refId, String pluginName) {
		// Returns false only when the call itself fails. An ERROR state reported by the server
		// still returns true. The link label is enabled again only on the true path.
		try {
			Element results = _conduit.callMethod(PLUGIN_MANAGER, "remove", new ListElem().add(new IntegerElem(refId)));

			if (((StringElem) results.getChild("state")).stringValue().equals(PLUGIN_ERROR_STATE)) {
				// An error occurred uninstalling the PlugIn.
				// Extract the error information received from the server and display it.
				Element data = results.getChild("results");
				Enumeration e = data.getChildNames();
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					eventOccurred(this, formatPluginError(pluginName, name, data.getChild(name)), MVEventListener.EVENT_ERRORMESSAGE);
				}
			} else {
				// The plugIn was successfully removed,
				// Send a message to the status bar to indicate that the PlugIn was removed.
				eventOccurred(this, MessageFormat.format(_labels.getString("PluginRemoveSuccessful"), "\"" + pluginName + "\""),
						MVEventListener.EVENT_STATUSMESSAGE);
			}
		} catch (MethodException mex) {
			eventOccurred(this, MessageFormat.format(_labels.getString("PluginRemoveFailed"), mex.toString()), MVEventListener.EVENT_ERRORMESSAGE);
			return false;
		}
		linkLabel.setEnabled(true);
		return true;
	}

	/**
	 * Removes by key and version through "embeddedSolutions". The call's result is not inspected,
	 * and true is returned even after a failure, which is reported as event 5.
	 */
	protected boolean removePlugin(String name, String version) {

		Element results = null;
		try {
			Element tempResult = _conduit.callMethod("embeddedSolutions", "unInstallSolution", new ListElem().add(new StringElem(name)).add(
					new StringElem(version)));

		} catch (MethodException mex) {
			mex.printStackTrace();
			eventOccurred(this, MessageFormat.format(_labels.getString("PluginRemoveFailed"), mex.toString()), MVEventListener.EVENT_ERRORMESSAGE);
		}

		return true;
	}

	/**
	 * Formats a plug-in error message for display in the Markvision Client.
	 * 
	 * @param pluginName
	 *          Name of the PlugIn that generated the error.
	 * @param key
	 *          The error key to get the appropriate message.
	 * @param data
	 *          Any data returned from the server about the PlugIn.
	 * @return The message to display in the GUI.
	 */
	private String formatPluginError(String pluginName, String key, Element data) {
		// The error key is also the label key. For the two dependency keys, every child of data
		// must be a StringElem, and each one is added on its own line.
		String message = MessageFormat.format(_labels.getString(key), "\"" + pluginName + "\"");

		// If any child or component dependencies exist, create a detailed list of them.
		if (key.equals("PLUGIN_REQUIRED") || key.equals("PLUGIN_UNINSTALL_REQUIRED")) {
			int size = data.getNumChildren();

			for (int i = 0; i < size; i++) {
				message += "\n" + ((StringElem) data.getChild(i)).stringValue();
			}
		}

		return message;
	}

	private static void closeJar(JarFile jarFile) {
		try {
			jarFile.close();
		} catch (java.io.IOException e) {
		}
	}

	// get the plugin display name from ZIP file
	private String pluginName(File pluginFile) {
		String propName = pluginFile.getName();
		String dispName = pluginFile.getName();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(pluginFile);
		} catch (java.io.IOException e) {
			// The file name is returned when the archive cannot be opened or holds no properties
			// entry.
			return dispName;
		}

		// try to get plugin properties using the standard plugin properties
		// file pattern
		String pattern = "install/plugin_" + Locale.getDefault().getLanguage().toString() + ".properties";
		// Only zh_HK and zh_TW use the full locale name; other locales use the language alone. For
		// example, fr_CA gives "install/plugin_fr.properties", and zh_TW gives
		// "install/plugin_zh_TW.properties".
		if (Locale.getDefault().toString().equalsIgnoreCase("zh_HK") || Locale.getDefault().toString().equalsIgnoreCase("zh_TW")) {
			pattern = "install/plugin_" + Locale.getDefault().toString() + ".properties";
		}
		java.util.zip.ZipEntry propEntry = jarFile.getEntry(pattern);

		if (propEntry == null) {
			propEntry = jarFile.getEntry("install/plugin.properties");
		}

		if (propEntry == null) {
			closeJar(jarFile);
			return dispName;
		}

		InputStream ins = null;
		try {
			ins = jarFile.getInputStream(propEntry);

			Properties prop = new Properties();
			prop.load(ins);

			propName = prop.getProperty("displayName");
			ins.close();

			// check for correct properties file
			if (propName == null) {
				propEntry = jarFile.getEntry("install/plugin.properties");
				if (propEntry == null) {
					return dispName;
				}
				ins = jarFile.getInputStream(propEntry);

				prop = new Properties();
				prop.load(ins);

				propName = prop.getProperty("displayName");
				ins.close();
			}
		} catch (java.io.IOException e) {
		}
		catch (java.util.MissingResourceException e) {
		}
		finally {
			closeJar(jarFile);
		}

		return propName;
	}

	// get the plugin Id from ZIP file
	private String pluginId(File pluginFile) {
		String propName = pluginFile.getName();
		String dispName = pluginFile.getName();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(pluginFile);
		} catch (java.io.IOException e) {
			return dispName;
		}

		// try to get plugin properties using the standard plugin properties
		// file pattern
		String pattern = "install/plugin_" + Locale.getDefault().getLanguage().toString() + ".properties";
		if (Locale.getDefault().toString().equalsIgnoreCase("zh_HK") || Locale.getDefault().toString().equalsIgnoreCase("zh_TW")) {
			pattern = "install/plugin_" + Locale.getDefault().toString() + ".properties";
		}
		java.util.zip.ZipEntry propEntry = jarFile.getEntry(pattern);

		if (propEntry == null) {
			propEntry = jarFile.getEntry("install/plugin.properties");
		}

		if (propEntry == null) {
			closeJar(jarFile);
			return dispName;
		}

		InputStream ins = null;
		try {
			ins = jarFile.getInputStream(propEntry);

			Properties prop = new Properties();
			prop.load(ins);

			propName = prop.getProperty("plugIn.id");
			ins.close();

			// check for correct properties file
			if (propName == null) {
				propEntry = jarFile.getEntry("install/plugin.properties");
				ins = jarFile.getInputStream(propEntry);

				prop = new Properties();
				prop.load(ins);

				propName = prop.getProperty("plugIn.id");
				ins.close();
			}
		} catch (java.io.IOException e) {
		}

		catch (java.util.MissingResourceException e) {
		}
		finally {
			closeJar(jarFile);
		}

		return propName;
	}

	// get the plugin version from ZIP file
	private String pluginVers(File pluginFile) {
		String propName = pluginFile.getName();
		String dispName = pluginFile.getName();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(pluginFile);
		} catch (java.io.IOException e) {
			return dispName;
		}

		// try to get plugin properties using the standard plugin properties
		// file pattern
		String pattern = "install/plugin_" + Locale.getDefault().getLanguage().toString() + ".properties";
		if (Locale.getDefault().toString().equalsIgnoreCase("zh_HK") || Locale.getDefault().toString().equalsIgnoreCase("zh_TW")) {
			pattern = "install/plugin_" + Locale.getDefault().toString() + ".properties";
		}
		java.util.zip.ZipEntry propEntry = jarFile.getEntry(pattern);

		if (propEntry == null) {
			propEntry = jarFile.getEntry("install/plugin.properties");
		}

		if (propEntry == null) {
			closeJar(jarFile);
			return dispName;
		}

		InputStream ins = null;
		try {
			ins = jarFile.getInputStream(propEntry);

			Properties prop = new Properties();
			prop.load(ins);

			propName = prop.getProperty("plugIn.version");
			ins.close();

			// check for correct properties file
			if (propName == null) {
				propEntry = jarFile.getEntry("install/plugin.properties");
				ins = jarFile.getInputStream(propEntry);

				prop = new Properties();
				prop.load(ins);

				propName = prop.getProperty("plugIn.version");
				ins.close();
			}
		} catch (java.io.IOException e) {
		}

		catch (java.util.MissingResourceException e) {
		}
		finally {
			closeJar(jarFile);
		}

		return propName;
	}

	/**
	 * Accepts directories, and accepts files whose name ends with one of the given suffixes. The
	 * match is case-sensitive.
	 */
	class ResourceFilter extends FileFilter {
		private List _ext;
		private String _resType;

		public ResourceFilter(List ext, String resType) {
			_ext = ext;
			_resType = resType;
		}

		public boolean accept(File f) {

			if (f.isFile()) {
				String UCFileName = f.getName();
				for (int i = 0; i < _ext.size(); i++) {
					if (UCFileName.endsWith((String) _ext.get(i)))
						return true;
				}
				return false;
			} else {
				return true;
			}

		}

		public String getDescription() {
			String desc = "";

			// A description is given only for the plug-in type; any other type gets an empty
			// description.
			if (PLUGIN_EXTENSION.equals(_resType))
				desc = VisualProxy._labels.getString("PlugInFiles");

			return desc;
		}

	}

}
