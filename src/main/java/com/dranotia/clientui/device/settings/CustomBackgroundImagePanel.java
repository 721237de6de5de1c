/*
 * Lets the user pick a background image file for the semicolon-separated target devices and hands
 * it back as re-encoded image bytes. The constructor first sorts each target into prideList or
 * oldDeviceList by asking the conduit for its connected printer's objStoreSupportVersion, then
 * builds a row with a label, a path field and a Browse button. The path field is the shared state:
 * onBrowse fills it after checking the chosen file, every edit re-runs setEnabled to send a dirty
 * or clean event, and getImageArray later reads the file it names.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class CustomBackgroundImagePanel extends MVPanel  {

	private static final long serialVersionUID = -3867141786963125127L;
	MVPButton _browseButton;
    MVPLabel _customBackgroundImageLabel;
    JTextField _customBackgroundImageTextField;
    JPanel _topPanel;
    JPanel _bottomPanel;
    String _target; // to get the array of devices that has been send.
    ListElem _targetList = new ListElem(); // To store the devices that has been entered.
    /**
     * Holds targets whose connected printer reports objStoreSupportVersion 3; oldDeviceList holds
     * every other target, including those whose lookup failed.
     */
    ListElem prideList = new ListElem(); // To store the pride devices if entered.
    ListElem oldDeviceList = new ListElem(); // To store all the old devices if entered.
    private JFileChooser _fileChooser;

    public CustomBackgroundImagePanel(OutputConduit conduit, Hashtable data){
    	super(conduit);
    	// Trimming only strips the ends of the whole string; spaces around individual names inside
    	// it stay.
    	_target = ((String) data.get("Target")).trim();
 	
    	// Runs before any widget exists and makes conduit calls for each target.
    	createTargetList(_target);
    	
    	setLayout(new BorderLayout());
    	setBackground(Color.white);
    	// 	 Create the Panel to hold the fields and labels.
        _topPanel = new JPanel();
        _topPanel.setLayout(new GridBagLayout());
        _topPanel.setBackground(Color.white);

        // Add the label. 
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1D;
        c.insets = new Insets(5, 5, 5, 5);
        _customBackgroundImageLabel = new MVPLabel("ImportImage");
        _topPanel.add(_customBackgroundImageLabel, c);
        c.gridx++;

        // Add the text field for the Location.
        _customBackgroundImageTextField = new JTextField(25);
        _topPanel.add(_customBackgroundImageTextField, c);
        // Insert and remove both route to changedUpdate, so every edit, whether typed or set by
        // onBrowse or refresh, re-evaluates the dirty or clean state.
        _customBackgroundImageTextField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                setEnabled();
            }
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
        });
        c.gridx++;

        // Add the Browse button.
        _browseButton = new MVPButton("Browse...");
        _browseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
                onBrowse();
            }
        });
        _topPanel.add(_browseButton, c);

       add(_topPanel,BorderLayout.NORTH);
       
       
       _bottomPanel = new JPanel();
       _bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
       add(_bottomPanel,BorderLayout.CENTER);
       
       JPanel messagePanel = new JPanel();
       MVPLabel messageLabel = new MVPLabel("TEst message...");
       messagePanel.add(messageLabel);
       add(messagePanel,BorderLayout.SOUTH);
       
    }
    
    /**
     * Does nothing.
     */
    public void initialize()
    {
       
    }
    
    /**
     * Clearing the field fires the document listener, so setEnabled then reports the panel as
     * clean.
     */
    public void refresh() {
        _customBackgroundImageTextField.setText("");       
    }
   
    /**
     * Parse the entered semicolon separated device names into the pride and old device entities.
     * 
     * @param targetString contains the entered device names.
     */
    protected void createTargetList(String targetString){
    	
    	// StringTokenizer drops empty tokens, so "a;;b" yields two devices, "a" and "b".
    	StringTokenizer st = new StringTokenizer(targetString, ";");
    	
    	while(st.hasMoreTokens()){
    		StringElem device = new StringElem(st.nextToken());
    		String printerName = "";
    		try {
    			
    			// Get the printer model attribute from server
        		ElementIterator ditr = (_conduit.getData(device.stringValue()+".connectedDevices")).iterator();
        		// If several MapElem children exist, the name from the last one is used; if there
        		// are none, printerName stays empty.
        		while(ditr.hasNext()){
        			Element printer = ditr.next();
        			if(printer instanceof MapElem){
        				printerName = printer.getChild("name").stringValue();
        			}
        		}
        		// get the support version for the device to check if it is a pride device or a old device
        		int objStore = _conduit.getData(printerName+".capabilities.objStoreSupportVersion").intValue();
        		// Only a value of exactly 3 counts; for example 2 or 4 sends the device to
        		// oldDeviceList.
        		if(objStore == 3 ){
        			prideList.add(device);
        		}else {
        			oldDeviceList.add(device);
        		}
    		}catch(Exception ex){
    			// Any exception, whether a failed getData, a missing child or a bad number, files
    			// the device as old rather than stopping the loop.
    			oldDeviceList.add(device); // if any exception happen consider it as a old device.
    			ex.printStackTrace();
    		}
    	}
    	
    }

    /**
     * Notifies listeners whether the text field names an existing file.
     */
    public void setEnabled(){
        // Dirty only when the trimmed text is non-empty and names something that exists; "   " or
        // the path of a missing file gives clean. File.exists is also true for a directory.
        if (_customBackgroundImageTextField.getText().trim().length() > 0 && new File(_customBackgroundImageTextField.getText().trim()).exists())
        {
            super.eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        } else
        {
            super.eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
        }
    }
    
    /**
     * Gets the file chooser object.
     *
     * @return The file chooser object.
     */
    private JFileChooser getFileChooser()
    {
        // Built once and then reused, so the chooser keeps its state, such as the current
        // directory, between browses.
        if (_fileChooser == null)
        {
            _fileChooser = new JFileChooser((File) null);
            _fileChooser.setDialogTitle(_labels.getString("ChooseFile"));
            _fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            _fileChooser.setMultiSelectionEnabled(false);
            
            _fileChooser.addChoosableFileFilter(new FileFilter(){
            	 public boolean accept(File f) {
            	        // Directories pass so the user can navigate. The test is a
            	        // case-insensitive suffix with no dot, so "bg.PNG" passes and so does
            	        // "xpng".
            	        return f.isDirectory() || f.getName().toLowerCase().endsWith("gif") || f.getName().toLowerCase().endsWith("jpeg") || f.getName().toLowerCase().endsWith("jpg") || f.getName().toLowerCase().endsWith("png");
            	    } 
            	 
            	  public String getDescription() {
            	        return "Pictures(*.gif,*.jpg,*.jpeg,*.png)";
            	    }
            	 
            });
        }

        return _fileChooser;
    }
     
    
    /**
     * Returns the selected image file, re-encoded in the format named by its extension, as a byte array.
     * @return byteArray[]
     */
    public byte[]  getImageArray(){

		  String fname = _customBackgroundImageTextField.getText();
		  // Takes the text after the last dot as the ImageIO format name; "C:\img\bg.jpg" gives
		  // "jpg". With no dot, lastIndexOf returns -1 and the whole path becomes the format.
		  String imageformat = fname.substring(fname.lastIndexOf(".")+1);
		  
		  BufferedImage image = null;	  
		  try {
			// ImageIO.read also returns null when no reader recognises the file, so image can be
			// null without an exception.
			image = ImageIO.read(new File(fname));
		  } catch (IOException e) {
				System.out.println("Exception in reading the image file");
		  }
		  
		  ByteArrayOutputStream out1 = new ByteArrayOutputStream();

		  try {
			if (image != null) {
				// If ImageIO has no writer for the format name it returns false and writes
				// nothing.
				ImageIO.write(image, imageformat, out1);
			} else {
				eventOccurred(this, _labels.getString("WrongBackgroundImageFile"), MVEventListener.EVENT_STATUSMESSAGE);
			}
		  } catch (IOException e2) {
				System.out.println("Exception in writing the image file");
		  }
		 
		  // After a read or write failure this is an empty array, never null, so callers should
		  // check the length.
		  byte[] byteArr = out1.toByteArray();
		  
		  return byteArr;
	}
    
    
    /**
     * Displays the file chooser and gets the selected filename.
     */
    private void onBrowse()
    {
        
        // A null approve text makes the chooser use its default button label.
        if (JFileChooser.APPROVE_OPTION == getFileChooser().showDialog(this, null))
        {
            // Empty files are rejected first; each rejection both posts a status message event and
            // shows a warning dialog.
            if(_fileChooser.getSelectedFile().length() <= 0) {
            	 eventOccurred(this, _labels.getString("WrongBackgroundImageFile"), MVEventListener.EVENT_STATUSMESSAGE);
                 JOptionPane.showMessageDialog(this, _labels.getString("WrongBackgroundImageFile"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
            }else if(!(_fileChooser.getSelectedFile().getName().toLowerCase().endsWith("jpeg")  || 
            		_fileChooser.getSelectedFile().getName().toLowerCase().endsWith("gif") ||
            		_fileChooser.getSelectedFile().getName().toLowerCase().endsWith("png") || 
            		_fileChooser.getSelectedFile().getName().toLowerCase().endsWith("jpg"))){
                 eventOccurred(this, _labels.getString("WrongBackgroundImageFile"), MVEventListener.EVENT_STATUSMESSAGE);
                 JOptionPane.showMessageDialog(this, _labels.getString("WrongBackgroundImageFile"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
            } else {
            	File imgFile = getFileChooser().getSelectedFile();
            	
              // Images larger than 128 KB are rejected.
              if(imgFile.length() <= (128 * 1024)) {
            	 // Setting the text triggers the document listener, which marks the panel dirty
            	 // because the file exists.
            	 _customBackgroundImageTextField.setText(imgFile.getAbsolutePath());
              } else {
              	 eventOccurred(this, _labels.getString("ImageSizeExceeds"), MVEventListener.EVENT_STATUSMESSAGE);
              	 JOptionPane.showMessageDialog(this, _labels.getString("ImageSizeExceeds"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
              }
            }
        }
    }

}
