/*
 * Shows a Swing panel for importing, viewing and deleting the certificate held in the
 * "mfp.destinations.SSL" print-server setting on one or more devices named by the "Target"
 * attribute. The target is either one id or a semicolon-separated list: the constructor records
 * which it is in _singleDevice, and each action then uses the whole string as one id or splits it
 * into tokens. Reads go through the conduit's settingManager GetSettingInfo call. Writes first
 * call GetUniqueId and then SetSetting with a single "add" or "remove" change. Enablement of the
 * Apply, View and Delete buttons is shared state that initialize, onApply, onDelete, browseAction
 * and the path field's listener all update. ViewDialog shows fetched text in a modal, scrollable
 * dialog centred over this panel's window.
 */
package com.dranotia.clientui.device.printserver.mfp.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import util.Base64;

/**
 * The buttons are kept as fields so that later actions can switch them on and off as replies
 * arrive.
 */
public class SSLSetup extends MVPanel {

    MVPButton _applyButton;
    MVPButton _viewButton;
    MVPButton _deleteButton;
    MVPButton _browseButton;

    /**
     * Holds the certificate file path. onApply opens it, and browseAction uses it as the chooser's
     * starting location.
     */
    private JTextField _import = new JTextField(17);

    /**
     * Device id text from the "Target" attribute, for example "A" or "A;B". The constructor calls
     * indexOf on it, so this attribute has to be present.
     */
    String _target;
    
    /**
     * True when _target contains no semicolon. It is set once, at the end of the constructor.
     */
    boolean _singleDevice = false;
    
