/*
 * Lets the current server user change their password. The constructor asks the conduit for the
 * current user and that user's stored password, then builds the form. Each edit in any of the
 * three password fields runs changedUpdate, which checks the fields against that stored password
 * and sets two indicator lights to green or red. The OK button is enabled only while both lights
 * are green, and pressing it sends the new password through the user object's setPassword method.
 */
package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.HiddenStringElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ChangePasswordDialog extends MVPDialog implements
		DocumentListener {
	private LabelResource _labels = 
		LabelResourceManager.getLabelResource("Label");
	private OutputConduit _conduit;
	private JFrame _parent = null;
	private MVPButton _okButton;
	private MVPButton _cancelButton;
	/**
	 * Server-side user reference and that user's stored password, both filled by the constructor;
	 * changedUpdate compares typed text with the password, and onOk calls setPassword on the user.
	 */
	private String _currentServerUser;
	private String _currentServerPassword;
	private JPasswordField _currentPassword = new JPasswordField(17);
	private JPasswordField _newPassword = new JPasswordField(17);
	private JPasswordField _confirmPassword = new JPasswordField(17);
	private IndicatorLight _currentLight;
	private IndicatorLight _matchLight = 
		new IndicatorLight(Color.RED);
	
	public ChangePasswordDialog(JFrame parent, OutputConduit conduit) {
		super(parent);
		_parent = parent;
		_conduit = conduit;
		setTitle(_labels.getString("ChangePassword"));
		// Get the password for the current user.
		try {
			_currentServerUser = _conduit.callRule(
					"GetCurrentUser").stringValue();
			_currentServerPassword = _conduit.callMethod(
					_currentServerUser, "getPassword").stringValue();
		} catch (RuleException re) {
			// When the GetCurrentUser rule fails, the administrator account from GetAccounts is
			// used instead, so the dialog then changes that account's password.
			System.out.println("Rule call failed; assuming Administrator.");
			try {
				String accounts = _conduit.callRule("GetAccounts").stringValue();
				_currentServerUser = _conduit.callMethod(
						accounts, "getAdmin").stringValue();
				_currentServerPassword = _conduit.callMethod(
						_currentServerUser, "getPassword").stringValue();
			} catch (OutputConduitException oce) {
				// If this fallback also fails, the stored password may stay null, so the
				// current-password light never turns green and OK stays disabled.
				System.out.println("An OutputConduitException occurred!");
			}
		} catch (MethodException me) {
			// A failed getPassword call leaves the stored password unset, with the same effect on
			// the current-password light.
			System.out.println("Method call failed: " + me.getMessage());
		}
		// Layout runs after the lookups; the lights built there start red and OK starts disabled
		// until the first edit.
		buildScreen();
	}

	public void buildScreen() {
		JPanel pane = (JPanel)getContentPane();
		pane.setLayout(new BorderLayout(0, 10));
		pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// Grid rows are: current password with its light and help button, new password alone, and
		// confirmation with the match light and help button; each row resets gridx to 0 and
		// advances gridy.
		JPanel center = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		center.add(
				new MVPLabel("CurrentPassword", _currentPassword), c);

		// Only the password column gets weightx 1 and horizontal fill, so it is the only column
		// that widens when extra width is available.
		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		center.add(_currentPassword, c);
		// All three fields share this dialog as their document listener, so any edit re-evaluates
		// both lights together.
		_currentPassword.getDocument().addDocumentListener(this);
		
		c.weightx = 0.0;
		c.gridx++;
		c.fill = GridBagConstraints.NONE;
		_currentLight = new IndicatorLight(Color.RED);
		center.add(_currentLight, c);
	
		MVPHelpButton curPassHelpButton = new MVPHelpButton(_currentPassword, "ChangeOldPassword");
		c.gridx ++;
		center.add(curPassHelpButton, c);

		c.gridx = 0;
		c.gridy++;
		center.add(
				new MVPLabel("NewPassword", _newPassword), c);
		
		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		center.add(_newPassword, c);
		_newPassword.getDocument().addDocumentListener(this);
		
		c.gridx = 0;
		c.gridy++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		center.add(
				new MVPLabel("ConfirmNewPassword", _confirmPassword), c);
		
		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		center.add(_confirmPassword, c);
		_confirmPassword.getDocument().addDocumentListener(this);
		
		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		_matchLight = new IndicatorLight(Color.RED);
		center.add(_matchLight, c);
		
		MVPHelpButton confPassHelpButton = new MVPHelpButton(_confirmPassword, "AccountConfirmPassword");
		c.gridx ++;
		center.add(confPassHelpButton, c);

		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
		// Stays disabled until changedUpdate finds both lights green.
		_okButton.setEnabled(false);
		_okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		_cancelButton =
			new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
		_cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onDialogClose();
			}
		});
		south.add(_okButton);
		south.add(_cancelButton);
		
		pane.add(center, BorderLayout.CENTER);
		pane.add(south, BorderLayout.SOUTH);
		
		// pack sizes the dialog to its preferred size, then each dimension is clamped to the
		// screen: a 420x200 preferred size on a 1024x768 screen stays 420x200, while a 1300-wide
		// one is cut to 1024.
		pack();
		Dimension minimum = getPreferredSize();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setSize(minimum.width <= screen.width ? minimum.width : screen.width,
				minimum.height <= screen.height ? minimum.height : screen.height);
		setResizable(false);
		setLocationRelativeTo(_parent);
	}
	
	/**
	 * Insertions and removals are routed to changedUpdate, so every kind of edit runs the same
	 * checks.
	 */
	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	}
	
	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}
	
	public void changedUpdate(DocumentEvent e) {
		// The repaint is queued to run after the current event, so the light colours set below are
		// drawn.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				repaint();
			}
		});
		// Green only when the typed current password equals the one fetched from the server,
		// compared as plain strings.
		if ((new String(_currentPassword.getPassword())).equals(
				_currentServerPassword)) {
			_currentLight.setColor(Color.GREEN);
		} else {
			_currentLight.setColor(Color.RED);
		}
		// Red when new and confirmation differ, or when the new password equals the current one:
		// new "abc", confirm "abc" and current "xyz" give green, but current "abc" gives red.
		if (!(new String(_newPassword.getPassword())).equals(
				new String(_confirmPassword.getPassword())) ||
				(new String(_currentPassword.getPassword())).equals(
						(new String(_newPassword.getPassword())))) {
			_matchLight.setColor(Color.RED);
		} else {
			_matchLight.setColor(Color.GREEN);
		}
		// OK is enabled from the colours just assigned, so both checks must pass.
		_okButton.setEnabled(
				_currentLight.getColor() == Color.GREEN && 
				_matchLight.getColor() == Color.GREEN);
	}
	
	protected void onDialogClose() {
		dispose();
	}
	
	private void onOk() {
		try {
			// The new password is wrapped in a HiddenStringElem inside a one-element list, as the
			// argument of setPassword on the user chosen in the constructor.
			_conduit.callMethod(_currentServerUser, "setPassword", 
				new ListElem().add(
					new HiddenStringElem(
							new String(_newPassword.getPassword()))));
			JOptionPane.showConfirmDialog(this, 
					_labels.getString("ThePasswordHasBeenChanged"),
					_labels.getString("PasswordChanged"),
					JOptionPane.DEFAULT_OPTION, 
					JOptionPane.PLAIN_MESSAGE);
			// Closes only after the success message has been dismissed.
			onDialogClose();
		} catch (MethodException e) {
			// On failure the dialog stays open with OK enabled, so the change can be tried again.
			_okButton.setEnabled(true);
			JOptionPane.showConfirmDialog(this, 
					_labels.getString("ErrorChangingPassword"),
					_labels.getString("Error"),
					JOptionPane.DEFAULT_OPTION, 
					JOptionPane.WARNING_MESSAGE);
			System.out.println("Method Exception: " + e.getMessage());
		}
	}
}
