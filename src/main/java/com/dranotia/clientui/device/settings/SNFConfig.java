package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ConfigResource;

import core.Element;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel for handling SNF Configuration settings. Shows a short preview of the
 * loaded configuration and offers buttons to browse for a configuration file
 * or to clear the current setting.
 */
public class SNFConfig extends MVPanel {
	private static final long serialVersionUID = 1755736578337590132L;
	private List<String> _params = new LinkedList<String>();
	String _functionString;
	private Vector<CompositeSettingsListener> _compositeListeners =
		new Vector<CompositeSettingsListener>();
	private String _finalData;
	
	JLabel _label = new JLabel();
	JPanel _panel;
	private String _key;
	

	/**
	 * Reads "Target" and "Settings" from the template; the ConfigResource is taken from the
	 * template only when the key is present, otherwise _core is used.
	 */
	public SNFConfig(OutputConduit conduit, Hashtable tmplt)
	{
		this(conduit, (String)tmplt.get("Target"), (String)tmplt.get("Settings"),
				tmplt.containsKey("ConfigResource") ? (ConfigResource) tmplt.get("ConfigResource") : _core);
	}


	/**
	 * Builds no widgets; it only collects every value found under key + ".table." into _params, in
	 * the order getKeys yields the names.
	 */
	public SNFConfig(OutputConduit conduit, String col, String key, ConfigResource conf)
	{
		super(conduit,true,true);
		int count = 0;
		_key = key;
		Enumeration names = conf.getKeys(_key+".table");
		while(names.hasMoreElements())
		{
			String name = (String)names.nextElement();
			String param = conf.getValue(_key+".table."+name);
			_params.add(param);
			count++;
		}
	}
    
	/**
	 * The row is a 400x25 panel holding the preview label and a button panel side by side.
	 */
	public SNFConfig(OutputConduit conduit, Element inputDevice, String col)
	{
		super(conduit);		
		setLayout(new GridBagLayout());
		setOpaque(false);		
	
		_panel = new JPanel();
		_panel.setLayout(new GridBagLayout());
		_panel.setOpaque(false);
		_panel.setPreferredSize(new Dimension(400,25));
		_panel.setMaximumSize(new Dimension(400,25));
		_panel.setMinimumSize(new Dimension(400,25));
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		
		add(_panel);
		
		// Keeps the text after the last dot of col, e.g. "a.b.snf" gives "snf"; with no dot
		// lastIndexOf is -1, so the whole of col is kept.
		_functionString = col.substring(col.lastIndexOf(".") + 1, col.length());
		
		// Must run after _panel exists, because createFields adds its widgets into _panel; it
		// starts the row on the "NoSetting" text.
		createFields(null); // create fields with null data
		
		_params.add(col);
	}
    
    public void addCompositeSettingsListener(CompositeSettingsListener csl)
    {   
    	_compositeListeners.addElement(csl);
    }
 
    public void removeCompositeSettingsListener(CompositeSettingsListener csl)
    {
    	_compositeListeners.removeElement(csl);
    }
	
	public String retrieveCurrentData(){
		return _finalData;
	}
			
	/**
	 * A null element shows the "NoSetting" label text and stores that same text as the current
	 * data.
	 */
	public void createFields(Element inputDevice){
		
		String finalData = _labels.getString("NoSetting");
		
		if(null != inputDevice)
			finalData = inputDevice.stringValue();
		
        _finalData = finalData;
        
		// Only the preview is shortened; _finalData keeps the full text for retrieveCurrentData.
		String label = (finalData.length() > 30)? finalData.substring(1,30) : finalData;
		
		_label.setText("- "+label);
		_label.setOpaque(false);
		_label.setHorizontalTextPosition(SwingConstants.CENTER);
		_label.setHorizontalAlignment(SwingConstants.CENTER);
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1;		
		// A repeated call, as Clear makes, replaces the label and buttons of the last one.
		_panel.removeAll();
		_panel.add(_label,gc);
					
		JPanel bp = new JPanel();
		bp.setLayout(new GridBagLayout());
		bp.setOpaque(false);
		
		JButton callBrowser = new JButton();
		callBrowser.setText(_labels.getString("Browse"));
		// Repaint and revalidate after the action so a changed label text is laid out and shown.
		callBrowser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {				
				onBrowse();	
				repaint();
				revalidate();
			}			
		});
		
		gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.EAST;
		gc.gridx = 0;
		gc.gridy = 0;		
		bp.add(callBrowser,gc);
		
		JButton clearSettings = new JButton();
		clearSettings.setText(_labels.getString("Clear"));
		clearSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {				
				clearSNFConfigSettings();
				repaint();
				revalidate();
			}			
		});
		
		// Reuses the Browse constraints, so the EAST anchor carries over and only the column moves
		// Clear to the right.
		gc.gridx = 1;
		gc.gridy = 0;		
		bp.add(clearSettings,gc);
		
		gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 1;
		gc.gridy = 0;		
		gc.weightx = 1;
		_panel.add(bp,gc);
		_panel.repaint();
		_panel.revalidate();

	}	
			
	public void clearSNFConfigSettings(){
		createFields(null);	
	}
	
    /**
     * Nothing changes unless the dialog is approved and the file is read. A zero-length or missing
     * file, or a read that fails, leaves _finalData and the preview as they were.
     */
    private void onBrowse()
    {
    	JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(getMessage("BrowseSNFConfig", "SNF"));
        int returnVal = fc.showOpenDialog(this);
        String finalPaths = "";
        if(returnVal == JFileChooser.APPROVE_OPTION){
			
				if(fc.getSelectedFile().length()>0){
					StringBuffer finalBuffer = new StringBuffer(1000);
					File selectedFile = fc.getSelectedFile();
					try {
						// Read the configuration file
						BufferedReader stream = new BufferedReader(new FileReader(selectedFile));
						char [] buffer = new char[1024];
						int nrBytesRead = 0;
						// Append the characters read from the file, chunk by chunk, to finalBuffer
						while( (nrBytesRead = stream.read(buffer)) != -1) {
							finalBuffer.append(String.valueOf(buffer,0,nrBytesRead));
							buffer = new char[1024];
						}
						stream.close();
						// The whole SNFConfig file as a String
						finalPaths = finalBuffer.toString();						

					}
					catch ( Exception e ) {
						e.printStackTrace();
						return;
					}
				}
				else
					return;
                _finalData = finalPaths; // Keep track of the now retrieved _finalData info.
                String label = "";
                try
                {
                	// Only the preview is shortened, as in createFields.
                	label = (finalPaths.length() > 30)? finalPaths.substring(1,30) : finalPaths;
                	_label.setText("- "+label);
                }
                catch(Exception e)
                {
                	System.out.println(_finalData);
                }        
                // fire off the event to compositeListener to have the messages refreshed
                if (label != "")
                	_compositeListeners.elementAt(0).settingsChanged();

        } 
             	
    }    
    


     /**
     * A utility method to simplify retrieval and interpolation of
     * labels from the properties file from a single user supplied value.
     * It takes a second label and interpolates it into the first label.
     * This is to prevent having multiple resource keys that only differ
     * by a simple string.
     *
     * @param key    the label String to be formatted
     * @param value  the String to interpolate into the label
     */
    private String getMessage(String key, String value)
    {
        // Both arguments are resource keys: the text for value is looked up and placed as {0} into
        // the text for key.
        return MessageFormat.format(_labels.getString(key),
				      _labels.getString(value));
    }

    
    
}
