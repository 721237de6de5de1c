/*
 * Lets the user pick a CA certificate file and, on apply, sends its text to every target named in
 * the semicolon-separated Target parameter. The constructor splits that list and sorts each target
 * by the objStoreSupportVersion capability of its connected device: version 3 goes to prideList,
 * and any other value or any lookup failure goes to oldDeviceList. Editing the path field raises
 * EVENT_DIRTY or EVENT_CLEAN, depending on whether the path names an existing file. synchronize
 * reads the file and posts one settingManager SetSetting job covering all old targets, plus one
 * certificateManagement uploadCACert job per pride target; outcomes come back as error or status
 * events.
 */
package com.dranotia.clientui.device.printserver.wlan;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * Panel for installing a CA certificate on print servers.
 *
 */
public class InstallCertificate extends MVPanel {
 
	/**
	 * serial version ID
	 */
	private static final long serialVersionUID = 6865559705446614014L;

    /**
     * Conduit data key used twice: it is read to seed the chooser's starting directory, and it is
     * written with the last directory the user browsed.
     */
    private static final String LOCAL_SETTINGS_RESOURCE_DIRECTORY = "LocalSettings.ResourceDirectory";

    /** Browse button */
    MVPButton _browseButton; 

    /** Install Certificate label */
    MVPLabel _installCertificateLabel;

    /** Install Certificate text field */
    JTextField _installCertificateTextField;
    
    /** Top panel */
    JPanel _topPanel;

    /** Bottom panel */
    JPanel _bottomPanel;

    /** Target string */
    String _target;
    
    /** list of Target */
    ListElem _targetList = new ListElem(); 

    /** list of Pride printers */
    ListElem prideList = new ListElem(); 

    /** list of older printers */
    ListElem oldDeviceList = new ListElem();
    
    
   /**
    * Built lazily by getFileChooser on the first browse and then reused, so the chooser keeps its
    * current directory between dialogs on this panel.
    */
   private JFileChooser _fileChooser;
    
   /**
    * Both extensions are compared against lowercased file names, so "CA.PEM" and "ca.Crt" are
    * accepted too.
    */
   final String fileExt =".pem";
   final String fileExt1 =".crt";
   boolean isPride = false;
   
