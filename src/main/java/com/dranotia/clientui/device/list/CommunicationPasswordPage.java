/*
 * Manages the communication password shared by the server and one or more selected devices. The
 * constructor splits the semicolon-separated Target into device paths, reads whether a server
 * password exists, a single device's password state and the current security policy, and
 * subscribes to policy changes. initialize either builds the Synchronize/Remove panel, when a
 * server password exists, or first opens a dialog asking for a new password; closing that dialog
 * with an accepted password builds the panel. Synchronize and remove run their per-device calls on
 * the conduit thread and report results in message boxes; shutDown drops the subscription and any
 * dialog.
 */
package com.dranotia.clientui.device.list;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.HiddenStringElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class CommunicationPasswordPage extends MVPanel implements
        MVDialogListener, EventListener {

    /**
     * Created again by createPanel each time the synchronize prompt opens, and read by
     * synchronizePassword after that prompt closes.
     */
    protected MVPCheckBox _checkBox;
    protected MVPButton _synchronizeButton;
    protected MVPButton _removeButton;
    /**
     * The most recent password dialog, created by initialize or synchronizePassword; shutDown
     * disposes it only if one was created.
     */
    protected MVDialog _dialog;
    protected VisualProxy _passwordProxy;
    /**
     * True when the server password manager reports a password; after a successful setPassword it
     * becomes whether the new password is non-empty.
     */
    private boolean _pwdSecure;
    /**
     * Read only for a single-device selection, where it sets the initial enabled state of the
     * remove button.
     */
    private boolean _pwdSet;
    private boolean _synchSuccess;
    /**
     * Its pwdparam entry is newpassword for the first-password dialog and oldpassword for the
     * synchronize dialog; dialogClosing checks it to decide whether to build the panel.
     */
    private HashMap<String, String> _proxyParam;
    /**
     * The same table instance is passed to addMVDialogListener and removeMVDialogListener, so it
     * is kept to unregister the page later.
     */
    private Hashtable<String, Serializable> _hashListener;
    /**
     * Current policy name; Off, in any case, makes buildGUI show only an instruction label.
     */
    private String _security;
    private final String _target;
    private final ArrayList<String> _devices;
    /**
     * Set when dialogAboutToClose rejects a too-short password, which stops dialogClosing from
     * building the panel; cleared after a successful setPassword.
     */
    private boolean invalidPasswordFlag = false;
    private static final long serialVersionUID = 2474515801649126700L;

    /**
     * All state is read here, before initialize runs, so the choice between panel and dialog
     * depends on these values.
     */
    public CommunicationPasswordPage(OutputConduit conduit, Hashtable param) {
        super(conduit);

        _devices = new ArrayList<String>();

        // Get the list of devices.
        _target = (String) param.get("Target");
        // Example: Target "a;b" gives the devices a and b; a Target with no semicolon gives one
        // device.
        StringTokenizer st = new StringTokenizer(_target, ";");
        while (st.hasMoreTokens()) {
            _devices.add(st.nextToken());
        }
        // If any call in this block fails, the later ones are skipped: the flags and _security
        // keep their defaults and the policyChanged observer is not registered.
        try {
            // Get the password status.
            _pwdSecure = _conduit.callMethod("securityPasswordManager",
                    "isPasswordSet").booleanValue();
            // If only one device is selected, get its password status.
            if (_devices.size() == 1)
                _pwdSet = _conduit.callMethod(_devices.get(0) + "._security",
                        "isPasswordSet", ListElem.EMPTY_LIST).booleanValue();

            _security = _conduit.callMethod("securityPolicyManager",
                    "getCurrentPolicy").stringValue();
            _conduit.addObserver("securityPolicyManager", "policyChanged", this);

        } catch (MethodException me) {
            System.out.println(" Caught MethodException :: "
                    + me.getDetail());
        } catch (OutputConduitException e) {
            System.out.println(" Output Conduit Exception occurred " + e.getMessage());
        }
    }

    /**
     * Is called if the dialog closes
     */
    public void dialogClosing(MVDialog dialog, String choice) {
        // The panel is built only after the first-password dialog closes and the last entered
        // password was not rejected; closing the oldpassword dialog from synchronize rebuilds
        // nothing.
        if (!invalidPasswordFlag
                && _proxyParam.get("pwdparam").equals("newpassword"))
            buildGUI();
        // The listener table is removed on every close, whichever dialog was open.
        _dialog.removeMVDialogListener(_hashListener);

    }

    /**
     * Is called if the dialog closes
     */
    public Vector dialogAboutToClose(MVDialog dialog, String choice) {
        Vector msgs = null;
        final String newPassword = ((PasswordPanel) _passwordProxy)
                .getPassword();
        final String oldPassword = ((PasswordPanel) _passwordProxy)
                .getOldPassword();

        // Length rule: 1 to 7 characters are rejected, an empty password passes. Example: length 5
        // sets the flag and returns without calling setPassword; length 0 or 8 goes on to
        // setPassword.
        if (newPassword.length() < 8 && newPassword.length() > 0) {
            invalidPasswordFlag = true;
            eventOccurred(this, new String(_labels.getString("ShortPasswordLength")),
                    MVEventListener.EVENT_ERRORMESSAGE);
            // Returns null, the same result as a successful change; only a failed setPassword
            // returns a non-empty vector.
            return msgs;
        }
        try {
            // Both passwords are wrapped in HiddenStringElem before being sent to the password
            // manager.
            _conduit.callMethod("securityPasswordManager", "setPassword",
                    new ListElem().add(new HiddenStringElem(oldPassword)).add(
                            new HiddenStringElem(newPassword)));
            invalidPasswordFlag = false;
            _pwdSecure = newPassword.length() > 0;
            eventOccurred(this, new String(_labels.getString("PasswordChanged")),
                    MVEventListener.EVENT_STATUSMESSAGE);
        } catch (MethodException me) {
            eventOccurred(this, new String(_labels.getString("ErrorChangingPassword")),
                    MVEventListener.EVENT_ERRORMESSAGE);
            // A non-null vector with the single entry Error is the failure result handed back to
            // the dialog.
            msgs = new Vector<String>();
            msgs.add("Error");
            System.out.println(" MethodException occurred :: "
                    + me.getDetail());
        }
        return msgs;

    }

    /**
     * Is called if the dialog opens
     */
    public void dialogOpening(MVDialog dialog) {
        // nothing is done here
    }

    /**
     * Receives policyChanged while the page is open (registered in the constructor, removed in
     * shutDown).
     */
    public void event(String objectPath, String eventName, Element eventData) {
        // The payload's policyName child replaces the cached policy; initialize then rebuilds the
        // panel or reopens the password dialog depending on _pwdSecure.
        _security = eventData.getChild("policyName").stringValue();

        // Update the GUI.
        initialize();
    }

    public void initialize() {
        // With a server password the panel is shown directly; without one the user is first asked
        // to set it through a PasswordPanel dialog.
        if (_pwdSecure)
            buildGUI();
        else {
            _proxyParam = new HashMap<String, String>();
            _proxyParam.put("pwdparam", "newpassword");
            // The property lookup defaults to an empty string, so a missing os.name takes the
            // default-size branch.
            String osName = System.getProperty("os.name", "").toLowerCase();
            _passwordProxy = _conduit
                    .requestVisualProxy(
                            "clientui.device.list.PasswordPanel",
                            _proxyParam);
            // For these operating system names the dialog is 500 by 250 with preferred, maximum
            // and minimum sizes pinned; otherwise it is 400 by 250.
            if (osName.startsWith("solaris") || osName.startsWith("sunos"))
            {
                // Solaris gets a wider, fixed-size dialog
                _dialog = new MVDialog(this, _conduit, _passwordProxy,
                        MVDialog.TYPE_OKCANCEL, false, null,
                        new Dimension(500, 250));
                _dialog.setPreferredSize(new Dimension(500, 250));
                _dialog.setMaximumSize(new Dimension(500, 250));
                _dialog.setMinimumSize(new Dimension(500, 250));
            }
            else
               _dialog = new MVDialog(this, _conduit, _passwordProxy,
                    MVDialog.TYPE_OKCANCEL, false, null,
                    new Dimension(400, 250));
            // The listener is registered as a table holding this page under Object with an empty
            // param entry.
            _hashListener = new Hashtable<String, Serializable>(2);
            _hashListener.put("Object", this);
            _hashListener.put("param", "");
            _dialog.addMVDialogListener(_hashListener);
            _dialog.show();
        }
    }

    /**
     * The listener is removed, and a dialog still showing is closed, only if a dialog was ever
     * created.
     */
    public void shutDown() {
        // Removal is attempted every time, even when the constructor failed before registering the
        // observer.
        _conduit.removeObserver("securityPolicyManager", "policyChanged", this, new RemoveObserverAdapter());
        if (_dialog != null) {
            _dialog.removeMVDialogListener(_hashListener);
            _dialog.dispose();
        }
    }


    /**
     * Construct the visual elements.
     */
    protected void buildGUI() {
        // Existing components are removed first because buildGUI runs again after a policy change
        // or after the first password is set.
        removeAll();
        // With the policy Off only an instruction label is shown and the synchronize and remove
        // buttons are not created.
        if (_security.equalsIgnoreCase("Off")) {
            setLayout(new BorderLayout());
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints instrGbc = new GridBagConstraints();
            instrGbc.anchor = GridBagConstraints.NORTHWEST;
            instrGbc.gridx = 0;
            instrGbc.gridy = 0;
            instrGbc.insets = new Insets(5, 5, 5, 5);
            panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            panel.setBackground(Color.WHITE);
            panel.add(new MVPLabel("ChangeSecurityLevel"),
                    instrGbc);
            add(panel, BorderLayout.NORTH);
        } else {
            // Arrange the various elements.

            setLayout(new BorderLayout());
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.setBackground(Color.white);
            GridBagConstraints instrGbc = new GridBagConstraints();
            instrGbc.anchor = GridBagConstraints.NORTHWEST;
            instrGbc.insets = new Insets(0, 0, 0, 10);
            instrGbc.weighty = 1.0;
            instrGbc.gridy = 0;
            // Buttons are created anew on every build, replacing those dropped by removeAll along
            // with their listeners.
            _synchronizeButton = new MVPButton("SynchronizeWithServer");
            _synchronizeButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    synchronizePassword();
                }

            });
            instrGbc.weightx = 0.0;
            instrGbc.gridx = 0;
            panel.add(_synchronizeButton, instrGbc);

            _removeButton = new MVPButton("RemovePassword");
            _removeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    removePassword();
                }
            });
            // For single device selection the state of remove button is
            // toggled. state is false if password is not set on the selected
            // device.
            if (_devices.size() == 1)
                _removeButton.setEnabled(_pwdSet);

            instrGbc.weightx = 0.0;
            instrGbc.gridx = 1;
            panel.add(_removeButton, instrGbc);

            // Both buttons take no extra width; the help button in column 2 with weightx 1.0 takes
            // the remaining space, keeping the buttons at the left.
            instrGbc.weightx = 1.0;
            instrGbc.gridx = 2;
            instrGbc.anchor = GridBagConstraints.WEST;
            MVPHelpButton helpBut = new MVPHelpButton(_synchronizeButton,
                    "CommunicationPassword");
            helpBut.setBackground(Color.white);

            panel.add(helpBut, instrGbc);

            add(panel, BorderLayout.NORTH);
        }
        // Repaint and revalidate make the replaced components appear after removeAll.
        repaint();
        revalidate();
    }

    private JPanel createPanel() {
        // Two equal rows 8 pixels apart: the read-only wrapped warning text and the checkbox for
        // changing the password before synchronizing.
        JPanel panel = new JPanel(new GridLayout(2, 1, 0, 8));
        JTextArea textArea = new JTextArea();
        textArea.setBackground(panel.getBackground());
        textArea.setEditable(false);
        textArea.setFocusable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(FontFactory.getInstance().getFont("Dialog", Font.PLAIN, 12));
        textArea.setText(_labels.getString("SynchronizeServerPasswordWithDeviceWarning") + "."+
                        "\n" + _labels.getString("AreYouSureYouWantToContinue"));
        panel.add(textArea);

        _checkBox = new MVPCheckBox("ChangeCommunicationPasswordBeforeSynchronizing");
        _checkBox.setFont(FontFactory.getInstance().getFont("Dialog", Font.PLAIN, 12));
        panel.add(_checkBox);
        return panel;
    }

    private void removePassword() {

        int confirmation = JOptionPane.showConfirmDialog(this,
                _labels.getString("RemoveCommunicationPassword") + "\n"
                        + _labels.getString("AreYouSureYouWantToContinue"),
                _labels.getString("ConfirmRemoveCommunicationPassword"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        // The clear calls run on the conduit thread, after the modal confirmation has returned
        // Yes.
        if (confirmation == JOptionPane.YES_OPTION) {
            _conduit.post(new Runnable() {

                public void run() {
                    boolean temp = false;
                    try {
                        for (final ListIterator iter = _devices.listIterator(); iter
                                .hasNext();) {
                            final String device = (String) iter.next();
                            // temp keeps only the last device's result; it is used only for a
                            // single selection, where last and only device are the same.
                            temp = _conduit.callMethod(device + "._security",
                                    "clearPassword", ListElem.EMPTY_LIST)
                                    .booleanValue();

                        }
                        // If user has selected more than 1 device then at the
                        // end of the removal process message
                        // "Finished applying password removal" will be
                        // displayed.
                        if (_devices.toArray().length > 1) {
                            JOptionPane
                                    .showMessageDialog(
                                            CommunicationPasswordPage.this,
                                            new String(_labels
                                                    .getString("FinishedApplyingPasswordRemoval")),
                                            new String(_labels
                                                    .getString("PasswordRemoval")),
                                            JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            if (temp)
                                JOptionPane
                                        .showMessageDialog(
                                                CommunicationPasswordPage.this,
                                                new String(_labels
                                                        .getString("SucessfullyRemovedPassword")),
                                                new String(_labels
                                                        .getString("PasswordRemoval")),
                                                JOptionPane.INFORMATION_MESSAGE);
                            else
                                JOptionPane
                                        .showMessageDialog(
                                                CommunicationPasswordPage.this,
                                                new String(_labels
                                                        .getString("PasswordRemovalUnsuccessful")),
                                                new String(_labels
                                                        .getString("PasswordRemoval")),
                                                JOptionPane.INFORMATION_MESSAGE);
                            // After a successful clear the remove button is disabled; after a
                            // failure it stays enabled.
                            _removeButton.setEnabled(!temp);
                        }

                    } catch (MethodException e) {
                        // A MethodException from any device ends the loop, so the devices after it
                        // are not cleared, and one error box is shown.
                        JOptionPane.showMessageDialog(
                                CommunicationPasswordPage.this, _labels
                                        .getString("ErrorRemovingPwd"));
                    }
                }

            });
        }
    }

    private void synchronizePassword() {
        // The prompt is a modal JOptionPane dialog with localized Yes and No options; show returns
        // when it closes and getValue then holds the chosen option.
        JPanel panel = createPanel();
        Object[] options = { _labels.getString("Yes"),
                _labels.getString("No") };
        JOptionPane optionPane = new JOptionPane(panel);
        optionPane.setOptionType(JOptionPane.YES_NO_OPTION);
        optionPane.setOptions(options);
        optionPane.setMessageType(JOptionPane.WARNING_MESSAGE);
        JDialog display = optionPane.createDialog(this,
                _labels.getString("ConfirmSynchronizeWithServer"));
        // pack runs after setSize, so the final size comes from the components' preferred sizes.
        display.setSize(600, 250);
        display.validate();
        display.pack();
        display.show();
        Object value = optionPane.getValue();
        // Only the Yes option proceeds; No, closing the window or no value leave the passwords
        // untouched.
        if (options[0].equals(value)) {
            // A selected checkbox first opens an oldpassword dialog; the synchronization below is
            // posted after show returns, whether or not the checkbox was selected.
            if (_checkBox.isSelected()) {
                _proxyParam = new HashMap<String, String>();
                _proxyParam.put("pwdparam", "oldpassword");
                _passwordProxy = _conduit.requestVisualProxy(
                        "clientui.device.list.PasswordPanel", _proxyParam);
                _dialog = new MVDialog(this, _conduit, _passwordProxy,
                        MVDialog.TYPE_OKCANCEL, false, null, null);
                _hashListener = new Hashtable<String, Serializable>(2);
                _hashListener.put("Object", this);
                _hashListener.put("param", "");
                _dialog.addMVDialogListener(_hashListener);
                _dialog.show();
            }
            _conduit.post(new Runnable() {
                public void run() {
                    try {
                        for (final ListIterator iter = _devices.listIterator(); iter
                                .hasNext();) {
                            final String device = (String) iter.next();
                            // _synchSuccess keeps only the last device's result, which is used
                            // only when one device is selected.
                            _synchSuccess = _conduit
                                    .callMethod(device + "._security",
                                            "synchPassword", ListElem.EMPTY_LIST)
                                    .booleanValue();
                        }
                        // If user has selected more than 1 device then at the
                        // end of the synchronization process message
                        // "Finished applying password synchronization" will be
                        // displayed.
                        if (_devices.toArray().length > 1) {
                            JOptionPane
                                    .showMessageDialog(
                                            CommunicationPasswordPage.this,
                                            new String(_labels
                                                    .getString("FinishedApplyingPasswordSynchronization")),
                                            new String(_labels
                                                    .getString("PasswordSynchronization")),
                                            JOptionPane.INFORMATION_MESSAGE);

                        } else {
                            if (_synchSuccess) {
                                JOptionPane
                                        .showMessageDialog(
                                                CommunicationPasswordPage.this,
                                                new String(_labels
                                                        .getString("SucessfullySynchronizedPassword")),
                                                new String(_labels
                                                        .getString("PasswordSynchronization")),
                                                JOptionPane.INFORMATION_MESSAGE);
                                // For a single selection _devices holds that one device. The remove
                                // button is re-read from the device after a successful sync.
                                _removeButton.setEnabled(_conduit.callMethod(
                                        _devices.get(0) + "._security",
                                        "isPasswordSet", ListElem.EMPTY_LIST)
                                        .booleanValue());
                            } else
                                JOptionPane
                                        .showMessageDialog(
                                                CommunicationPasswordPage.this,
                                                new String(_labels
                                                        .getString("PasswordSynchronizationUnsuccessful")),
                                                new String(_labels
                                                        .getString("PasswordSynchronization")),
                                                JOptionPane.INFORMATION_MESSAGE);
                        }
                    } catch (MethodException me) {
                        // Any device's MethodException ends the loop, skipping the later devices,
                        // and shows a single error box.
                        JOptionPane.showMessageDialog(
                                CommunicationPasswordPage.this, _labels
                                        .getString("ErrorSynchronizingPwd"));
                        System.out.println(" Method Exception occurred "
                                + me.getDetail());
                    }
                }
            });
        }
    }
}
