/*
 * Shows one configuration parameter for one or more ';'-separated targets. Unless read-only, it
 * lets the value be edited in a text field limited by length and by a pattern. The constructor
 * builds either a "--" label or the field, initialize fills it with each target's current value,
 * and synchronize writes the edited text back to every target. Document events mark the field
 * changed and fire a dirty event, and that mark decides whether synchronize sends anything.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MDTextField;

import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DocumentField extends MVPanel implements DocumentListener 
{

	JTextField _textField;
	
	String _parameter;
	String _target;
	boolean _readonly;
	/**
	 * Maps a target name to a text prefix that initialize shows before that target's value; the
	 * map may be absent.
	 */
	HashMap _connectedPrefixes;
	
	String syntacticRegex;
	
	Pattern syntacticRegexPattern;
	
	Matcher syntacticRegexMatcher;

	public DocumentField(OutputConduit outputconduit, final Hashtable params)
	{
		super(outputconduit);
		_parameter = (String)params.get("Parameter"); //$NON-NLS-1$
		_target = (String)params.get("Target"); //$NON-NLS-1$
		// ReadOnly must be present as a Boolean, and for an editable field MaxLength must be a
		// decimal string, or construction throws.
		_readonly = ((Boolean)params.get("ReadOnly")).booleanValue(); //$NON-NLS-1$
		_connectedPrefixes = (HashMap)params.get("connectedPrefixes"); //$NON-NLS-1$
		setLayout(new BorderLayout());
		setBackground(Color.white);
		putClientProperty("Editable", new Boolean(!_readonly)); //$NON-NLS-1$
		
		if(_readonly){
			add(new JLabel("--"), BorderLayout.CENTER); //$NON-NLS-1$
		} else {
			// Example: a parameter "a.b.name" looks up the regex key "nameSyntacticRegex", which
			// is read from the last target in the list.
			String parameterstring = _parameter.substring(_parameter.lastIndexOf('.') + 1, _parameter.length());
			String propertyKey = parameterstring + "SyntacticRegex";
			
			String targetName = null;
			if(_target.indexOf(";") != -1) targetName = _target.substring(_target.lastIndexOf(59) + 1, _target.length());
			else targetName = _target;
			MapElem mapelem = null;
			
			// When the lookup or the compile fails, the pattern stays null and only the length
			// limit applies.
			try {
				mapelem = (MapElem)_conduit.getData((new StringBuilder()).append(targetName).append(".").append("configuration.netwareSettings.regex").toString());
				
				if(mapelem.hasChild(propertyKey)){
					try{
						syntacticRegex = ((StringElem)mapelem.getChild(propertyKey)).stringValue();
						syntacticRegexPattern = Pattern.compile(syntacticRegex);
					} catch(PatternSyntaxException pse){
						pse.getMessage();
					}
				}
			} catch(GetDataException gde){
				gde.getMessage();
			}
			
			PlainDocument d = new PlainDocument() {
				int _stringLength = Integer.parseInt((String)params.get("MaxLength")); //$NON-NLS-1$
				public void insertString(int offset, String s, javax.swing.text.AttributeSet attributeset) throws BadLocationException
				{
					// The whole resulting text is rebuilt to test the limit. With MaxLength 5 and
					// "abcd" present, inserting "ef" gives length 6, and the entire insert is
					// dropped. The pattern is tested against the inserted chunk alone.
					String allStr = getText(0, offset) + s + getText(offset, getLength() - offset);
					if(allStr.length() > _stringLength)
					    return;
					
					syntacticRegexMatcher = syntacticRegexPattern != null ? syntacticRegexPattern.matcher(s) : null;
					
					if(syntacticRegexMatcher != null && !syntacticRegexMatcher.matches()) return;
					
					super.insertString(offset, s, attributeset);
				}

			};
			// Several targets get an empty, enabled field because there is no single value to
			// show. One target gets a disabled field that initialize enables once its value is
			// loaded.
			if(_target.indexOf(";") != -1) //$NON-NLS-1$
			{
				_textField = new MDTextField(15);
				_textField.setDocument(d);
				((MDTextField)_textField).clearState();
			} else
			{
				_textField = new JTextField(15);
				_textField.setDocument(d);
				_textField.setEnabled(false);
			}
			_textField.getDocument().addDocumentListener(this);
			add(_textField, BorderLayout.CENTER);
		}
	}

	public void changedUpdate(DocumentEvent documentevent)
	{
		_textField.putClientProperty("Changed", new Object()); //$NON-NLS-1$
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}

	public String getTitle()
	{
		return toString();
	}

	public void initialize()
	{
		// Editable fields for several targets stay empty and only report completion. Every other
		// case loads values, including read-only fields for several targets.
		if(!_readonly && _target.indexOf(";") != -1) //$NON-NLS-1$
		{
			SwingUtilities.invokeLater(new Runnable() {

				public void run()
				{
					eventOccurred(DocumentField.this, new String(), MVEventListener.EVENT_COMPLETE);
				}
			});
			return;
		}
		String s = ""; //$NON-NLS-1$
		try
		{
			StringTokenizer stringtokenizer = new StringTokenizer(_target, ";"); //$NON-NLS-1$
			while(stringtokenizer.hasMoreTokens()) 
			{
				String s1 = stringtokenizer.nextToken();
				String s2 = "";
				try{
					s2 = (String)_connectedPrefixes.get(s1);
				}catch(NullPointerException ne){
					// no prefix map; show the value without a prefix
				}
				// Each target adds its prefix and value, separated by <br> after the first.
				// Example: targets "a;b" with prefixes "A:" and "B:" and values x and y give
				// "A:x<br>B:y". A failed read ends the loop and keeps the text built so far.
				s += (s.length() <= 0 ? (s2==null?"":s2) : (new StringBuilder()).append("<br>").append(s2 ==null?"":s2).toString()) + _conduit.getData((new StringBuilder()).append(s1).append(".").append(_parameter).toString()).stringValue(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch(GetDataException getdataexception) { }
		
		// Multi-line text is wrapped in HTML using the panel's font name and is grayed when the
		// panel is disabled.
		if(s.indexOf("<br>") != -1) //$NON-NLS-1$
		{
			Font font = getFont();
			s = (new StringBuilder()).append("<html><font face=\"").append(font.getName()).append("\"").append(isEnabled() ? "" : " color=gray").append(">").append(s).append("</font></html>").toString(); //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		final String text = s;
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				if(_textField != null)
				{
					// The listener is detached during the load so the loaded value is not marked
					// as changed.
					_textField.getDocument().removeDocumentListener(DocumentField.this);
					_textField.setText(text);
					_textField.getDocument().addDocumentListener(DocumentField.this);
					_textField.setEnabled(true);
				} else
				{
					((JLabel)getComponent(0)).setText(text);
				}
				eventOccurred(DocumentField.this, new String(), MVEventListener.EVENT_COMPLETE);
			}
		});
	}

	public void insertUpdate(DocumentEvent documentevent)
	{
		changedUpdate(documentevent);
	}

	public void removeUpdate(DocumentEvent documentevent)
	{
		changedUpdate(documentevent);
	}

	public void setBackground(Color color)
	{
		super.setBackground(color);
		for(int i = 0; i < getComponentCount(); i++)
			getComponent(i).setBackground(color);

	}

	public void setForeground(Color color)
	{
		super.setForeground(color);
		for(int i = 0; i < getComponentCount(); i++)
			getComponent(i).setForeground(color);

	}

	public void synchronize(SynchronizationListener synchronizationlistener)
	{
		SynchronizationMonitor synchronizationmonitor = new SynchronizationMonitor(this, synchronizationlistener);
		// Only a change made since the last sync is sent. Each target key gets its own StringElem
		// holding the same text.
		if(_textField.getClientProperty("Changed") != null) //$NON-NLS-1$
		{
			_textField.putClientProperty("Changed", null); //$NON-NLS-1$
			Hashtable hashtable = new Hashtable(10, 2.0F);
			StringTokenizer stringtokenizer = new StringTokenizer(_target, ";"); //$NON-NLS-1$
			while(stringtokenizer.hasMoreTokens()) 
				hashtable.put((new StringBuilder()).append(stringtokenizer.nextToken()).append(".").append(_parameter).toString(), new StringElem(_textField.getText())); //$NON-NLS-1$
			synchronizationmonitor.incrementCalls(hashtable.size());
			_conduit.setData(hashtable, synchronizationmonitor);
		}
		synchronizationmonitor.finalCall();
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	public String toString()
	{
		// Returns the field text, or the label text for read-only panels, so getTitle reflects
		// what is on screen.
		return _textField != null ? _textField.getText() : ((JLabel)getComponent(0)).getText();
	}
}