	/**
	 * This constructor sets up the panel.
	 * @param  conduit The OutputConduit used by the designated panel.
	 * @param  params The parameters, including the "Target" list.
	 */
	public InstallCertificate(OutputConduit conduit, Hashtable params) 
	{
		
		   super(conduit);
		   
		   // params must hold a String under "Target". The target lists are filled here, before
		   // any layout, so they are complete by the time synchronize runs.
		   _target   =((String)params.get("Target")).trim();
		   createTargetList(_target);

		// Construct the top panel.
		setLayout(new BorderLayout());
		setBackground(Color.white);

		_topPanel = new JPanel();
		_topPanel.setLayout(new GridBagLayout());
		_topPanel.setBackground(Color.white);

		// Lay out the top panel.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		// One shared constraints object is reused for the whole row; only gridx changes, placing
		// label, field and button at columns 0, 1 and 2 of row 0.
		constraints.gridx = 0; constraints.gridy = 0;
		constraints.weightx = 1;
		constraints.insets = new Insets(5,5,5,5);
		
		// Create the Install Certificate line.
		_installCertificateLabel = new MVPLabel("InstallCertificate");		 
		_topPanel.add(_installCertificateLabel,constraints);
		
		constraints.gridx++;
		_installCertificateTextField = new JTextField(25);
		_topPanel.add(_installCertificateTextField,constraints);
		 
		// Every insert, removal or attribute change re-runs setEnabled(), so the dirty/clean state
		// follows each keystroke as well as programmatic setText calls.
		_installCertificateTextField.getDocument().addDocumentListener(new DocumentListener()
        {
        	public void changedUpdate(DocumentEvent e)
        	{
        		setEnabled();
        	}
        	
        	public void insertUpdate(DocumentEvent e)
        	{
        		// Insert and remove are routed through changedUpdate so all three notifications
        		// share one path.
        		changedUpdate(e);
        	}
        	
            public void removeUpdate(DocumentEvent e) 
            {
            	changedUpdate(e);
            }
        });
		
		constraints.gridx++;
		_browseButton = new MVPButton("Browse...");
        _browseButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                	onBrowse();
                }
            });
        
        _topPanel.add(_browseButton,constraints);
        
        // Add order matters: the top panel becomes child 0 and the bottom panel child 1.
        // UndoApplyTipsWrapper fetches child 1 to insert its buttons.
        add(_topPanel,BorderLayout.NORTH);
        
        // Construct the bottom panel.
		_bottomPanel = new JPanel();
		_bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		add(_bottomPanel,BorderLayout.SOUTH);
	}

	public void initialize() {
		
	}
	
	

    /**
     * This no-argument overload only reports state and does not touch widgets. A trimmed,
     * non-empty path that exists gives EVENT_DIRTY; anything else gives EVENT_CLEAN. For example,
     * typing the path of a deleted file yields clean, while a path naming an existing directory
     * passes File.exists and yields dirty.
     */
    public void setEnabled()
    { 
   	   if (_installCertificateTextField.getText().trim().length() > 0 && (new File(_installCertificateTextField.getText().trim())).exists())
        {
      	   /* Must set appropriate button (Undo/Apply) enabled based on value of 4th param! */
      	   super.eventOccurred(this,new String(),MVEventListener.EVENT_DIRTY);
        }
        else
        {
      	  /* Must set appropriate button (Undo/Apply) disabled based on value of 4th param! */
      	  super.eventOccurred(this,new String(),MVEventListener.EVENT_CLEAN);
        }
    }
    
	/**
	 * Passes events on to the superclass.
	 * @param  source The source of the event.
	 * @param  message The data associated with the event.
	 * @param  type The type of event raised.
	 * @return The result of the superclass handler.
	 */
	public boolean eventOccurred(Object source, Object message, int type) {
		return super.eventOccurred(source,message,type);
	}
	
	/*
	 * Refreshes the panel.
	 */
	public void refresh() {
		// If the field held text, clearing it fires removeUpdate and therefore raises EVENT_CLEAN
		// through setEnabled().
		_installCertificateTextField.setText("");
	}

	 /**
     * This method is used to create the targetList which is different for Pride and
     * older printers.
     *  
     */
    protected void createTargetList(String target) {
		
		// StringTokenizer skips empty tokens, so "a;;b" yields two targets. Tokens are not
		// trimmed.
		StringTokenizer st = new StringTokenizer(target, ";");
		while (st.hasMoreTokens()) {
			StringElem token = new StringElem(st.nextToken());
			String dev = "";
			try {
				ElementIterator ei = _conduit.getData(
						token.stringValue() + ".connectedDevices").iterator();
				// dev ends up holding the name of the last MapElem among the connected devices,
				// because earlier ones are overwritten. If there are none, dev stays "" and the
				// capability key starts with a bare dot.
				while (ei.hasNext()) {
					Element e = ei.next();
					if (e instanceof MapElem) {
						dev = e.getChild("name").stringValue();
					}

				}
				int ssv = _conduit.getData(
						dev + ".capabilities.objStoreSupportVersion").intValue();
				// Only exactly 3 selects the per-device upload path; every other version uses the
				// shared SetSetting path.
				if (ssv == 3) {
					prideList.add(token);

				} else {
					oldDeviceList.add(token);
				}
			} catch (Exception ex) {
				// Any failure, including a getData error for either lookup, falls back to the
				// old-device list, so the target is still sent the certificate.
				oldDeviceList.add(token);
				ex.printStackTrace();
			}
		}
	}

    /**
	 * This method will take the necessary steps to commit any changes made this
	 * visual proxy to the device.
	 */
	public void synchronize(SynchronizationListener listener)
	{
		
		 final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, 
	                _labels.getString("ApplyingSettingsChanges") + " : " + _labels.getString("InstallCertificate"), _labels.getString("FinishedApplyingSettingsChanges") + " : " + _labels.getString("InstallCertificate"), 
	                _labels.getString("ErrorApplyingSettingsChanges") + " : " + _labels.getString("InstallCertificate"), false);
	
		// The old-device block runs only when at least one such target exists.
		if ( this.oldDeviceList.getNumChildren() > 0 )
		{
			
		        // The file is read here, on the calling thread, before the job is posted. A read
		        // failure is reported and nothing is sent.
		        final StringBuffer fileStringBuffer = new StringBuffer();
		        FileReader file = null;
		        try {
		      
		        // FileReader decodes with the platform default charset, one char per read call.
		        file = new FileReader(_installCertificateTextField.getText().trim());
		  
		       int i;
		         while((i = file.read()) != -1) {
		            fileStringBuffer.append((char)i);
		         }
		      }catch(Exception e){
		         e.printStackTrace();
		         eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " : " + _labels.getString("InstallCertificate"), MVEventListener.EVENT_ERRORMESSAGE);
		         // This return leaves synchronize entirely, so a read failure here also skips
		         // every pride target.
		         return;
		      }finally{
		         if (file != null) {
		            try { file.close(); } catch (IOException e) {}
		         }
		      }
		
			// The job captures the already-read text, so later edits to the field do not change
			// what this job sends.
			_conduit.post(new Runnable() 
			{
	            public void run() 
	            {
	            	String _unhandledMessage = _labels.getString("XCouldNotBeAppliedToYZ");
	            	
					// A single deviceIdList addresses all old targets at once; typeData carries
					// the oldDeviceList itself.
					MapElem deviceIdList = new MapElem();
					deviceIdList.addChild("settingType", new StringElem("PrintServer"));
					deviceIdList.addChild("typeName", new StringElem("deviceIdList"));
					deviceIdList.addChild("typeData", oldDeviceList);
					
					ListElem settings = new ListElem();
					
					MapElem certificates = new MapElem();
					// The settings list holds one map: the setting name and the whole certificate
					// text as its value.
					certificates.add("setting", new StringElem("certificate.installCACertificate"));
					certificates.add("value", new StringElem(fileStringBuffer.toString()));
					settings.add(certificates);
					
					
					 try
	                {           
						// incrementCalls comes before the call, and finalCall runs after both the
						// success and the MethodException branches, keeping the monitor's calls
						// paired.
						monitor.incrementCalls();
	                    // Arguments in order: a fresh id from a nested GetUniqueId call, the
	                    // device list, the settings, and a null element.
	                    Element result = _conduit.callMethod("settingManager", "SetSetting", 
						new ListElem()
						.add(_conduit.callMethod("settingManager","GetUniqueId"))
						.add(deviceIdList)
						.add(settings)
						.add(NullElem.getInstance()));
							
	                    // The result has one child per device name, and each carries a "state"
	                    // string.
	                    Enumeration names = result.getChildNames();
	                    String name;
	                    while (names.hasMoreElements()) 
	                    {
	                        name = (String)names.nextElement();
	                        Element deviceResult = result.getChild(name);
	                        String state = deviceResult.getChild("state").stringValue();
	            
	                        // ERROR produces one message naming the device, WARNING produces one
	                        // message per inner result, and any other state is silent.
	                        if (state.equals("ERROR")) {
	                            eventOccurred(this,_labels.getString("ErrorApplyingSettingsChanges") + " - " + _conduit.callMethod(name, "getName").stringValue(),MVEventListener.EVENT_ERRORMESSAGE);
	                        }
	                        else if (state.equals("WARNING")) 
	                        {
	                            // construct a list of results and report each as a warning
	                            Element innerResults = deviceResult.getChild("results");
	
	                            String devName = _conduit.callMethod(name, "getName").stringValue();
	
	                            for (ElementIterator ei = innerResults.iterator(); ei.hasNext();) 
	                            {            
	                                // Java evaluates the arguments left to right, so nextName() is
	                                // called before next(). The three format arguments are the
	                                // label for the result key, the device name, and the label for
	                                // the result value.
	                                eventOccurred(this,MessageFormat.format(_unhandledMessage,
	                                        _labels.getString(ei.nextName().toString()),devName,_labels.getString(ei.next().stringValue())),MVEventListener.EVENT_ERRORMESSAGE);
	                            }
	                        }
	                    }
	                    // Reached even when some devices reported ERROR; per-device problems
	                    // surface only as the events above.
	                    monitor.methodSucceeded(null, null, null, null);
	                }
	                catch(MethodException e)
	                {
	                    // show the error alert
	                	monitor.methodFailed(e);
	                }
	                // finalCall also runs after methodFailed, since the catch does not return.
	                monitor.finalCall();

	            }
	        });
		}
		if (this.prideList.getNumChildren() > 0) {
			// One job is posted per pride target. The path and target are copied into finals now,
			// so each job uses the field's value at synchronize time and re-reads the file itself.
			for (int i = 0; i < this.prideList.getNumChildren(); i++) {
				final String tarDev = this.prideList.getChild(i).stringValue();
				final String filePath = this._installCertificateTextField.getText().trim();
				_conduit.post(new Runnable() 
				{
					public void run() 
					{
						// Inside the Runnable, this is the job object, so it is the event source.
						// BUSY is matched by NOTBUSY on all three exits: read failure, upload
						// failure and success.
						eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
						MapElem requestMap = new MapElem();
						MapElem mE = new MapElem();
						File caDotPem_file = new File(filePath);
						String caDotPem = "";
						String _ca_file_name = (new File(filePath)).getName();
						
						requestMap.addChild("ca_file_name", new StringElem(
								_ca_file_name));
						int _blockcount = 0;
						String deviceName = "";
						try {
							// If the name lookup fails, deviceName stays "" and error messages end
							// with a bare ":".
							deviceName = _conduit.callMethod( tarDev, "getName", new core.ListElem()).stringValue();
						} catch (Exception e) {
							
						}
						
				        BufferedReader reader = null;
				        try
				        {
				        	StringBuffer file_contents = new StringBuffer(1000);
							reader = new BufferedReader(
									new FileReader(caDotPem_file));
							char[] buf = new char[1024];
							int numRead = 0;
							// The file is read in blocks of up to 1024 chars; a 2500-char file
							// takes three reads of 1024, 1024 and 452.
							while ((numRead = reader.read(buf)) != -1) {
								String readData = String.valueOf(buf, 0, numRead);
								file_contents.append(readData);
								buf = new char[1024];
								_blockcount++;
							}
							reader.close();
							caDotPem = file_contents.toString();
				        }
				        catch(Exception ex)
				        {
				        	ex.printStackTrace();
				        	eventOccurred(this, new String(_labels.getString("ErrorApplyingSettingsChanges") + ":" + deviceName), MVEventListener.EVENT_ERRORMESSAGE);
				        	eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
				        	return;
				        }
				        finally
				        {
				        	if (reader != null) {
				        		try { reader.close(); } catch (IOException e) {}
				        	}
				        }
						
						// The size is counted in chars, while the payload is getBytes() in the
						// platform charset. For an ASCII PEM of 1700 chars, both are 1700.
						requestMap.addChild("ca_dot_pem_size", new IntegerElem(
								caDotPem.length()));
						requestMap.addChild("ca_dot_pem_file", new ObjectElem(
								caDotPem.getBytes()));

						try {
							// The arguments are the target, followed by a list holding the single
							// request map.
							Element res = _conduit.callMethod(
									"certificateManagement", "uploadCACert", new ListElem()
											.add(tarDev).add(
													new ListElem().add(requestMap)));
							Enumeration names = res.getChildNames();
							while (names.hasMoreElements()) {                    
								String name = (String) names.nextElement();
								if (res.hasChild(name)) {   
									Element deviceResult = res.getChild(name);
									if (deviceResult.hasChild("data")
											&& deviceResult.getChild("data")
													.hasChild("status_mesg")) {
										// The match is a case-sensitive substring test for
										// "error". Any other status_mesg is reported as finished,
										// and entries without data.status_mesg produce no event.
										if (deviceResult.getChild("data")
												.getChild("status_mesg")
												.stringValue().contains("error")) {
											eventOccurred(
															this,_labels.getString("ErrorApplyingSettingsChanges")+ " - "
																			+ _conduit.callMethod(name,"getName").stringValue(),MVEventListener.EVENT_ERRORMESSAGE);
										} else {
											eventOccurred(this, new String(_labels.getString("FinishedApplyingSettingsChanges")),MVEventListener.EVENT_STATUSMESSAGE);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							eventOccurred(
									this, new String(_labels.getString("ErrorApplyingSettingsChanges")
											+ ":" + deviceName), MVEventListener.EVENT_ERRORMESSAGE);
							eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
							return;
						}
		
						// This runs on the success path, after event 11 was raised at the start of
						// run(). The exception path raises it in its catch block and returns.
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
		
					}
				});
			}
		}
	}
	
	/**
	 * Convenience method to return an array of bytes 
	 * representing the contents of a file
	 */
	public byte[] read(String file) throws IOException {
		// The array is sized from available(), and the loop fills it until it is full or reaches
		// EOF, so the result holds at most that many bytes.
		FileInputStream fis = new FileInputStream(file);
		try {
			byte[] data = new byte[fis.available()];
			int off = 0;
			int n;
			while (off < data.length && (n = fis.read(data, off, data.length - off)) != -1) {
				off += n;
			}
			return data;
		} finally {
			fis.close();
		}
	}
	
	 /**
	    * Sets this component's enabled state.
	    * @param enabled The enabled state.
	    */
	    public void setEnabled(boolean enabled) 
	    {
	    	// Toggles only the two input widgets; it does not raise any dirty or clean event.
	    	_installCertificateTextField.setEnabled(enabled);;
	    	_browseButton.setEnabled(enabled);;
	    }
	    
	    private JFileChooser getFileChooser() {
	        if (_fileChooser == null) {
	            File resDir = null;
	            try {
	                // If the lookup fails, resDir stays null and JFileChooser opens in the user's
	                // default directory.
	                resDir = new File(_conduit.getData(
	                    LOCAL_SETTINGS_RESOURCE_DIRECTORY).stringValue());
	            } catch (GetDataException e) {}

	            _fileChooser = new JFileChooser(resDir);
	            _fileChooser.setDialogTitle(_labels.getString("ChooseFile"));
	            _fileChooser.setApproveButtonText(_labels.getString("Add"));
	            _fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	            _fileChooser.setMultiSelectionEnabled(false);
	            _fileChooser.addChoosableFileFilter(new FileFilter() {
	                public boolean accept(File f) {
	                    // Directories must pass the filter so the user can navigate into them.
	                    return (f.isDirectory() || 
	                    		f.getName().toLowerCase().endsWith(fileExt) || 
	                    		f.getName().toLowerCase().endsWith(fileExt1));
	                }
	                public String getDescription() {
	                    return _labels.getString("CertificatesFiles");
	                }
	            });
	           
	        }
	        return _fileChooser;
	    }
	    
	    private void onBrowse() {
	        // A null approve text makes showDialog keep the "Add" text set when the chooser was
	        // built.
	        if (JFileChooser.APPROVE_OPTION == getFileChooser().showDialog(this, null)) {
	            // Built before validation but stored only when the file is accepted.
	            Map data = Collections.singletonMap(LOCAL_SETTINGS_RESOURCE_DIRECTORY,
	                new StringElem(getFileChooser().getCurrentDirectory().getPath()));

	            // File.length() is 0 both for an empty file and for one that does not exist, so
	            // both get the empty-file warning.
	            if (_fileChooser.getSelectedFile().length() <= 0)
	            {
	            	eventOccurred(this,_labels.getString("CertificateFileEmpty"),MVEventListener.EVENT_STATUSMESSAGE);
	            	JOptionPane.showMessageDialog(this,_labels.getString("CertificateFileEmpty"),_labels.getString("Error"),JOptionPane.WARNING_MESSAGE);		            	
	            }
	            else if ( !(_fileChooser.getSelectedFile().getName().toLowerCase().endsWith(fileExt)) && !(_fileChooser.getSelectedFile().getName().toLowerCase().endsWith(fileExt1)) )
	            {
	            	eventOccurred(this,_labels.getString("WrongCertificateFile"),MVEventListener.EVENT_STATUSMESSAGE);
	            	JOptionPane.showMessageDialog(this,_labels.getString("WrongCertificateFile"),_labels.getString("Error"),JOptionPane.WARNING_MESSAGE);		            	
	            } else
	            {
	                // Persists the browsed directory for the next chooser built from this key.
	                // Setting the field text then triggers the document listener and marks the
	                // panel dirty.
	                _conduit.setData(new Hashtable(data), new SetDataAdapter());
	                _installCertificateTextField.setText(getFileChooser().getSelectedFile().getAbsolutePath());
	            }
	        }
	    }
	    
}
