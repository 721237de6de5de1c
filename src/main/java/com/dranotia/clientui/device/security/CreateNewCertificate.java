/*
 * Shows a dialog that collects certificate subject fields and asks the server to generate a new
 * certificate for each application ID in the settings panel's _target. generateParametersForUI
 * describes eight text fields as descriptor maps, and buildPanel turns each one into a labelled
 * CertComponents row. Every edit in a row re-checks whether the friendly name is filled in, which
 * decides whether the generate and reset buttons are enabled. On generate, applyAction posts a job
 * to the OutputConduit that sends the non-empty field values with the split target list to
 * certificateManagement.generateNewCert. showMessage then turns each device's reply into a status
 * or error event on the CertificateManagementSettings panel, and every use of _panel casts it to
 * that type.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CreateNewCertificate extends AbstractDialog {

	private static final long serialVersionUID = -9163666824637321221L;

	protected MVPButton _resetButton;

	protected MVPLabel _label;

	ControlFactory _factory;

	protected JPanel _createCertPanel;

	/**
	 * Holds the panel's target string, read in buildGUI. Every control the factory makes receives
	 * it, and applyAction splits it on ';' into one application ID per device.
	 */
	String _target;

	/**
	 * Maps each device name returned by getName to a ListElem of friendly names; showMessage reads
	 * it only when a reply reports a duplicate friendly name. The constructor replaces this
	 * initial empty map with the caller's map.
	 */
	private MapElem deviceToFriendlyNameMap = new MapElem();

	/**
	 * One entry per form field, each a single-key map from the field name to its descriptor;
	 * generateParametersForUI builds it and buildPanel walks it.
	 */
	private ListElem _settingsList;

	public CreateNewCertificate(JFrame parent, OutputConduit conduit,
			MVPanel panel, Dimension dim, MapElem deviceToFriendlyNameMap) {
		super(parent, conduit, panel, dim);
		this.deviceToFriendlyNameMap = deviceToFriendlyNameMap;
		// These calls rely on buildGUI having already created the three buttons, because it is the
		// only method here that assigns _resetButton. Swing treats a displayed mnemonic index of
		// -1 as no underlined character.
		_applyButton.setDisplayedMnemonicIndex(-1);
		_cancelButton.setDisplayedMnemonicIndex(-1);
		_resetButton.setDisplayedMnemonicIndex(-1);
	}

	/**
	 * Builds the GUI.
	 */
	@Override
	public void buildGUI() {

		// The settings list must exist before buildPanel runs below, because buildPanel iterates
		// it; _factory and _target are likewise passed into every CertComponents row.
		_settingsList = generateParametersForUI();
		_factory = new ControlFactory();

		_target = ((CertificateManagementSettings) _panel)._target;

		JPanel mainPanel = (JPanel) getContentPane();
		mainPanel.setLayout(new BorderLayout(0, 15));

		mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));

		mainPanel.add(buildPanel(), BorderLayout.CENTER);

		// buildPanel is called a second time here. Each call reassigns _createCertPanel, so the
		// panel inside this scroll pane is the one that reset, getSettingList and the
		// CertComponents listeners read.
		JScrollPane spane = new JScrollPane(buildPanel());
		spane.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		mainPanel.add(spane);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

		_applyButton = new MVPButton("generate");
		_applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyAction();
				dispose();
			}
		});
		// Generate stays disabled until a CertComponents edit finds a non-blank friendly name;
		// clicking it runs applyAction and then closes the dialog at once.
		_applyButton.setEnabled(false);
		buttonPanel.add(_applyButton);

		_resetButton = new MVPButton("Reset");

		_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Restores every row to its descriptor default, then disables both buttons until
				// the next edit enables them again.
				reset();
				_applyButton.setEnabled(false);
				_resetButton.setEnabled(false);
			}
		});

		_resetButton.setEnabled(false);

		buttonPanel.add(_resetButton);

		_cancelButton = new MVPButton("Close");
		_cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(_cancelButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		setDialogTitle();

		pack();
		setSize(_dim.width, _dim.height);

		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog on screen: for a 1920x1080 screen and a 600x400 _dim, the top-left
		// corner lands at (660, 340).
		setLocation((scrSize.width - _dim.width) / 2,
				(scrSize.height - _dim.height) / 2);
	}

	/**
	 * Each field becomes a one-entry map built by variableInfo. The second argument is the key the
	 * server receives and the third is the length limit handed to the control. Only the friendly
	 * name and the subject CN are marked as needing validation.
	 */
	private ListElem generateParametersForUI() {
		ListElem parent = new ListElem();
		parent.add(variableInfo("certFriendlyName", "cert_friendly_name", 64,
				"", BooleanElem.TRUE));
		// The subject CN starts with the localized hostNameMessage text as its value.
		// CertComponents.getCurrentValue reports that text as an empty string, so an untouched CN
		// field is left out of the request.
		parent.add(variableInfo("subjectCN", "x509_CN", 255,
				VisualProxy._labels.getString("hostNameMessage"),
				BooleanElem.TRUE));
		parent
				.add(variableInfo("organizationName", "x509_O", 64, "",
						BooleanElem.FALSE));
		parent.add(variableInfo("unitName", "x509_OU", 64, "",
				BooleanElem.FALSE));
		parent.add(variableInfo("countryName", "x509_C", 2, "",
				BooleanElem.FALSE));
		parent.add(variableInfo("provinceName", "x509_ST", 64, "",
				BooleanElem.FALSE));
		parent.add(variableInfo("cityName", "x509_L", 64, "", BooleanElem.FALSE));
		parent.add(variableInfo("subjectAlternateName", "x509_AN", 255, "", BooleanElem.FALSE));
		return parent;
	}

	/**
	 * Returns {name: {variableInformation: {...}, current: curent, id: id}}.
	 * ControlFactory.createVariableManagerControl and the CertComponents constructor read this
	 * descriptor shape, so the key names here must match the ones they use.
	 */
	private MapElem variableInfo(String name, String id, int maxlength,
			String curent, BooleanElem validation) {
		MapElem certInfo = new MapElem();
		MapElem subCert = new MapElem();
		MapElem toplevel = new MapElem();
		certInfo.addChild("variableFlags.isBoolean", new StringElem("No"));
		certInfo.addChild("variableFlags.noInfoReturned", new StringElem("No"));
		certInfo.addChild("variableFlags.readOnly", new StringElem("No"));
		certInfo.addChild("commandType", new StringElem("String"));
		certInfo.addChild("maxLength", new IntegerElem(maxlength));
		certInfo.addChild("validationRequired", validation);
		toplevel.addChild("variableInformation", certInfo);
		toplevel.addChild("current", new StringElem(curent));
		toplevel.addChild("id", new StringElem(id));
		subCert.addChild(name, toplevel);
		return subCert;
	}

	@Override
	protected JPanel buildPanel() {
		// Each call builds a new panel and reassigns _createCertPanel, so only the last panel
		// built is read for values later.
		_createCertPanel = new JPanel();
		_createCertPanel.setLayout(new GridBagLayout());

		_createCertPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		_createCertPanel.setBackground(Color.white);
		_label = new MVPLabel("certificateParameters");
		_label.setFont(_label.getFont().deriveFont(Font.BOLD,
				_label.getFont().getSize()));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 0;
		gbc.insets = new Insets(2, 2, 15, 2);
		_createCertPanel.add(_label, gbc);
		// Row 0 holds the heading; each settings entry then takes one row, with its label in
		// column 0 and its CertComponents in column 1.
		gbc.gridy = 1;
		gbc.weighty = 1.0;
		int size = _settingsList.getNumChildren();
		for (int index = 0; index < size; index++) {
			String certId = null;
			Enumeration ables = (Enumeration) ((MapElem) _settingsList
					.getChild(index)).getChildren();
			while (ables.hasMoreElements()) {
				certId = ((Element) ables.nextElement()).getName();
				// The field name itself, e.g. certFriendlyName, is passed to MVPLabel as the row
				// label.
				_label = new MVPLabel(certId);
				gbc.gridx = 0;
				gbc.gridwidth = 1;
				gbc.weightx = 0;
				gbc.weighty = 0;
				gbc.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(_label, gbc);
				// temp is the descriptor map that variableInfo built for this field.
				Element temp = _settingsList.getChild(index).getChild(certId);
				CertComponents comp = new CertComponents(certId, temp,
						_factory, _target);

				gbc.gridx = gbc.gridx + 1;
				gbc.weightx = 1;
				gbc.gridwidth = 1;
				gbc.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(comp, gbc);
			}
			gbc.weightx = 1;
			gbc.gridy++;
		}

		repaint();
		return _createCertPanel;
	}

	@Override
	protected void setDialogTitle() {
		this.setTitle(VisualProxy._labels.getString("createNewCertificate"));
	}

	/**
	 * Re-enables the panel's _newBtn when this dialog closes.
	 */
	@Override
	public void onDialogClose() {
		((CertificateManagementSettings) _panel)._newBtn.setEnabled(true);
	}

	/**
	 * Puts each row's control back to its descriptor's current value; a failure on one row is
	 * ignored so the remaining rows are still reset.
	 */
	protected void reset() {
		Component comp[] = _createCertPanel.getComponents();
		for (int i = 0; i < comp.length; i++) {
			Component component = comp[i];
			try {
				if (component instanceof CertComponents) {
					try {
						((CertComponents) component).setCurrentValue();
					} catch (Exception exp) {
					}
				}
			} catch (Exception exp) {
			}
		}
	}

	@Override
	protected void applyAction() {
		// The request runs inside a Runnable posted to the conduit. Inside it, this refers to the
		// Runnable rather than the dialog, so the BUSY, NOTBUSY and refresh events name the
		// Runnable as their source.
		_conduit.post(new Runnable() {
			public void run() {
				((CertificateManagementSettings) _panel).eventOccurred(this,
						new String(), MVEventListener.EVENT_BUSY);
				((CertificateManagementSettings) _panel)
						.eventOccurred(
								((CertificateManagementSettings) _panel),
								new String(
										VisualProxy._labels
												.getString("StartedToGenerateNewCertificate")),
								MVEventListener.EVENT_STATUSMESSAGE);
				// _target is split on ';' into application IDs, so "app1;app2" gives [app1, app2];
				// showMessage later asks each of these for its name and reads its reply.
				ListElem variableList = new ListElem();
				StringTokenizer st = new StringTokenizer(_target, ";");
				while (st.hasMoreTokens()) {
					variableList.add(new StringElem(st.nextToken()));
				}
				ListElem parameterlist = new ListElem();
				// The server receives [variableList, [settings map]], where the map holds only
				// non-empty field values keyed by their ids.
				parameterlist.add(getSettingList());
				Element returnElem = new MapElem();

				// Whether this call succeeds or throws, the NOTBUSY and REFRESH_RESOURCES events
				// after this block are still sent.
				try {
					returnElem = _conduit.callMethod(
							"certificateManagement", "generateNewCert",
							new ListElem().add(variableList).add(
									parameterlist));
					returnElem.print(System.out, "returnElem   :");
					showMessage(returnElem, variableList);
				} catch (Exception e) {
					((CertificateManagementSettings) _panel).eventOccurred(
							(CertificateManagementSettings) _panel,
							new String(
									VisualProxy._labels
											.getString("ErrorGeneratingNewCertificate")),
							MVEventListener.EVENT_ERRORMESSAGE);
				}
				((CertificateManagementSettings) _panel).eventOccurred(this,
						new String(), MVEventListener.EVENT_NOTBUSY);
				((CertificateManagementSettings) _panel).eventOccurred(this,
						new String(),
						MVEventListener.EVENT_REFRESH_RESOURCES);
			}
		});

	}

	/**
	 * Reports one message per application ID that has an entry in the reply; IDs missing from
	 * returnElem produce no message. The alias from getName is appended to each message and stays
	 * empty if that lookup fails.
	 */
	private void showMessage(Element returnElem, ListElem variableList) {
		Enumeration list = variableList.getChildren();
		while (list.hasMoreElements()) {
			Element el = (Element) list.nextElement();
			String appID = el.stringValue();
			String alias = "";
			try {
				alias = _conduit.callMethod(appID, "getName", new ListElem())
						.stringValue();

			} catch (Exception e) {
			}
			if (returnElem.hasChild(appID)) {
				Element obj = returnElem.getChild(appID);
				// A reply without data.status_mesg is treated as success. The two exact strings
				// below must match character for character, including the double space after the
				// colon; any other status beginning with error: falls through to the generic error
				// message.
				if (obj.hasChild("data")
						&& obj.getChild("data").hasChild("status_mesg")) {
					if ("error:  already have cert with this cert_friendly_name"
							.equals(obj.getChild("data")
									.getChild("status_mesg").stringValue())) {

						String friendlyName = "";
						boolean flag = false;
						// The name that was sent is read back from params[0][0].cert_friendly_name
						// in the reply; if that path is absent, friendlyName stays empty.
						try {
							friendlyName = obj.getChild("params").getChild(0)
									.getChild(0).getChild("cert_friendly_name")
									.stringValue();
						} catch (Exception e) {
						}
						// The friendly names already known for this device are looked up by its
						// alias.
						ListElem elist = (ListElem) deviceToFriendlyNameMap.getChild(alias);
						Element element = null;
						for (int indexSize = 0; indexSize < elist.getNumChildren(); indexSize++) {
							element = elist.getChild(indexSize);
							// flag records whether this device already lists that name in
							// deviceToFriendlyNameMap. Either way the reply is reported as a
							// duplicate name error.
							if (friendlyName.equals(element.stringValue())) {
								flag = true;
							}
						}
						if (flag) {
							((CertificateManagementSettings) _panel).eventOccurred(
									(CertificateManagementSettings) _panel,
									new String(
											VisualProxy._labels
													.getString("duplicateCertFriendlyName")
													+ ":" + alias),
									MVEventListener.EVENT_ERRORMESSAGE);
						} else {
							((CertificateManagementSettings) _panel).eventOccurred(
									(CertificateManagementSettings) _panel,
									new String(
											VisualProxy._labels
													.getString("duplicateCertFriendlyName")
													+ ":" + alias),
									MVEventListener.EVENT_ERRORMESSAGE);
						}
					} else if ("error:  could not create new cert dir"
							.equals(obj.getChild("data")
									.getChild("status_mesg").stringValue())) {
						((CertificateManagementSettings) _panel).eventOccurred(
								(CertificateManagementSettings) _panel,
								new String(
										VisualProxy._labels
												.getString("DirectoryFormatName")
												+ ":" + alias),
								MVEventListener.EVENT_ERRORMESSAGE);
					} else if (obj.getChild("data").getChild("status_mesg")
							.stringValue().startsWith("error:")) {
						((CertificateManagementSettings) _panel).eventOccurred(
								(CertificateManagementSettings) _panel,
								new String(
										VisualProxy._labels
												.getString("ErrorGeneratingNewCertificate")
												+ ":" + alias),
								MVEventListener.EVENT_ERRORMESSAGE);

					} else {
						((CertificateManagementSettings) _panel).eventOccurred(
								(CertificateManagementSettings) _panel,
								new String(
										VisualProxy._labels
												.getString("CompletedGeneratingNewCertificate")
												+ ":" + alias),
								MVEventListener.EVENT_STATUSMESSAGE);

					}
				} else {
					((CertificateManagementSettings) _panel).eventOccurred(
							(CertificateManagementSettings) _panel,
							new String(
									VisualProxy._labels
											.getString("CompletedGeneratingNewCertificate")
											+ ":" + alias),
							MVEventListener.EVENT_STATUSMESSAGE);
				}
			}
		}

	}

	/**
	 * @return {@link Element}
	 */
	private Element getSettingList() {
		// Collects id-to-value pairs from every CertComponents row: for example, a friendly name
		// of web and an untouched CN give {cert_friendly_name: web}.
		MapElem elementGenerated = new MapElem();
		Component comp[] = _createCertPanel.getComponents();
		Component component = null;
		for (int i = 0; i < comp.length; i++) {
			component = comp[i];
			try {
				if (component instanceof CertComponents) {
					Element currentValue;
					try {
						currentValue = ((CertComponents) component)
								.getCurrentValue();
					} catch (Exception exp) {
						// A row whose value cannot be read counts as empty and is left out.
						currentValue = new StringElem("");
					}
					String id = ((CertComponents) component).getId();

					// Empty values are dropped, so the server gets no keys for blank fields.
					// Values made only of spaces are not trimmed, so they are still sent.
					if (!"".equals(currentValue.stringValue())) {
						elementGenerated.addChild(id, currentValue);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return elementGenerated;
	}

	/**
	 * One form row: the control the factory builds from the field descriptor, plus a help button
	 * for the country and subject alternate name fields. It listens to its own control, so each
	 * edit re-evaluates the dialog's buttons.
	 */
	class CertComponents extends JPanel implements ActionListener {

		private static final long serialVersionUID = -4644771605327287983L;

		Element _currentValue;

		Control _control;

		String id;

		StringElem _defaultvalue;

		boolean validationRequired = false;

		/**
		 * Per-row record of whether the friendly-name row, as scanned in actionPerformed,
		 * currently has non-blank text; it decides whether generate is enabled.
		 */
		boolean falg1 = false;

		/**
		 * @param variable
		 *            - variable
		 * @param elem
		 *            - {@link Element}
		 * @param factory
		 *            - factory
		 * @param target
		 *            - target
		 */
		public CertComponents(String variable, Element elem,
				ControlFactory factory, String target) {
			super();
			setLayout(new FlowLayout());
			setBackground(Color.white);
			// id is the server key, e.g. x509_CN, while variable is the field name used to build
			// the control and to choose a help button.
			id = elem.getChild("id").stringValue();
			_defaultvalue = (StringElem) elem.getChild("current");
			validationRequired = elem.getChild("variableInformation")
					.getChild("validationRequired").booleanValue();
			_control = factory.createVariableManagerControl(variable, target,
					elem, false);
			_control.addListener(this);
			add(_control);
			if ("countryName".equals(variable)) {
				MVPHelpButton helpButton = new MVPHelpButton(_control,"CertMgmtCountryName");
				helpButton.setBackground(Color.white);
				add(helpButton);
			} else if ("subjectAlternateName".equals(variable)) {
				MVPHelpButton helpButton = new MVPHelpButton(_control,"CertMgmtSubjectAlternateName");
				helpButton.setBackground(Color.white);
				add(helpButton);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// An edit in any row rescans all rows, so the generate state follows the friendly-name
			// row even when a different field changed.
			_currentValue = _control.getCurrentValue();
			Component comp[] = _createCertPanel.getComponents();
			for (int i = 0; i < comp.length; i++) {
				Component component = comp[i];
				if (component instanceof CertComponents) {

					try {
						// Only the row with validation required and the id cert_friendly_name
						// updates falg1; trimming means a value of only spaces keeps generate
						// disabled. The subject CN row is also marked for validation but is not
						// checked here.
						if (((CertComponents) component).isValidationRequired()) {
							if (((CertComponents) component).getId().equals(
									"cert_friendly_name")) {
								if (((CertComponents) component)
										.getCurrentValue() != null) {
									if (!"".equals(((CertComponents) component)
											.getCurrentValue().stringValue()
											.trim()))
										falg1 = true;
									else
										falg1 = false;
								} else {
									falg1 = false;
								}
							}
						}
						// Reset becomes enabled once any row reports a non-null value; only the
						// reset action disables it again.
						if (((CertComponents) component).getCurrentValue() != null)
							_resetButton.setEnabled(true);
					} catch (Exception exp) {
						_applyButton.setEnabled(false);
					}
				}
				// Because this runs after each component, the final enabled state is the value of
				// falg1 after the whole scan.
				_applyButton.setEnabled(falg1);
			}
		}

		/**
		 * @return defaultValue
		 */
		Element getDefaultValue() {
			return this._defaultvalue;
		}

		/**
		 * @return currentValue
		 */
		Element getCurrentValue() {
			// The hostNameMessage text counts as no value, so an untouched CN is reported as
			// empty; any other field whose text equals it is reported as empty too.
			if (VisualProxy._labels.getString("hostNameMessage").equals(_control.getCurrentValue().stringValue())) {
				return new StringElem("");
			}			
			return this._control.getCurrentValue();
		}

		void setCurrentValue() {
			// Restores the descriptor's current value, which is the hostNameMessage text for the
			// CN and empty for every other field.
			this._control.setCurrentValue(getDefaultValue());
		}

		boolean isValidationRequired() {
			return validationRequired;
		}

		String getId() {
			return id;
		}
	}
}
