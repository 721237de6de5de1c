/*
 * Edits the list of file servers assigned to one or more targets as a single comma-separated text
 * field with a red or green indicator light. Target is a ';'-separated list; the validation
 * patterns come from the last target's regex configuration, and the current list is loaded
 * asynchronously only when there is a single target. Each edit marks the field changed, rechecks
 * the text and fires a dirty event. synchronize later splits the text into a list, writes it to
 * every target and fires a clean event.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MDTextField;

import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class AssignedFileServersPanel extends MVPanel implements DataListener, DocumentListener { 

	/**
	 * Holds ';'-separated target names. With exactly one name, the field shows and edits that
	 * target's current list.
	 */
	String _target;
	JPanel _assignedFileServersPanel;
	IndicatorLight indicatorLight;
	MDTextField _assignedFS;
	String _fileServers;
	String syntacticRegex, semanticRegex;
	Pattern syntacticRegexPattern, semanticRegexPattern, delimiterPattern;
	Matcher syntacticRegexMatcher, semanticRegexMatcher;
	
	public AssignedFileServersPanel(OutputConduit outputconduit, Hashtable properties){
		super(outputconduit);
		
		_target = (String)properties.get("Target");
		setLayout(new BorderLayout());
		
		delimiterPattern = Pattern.compile(",");
		
		String targetName = null;
		// Example: "p1;p2" gives "p2", so the patterns are read from the last target only.
		if(_target.indexOf(";") != -1) targetName = _target.substring(_target.lastIndexOf(59) + 1, _target.length());
		else targetName = _target;
		MapElem mapelem = null;
		
		// If the regex configuration cannot be read or a pattern fails to compile, that pattern
		// stays null and its check is skipped.
		try {
			mapelem = (MapElem)_conduit.getData(targetName + "." + "configuration.netwareSettings.regex");
			
			if(mapelem.hasChild("assignedFileServersSyntacticRegex") && mapelem.hasChild("assignedFileServersSemanticRegex")){
				try{
					syntacticRegex = ((StringElem)mapelem.getChild("assignedFileServersSyntacticRegex")).stringValue();
					semanticRegex = ((StringElem)mapelem.getChild("assignedFileServersSemanticRegex")).stringValue();
					syntacticRegexPattern = Pattern.compile(syntacticRegex);
					semanticRegexPattern = Pattern.compile(semanticRegex);
				} catch(PatternSyntaxException pse){
					pse.printStackTrace();
				}
			}
		} catch(GetDataException gde){
			gde.getMessage();
		}
		
			if(_target.indexOf(";") == -1){   		
				_assignedFS=new MDTextField(null, 20);
				_assignedFS.setDocument(new EvilDocument());
				// Passing this as the listener means the value arrives later through dataUpdate
				// instead of being returned here.
				_conduit.getData((new StringBuilder()).append(_target).append(".").append("configuration.netwareSettings.pserverMode.assignedFileServers").toString(), this);
			} else {
				_assignedFS=new MDTextField(20);
				_assignedFS.setDocument(new EvilDocument());
			}
	
		_assignedFS.addDocumentListener(this);
		
		_assignedFileServersPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		_assignedFileServersPanel.setBackground(Color.white);
		_assignedFileServersPanel.add(_assignedFS);
		_assignedFileServersPanel.add(Box.createHorizontalStrut(10));	
		indicatorLight = new IndicatorLight(Color.green);
		indicatorLight.setBackground(Color.white);
		_assignedFileServersPanel.add(indicatorLight);
		add(_assignedFileServersPanel, BorderLayout.CENTER);

	}
	
	/**
	 * synchronize checks the Changed client property, so only edits made since the last sync are
	 * written back.
	 */
	public void changedUpdate(DocumentEvent evt){
		_assignedFS.putClientProperty("Changed", new Object());
		validateSemantics();
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}
	
	public void insertUpdate(DocumentEvent evt){
		changedUpdate(evt);
	}
	
	public void removeUpdate(DocumentEvent evt){
		changedUpdate(evt);
	}
	
	public void dataUpdate(Hashtable hashtable){
		if(hashtable.containsKey((new StringBuilder()).append(_target).append(".").append("configuration.netwareSettings.pserverMode.assignedFileServers").toString())){
			ListElem fileServers = (ListElem)hashtable.get((new StringBuilder()).append(_target).append(".").append("configuration.netwareSettings.pserverMode.assignedFileServers").toString());
			_fileServers = new String("");
			ElementIterator it = fileServers.iterator();
			while(it.hasNext()){
				// Example: elements fs1 and fs2 build "fs1,fs2,", and the trailing comma is then
				// cut to give "fs1,fs2". An empty list leaves the empty string.
				_fileServers = _fileServers + it.next().stringValue() + ",";
			}
			if(!_fileServers.equals("")) _fileServers = _fileServers.substring(0, _fileServers.length() - 1);
			SwingUtilities.invokeLater(new Runnable() {
				public void run(){
					// The listener is detached while the loaded text is set, so loading neither
					// marks the field changed nor fires a dirty event.
					_assignedFS.removeDocumentListener(AssignedFileServersPanel.this);
					_assignedFS.setText(_fileServers);
					_assignedFS.addDocumentListener(AssignedFileServersPanel.this);
					invalidate();
					revalidate();
					repaint();
				}
			});
		}
	}
	
	public void dataRequestFailed(GetDataException e) {
	}
	
	public void synchronize(SynchronizationListener synchronizationlistener){
		SynchronizationMonitor synchronizationmonitor = new SynchronizationMonitor(this, synchronizationlistener);
		if(_assignedFS.getClientProperty("Changed")!= null) {
			_assignedFS.putClientProperty("Changed", null);
			
			ListElem assignedFileServers = new ListElem();
			String fileServers = _assignedFS.getText();
			// Example: " a ,,b" yields the elements a and b, because StringTokenizer skips empty
			// pieces between commas and each token is trimmed.
			StringTokenizer tokens=new StringTokenizer(fileServers, ",");
			while(tokens.hasMoreTokens()){
				String serverName = tokens.nextToken().toString().trim();
				assignedFileServers.add(new StringElem(serverName));
			}
			
			StringTokenizer st = new StringTokenizer(_target, ";");
			Hashtable hashtable1 = new Hashtable(st.countTokens());
			
			while(st.hasMoreTokens())
				hashtable1.put((new StringBuilder()).append(st.nextToken()).append(".").append("configuration.netwareSettings.pserverMode.assignedFileServers").toString(), assignedFileServers);
			
			// The monitor expects one call per target key. finalCall runs whether or not any data
			// was sent.
			synchronizationmonitor.incrementCalls(hashtable1.size());
			_conduit.setData(hashtable1, synchronizationmonitor);
		}
		synchronizationmonitor.finalCall();
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}
	
	private void validateSemantics(){
		String fileServers = _assignedFS.getText();
		
		semanticRegexMatcher = semanticRegexPattern == null ? null : semanticRegexPattern.matcher(fileServers);
		
		// A full match of the semantic pattern turns the light red. Otherwise, or when there is no
		// semantic pattern, the light turns red only if some comma-separated piece is longer than
		// 47 characters. Example: "fs1,fs2" gives green, while "fs1," followed by a 48-character
		// name gives red.
		if(semanticRegexMatcher == null || !semanticRegexMatcher.matches()){
			boolean bad = false;
			String fsArray[] = delimiterPattern.split(_assignedFS.getText());
			for(int i = 0; i < fsArray.length; i++){
				if(fsArray[i].length() > 47) {
					bad = true;
					break;
				}
			}
		
			indicatorLight.setColor(bad? Color.red: Color.green);
		} else {
			indicatorLight.setColor(Color.red);
		}
	}
	
	/**
	 * Each inserted chunk, whether one typed character or a whole paste, must fully match the
	 * syntactic pattern, when one is set. A chunk that does not match is dropped entirely. Text already in the
	 * field is not checked.
	 */
	class EvilDocument extends PlainDocument{
		public void insertString(int i, String s, AttributeSet attributeset) throws BadLocationException{	
			if(syntacticRegexPattern == null) {
				super.insertString(i, s, attributeset);
				return;
			}
			// The matcher is stored in the panel's field and replaced on every insert.
			syntacticRegexMatcher = syntacticRegexPattern.matcher(s);
			if(syntacticRegexMatcher.matches()) {
				super.insertString(i, s, attributeset);
			}
		}
	}
}
