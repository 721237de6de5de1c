/*
 * Builds and drives one page of an account wizard that configures directory authentication for the
 * mechanism string "Simple", "Anonymous" or "Secure". refresh stores the mechanism and calls
 * initialize, which first rebuilds the form in buildGUI, then loads current settings from an
 * administrator object through the conduit and, in "Edit" mode, copies them into the fields. Every
 * field edit passes through changedUpdate into eventOccurred, which checks the required fields and
 * publishes which of Finish, Next and Back may be enabled. onSynchronize sends the entered values
 * back through the same administrator object. In "Edit" mode a change-password dialog can supply a
 * new keystore password, and shutDown waits on a shared monitor while a restart prompt from
 * onSynchronize is still open.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Serves as the document listener of every text and password field it lays out, and as the dialog
 * listener of the change-password dialog it opens from the SSL area.
 */
public class LDAPPanel extends MVPanel implements DocumentListener,
		MVDialogListener {

	private static final long serialVersionUID = 5294092472024342375L;

	/**
	 * The light colors also act as state: onSynchronize sends the account password only while
	 * _passwordLight is green, and an "Edit" keystore update only while _certificateLight is
	 * green.
	 */
	protected IndicatorLight _passwordLight = new IndicatorLight(Color.red);
	protected IndicatorLight _certificateLight = new IndicatorLight(Color.red);

	protected JPanel _ldapAccntPanel;
	protected JPanel _panelBottom;

	/**
	 * _password1 and _password2 must match for the account password to count as confirmed;
	 * _certificatePassword holds the keystore password typed in the SSL area.
	 */
	protected JPasswordField _password1 = new JPasswordField();
	protected JPasswordField _password2 = new JPasswordField();
	protected JPasswordField _certificatePassword = new JPasswordField();

	protected JTextField _nameText = new JTextField(25);
	protected JTextField _kdcIpText = new JTextField(25);
	protected JTextField _mvpUserName = new JTextField(25);
	protected JTextField _portText = new JTextField(25);
	protected JTextField _realmText = new JTextField(25);
	protected JTextField _searchBaseText = new JTextField(25);
	protected JTextField _serverAddressText = new JTextField(25);
	protected JTextField _userAttributes = new JTextField(25);

	protected MVDialog _dialog;

	protected MVPCheckBox _useSSL;

	protected MVPLabel _changePassword;

	/**
	 * Created only in "Edit" mode by the Simple/Anonymous build; dialogAboutToClose casts it to
	 * PasswordPanel to read the new password.
	 */
	protected VisualProxy _passwordProxy;

	/**
	 * Remote object name taken from the constructor map; the administrator name is asked of this
	 * object once in the constructor and again in each onSynchronize.
	 */
	String _accountsObject;

	String _administrator;

	/**
	 * Server SSL flag loaded in initialize; if getSSLStatus fails, the value from the previous
	 * load (initially false) is applied to the checkbox.
	 */
	private boolean _sslStatus;

	/**
	 * Kerberos settings as loaded, kept so onSynchronize can tell whether the KDC or realm entered
	 * by the user differs from them.
	 */
	private Element _kerberosMap;

	/**
	 * Constructor map; the code reads the keys "accountsObject" and "operation" from it.
	 */
	private Hashtable _hash;

	private Hashtable _hashListener;

	/**
	 * Rebuilt on every eventOccurred: "panel" maps to 1 and "buttonState" maps to a table of
	 * Finish, Next and Back booleans. getPanelInfo hands it out.
	 */
	private Hashtable _panelInfo;

	/**
	 * Current keystore password fetched in buildGUI; in "Edit" mode the typed certificate password
	 * must equal it before the change-password link is enabled.
	 */
	private String _keyStorePassword;

	private MapElem _otherLdapParams;

	/**
	 * One of "Secure", "Simple" or "Anonymous"; with null or any other value buildGUI adds nothing
	 * and eventOccurred reports false.
	 */
	private String _mechanism;

	/**
	 * New keystore password captured when the change-password dialog is about to close;
	 * onSynchronize sends it in "Edit" mode.
	 */
	private String _changedPasswordString;

	/**
	 * "Edit" or "Add", from the "operation" key; eventOccurred, initialize and onSynchronize call
	 * equals on it, so the constructor map has to supply it.
	 */
	private String _mode;
	private TitledBorder _titledBorder;
	/**
	 * Monitor and flag pairing onSynchronize with shutDown: the flag is true while the restart
	 * confirmation is on screen, and shutDown waits until it is cleared.
	 */
	private Object sync = new Object();
	private boolean _waitShutdown = false;
	/**
	 * One shared underline border for the change-password label; eventOccurred switches its color
	 * between blue (enabled) and gray (disabled).
	 */
	protected final LabelBorder _borderLabel = new LabelBorder();

	/**
	 * Reads the remote object name and the mode from the map, then asks that object for its
	 * administrator. If the call throws, the message is printed and _administrator stays null for
	 * the later remote calls.
	 */
	public LDAPPanel(OutputConduit conduit, Hashtable hash) {
		super(conduit);
		_hash = hash;
		_accountsObject = (String) _hash.get("accountsObject");
		try {
			_administrator = _conduit.callMethod(_accountsObject, "getAdmin")
					.stringValue();
		} catch (MethodException e) {
			System.out.println("Exception occurred :: " + e.getMessage());
		}
		_mode = (String) _hash.get("operation");
	}

	/**
	 * Compares the two account password fields as strings, so two empty fields also count as a
	 * match and turn the light green. It then re-runs the button-state check with EVENT_OPEN, so
	 * each keystroke pushes new states to the enclosing page.
	 */
	public void changedUpdate(DocumentEvent event) {
		if (new String(_password1.getPassword()).equals(new String(_password2
				.getPassword()))) {
			_passwordLight.setColor(Color.green);
		} else {
			_passwordLight.setColor(Color.red);
		}
		eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
	}

	/**
	 * Works out which wizard buttons apply from the current field contents and stores the result
	 * in _panelInfo. Only EVENT_OPEN forwards that map to the superclass; other event types, such
	 * as the EVENT_DIRTY sent from refresh, just rebuild it. Back is always true. The return value
	 * is true for "Secure", and for "Simple"/"Anonymous" once buildGUI has created the SSL
	 * checkbox.
	 */
	public boolean eventOccurred(Object source, Object param, int type) {
		_panelInfo = new Hashtable();
		boolean handled = false;
		_panelInfo.put("panel", new Integer(1));
		boolean _enableButton1 = false;
		boolean _enableButton2 = false;

		// Kerberos needs only a non-blank KDC and realm after trimming. For example KDC "kdc1"
		// with realm "  " gives Finish false, and Next is false in both cases.
		if (_mechanism != null && _mechanism.equals("Secure")) {
			_enableButton1 = (_kdcIpText.getText().trim().length() > 0)
					&& (_realmText.getText().trim().length() > 0);

			if (_enableButton1) {
				Hashtable hash = new Hashtable();
				hash.put("Finish", new Boolean(true));
				hash.put("Next", new Boolean(false));
				hash.put("Back", new Boolean(true));
				_panelInfo.put("buttonState", hash);
				if (type == MVEventListener.EVENT_OPEN) {
					super.eventOccurred(this, _panelInfo, MVEventListener.EVENT_OPEN);
				}
				handled = true;
			} else {
				Hashtable hash = new Hashtable();
				hash.put("Finish", new Boolean(false));
				hash.put("Next", new Boolean(false));
				hash.put("Back", new Boolean(true));
				_panelInfo.put("buttonState", hash);
				if (type == MVEventListener.EVENT_OPEN) {
					super.eventOccurred(this, _panelInfo, MVEventListener.EVENT_OPEN);
				}
				handled = true;
			}
		} else if ((_mechanism != null)
				&& (_mechanism.equals("Simple") || _mechanism
						.equals("Anonymous"))) {
			// "Anonymous" needs server address, port and user attribute; "Simple" also needs the
			// search base. The account name and password fields are not part of this check.
			if (_mechanism.equals("Anonymous")) {
				_enableButton2 = ((_serverAddressText.getText().trim().length() > 0)
						&& (_portText.getText().trim().length() > 0) && (_userAttributes
						.getText().trim().length() > 0));
			} else if (_mechanism.equals("Simple")) {
				_enableButton2 = ((_serverAddressText.getText().trim().length() > 0)
						&& (_portText.getText().trim().length() > 0)
						&& (_searchBaseText.getText().trim().length() > 0) && (_userAttributes
						.getText().trim().length() > 0));
			}

			// With SSL selected, Next becomes available, presumably for a further page, but only
			// when the fields are complete and the certificate step passes.
			if (_useSSL != null && _useSSL.isSelected()) {
				if (_enableButton2) {
					// In "Edit" mode the typed certificate password must equal the stored keystore
					// password. A match also turns the change-password label into an active blue
					// underlined link with a hand cursor. If no keystore password was loaded
					// (null), the label stays disabled and gray.
					if (_mode.equals("Edit")) {
						if (_keyStorePassword != null
								&& _keyStorePassword
										.equals(new String(_certificatePassword
												.getPassword()))) {
							_certificateLight.setColor(Color.green);
							_changePassword.setForeground(Color.BLUE);
							_changePassword.setBorder(_borderLabel);
							_borderLabel._borderColor = Color.BLUE;
							_changePassword.repaint();
							_changePassword.revalidate();

						    _changePassword.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
							
							_changePassword.setEnabled(true);
							Hashtable hash = new Hashtable();
							hash.put("Finish", new Boolean(true));
							hash.put("Next", new Boolean(true));
							hash.put("Back", new Boolean(true));
							_panelInfo.put("buttonState", hash);
							if (type == MVEventListener.EVENT_OPEN) {
								super.eventOccurred(this, _panelInfo,
										MVEventListener.EVENT_OPEN);
							}
							handled = true;
						} else {
							_certificateLight.setColor(Color.red);
							_changePassword.setForeground(Color.gray);
							_changePassword.setBorder(_borderLabel);
							_borderLabel._borderColor = Color.GRAY;
							_changePassword.repaint();
							_changePassword.revalidate();
							
						    _changePassword.setCursor(Cursor.getDefaultCursor());

							_changePassword.setEnabled(false);
							Hashtable hash = new Hashtable();
							hash.put("Finish", new Boolean(false));
							hash.put("Next", new Boolean(false));
							hash.put("Back", new Boolean(true));
							_panelInfo.put("buttonState", hash);
							if (type == MVEventListener.EVENT_OPEN) {
								super.eventOccurred(this, _panelInfo,
										MVEventListener.EVENT_OPEN);
							}
							handled = true;
						}
					} else {
						if (_enableButton2) {
							if (_useSSL != null && _useSSL.isSelected()) {
								Hashtable hash = new Hashtable();
								hash.put("Finish", new Boolean(true));
								hash.put("Next", new Boolean(true));
								hash.put("Back", new Boolean(true));
								_panelInfo.put("buttonState", hash);
								if (type == MVEventListener.EVENT_OPEN) {
									super.eventOccurred(this, _panelInfo,
											MVEventListener.EVENT_OPEN);
								}
								handled = true;
							} else {
								Hashtable hash = new Hashtable();
								hash.put("Finish", new Boolean(true));
								hash.put("Next", new Boolean(false));
								hash.put("Back", new Boolean(true));
								_panelInfo.put("buttonState", hash);
								if (type == MVEventListener.EVENT_OPEN) {
									super.eventOccurred(this, _panelInfo,
											MVEventListener.EVENT_OPEN);
								}
								handled = true;
							}
						} else {
							Hashtable hash = new Hashtable();
							hash.put("Finish", new Boolean(false));
							hash.put("Next", new Boolean(false));
							hash.put("Back", new Boolean(true));
							_panelInfo.put("buttonState", hash);
							if (type == MVEventListener.EVENT_OPEN) {
								super.eventOccurred(this, _panelInfo,
										MVEventListener.EVENT_OPEN);
							}
							handled = true;
						}
					}
				} else {
					Hashtable hash = new Hashtable();
					hash.put("Finish", new Boolean(false));
					hash.put("Next", new Boolean(false));
					hash.put("Back", new Boolean(true));
					_panelInfo.put("buttonState", hash);
					if (type == MVEventListener.EVENT_OPEN) {
						super.eventOccurred(this, _panelInfo, MVEventListener.EVENT_OPEN);
					}
					handled = true;
				}
			} else if (_useSSL != null) {
				if (_enableButton2) {
					Hashtable hash = new Hashtable();
					hash.put("Finish", new Boolean(true));
					hash.put("Next", new Boolean(false));
					hash.put("Back", new Boolean(true));
					_panelInfo.put("buttonState", hash);
					if (type == MVEventListener.EVENT_OPEN) {
						super.eventOccurred(this, _panelInfo, MVEventListener.EVENT_OPEN);
					}
					handled = true;
				} else {
					Hashtable hash = new Hashtable();
					hash.put("Finish", new Boolean(false));
					hash.put("Next", new Boolean(false));
					hash.put("Back", new Boolean(true));
					_panelInfo.put("buttonState", hash);
					if (type == MVEventListener.EVENT_OPEN) {
						super.eventOccurred(this, _panelInfo, MVEventListener.EVENT_OPEN);
					}
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * buildGUI must run first because it creates the SSL checkbox, the account panel, its titled
	 * border and the SSL panel that the code below configures. Field text is set only after
	 * buildGUI has attached the document listeners. Each setText therefore goes through
	 * changedUpdate, so a loaded password written into both fields turns the match light green.
	 */
	public void initialize() {
		buildGUI();

		if (_mechanism != null) {
			if (_mechanism.equals("Secure")) {
				try {
					_kerberosMap = (MapElem) _conduit.callMethod(
							_administrator, "getKerberosConfiguration",
							new ListElem());
					// Both remote calls share one try block, so if the first throws, the LDAP
					// parameters are not loaded either, and the fields keep whatever they held
					// before.
					_otherLdapParams = (MapElem) _conduit.callMethod(
							_administrator, "getLdapParameters",
							new ListElem());
				} catch (MethodException e) {
					System.out.println(" Exception Occurred : "
							+ e.getDetail());
				}
				// Filling happens only in "Edit" mode and only for a non-empty map; an empty
				// stored password leaves both password fields unchanged.
				if (_mode.equals("Edit") && _kerberosMap != null
						&& _kerberosMap.getNumChildren() > 0) {
					_kdcIpText.setText(_kerberosMap.getChild("currentKDC")
							.stringValue());
					_realmText.setText(_kerberosMap.getChild(
							"currentKerberosDomain").stringValue());

					_mvpUserName.setText(_kerberosMap.getChild("mvpDN")
							.stringValue());
					String str = _kerberosMap.getChild("mvpPassword")
							.stringValue();
					if (str.length() > 0) {
						_password1.setText(str);
						_password2.setText(str);
					}
				}
			} else if (_mechanism.equals("Simple")
					|| _mechanism.equals("Anonymous")) {
				// The account name and password apply only to "Simple"; for "Anonymous" the
				// account panel and its title are grayed out.
				boolean enable = _mechanism.equals("Simple");
				_ldapAccntPanel.setEnabled(enable);
				enableComponents(_ldapAccntPanel, (_mechanism.equals("Simple")));
				_titledBorder.setTitleColor(_mechanism.equals("Simple") ? Color.BLACK
						: Color.GRAY);
				try {
					_otherLdapParams = (MapElem) _conduit.callMethod(
							_administrator, "getLdapParameters",
							new ListElem());
					_sslStatus = _conduit.callMethod(_administrator,
							"getSSLStatus", new ListElem()).booleanValue();
				} catch (MethodException e) {
					System.out.println("Exception caused :: " + e.getDetail());
				}

				// Shared LDAP fields are filled for both mechanisms, but the account name and
				// password only for "Simple", because "Anonymous" keeps that panel disabled.
				if (_mode.equals("Edit") && _otherLdapParams != null
						&& _otherLdapParams.getNumChildren() > 0) {
					_serverAddressText.setText(_otherLdapParams.getChild(
							"serverAddress").stringValue());
					_portText.setText(_otherLdapParams.getChild("port")
							.stringValue());
					_searchBaseText.setText(_otherLdapParams.getChild("baseDN")
							.stringValue());
					_userAttributes.setText(_otherLdapParams.getChild(
							"userAttribute").stringValue());

					if (_mechanism.equals("Simple")) {
						_mvpUserName.setText(_otherLdapParams.getChild("mvpDN")
								.stringValue());
						String str = _otherLdapParams.getChild("mvpPassword")
								.stringValue();
						if (str.length() > 0) {
							_password1.setText(str);
							_password2.setText(str);
						}
					}
				}
				// The checkbox follows the server's SSL status, the certificate area is enabled to
				// match, and the button states are published with EVENT_OPEN.
				_useSSL.setSelected(_sslStatus);
				_panelBottom.setEnabled(_useSSL.isSelected());
				enableComponents(_panelBottom, _useSSL.isSelected());
				eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
			}
		}
	}

	/**
	 * Insertions and removals go through the same matching and validation as attribute changes.
	 */
	public void insertUpdate(DocumentEvent event) {
		changedUpdate(event);
	}

	/**
	 * Switching mechanism rebuilds the whole form and reloads from the server. The trailing
	 * EVENT_DIRTY call refreshes _panelInfo without forwarding it.
	 */
	public void refresh(Object currentObject) {
		_mechanism = (String) currentObject;
		initialize();
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}

	public void removeUpdate(DocumentEvent event) {
		changedUpdate(event);
	}

	/**
	 * Only records the mechanism; the form changes on the next initialize or refresh.
	 */
	public void setAuthenticationMechanism(String arg) {
		_mechanism = arg;
	}

	/**
	 * Blocks on the shared monitor while onSynchronize shows its restart confirmation, and
	 * continues once notifyAll clears the flag. Any exception while waiting is printed and
	 * shutdown proceeds. The proxy is unregistered from the three events only if the
	 * change-password dialog was opened at least once, because that click handler is what
	 * registers it.
	 */
	public void shutDown() {
		try {
			synchronized (sync) {
				while (_waitShutdown) {
					sync.wait();
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		if (_dialog != null && _passwordProxy != null) {
			_dialog.unregisterForEvent(MVEventListener.EVENT_DIRTY,
					_passwordProxy);
			_dialog.unregisterForEvent(MVEventListener.EVENT_COMPLETE,
					_passwordProxy);
			_dialog.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE,
					_passwordProxy);

		}
		super.shutDown();
	}

	/**
	 * Sends the form to the administrator object fetched again here. Each remote call is bracketed
	 * by incrementCalls and methodSucceeded on the monitor. A MethodException from any call
	 * propagates to the caller, and the calls after it are not made.
	 */
	public void onSynchronize(SynchronizationMonitor monitor)
			throws MethodException {
		try {
			String administrator = _conduit.callMethod(_accountsObject,
					"getAdmin").stringValue();

			if (_mechanism != null && _mechanism.equals("Secure")) {
				MapElem hashMap = new MapElem();
				hashMap.add("currentKDC", new StringElem(_kdcIpText.getText()
						.trim()));
				hashMap.add("currentKerberosDomain", new StringElem(_realmText
						.getText().trim()));

				hashMap.addChild("mvpDN", new StringElem(_mvpUserName.getText()
						.trim()));

				// The password key is omitted unless the two password fields match (green light).
				if (_passwordLight.getColor().equals(Color.green)) {
					hashMap.addChild("mvpPassword", new StringElem(new String(
							_password1.getPassword())));
				}
				// Prompts for a server restart only when a loaded map holds both keys and either
				// the trimmed KDC or the trimmed realm differs. For example, loaded KDC "kdc-a"
				// against a typed "kdc-b" prompts. The user's choice in the modal dialog is not
				// examined. _waitShutdown is raised for the dialog's lifetime so a concurrent
				// shutDown waits for it.
				if (_kerberosMap != null && !(_kerberosMap instanceof NullElem)) {
					if (_kerberosMap.hasChild("currentKDC")
							&& _kerberosMap.hasChild("currentKerberosDomain")) {
						if (((!_kerberosMap.getChild("currentKDC")
								.stringValue().equals(_kdcIpText.getText()
								.trim())) || (!_kerberosMap.getChild(
								"currentKerberosDomain").stringValue().equals(
								_realmText.getText().trim())))) {
							_waitShutdown = true;
							JOptionPane
									.showConfirmDialog(
											this,
											_labels
													.getString("RestartTheServerToSeeTheEffectOfTheChanges"),
											_labels
													.getString("ReStartTheMarkVisionServer"),
											JOptionPane.OK_CANCEL_OPTION);
							synchronized (sync) {
								_waitShutdown = false;
								sync.notifyAll();
							}
						}
					}
				}
				// The Kerberos map goes out as the single element of the argument list.
				monitor.incrementCalls();
				_conduit.callMethod(administrator, "setKerberosConfiguration",
						new ListElem().add(hashMap), monitor);
				monitor.methodSucceeded(null, null, null, null);
			} else if (_mechanism != null
					&& (_mechanism.equals("Anonymous") || _mechanism
							.equals("Simple"))) {
				// authType carries "simple" or "anonymous" next to the shared connection fields;
				// only "Simple" adds the account name and, when confirmed, the password.
				MapElem hashMap = new MapElem();
				hashMap.addChild("serverAddress", new StringElem(
						_serverAddressText.getText().trim()));
				hashMap.addChild("port", new StringElem(_portText.getText()
						.trim()));
				hashMap.addChild("baseDN", new StringElem(_searchBaseText
						.getText().trim()));
				hashMap.addChild("userAttribute", new StringElem(_userAttributes
						.getText().trim()));

				if (_mechanism.equals("Simple")) {
					hashMap.addChild("authType", new StringElem("simple"));

					hashMap.addChild("mvpDN", new StringElem(_mvpUserName
							.getText().trim()));

					if (_passwordLight.getColor().equals(Color.green)) {
						hashMap.addChild("mvpPassword", new StringElem(
								new String(_password1.getPassword())));
					}
				} else {
					hashMap.addChild("authType", new StringElem("anonymous"));
				}
				monitor.incrementCalls();
				_conduit.callMethod(administrator, "setLdapParameters",
						new ListElem().add(hashMap), monitor);
				monitor.methodSucceeded(null, null, null, null);

				// The SSL checkbox state is always sent for Simple/Anonymous, whether it is on or
				// off.
				monitor.incrementCalls();
				_conduit.callMethod(administrator, "setSSLStatus", new ListElem(
						).add(BooleanElem.valueOf(_useSSL.isSelected())));
				monitor.methodSucceeded(null, null, null, null);

				// In "Edit" mode the keystore password is sent only when SSL is on, the existing
				// password was verified (green light) and the change-password dialog produced a
				// value. In "Add" mode whatever is in the certificate field is sent whenever SSL
				// is on, including empty text.
				if (_mode.equals("Edit") && _useSSL.isSelected()
						&& _certificateLight.getColor() == Color.green) {
					if (_passwordProxy != null && _changedPasswordString!= null) {
						monitor.incrementCalls();
						_conduit.callMethod(administrator,
								"setKeystorePassword", new ListElem().add(
										new StringElem(
												_changedPasswordString)), monitor);
						monitor.methodSucceeded(null, null, null, null);
					}
				} else if (_mode.equals("Add") && _useSSL.isSelected()
						&& _certificatePassword != null) {
					monitor.incrementCalls();
					_conduit.callMethod(administrator,
							"setKeystorePassword", new ListElem().add(
									new StringElem(new String(_certificatePassword.getPassword()))), monitor);
					monitor.methodSucceeded(null, null, null, null);

				}

			}
		} catch (MethodException e) {
			throw e;
		}

	}

	/**
	 * Rebuilds the whole form for the current mechanism. The same field objects are reused across
	 * rebuilds, so this panel's document listener is first removed from all ten fields; otherwise
	 * each rebuild would add it again and every keystroke would run the validation once per
	 * rebuild.
	 */
	void buildGUI() {
		if (_mechanism != null) {
			removeAll();
			JTextField[] fields = { _serverAddressText, _portText,
					_searchBaseText, _userAttributes, _mvpUserName, _password1,
					_password2, _certificatePassword, _kdcIpText, _realmText };
			for (int i = 0; i < fields.length; i++)
				fields[i].getDocument().removeDocumentListener(this);
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			setLayout(new BorderLayout());
			JPanel workPanel = new JPanel(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();

			// LDAP layout: four rows of label, stretchable field and help button, where labels and
			// fields get weightx 1 and help buttons 0.1, followed by the account panel and an
			// advanced SSL panel.
			if (_mechanism.equals("Simple") || _mechanism.equals("Anonymous")) {
				constraints.anchor = GridBagConstraints.NORTHWEST;
				constraints.insets = new Insets(10, 10, 10, 10);
				constraints.gridx = 0;
				constraints.gridy = 0;
				constraints.gridheight = 4;
				constraints.gridwidth = 7;

				JPanel ldapSettingsPanel = new JPanel(new GridBagLayout());
				ldapSettingsPanel.setBorder(new TitledBorder(_labels
						.getString("LDAPSettings")));
				GridBagConstraints constraints1 = new GridBagConstraints();

				constraints1.anchor = GridBagConstraints.NORTHWEST;
				constraints1.gridx = 0;
				constraints1.gridy = 0;
				constraints1.gridheight = 1;
				constraints1.gridwidth = 1;
				constraints1.weightx = 1;
				constraints1.weighty = 1;
				constraints1.insets = new Insets(5, 5, 5, 5);

				ldapSettingsPanel.add(new MVPLabel("LDAPServerAddressLabel"),
						constraints1);
				constraints1.gridx++;

				constraints1.fill = GridBagConstraints.HORIZONTAL;
				ldapSettingsPanel.add(_serverAddressText, constraints1);
				_serverAddressText.getDocument().addDocumentListener(this);

				constraints1.gridx++;
				constraints1.fill = GridBagConstraints.NONE;
				constraints1.weightx = 0.1;
				ldapSettingsPanel.add(new MVPHelpButton(_serverAddressText,
						"LDAPServerAddress"), constraints1);

				constraints1.gridy++;
				constraints1.gridx = 0;
				constraints1.weightx = 1;
				ldapSettingsPanel
						.add(new MVPLabel("PortNumberLabel"), constraints1);
				constraints1.gridx++;

				constraints1.fill = GridBagConstraints.HORIZONTAL;
				ldapSettingsPanel.add(_portText, constraints1);
				_portText.getDocument().addDocumentListener(this);

				constraints1.gridx++;
				constraints1.fill = GridBagConstraints.NONE;
				constraints1.weightx = 0.1;
				ldapSettingsPanel.add(new MVPHelpButton(_portText,
						"LDAPServerAddressPort"), constraints1);

				constraints1.gridy++;
				constraints1.gridx = 0;
				constraints1.weightx = 1;
				ldapSettingsPanel
						.add(new MVPLabel("SearchBaseLabel"), constraints1);
				constraints1.gridx++;

				constraints1.fill = GridBagConstraints.HORIZONTAL;
				ldapSettingsPanel.add(_searchBaseText, constraints1);
				_searchBaseText.getDocument().addDocumentListener(this);
				constraints1.gridx++;

				constraints1.fill = GridBagConstraints.NONE;
				constraints1.weightx = 0.1;
				ldapSettingsPanel.add(new MVPHelpButton(_searchBaseText,
						"LDAPServerBaseDn"), constraints1);

				constraints1.gridy++;
				constraints1.gridx = 0;
				constraints1.weightx = 1;
				ldapSettingsPanel.add(new MVPLabel("UserAttributesLabel"),
						constraints1);
				constraints1.gridx++;

				constraints1.fill = GridBagConstraints.HORIZONTAL;
				ldapSettingsPanel.add(_userAttributes, constraints1);
				_userAttributes.getDocument().addDocumentListener(this);

				constraints1.gridx++;
				constraints1.fill = GridBagConstraints.NONE;
				constraints1.weightx = 0.1;
				ldapSettingsPanel.add(new MVPHelpButton(_userAttributes,
						"LDAPUserAttributes"), constraints1);

				// The title starts gray; initialize turns it black only for "Simple".
				_ldapAccntPanel = new JPanel(new GridBagLayout());
				_titledBorder = new TitledBorder(_labels
						.getString("MVPServerLDAPAccount"));
				_titledBorder.setTitleColor(Color.GRAY);
				_ldapAccntPanel.setBorder(_titledBorder);
				GridBagConstraints constraints2 = new GridBagConstraints();

				constraints2.anchor = GridBagConstraints.NORTHWEST;
				constraints2.gridx = 0;
				constraints2.gridy = 0;
				constraints2.gridheight = 1;
				constraints2.gridwidth = 1;
				constraints2.weightx = 1;
				constraints2.weighty = 1;
				constraints2.insets = new Insets(5, 5, 5, 5);

				MVPLabel distinguishedNameLabel = new MVPLabel(
						"DistinguishedNameLabel");

				_ldapAccntPanel.add(distinguishedNameLabel, constraints2);
				constraints2.gridx++;

				constraints2.fill = GridBagConstraints.HORIZONTAL;
				_ldapAccntPanel.add(_mvpUserName, constraints2);
				_mvpUserName.getDocument().addDocumentListener(this);

				constraints2.gridy++;
				constraints2.gridx = 0;
				MVPLabel password = new MVPLabel("Password");

				_ldapAccntPanel.add(password, constraints2);
				constraints2.gridx++;

				_ldapAccntPanel.add(_password1, constraints2);
				_password1.getDocument().addDocumentListener(this);
				constraints2.gridy++;
				constraints2.gridx = 0;
				MVPLabel confirmPassword = new MVPLabel("ConfirmPasswordLabel");

				_ldapAccntPanel.add(confirmPassword, constraints2);
				constraints2.gridx++;

				_ldapAccntPanel.add(_password2, constraints2);
				_password2.getDocument().addDocumentListener(this);
				constraints2.gridx++;
				constraints2.fill = GridBagConstraints.NONE;
				constraints2.weightx = 0.1;

				_ldapAccntPanel.add(_passwordLight, constraints2);
				constraints2.gridx++;

				MVPHelpButton confirmPwdHelp = new MVPHelpButton(_password2,
						"LDAPConfirmPassword");
				_ldapAccntPanel.add(confirmPwdHelp, constraints2);

				// The account panel spans the row under the four settings rows, with the wider
				// grid width and larger weights.
				constraints1.gridx = 0;
				constraints1.gridy++;
				constraints1.gridheight = 2;
				constraints1.gridwidth = 5;
				constraints1.weightx = 2;
				constraints1.weighty = 2;
				constraints1.fill = GridBagConstraints.HORIZONTAL;

				ldapSettingsPanel.add(_ldapAccntPanel, constraints1);

				JPanel advanceLDAPPanel = new JPanel(new GridBagLayout());
				constraints1.anchor = GridBagConstraints.NORTHWEST;
				constraints1.gridx = 0;
				constraints1.gridy = 0;
				constraints1.gridwidth = 1;
				constraints1.gridheight = 1;
				constraints1.weightx = 1;
				constraints1.weighty = 1;
				constraints1.fill = GridBagConstraints.NONE;
				constraints1.insets = new Insets(3, 3, 3, 3);

				// A new checkbox is made on each build. Its listener enables or disables the
				// certificate area and republishes the button states, since SSL changes which
				// buttons apply.
				_useSSL = new MVPCheckBox("UseSSL");
				_useSSL.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						_panelBottom.setEnabled(_useSSL.isSelected());
						enableComponents(_panelBottom, _useSSL.isSelected());
						eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
					}
				});
				advanceLDAPPanel.add(_useSSL, constraints1);

				// The keystore password is fetched during layout because the prompt text depends
				// on it. For example, an empty or missing password gives
				// "EnterNewCertificateStorePassword", and a non-empty one gives
				// "EnterExistingCertificateStorePassword".
				try {
					_keyStorePassword = _conduit.callMethod(_administrator,
							"getKeystorePassword", new ListElem())
							.stringValue();
				} catch (MethodException e) {
					System.out.println("Exception caused :: " + e.getDetail());
				}
				_panelBottom = new JPanel(new FlowLayout());
				MVPLabel enterStorePassword = new MVPLabel(
						_keyStorePassword != null
								&& _keyStorePassword.length() > 0 ? "EnterExistingCertificateStorePassword"
								: "EnterNewCertificateStorePassword");
				_panelBottom.add(enterStorePassword);
				_certificatePassword
						.setPreferredSize(new Dimension(250, 23));
				_certificatePassword.setMinimumSize(new Dimension(250, 23));

				_panelBottom.add(_certificatePassword);
				_certificatePassword.getDocument().addDocumentListener(this);
				// The verification light and the change-password link exist only in "Edit" mode,
				// where an existing keystore password is checked.
				if (_mode.equals("Edit"))
					_panelBottom.add(_certificateLight);
				MVPHelpButton certificatePasswordHelp = new MVPHelpButton(
						_certificatePassword, "LDAPCertificatePassword");
				_panelBottom.add(certificatePasswordHelp);
				if (_mode.equals("Edit")) {
					// The link starts disabled and gray; eventOccurred enables it after the
					// certificate password is verified. The password panel proxy is requested now
					// with the administrator name so the click handler can reuse it.
					_changePassword = new MVPLabel("ChangePassword");
					_changePassword.setForeground(Color.gray);
					
					_changePassword.setCursor(Cursor.getDefaultCursor());
					_changePassword.setBorder(_borderLabel);
					_borderLabel._borderColor = Color.GRAY;
					_changePassword.setEnabled(false);
					Hashtable hash = new Hashtable();
					hash.put("administrator", _administrator);
					_passwordProxy = _conduit.requestVisualProxy(
							"clientui.account.PasswordPanel", hash);
					

					// Opens a fresh OK/Cancel dialog on each click while the label is enabled,
					// registers the proxy for the dirty, complete and incomplete events, and
					// passes this panel as the listener so the new password can be captured as the
					// dialog closes.
					_changePassword.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent e) {
								if (_changePassword.isEnabled()) {
									_dialog = new MVDialog(LDAPPanel.this,
											_conduit,
											_passwordProxy,
											MVDialog.TYPE_OKCANCEL,
											false, null, null);
		
									_dialog.registerForEvent(
											MVEventListener.EVENT_DIRTY,
											_passwordProxy);
									_dialog.registerForEvent(
											MVEventListener.EVENT_COMPLETE,
											_passwordProxy);
									_dialog.registerForEvent(
											MVEventListener.EVENT_INCOMPLETE,
											_passwordProxy);
									_hashListener = new Hashtable(2);
									_hashListener.put("Object", LDAPPanel.this);
									_hashListener.put("param", "");
									_dialog.addMVDialogListener(_hashListener);
									_dialog.show();
								}
								
						}
					});

					_panelBottom.add(_changePassword);
				}

				constraints1.gridy++;
				constraints1.gridx = 0;
				constraints1.weighty = 2;
				constraints1.gridwidth = 3;
				constraints1.weightx = 1;
				constraints1.insets = new Insets(3, 3, 3, 3);

				advanceLDAPPanel.add(_panelBottom, constraints1);
				constraints.weightx = 2;
				constraints.weighty = 2;
				constraints.fill = GridBagConstraints.BOTH;
				workPanel.add(ldapSettingsPanel, constraints);

				// The settings panel occupies four grid rows (gridheight 4), so the advanced panel
				// starts four rows lower.
				constraints.gridy += 4;
				constraints.gridx = 0;
				constraints.gridheight = 2;
				constraints.weighty = 1;

				workPanel.add(advanceLDAPPanel, constraints);

				// Both sub-panels start disabled; initialize re-enables them according to the
				// mechanism and the loaded SSL status.
				enableComponents(_ldapAccntPanel, false);
				enableComponents(_panelBottom, false);

			} else if (_mechanism.equals("Secure")) {
				constraints.anchor = GridBagConstraints.NORTHWEST;
				constraints.gridx = 0;
				constraints.gridy = 0;
				constraints.gridheight = 2;
				constraints.gridwidth = 5;
				constraints.weightx = 2;
				constraints.weighty = 2;
				constraints.insets = new Insets(10, 10, 10, 10);
				constraints.fill = GridBagConstraints.HORIZONTAL;

				JPanel kerberosSettingsPanel = new JPanel(
						new GridBagLayout());
				kerberosSettingsPanel.setBorder(new TitledBorder(_labels
						.getString("KerberosSettings")));
				GridBagConstraints constraints1 = new GridBagConstraints();

				constraints1.anchor = GridBagConstraints.NORTHWEST;
				constraints1.gridx = 0;
				constraints1.gridy = 0;
				constraints1.gridheight = 1;
				constraints1.gridwidth = 1;
				constraints1.weightx = 1;
				constraints1.weighty = 1;
				constraints1.fill = GridBagConstraints.NONE;
				constraints1.insets = new Insets(5, 5, 5, 5);

				kerberosSettingsPanel.add(new MVPLabel("KDCIP/HostName"),
						constraints1);
				constraints1.gridx++;

				kerberosSettingsPanel.add(_kdcIpText, constraints1);
				_kdcIpText.getDocument().addDocumentListener(this);
				constraints1.weightx = 0.1;
				constraints1.gridx++;
				kerberosSettingsPanel.add(new MVPHelpButton(_kdcIpText,
						"KDCIPOrHostName"), constraints1);

				constraints1.gridx = 0;
				constraints1.gridy++;
				constraints1.weightx = 1;
				kerberosSettingsPanel.add(new MVPLabel("Realm"), constraints1);
				constraints1.gridx++;

				kerberosSettingsPanel.add(_realmText, constraints1);
				_realmText.getDocument().addDocumentListener(this);
				constraints1.weightx = 0.1;
				constraints1.gridx++;

				kerberosSettingsPanel.add(new MVPHelpButton(_realmText,
						"LDAPDomainName"), constraints1);

				JPanel mvpServerAccntPanel = new JPanel(new GridBagLayout());
				mvpServerAccntPanel.setBorder(new TitledBorder(_labels
						.getString("MVPServerAccount(Optional)")));
				GridBagConstraints constraints2 = new GridBagConstraints();

				constraints2.anchor = GridBagConstraints.NORTHWEST;
				constraints2.gridx = 0;
				constraints2.gridy = 0;
				constraints2.gridheight = 1;
				constraints2.gridwidth = 1;
				constraints2.weightx = 1;
				constraints2.weighty = 1;
				constraints2.insets = new Insets(5, 5, 5, 5);

				MVPLabel nameLabel = new MVPLabel("UserName");

				mvpServerAccntPanel.add(nameLabel, constraints2);
				constraints2.gridx++;

				mvpServerAccntPanel.add(_mvpUserName, constraints2);
				_mvpUserName.getDocument().addDocumentListener(this);

				constraints2.gridx = 0;
				constraints2.gridy++;
				MVPLabel enterPassword = new MVPLabel("Password");

				mvpServerAccntPanel.add(enterPassword, constraints2);
				constraints2.gridx++;
				// The password fields are the same objects the LDAP layout may have grayed out
				// through enableComponents, so their size, enabled state and white background are
				// set again here.
				_password1.setPreferredSize(new Dimension(205, 23));
				_password1.setMinimumSize(new Dimension(205, 23));
				_password1.setBackground(Color.WHITE);
				_password1.setEnabled(true);

				mvpServerAccntPanel.add(_password1, constraints2);
				_password1.getDocument().addDocumentListener(this);
				constraints2.gridx = 0;
				constraints2.gridy++;
				MVPLabel confirmPassword = new MVPLabel("ConfirmPasswordLabel");

				mvpServerAccntPanel.add(confirmPassword, constraints2);
				constraints2.gridx++;
				_password2.setPreferredSize(new Dimension(205, 23));
				_password2.setMinimumSize(new Dimension(205, 23));
				_password2.setEnabled(true);
				_password2.setBackground(Color.WHITE);

				mvpServerAccntPanel.add(_password2, constraints2);
				_password2.getDocument().addDocumentListener(this);
				constraints2.gridx++;
				constraints2.weightx = 0.1;
				// The light is reset to red because an earlier LDAP build may have set it to gray.
				_passwordLight.setColor(Color.RED);
				mvpServerAccntPanel.add(_passwordLight, constraints2);
				constraints2.gridx++;
				MVPHelpButton confirmPwdHelp = new MVPHelpButton(_password2,
						"LDAPConfirmPassword");
				mvpServerAccntPanel.add(confirmPwdHelp, constraints2);

				constraints1.gridwidth = 5;
				constraints1.gridheight = 2;
				constraints1.weightx = 2;
				constraints1.weighty = 2;
				constraints1.gridy++;
				constraints1.gridx = 0;
				constraints1.fill = GridBagConstraints.HORIZONTAL;
				kerberosSettingsPanel.add(mvpServerAccntPanel, constraints1);
				workPanel.add(kerberosSettingsPanel, constraints);
			}
			add(workPanel, BorderLayout.CENTER);
		}

	}

	/**
	 * Captures the new keystore password from the password panel before the dialog closes;
	 * onSynchronize sends it later.
	 */
	public Vector dialogAboutToClose(MVDialog dialog, String name) {
		_changedPasswordString = ((PasswordPanel)_passwordProxy).getChangedPassword();
		return null;
	}

	public void dialogClosing(MVDialog dialog, String name) {
	}

	public void dialogOpening(MVDialog dialog) {
	}

	/**
	 * Returns the map from the most recent eventOccurred, or null if none has run yet.
	 */
	public Map getPanelInfo() {
		return _panelInfo;
	}

	/**
	 * Walks the component tree recursively and changes only leaves; containers with children keep
	 * their own enabled state. Text and password fields turn white or gray, and indicator lights
	 * red or gray. Every child is cast to JComponent, so the tree must hold only Swing components.
	 */
	protected void enableComponents(JComponent comp, boolean setValue) {
		if (comp.getComponentCount() > 0) {
			Component[] components = comp.getComponents();
			for (int i = 0; i < components.length; i++)
				enableComponents((JComponent) components[i], setValue);
		} else {
			comp.setEnabled(setValue);
			if (comp instanceof JTextField)
				comp.setBackground(setValue ? Color.WHITE : Color.GRAY);

			if (comp instanceof IndicatorLight)
				((IndicatorLight) comp).setColor(setValue ? Color.RED
						: Color.GRAY);

		}
	}

	/**
	 * Draws a one-pixel line across the bottom edge to underline the change-password label, using
	 * _borderColor. The line is drawn from the graphics origin, not from x and y. The private
	 * constructor limits creation to the enclosing panel.
	 */
	protected class LabelBorder implements Border {

		Color _borderColor = Color.GRAY;

		private LabelBorder() {
		}

		public void paintBorder(Component c, Graphics g, int x, int y,
				int width, int height) {
			g.setColor(_borderColor);
			g.drawLine(0, height - 1, width - 1, height - 1);
		}

		public Insets getBorderInsets(Component c) {
			return new Insets(1, 1, 1, 1);
		}

		public boolean isBorderOpaque() {
			return true;
		}

	}
}
