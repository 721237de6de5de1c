package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.LimitInputCharactersDocument;

import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Shows the LexLink nickname of one device. Several targets show a not-configurable label, a
 * read-only target shows "--", and otherwise an editable field is used.
 */
public class LexLinkNicknamePanel extends MVPanel implements DocumentListener {

	String _target;
	JTextField _nickName;
	boolean _readonly;
	
	/**
	 * The constructor for a configuration panel for a single device based on
	 * the output conduit associated with the dialog.
	 * 
	 * <p>
	 * The hashtable should contain an entry called target which is a string for
	 * for the printers to be contacted.
	 */
	public LexLinkNicknamePanel(OutputConduit conduit, Hashtable hashtable) {
		super(conduit);
		_target = (String) hashtable.get("Target");
		// ReadOnly must be present in the hashtable; a missing entry makes the unboxing throw a
		// NullPointerException.
		_readonly = ((Boolean)hashtable.get("ReadOnly")).booleanValue();
		
		setLayout(new BorderLayout());
		setBackground(Color.white);
		if(_target.indexOf(";")!= -1) {
			JLabel lab = new JLabel(_labels.getString("NotConfigurable"));
			lab.setVerticalAlignment(SwingConstants.TOP);
			lab.setFont(ControlFactory.INDETERMINATE_FONT);
			add(lab, BorderLayout.CENTER);
		}
		else if (_readonly) {
			JLabel tempLabel=new JLabel("--");
			tempLabel.setVerticalAlignment(SwingConstants.TOP);
			add(tempLabel, BorderLayout.CENTER);	
		}
		else {
			// Create an editable text field for the nickname.
			_nickName = new JTextField(15);
	        // The document is replaced before the listener is added, so the listener is attached
	        // to the 24-character limited document that is actually used.
	        _nickName.setDocument(new LimitInputCharactersDocument(24));
			// Stays disabled until initialize has loaded the current value.
			_nickName.setEnabled(false);
			_nickName.getDocument().addDocumentListener(this);
			add(_nickName, BorderLayout.CENTER);
		}
		// Editable only for a single, writable target
		putClientProperty("Editable", new Boolean(_target.indexOf(";") == -1 && !_readonly));
	}

	/**
	 * Any edit marks the field as changed, and synchronize sends the value only while this mark is
	 * set.
	 */
	public void changedUpdate(DocumentEvent e) {
		_nickName.putClientProperty("Changed", new Boolean(true));
		eventOccurred(this,new String(),MVEventListener.EVENT_DIRTY);		
	}	
	
	/**
	 * This method returns the localized _name of the panel. By default, it
	 * returns the result of toString().
	 * 
	 * @see com.dranotia.clientui.MVPanel#getTitle()
	 */
	public String getTitle() {
		return toString();
	}

	/**
	 * This method loads the UI. It should be called when the panel is added to
	 * the window.
	 */
	public void initialize() {
		if(_target.indexOf(";") == -1) {
			try {
				// The value is read on the calling thread; only the UI update is passed to the
				// event thread.
				final String display = _conduit.getData(_target+".configuration.transportProtocol.lexLink.nickname").stringValue();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Without a text field, the only component is the "--" label of a
						// read-only target, which then shows the value.
						if (_nickName != null) {
							// The listener is detached while the loaded value is set, so loading
							// does not count as a user edit and is not sent back by synchronize.
							_nickName.getDocument().removeDocumentListener(LexLinkNicknamePanel.this);
							_nickName.setText(display);	
							_nickName.getDocument().addDocumentListener(LexLinkNicknamePanel.this);
							_nickName.setEnabled(true);							
							
						} else
							((JLabel) getComponent(0)).setText(display);
						
						revalidate();
						repaint();
						eventOccurred(LexLinkNicknamePanel.this,new String(),MVEventListener.EVENT_COMPLETE);
					}
				});
			} catch (GetDataException e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The same event is raised on failure as on success, so the caller hears
						// back either way.
						eventOccurred(LexLinkNicknamePanel.this,new String(),MVEventListener.EVENT_COMPLETE);
					}
				});
			}
		}
	}
	
	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);		
	}
	
	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);		
	}

	/**
	 * This method forces the background color of all the children.
	 * 
	 * @see java.awt.Component#setBackground(java.awt.Color)
	 */
	public void setBackground(Color bg) {
		super.setBackground(bg);
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setBackground(bg);
	}

	/**
	 * This method forces the enabled state of all the children.
	 * 
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setEnabled(enabled);
	}

	/**
	 * This method forces the font of all the children.
	 * 
	 * @see java.awt.Component#setFont(java.awt.Font)
	 */
	public void setFont(Font font) {
		super.setFont(font);
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setFont(font);
	}

	/**
	 * This method forces the foreground color of all the children.
	 * 
	 * @see java.awt.Component#setForeground(java.awt.Color)
	 */
	public void setForeground(Color fg) {
		super.setForeground(fg);
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setForeground(fg);
	}

	/**
	 * Sends the nickname to the server if it was changed.
	 */
	public void synchronize(SynchronizationListener listener) {
		SynchronizationMonitor monitor = new SynchronizationMonitor(this,listener,false);
		// The mark is cleared before sending, so edits made afterwards are marked again and go out
		// with a later call.
		if (_nickName != null && _nickName.getClientProperty("Changed")!=null) {
			_nickName.putClientProperty("Changed",null);
			Hashtable hashtable = new Hashtable(1);
			hashtable.put(_target+".configuration.transportProtocol.lexLink.nickname", new StringElem(_nickName.getText()));
			monitor.incrementCalls(hashtable.size());
			_conduit.setData(hashtable,monitor);
		}
		// finalCall runs on both paths, including when nothing was sent.
		monitor.finalCall();
		eventOccurred(this,new String(),MVEventListener.EVENT_CLEAN);
	}

	/**
	 * Returns the display string for this object.
	 */
	public String toString() {
		if (_nickName != null)
			return _nickName.getText();
		else
			return ((JLabel) getComponent(0)).getText();
	}

}