    /**
     * Builds three stacked rows in a GridBagLayout: the file row with heading, field and Browse;
     * the right-aligned View, Delete and Apply buttons; and the reset warning.
     */
    public SSLSetup(OutputConduit conduit, Hashtable attributes) {
        super(conduit);

        _target = (String) attributes.get("Target");

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setBackground(Color.white);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(3, 3, 3, 3);

        JPanel copyPanel = new JPanel(new BorderLayout());
        JPanel namePanel = new JPanel(new GridBagLayout());
        namePanel.setBackground(Color.white);
        GridBagConstraints nc = new GridBagConstraints();
        nc.anchor = GridBagConstraints.NORTHWEST;
        nc.gridx = 0;
        nc.gridy = 0;
        nc.gridwidth = 1;
        nc.weightx = 1.0;
        nc.weighty = 0.0;
        nc.insets = new Insets(3, 3, 3, 3);

        // A non-editable JTextArea with a bold font serves as the heading above the path field.
        JTextArea label = new JTextArea();
        label.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 12));
        label.setText(_labels.getString("Macon.6.0.ImportSSL"));
        label.setLineWrap(false);
        label.setWrapStyleWord(false);
        label.setEditable(false);
        namePanel.add(label, nc);

        nc.weightx = 1.0;
        nc.gridx = 0;
        // Row 2 leaves row 1 empty, and GridBagLayout gives an empty row no height, so the field
        // row sits directly under the heading.
        nc.gridy = 2;
        namePanel.add(new MVPLabel("Macon.6.0.ImportSSL", _import), nc);
        nc.gridx++;
        nc.weightx = 1.0;
        namePanel.add(_import, nc);
        // Every edit to the path reruns setEnabled, so Apply tracks whether the field holds any
        // non-blank text.
        _import.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                setEnabled();
            }

            // Insert and remove events delegate to changedUpdate, so all three document events
            // share one handler.
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
        });

        _browseButton = new MVPButton("Browse...");
        _browseButton.setEnabled(true);
        nc.gridx++;
        nc.weightx = 1.0;
        namePanel.add(_browseButton, nc);
        _browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                browseAction();
            }
        });

        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttonPanel.setBackground(Color.white);
        
        _viewButton = new MVPButton("Macon.6.0.ViewSSL");
        _viewButton.setEnabled(true);
        _viewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onView();
            }
        });
        buttonPanel.add(_viewButton);
        
        _deleteButton = new MVPButton("Macon.6.0.DeleteSSL");
        _deleteButton.setEnabled(true);
        _deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onDelete();
            }
        });
        buttonPanel.add(_deleteButton);
        
        _applyButton = new MVPButton("Apply");
        if (_import.getText() != null) {
            _applyButton.setEnabled(true);
        }
        // Apply ends up disabled here; typing a path or picking one in browseAction is what
        // enables it.
        _applyButton.setEnabled(false);
        _applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onApply();
            }
        });
        buttonPanel.add(_applyButton);

        // Only namePanel goes into copyPanel, at WEST, so the file row stays left-aligned at its
        // preferred width.
        copyPanel.add(namePanel, BorderLayout.WEST);

        
        // Warning panel
        JPanel warningPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        warningPanel.setBackground(Color.white);
        JLabel warning = new JLabel("** " + _labels.getString("DevicesWillBeReset"));
        warning.setFont(FontFactory.getInstance().deriveFont(warning.getFont(), Font.BOLD));
        warningPanel.add(warning);
        
        // Now lay out all the panels
        add(copyPanel, gbc);

        // From here on the rows fill horizontally, so the right-aligned FlowLayout pushes the
        // buttons to the panel's right edge.
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        add(buttonPanel, gbc);
        
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        add(warningPanel, gbc);
        
        // Any semicolon selects multi-device mode. "A;" counts as multi-device, yet
        // StringTokenizer later yields just the single token "A" from it.
        if(_target.indexOf(";") == -1)
        	_singleDevice = true;
        else
        	_singleDevice = false;
    }
    
	/**
	 * This panel takes no action on incoming events.
	 */
	public void event(String source, String action, Element data) {
	}

	/**
	 * Asks for the current setting on each device and concatenates the "content" values. View and
	 * Delete stay enabled only while that concatenation is non-empty. If a call fails, the stack
	 * trace is printed and that device adds "".
	 */
	public void initialize() {
		// testString holds one device's content, and testString1 holds the running concatenation
		// that decides the button state.
		String testString = "", testString1 = "";
		
		// results starts as an empty MapElem, so after a failed call the hasChild check below
		// finds no setting and that device contributes "".
		Element results = new MapElem();
		MapElem param1 = new MapElem();
		ListElem names = new ListElem();		
		ListElem ids = new ListElem();
		
		if(_singleDevice)  {
			ids.add(new StringElem(_target));
	        param1.addChild("typeData", ids);
			param1.addChild("typeName", new StringElem("deviceIdList"));
			param1.addChild("settingType", new StringElem("PrintServer"));
		    	
			names.add(new StringElem("mfp.destinations.SSL")); 						
				
			try {
				results = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(param1).add(names));            
			} catch (MethodException me) {
				me.printStackTrace();
			}

			if(results instanceof MapElem && results.hasChild("mfp.destinations.SSL")) {
				MapElem setting = (MapElem)results.getChild("mfp.destinations.SSL");
				if(setting.hasChild("current")) {
					// Only the "content" of the first entry in the "current" list is read.
					testString = ((StringElem)(((ListElem)setting.getChild("current")).getChild(0)).getChild("content")).stringValue();								   
				}
			}
			testString1 = testString;
			
		} else {
			StringTokenizer st = new StringTokenizer(_target,";");			
			while(st.hasMoreTokens()) {
				String serialNum = (String)st.nextElement();			
				// Each token gets fresh parameters, names and results, so a failed call for one
				// device cannot reuse the previous device's reply.
				param1 = new MapElem();
				ids = new ListElem();
				names = new ListElem();
				testString = "";
				results = new MapElem();
				ids.add(new StringElem(serialNum));
		        param1.addChild("typeData", ids);
				param1.addChild("typeName", new StringElem("deviceIdList"));
				param1.addChild("settingType", new StringElem("PrintServer"));
			    	
		        names.add(new StringElem("mfp.destinations.SSL"));
			
				try {
					results = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(param1).add(names));            
				} catch (MethodException me) {
			        me.printStackTrace();
				}
            		
				if(results instanceof MapElem && results.hasChild("mfp.destinations.SSL")) {
					MapElem setting = (MapElem)results.getChild("mfp.destinations.SSL");
					if(setting.hasChild("current")) {
						testString = ((StringElem)(((ListElem)setting.getChild("current")).getChild(0).getChild("content"))).stringValue();								   
					}
				}
				// If device A gives "" and device B gives "abc", the total is "abc", which is
				// non-empty, so View and Delete stay enabled for both.
				testString1 = 	testString1+testString;							
			}			
		}
		System.out.println("SSLSetup:testString:"+testString1);
		
		if(!testString1.equals("")) {
			_viewButton.setEnabled(true);
			_deleteButton.setEnabled(true);
		} else {
			_viewButton.setEnabled(false);
			_deleteButton.setEnabled(false);
			// When nothing is found, a "no certificates" status message is posted in addition to
			// disabling View and Delete.
			eventOccurred(this, new String(_labels.getString("Macon.6.0.NoCertificatesFound")), MVEventListener.EVENT_STATUSMESSAGE);
		 	
		}
	}
	
    /**
     * This no-argument method is separate from Component.setEnabled(boolean). It enables Apply
     * only when the trimmed path is non-empty, so "   " leaves Apply disabled.
     */
    public void setEnabled() {
        if (_import.getText().trim().length() > 0) {
        	_applyButton.setEnabled(true);
        } else {
        	_applyButton.setEnabled(false);
        }
    }
    
    /**
     * Reads the whole chosen file, Base64-encodes it, and sends one "add" change for all target
     * ids in a single SetSetting call. An IOException, such as a missing file, is printed and
     * reported, and nothing is sent. An empty file is reported and nothing is sent.
     */
    public void onApply() {      
        // The path is used exactly as typed, without trimming, so surrounding spaces reach
        // FileInputStream unchanged.
        String fileName = _import.getText();
        int c = 0;
        FileInputStream fis = null;
        
        try{
            fis = new FileInputStream(fileName);

            // buffer receives each chunk of up to 2048 bytes, and finalBuffer accumulates the
            // whole file.
            byte buffer[]=new byte[2048];
            byte tempBuffer[]=new byte[2048];
            byte finalBuffer[]=new byte[2048];
            byte newBuffer[]=new byte[2048];
            int count = 0,bytes_read=0;
            // read the whole file, growing finalBuffer by each chunk read
            while(((c = fis.read(buffer)) != -1))
            {
            	// Only the c bytes actually read are copied, so a short last chunk adds no
            	// trailing zeros.
            	byte temp[] = new byte[c];	
            	System.arraycopy(buffer, 0, temp, 0, c);
            	tempBuffer=temp;
            	
            	bytes_read=bytes_read+c;
            	// The first chunk becomes finalBuffer directly, sized to exactly c bytes.
            	if(count==0)
            	{
            		count++;
            		finalBuffer= new byte[c];
            		System.arraycopy(tempBuffer, 0, finalBuffer, 0, c);
            	}
            	else
            	{
            		// A later chunk causes the old content to be copied into a new array of
            		// bytes_read bytes, with the chunk placed at bytes_read - c. For example,
            		// reads of 2048 and then 500 bytes give a 2548-byte array with the second
            		// chunk starting at offset 2048.
            		byte useBuffer[]=new byte[finalBuffer.length];
            		System.arraycopy(finalBuffer, 0, useBuffer, 0, finalBuffer.length);
            		finalBuffer=new byte[bytes_read];
            		System.arraycopy(useBuffer, 0, finalBuffer, 0, useBuffer.length);
            		System.arraycopy(tempBuffer, 0, finalBuffer, bytes_read-c, c);            		
            	}
            }        
            if (bytes_read == 0) {
                eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToImport")), MVEventListener.EVENT_ERRORMESSAGE);
                return;
            }
            Base64 obj =new Base64();
            
            // The whole file becomes one Base64 string, which is sent as the "content" value.
            String encodedCert = obj.encode(finalBuffer);    
            
            MapElem param1 = new MapElem();
            ListElem ids = new ListElem();
                        
            // The ids list is built the same way in onDelete: one id in single mode, otherwise
            // every token of _target.
            if(_singleDevice)  {
    			ids.add(new StringElem(_target));
    		} else {
    			StringTokenizer st = new StringTokenizer(_target,";");
    			while(st.hasMoreTokens()) {
    				String serialNum = (String)st.nextElement();
    				ids.add(new StringElem(serialNum));
    			}
    		}
            
            param1.addChild("typeData", ids);
            param1.addChild("typeName", new StringElem("deviceIdList"));

            param1.addChild("settingType", new StringElem("PrintServer"));
            
            // The change list holds one map: operation "add", value {content: encoded file},
            // setting "mfp.destinations.SSL".
            ListElem l1 = new ListElem();
            MapElem m1 = new MapElem();
            
            m1.addChild("operation", new StringElem("add"));
            MapElem m2 = new MapElem();        
            m2.addChild("content", new StringElem(encodedCert));
        
            m1.addChild("value", m2);
            m1.addChild("setting", new StringElem("mfp.destinations.SSL"));

            l1.add(m1);
        
        	try {
        		// A fresh id from GetUniqueId is passed as SetSetting's first argument, followed
        		// by the device parameters, the change list and NullElem.
        		Element elem = _conduit.callMethod("settingManager", "GetUniqueId");
            	Element result = _conduit.callMethod("settingManager", "SetSetting", 
	                        		new ListElem().add(elem).add(param1).add(l1).add(NullElem.getInstance()));
            	// Apply is disabled as soon as SetSetting returns, before any states are
            	// inspected. The same file is sent again only after the path is edited or chosen
            	// again.
            	_applyButton.setEnabled(false);
            	// The reply is walked by child name, and one message is posted per child. Its
            	// "state" decides the message: ERROR is a failure, WARNING is a warning, and
            	// anything else is a success. Several children produce several messages.
            	Enumeration ee = result.getChildNames();
            	while(ee.hasMoreElements()) {
            		String refId = (String) ee.nextElement();
            		Element e1 = result.getChild(refId);
            		String state = e1.getChild("state").stringValue();
            		if(state.equals("ERROR")){
            			eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToImport")), MVEventListener.EVENT_ERRORMESSAGE);
            		} else if(state.equals("WARNING")) {            			
            			eventOccurred(this, new String(_labels.getString("Macon.6.0.WarningInImporting")), MVEventListener.EVENT_WARNINGMESSAGE);
            		} else {
            			eventOccurred(this, new String(_labels.getString("Macon.6.0.SuccessfullyImported")), MVEventListener.EVENT_STATUSMESSAGE);
            			// Any child that reports success enables View and Delete, because a
            			// certificate is now present.
            			_viewButton.setEnabled(true);
            			_applyButton.setEnabled(false);
                        _deleteButton.setEnabled(true);
            		}
            	}
        	} catch (MethodException me) {
        		// A MethodException from either GetUniqueId or SetSetting ends up here and is
        		// reported as a failed import.
        		me.printStackTrace();
        		eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToImport")), MVEventListener.EVENT_ERRORMESSAGE);
        	}
        }catch(IOException e){
            e.printStackTrace();
            eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToImport")), MVEventListener.EVENT_ERRORMESSAGE);
        } finally {
            // The finally block closes the stream on every path after it opened, including the
            // early return for an empty file.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    public void browseAction(){
    	String fileName = null;
    	// The chooser opens at the current path text, or at its default directory when the field
    	// is empty.
    	JFileChooser chooser = new JFileChooser(_import.getText().equals("") ? null : _import.getText());
        chooser.setDialogTitle(_labels.getString("Macon.6.0.ImportSSL"));
        //set accept button 
        chooser.setApproveButtonText(_labels.getString("Import"));
        //set file selection mode
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The dialog's parent is the nearest enclosing Frame of this panel.
        if(chooser.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), _labels.getString("Import")) == JFileChooser.APPROVE_OPTION){
            fileName = chooser.getSelectedFile().getAbsolutePath();
            // setText fires the document listener, which enables Apply as well; the next line sets
            // the same state directly.
            _import.setText(fileName);
            _applyButton.setEnabled(true);
        }
    }
    
    /**
     * Fetches the text for each device through viewMethod and joins the results with no separator,
     * so two devices appear as one continuous block.
     */
    public void onView(){
    	String certResult = "";
    	String result = "";
    	if(_singleDevice)  {
    		certResult = viewMethod(_target);  
    	} else {
    		StringTokenizer st = new StringTokenizer(_target,";");
    		while(st.hasMoreTokens()) {
    			String serialNum = (String)st.nextElement();    			
    			String temp = viewMethod(serialNum); 
    			certResult = certResult+temp;
    		}
    	}
    	// The dialog gets the top-level JFrame as its owner when there is one, and null otherwise.
    	// Because the dialog is modal, show() returns only once it is closed.
    	new ViewDialog((getTopLevelAncestor() instanceof JFrame) ? (JFrame)getTopLevelAncestor() : null, _labels.getString("Macon.6.0.ViewSSL"), certResult).show();
    }

    /**
     * Reads one device's setting. It returns that entry's exceptionText when non-empty, otherwise
     * its content, and "" when the call fails or no "current" entry exists.
     */
    public String viewMethod(String serialNum){
    	String certificate = "";
    	String exceptionText = "";
    	
    	MapElem param1 = new MapElem();
    	ListElem names = new ListElem();
    	ListElem ids = new ListElem();
    	
    	ids.add(new StringElem(serialNum));            
    	param1.addChild("typeData", ids);
        param1.addChild("typeName", new StringElem("deviceIdList"));
        param1.addChild("settingType", new StringElem("PrintServer"));
          
        names.add(new StringElem("mfp.destinations.SSL")); 
          
        try {
        	Element results = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(param1).add(names));
        	  
        	if(results instanceof MapElem && results.hasChild("mfp.destinations.SSL")) {            		
        		MapElem setting = (MapElem)results.getChild("mfp.destinations.SSL");
        		if(setting.hasChild("current")) {
        			ListElem temp = (ListElem)setting.getChild("current");
        			certificate = ((StringElem)(temp.getChild(0).getChild("content"))).stringValue();
        			String state = ((StringElem)(temp.getChild(0).getChild("state"))).stringValue();
        			// A state other than SUCCESS posts a message: ERROR is posted as an error, and
        			// any other state as a "no certificates" warning. The content read above is
        			// still returned.
        			if(!state.equals("SUCCESS")) {
        			   	if(state.equals("ERROR")) {
                			eventOccurred(this, new String(_labels.getString("Macon.6.0.ErrorInViewing")), MVEventListener.EVENT_ERRORMESSAGE);
            			} else {
            				eventOccurred(this, new String(_labels.getString("Macon.6.0.NoCertificatesFound")), MVEventListener.EVENT_WARNINGMESSAGE);
            			}
        			}
        			exceptionText = ((StringElem)(temp.getChild(0).getChild("exceptionText"))).stringValue();
        		}
            }            	  
          } catch (MethodException me) {
        	  me.printStackTrace();            	  
          }  
          // A non-empty exceptionText takes precedence over the certificate. Given content "abc"
          // and exceptionText "failed", the result is "failed".
          if(!exceptionText.equals("")) {
        	  return exceptionText;        	  
          } else {
        	  return certificate;        	  
          }
    }
           
    /**
     * Removes the setting from every target device, but only after the user answers Yes to the
     * confirmation.
     */
    public void onDelete(){
        int input = JOptionPane.showConfirmDialog(this, _labels.getString("Macon.6.0.DeleteConfirmationSSL"),
                _labels.getString("Macon.6.0.DeleteSSL"), 
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
        if(input == JOptionPane.YES_OPTION){
        	   
        	MapElem param = new MapElem();
        	ListElem ids = new ListElem();
        	
        	if(_singleDevice)  {
    			ids.add(new StringElem(_target));
    		} else {
    			StringTokenizer st = new StringTokenizer(_target,";");
    			while(st.hasMoreTokens()) {
    				String serialNum = (String)st.nextElement();
    				ids.add(new StringElem(serialNum));
    			}
    		}
        	
            param.addChild("typeData", ids);
            param.addChild("typeName", new StringElem("deviceIdList"));
            param.addChild("settingType", new StringElem("PrintServer"));
        
            ListElem changeList = new ListElem();
            MapElem changeElement = new MapElem();
        
            changeElement.addChild("operation", new StringElem("remove"));
            // A "remove" change carries an empty value map; only the setting name identifies what
            // is removed.
            changeElement.addChild("value", new MapElem());                
            changeElement.addChild("setting", new StringElem("mfp.destinations.SSL"));
            changeList.add(changeElement);
        
            // call setSetting to remove Certificate           
        
            try {
            	Element elem = _conduit.callMethod( "settingManager", "GetUniqueId" );
                Element results = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(elem).add(param).add(changeList).add(NullElem.getInstance()));
            	// Iterates the result's child elements rather than their names. Any Exception,
            	// including a malformed reply, is printed and reported as a failed delete.
            	Enumeration ee = results.getChildren();
            	while(ee.hasMoreElements()){
            		Element e = (Element)ee.nextElement();
            		String state = e.getChild("state").stringValue();
            		// SUCCESS disables View and Delete, ERROR posts a failure, and any other state
            		// posts a warning, once for each reply child.
            		if(state.equals("SUCCESS")) {
            			eventOccurred(this, new String(_labels.getString("Macon.6.0.DeletedSuccessfully")), MVEventListener.EVENT_STATUSMESSAGE);
            			_viewButton.setEnabled(false);
            			_deleteButton.setEnabled(false);
            		} else if(state.equals("ERROR")) {
            			eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToDelete")), MVEventListener.EVENT_ERRORMESSAGE);
            		} else {
            			eventOccurred(this, new String(_labels.getString("Macon.6.0.WarningInDeleting")), MVEventListener.EVENT_WARNINGMESSAGE);
            		}
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            	eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToDelete")), MVEventListener.EVENT_ERRORMESSAGE);
            }
        }
    }


    /**
     * A modal dialog that shows the fetched text read-only, with a Cancel button that disposes it.
     */
    class ViewDialog extends MVPDialog{

        /** _name variable holds the certificate text shown in the dialog*/
        JTextArea _name = new JTextArea(20, 80);
       
        /**
         * Cancel is the dialog's only button, and it disposes the dialog.
         */
        MVPButton _cancelButton;
       
       
        public ViewDialog(JFrame jf, String title, String str){
            super(jf, title, true);
            getContentPane().setLayout(new BorderLayout());
            // The margin is set on the dialog's own root pane.
            getRootPane().setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50));

            // The text is appended to a 20-row by 80-column area before it is wrapped in the
            // scroll pane.
            _name.append(str);

	    // Both scrollbars are always shown, so long lines stay unwrapped and can be scrolled
	    // sideways.
	    JScrollPane scrollPane = new JScrollPane(_name, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            _name.setEditable(false);
            getContentPane().add(scrollPane, BorderLayout.CENTER);
	    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            _cancelButton = new MVPButton("Cancel", MVPButton.DEFAULT_BUTTON);
            _cancelButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt){
                    dispose();
                }
            });
            buttonPanel.add(_cancelButton, 0);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            setModal(true);
            setResizable(true);
            // This calls the overridden pack below, which caps the dialog size to the screen and
            // centres it. The block after it centres the dialog again using the same rule.
            pack();
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // center this over the parent
            Window parent = (Window) SSLSetup.this.getTopLevelAncestor();
            Dimension parentSize = parent.getSize();
            Dimension mySize = getSize();

            Point parentLoc = parent.getLocationOnScreen();
            // For example, a parent at (100,100) of 800x600 and a dialog of 400x300 give x = 100 +
            // 200 = 300 and y = 100 + 150 = 250.
            int x = parentLoc.x + (parentSize.width - mySize.width) / 2;
            int y = parentLoc.y + (parentSize.height - mySize.height) / 2;
            // Non-positive coordinates are clamped to 1, so a dialog larger than its parent still
            // starts on screen.
            setLocation(x > 0 ? x : 1, y > 0 ? y : 1);
        }


        /**
         * Disposes the dialog, the same as Cancel does.
         */
        protected void onDialogClose(){
            dispose();
        }


        /**
         * After the normal pack, the size is capped at 90% of screen width and 97% of screen
         * height. On a 1920x1080 screen the limits are 1728 and 1047, because the compound
         * assignment truncates 1047.6.
         */
        public void pack(){
            super.pack();

            Dimension mySize = getSize();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            screenSize.width *= 0.9;
            screenSize.height *= 0.97;
            if (mySize.width > screenSize.width || mySize.height > screenSize.height) {
                setSize(mySize.width > screenSize.width ? screenSize.width : mySize.width,
                        mySize.height > screenSize.height ? screenSize.height : mySize.height);
            }

            // center this over the parent
            Window parent = (Window) SSLSetup.this.getTopLevelAncestor();
            Dimension parentSize = parent.getSize();
            mySize = getSize();
            Point parentLoc = parent.getLocationOnScreen();
            int x = parentLoc.x + (parentSize.width - mySize.width) / 2;
            int y = parentLoc.y + (parentSize.height - mySize.height) / 2;
            setLocation(x > 0 ? x : 1, y > 0 ? y : 1);
        }

    }

}
