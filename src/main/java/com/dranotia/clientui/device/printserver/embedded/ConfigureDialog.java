/*
 * Shows and applies configuration for one embedded solution on the devices named by the panel's
 * _target. The constructor first calls getValues. getValues splits the selected solution entry
 * into solutionId and version and fetches current settings through the conduit. For solutions
 * other than ldas and snf, it also merges those settings with the solution's setting descriptions
 * into selectedSettings. buildPanel then lays out either a fixed URL and password form (ldas or
 * snf) or one labelled control per described setting, and addDocListener attaches listeners that
 * copy each edit into mapldas keyed by control name. applyAction sends mapldas, plus any browsed
 * file bytes in fileBrowseMap, to every target device and reports each device's result as status
 * or error events on the panel.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.settings.LimitedIntegerTextField;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.HiddenStringElem;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ConfigureDialog extends AbstractDialog {

	private static final long	serialVersionUID		= 25193461719242093L;

	/**
	 * Shows whether the two password fields match; changedUpdate sets it green when they do and
	 * red otherwise.
	 */
	private IndicatorLight  _light        = new IndicatorLight(Color.green);
	private JTextField     _pharosURL      = new JTextField(25);
	private JPasswordField _pharosPwd1     = new JPasswordField(25);
	private JPasswordField _pharosPwd2     = new JPasswordField(25);

	/**
	 * Reply of the leap getSettings call for the current solution; its data child holds the
	 * device's current values per setting.
	 */
	private Element         _ldasElem;
	/**
	 * Reply of getSolutionSpecificSettings: setting descriptions under settings and per-language
	 * label maps under labels, fetched only for solutions other than ldas and snf.
	 */
	private Element         _ldasElemXML; 

	/**
	 * Icon data read from the device in getValues and sent back unchanged by applyAction; each
	 * stays null when the device reply lacks that entry, and a null icon is left out of the apply
	 * request.
	 */
	private Object  		_downIcon;
	private Object  		_rlsIcTxt;
	private Object  		_upIcon;

	/**
	 * Put in both password fields when the device reports a non-empty sitecode, so the fields
	 * match and the stored value itself never appears in the form.
	 */
	private static String   PASSWORD_PLACEHOLDER  = "!@#$%!@#$%";

	/**
	 * Entries of the form id&&version; getValues keeps the id and version of the last entry.
	 */
	private ListElem selectedSolns;
	private String solutionId="";
	private String version="";
	private MapElem data;
	/**
	 * Setting descriptions that getValues enriches with nameTotal, userLang and defaults;
	 * buildPanel creates one row per entry, and applyAction reads display labels from the first
	 * entry.
	 */
	private ListElem selectedSettings = new ListElem();


	private JPanel panel;
	/**
	 * Pending changes to send, keyed by control name, which buildPanel sets to the setting name;
	 * filled by the listeners from addDocListener and, for ldas or snf, by applyAction itself.
	 */
	private MapElem mapldas = new MapElem();
	private Object binaryText = null;
	/**
	 * True when solutionId is ldas or snf, ignoring case; it selects the fixed URL/password form
	 * over the generated one in buildPanel, addDocListener and applyAction.
	 */
	private boolean ldasOrSnf;
	/**
	 * True only when the most recent browse read a file; applyAction then takes the import path.
	 */
	private boolean fileBrowse;
	/**
	 * File bytes from browseFile keyed by the browse field's name, sent through importSolutionFile
	 * and replaced by an empty map after each apply that uses it.
	 */
	private MapElem fileBrowseMap = new MapElem();

	private String applicationName = "";
	/**
	 * Set by the integer text field listener when its text fails to parse; while true, applyAction
	 * shows a warning and sends nothing.
	 */
	private boolean WrongIntegerValue = false;

	/**
	 * Language and country of the JVM's locale properties; both are sent to framework version 2 or
	 * above, and the language picks the label set.
	 */
	private String sysLang = System.getProperty("user.language");

	private String _sysContry = System.getProperty("user.country");
	/**
	 * Cached so the framework version is queried at most once per dialog.
	 */
	private Element _frameworkVersion;
	
	/**
	 * getValues must run before buildGUI because buildPanel reads solutionId, version, ldasOrSnf
	 * and selectedSettings. addDocListener must run after it because it walks the components of
	 * panel. getValues runs in both selection modes of the panel; the mode only changes which
	 * settings it collects.
	 */
	public ConfigureDialog(OutputConduit c, MVPanel p, Dimension d, ListElem selectedSolns) {
		super(c, p, d);
		this.selectedSolns = selectedSolns;
		if (((SolutionsManagementSettings)_panel)._singleSelection) {
			getValues();
		} else
			if (!((SolutionsManagementSettings)_panel)._singleSelection) {
				getValues();
			}
		buildGUI(selectedSettings.getNumChildren());        
		_applyButton.setLabel("Ok");
		// A mnemonic index of -1 turns off the underlined mnemonic letter on both buttons.
		_applyButton.setDisplayedMnemonicIndex(-1);
		_cancelButton.setDisplayedMnemonicIndex(-1);
		addDocListener();
	}

	/**
	 * @see AbstractDialog#buildPanel()
	 */
	protected JPanel buildPanel() {

		// Lays out rows on a two-column GridBagLayout, with the label in column 0 and the control
		// in column 1, and advances gridy after each row. Each control gets its setting name;
		// addDocListener and browseFile use that name as the key in mapldas and fileBrowseMap. For
		// ldas the border shows a localized title, otherwise applicationName, each followed by
		// version.
		panel = new JPanel(new GridBagLayout()); 

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridwidth = 1; 

		if (solutionId.equalsIgnoreCase("ldas")) {
			panel.setBorder(BorderFactory.createTitledBorder(
					_panel._labels.getString("DranotiaDocumentAccountingSolution")+" "+version));
		} else {
			panel.setBorder(BorderFactory.createTitledBorder(applicationName+" "+version));
		}

		// Fixed form: URL, password and confirmation rows, with the match light placed right of
		// the confirmation field in column 2.
		if (ldasOrSnf == true) {
			MVPLabel l1 = new MVPLabel("PharosEDIServerURLLabel");
			panel.add(l1, gbc);
			gbc.gridx++;
			_pharosURL.setPreferredSize(new Dimension(135,23));
			_pharosURL.setMinimumSize(new Dimension(135,23));
			panel.add(_pharosURL,gbc);
			gbc.gridx=0;
			gbc.gridy++;         
			MVPLabel l2 = new MVPLabel("PharosEDIServerPwdLabel");
			panel.add(l2, gbc);
			gbc.gridx++;
			_pharosPwd1.setPreferredSize(new Dimension(135,23));
			_pharosPwd1.setMinimumSize(new Dimension(135,23));
			panel.add(_pharosPwd1, gbc);
			gbc.gridx=0;
			gbc.gridy++;         
			MVPLabel l3 = new MVPLabel("ConfirmPasswordLabelLDAS");
			panel.add(l3,gbc);
			gbc.gridx++;
			_pharosPwd2.setPreferredSize(new Dimension(135,23));
			_pharosPwd2.setMinimumSize(new Dimension(135,23));
			panel.add(_pharosPwd2, gbc);
			gbc.gridx++;
			gbc.weightx = .1;
			gbc.weighty = .1;
			panel.add(_light, gbc);
		} else	{

			// Each entry needs the nameTotal and name children that getValues adds; entries
			// without a type child add no row.
			ElementIterator iter = selectedSettings.iterator();

			// With no settings, for example when the settings request failed and getValues caught
			// the error, a single unavailable message is shown instead.
			if(selectedSettings.getNumChildren()==0 )
			{
				gbc.gridx = 0;
				gbc.weightx = 0;
				gbc.weighty = 0;
				MVPLabel l = new MVPLabel("ConfigurableSettingsUnavailable");
				panel.add(l, gbc);
				gbc.weightx = 1;
				gbc.gridx = 0;
				gbc.gridy++;
			}

			while (iter.hasNext()) {
				MapElem e = (MapElem) iter.next();
				String nameTotal = ((StringElem) e.getChild("nameTotal")).stringValue();
				String name = ((StringElem) e.getChild("name")).stringValue();
				if ((e.hasChild("type")))	{           
					String type = ((StringElem) e.getChild("type")).stringValue();

					if (type.equals("Boolean"))
					{
						gbc.gridx = 0; 
						MVPCheckBox chkBox = new MVPCheckBox("");
						chkBox.setName(name);
						// The user default wins over the factory default; with neither, the box
						// starts unchecked.
						boolean chkBoxValue=false;
						if ((e.hasChild("userDefault"))) {
							chkBoxValue = e.getChild("userDefault").booleanValue();
						} else if ((!e.hasChild("userDefault")) && (e.hasChild("factoryDefault"))) {
							chkBoxValue = e.getChild("factoryDefault").booleanValue();
						}
						
						chkBox.setEnabled(true);
						chkBox.setSelected(chkBoxValue);
						JLabel myNameTotal = new JLabel(nameTotal);
						panel.add(myNameTotal, gbc);
						gbc.gridx++;
						panel.add(chkBox, gbc); 
						gbc.gridx = 0;
						gbc.gridy++;
						
					} else if (type.equals("Integer"))  {                
						gbc.gridx = 0;  
						int min = 0;            
						int max = 0;
						// A range gives a spinner limited to min..max; with range 1..60 and
						// userDefault 30 the spinner starts at 30, and with no default it starts
						// at 0.
						if ((e.hasChild("range"))) {    
							min = Integer.parseInt(e.getChild("range").getChild("min").stringValue());
							max = Integer.parseInt(e.getChild("range").getChild("max").stringValue());
							int inputInteger = 0;
							MVPNumberSpinner rangeField = new MVPNumberSpinner(min, max);
							rangeField.setName(name);
							String rangeValue = "";
							if ((e.hasChild("userDefault"))) {
								rangeValue = e.getChild("userDefault").stringValue();
							} else if ((!e.hasChild("userDefault")) && (e.hasChild("factoryDefault"))) {
								rangeValue = e.getChild("factoryDefault").stringValue();
							}
							if(rangeValue.equals(""))
								rangeField.setValue(inputInteger);
							else
								rangeField.setValue(Integer.parseInt(rangeValue));
							if((e.hasChild("readOnly"))){
								rangeField.setEnabled(Boolean.parseBoolean(e.getChild("readOnly").stringValue()));
							}
							JLabel myNameTotal = new JLabel(nameTotal);
							panel.add(myNameTotal, gbc);
							gbc.gridx++;
							panel.add(rangeField, gbc);
							gbc.gridx = 0;
							gbc.gridy++;

						} else if((e.hasChild("options"))) {
							String valueDefault="";

							ArrayList optionsArray = new ArrayList();
							ArrayList valueArray = new ArrayList();
							if ((e.hasChild("userDefault"))) {
								valueDefault = e.getChild("userDefault").stringValue();
							} else if ((!e.hasChild("userDefault")) && (e.hasChild("factoryDefault"))) {
								valueDefault = e.getChild("factoryDefault").stringValue();
							}
							if ((e.hasChild("options"))) {  
								ElementIterator listOptions = e.getChild("options").iterator();  
								while(listOptions.hasNext()) {
									String key = listOptions.nextName();
									String value = listOptions.next().stringValue();	
									// Option keys containing .text give display labels, which are
									// looked up again in the userLang map when it exists; all
									// other keys are collected into valueArray.
									if(key.contains(".text")) {
										if((e.hasChild("userLang"))) {
											value = e.getChild("userLang").getChild(value).stringValue();
										}
										optionsArray.add(value);
									} else {
										valueArray.add(value);
									}
								}
							}
							JLabel myNameTotal = new JLabel(nameTotal);
							panel.add(myNameTotal, gbc);
							gbc.gridx++;
							MVPComboBox value = new MVPComboBox(optionsArray.toArray());
							// An empty default selects the first item; otherwise default n selects
							// index n-1, so 3 selects the third label and 0 gives -1, which clears
							// the selection. An index past the list makes JComboBox throw
							// IllegalArgumentException, which is caught so the box keeps its
							// initial selection.
							int gDefault = 0;
							if (valueDefault.equals(""))
								gDefault = 1;
							else
								gDefault = Integer.parseInt(valueDefault);
							
							value.setName(name);
							try {
								value.setSelectedIndex(gDefault-1);
							} catch(java.lang.IllegalArgumentException illegale) {}
							panel.add(value, gbc);
							gbc.gridx = 0;
							gbc.gridy++;
						} else {
							// Without a range or options the value is typed into a
							// LimitedIntegerTextField built with length.max, or with 10 when there
							// is no length or max is 0.
							int rangeMin = 0;
							int rangeMax = 0;
							LimitedIntegerTextField rangeTextfield = null;
							if ((e.hasChild("length"))) {   
								rangeMin = Integer.parseInt(e.getChild("length").getChild("min").stringValue());
								rangeMax = Integer.parseInt(e.getChild("length").getChild("max").stringValue());
							}   
							if(rangeMax==0){
								rangeTextfield = new LimitedIntegerTextField(10);
							}else{
								rangeTextfield = new LimitedIntegerTextField(rangeMax);
							}
							rangeTextfield.setPreferredSize(new Dimension(135,23));
							rangeTextfield.setMinimumSize(new Dimension(135,23));
							String valueDefault = "";
							if ((e.hasChild("userDefault"))) {
								valueDefault = e.getChild("userDefault").stringValue();
							} else if ((!e.hasChild("userDefault")) && (e.hasChild("factoryDefault"))) {
								valueDefault = e.getChild("factoryDefault").stringValue();
							}
							rangeTextfield.setText(valueDefault);
							rangeTextfield.setName(name);
							JLabel myNameTotal = new JLabel(nameTotal);
							panel.add(myNameTotal, gbc);
							gbc.gridx++;
							panel.add(rangeTextfield, gbc);
							gbc.gridx = 0;
							gbc.gridy++;
						}
					} 
					else if (type.equals("BinaryString"))  {
						// BinaryString rows get a path field and a Browse button; the path field
						// starts empty, and browseFile fills it and stores the file's bytes under
						// the field's name.
						gbc.gridx = 0;  
						gbc.weightx = 0;
						gbc.weighty = 0;
						JLabel myNameTotal = new JLabel(nameTotal);
						panel.add(myNameTotal, gbc);
						gbc.gridx++;
						JTextField binarytextfileField = new JTextField(25);
						binarytextfileField.setPreferredSize(new Dimension(135,23));
						binarytextfileField.setMinimumSize(new Dimension(135,23));
						Object valueDefault = null;
						if ((e.hasChild("userDefault"))) {
							valueDefault = e.getChild("userDefault");
						} else if ((!e.hasChild("userDefault")) && (e.hasChild("factoryDefault"))) {
							valueDefault = e.getChild("factoryDefault");
						}
						binarytextfileField.setText("");
						binarytextfileField.setName(name);
						MVPButton myBrowse = new MVPButton("Browse");
						myBrowse.addActionListener(
								new ActionListener()
								{
									public void actionPerformed(ActionEvent ae)
									{
										browseFile(binarytextfileField);
									}
								});

						panel.add(binarytextfileField,gbc);
						gbc.gridx++;
						panel.add(myBrowse,gbc); 
						gbc.weightx = 1;
						gbc.gridx = 0;
						gbc.gridy++;
					}

					// SW Solutions
					else if (type.equals("String")) 
					{
						gbc.gridx = 0; 
						gbc.weightx = 0;
						gbc.weighty = 0;
						JLabel myNameTotal = new JLabel(nameTotal);
						panel.add(myNameTotal, gbc);
						gbc.gridx++;
						int min = 0;
						int max = 0;
						String subTypeString="";
						String valueDefault="";
						// Password and DigitsOnly subtypes both produce a masked field limited to
						// length.max characters, or 10 without a length; any other subtype adds no
						// control, though the row still advances.
						if  (e.hasChild("subtype")) 
						{
							subTypeString = e.getChild("subtype").stringValue();
							if(subTypeString.equalsIgnoreCase("Password"))
							{
								JPasswordField _passwordfileField = new JPasswordField(25); 
								_passwordfileField.setPreferredSize(new Dimension(135,23));
								_passwordfileField.setMinimumSize(new Dimension(135,23));
								
								if	(e.hasChild("length"))	
								{
									min = Integer.parseInt(e.getChild("length").getChild("min").stringValue());
									max = Integer.parseInt(e.getChild("length").getChild("max").stringValue());
									_passwordfileField.setDocument(new LimitInputCharactersDocument(max));
								}
								else
								{
									int a=10;
									_passwordfileField.setDocument(new LimitInputCharactersDocument(a));
								}
								
								if ((e.hasChild("userDefault"))) 
								{
									valueDefault = e.getChild("userDefault").stringValue();
								} 
								else if ((!e.hasChild("userDefault")) && (e.hasChild("factoryDefault"))) 
								{
									valueDefault = e.getChild("factoryDefault").stringValue();
								}
								// setDocument comes before setText because Swing keeps text in the
								// document, so a default set first would be lost when the document
								// is replaced.
								_passwordfileField.setText(valueDefault);
								_passwordfileField.setName(name);
								gbc.weightx = 1;
								panel.add(_passwordfileField, gbc);
							}
							if(subTypeString.equalsIgnoreCase("DigitsOnly"))
							{
								JPasswordField _passwordfileField = new JPasswordField(25); 
								_passwordfileField.setPreferredSize(new Dimension(135,23));
								_passwordfileField.setMinimumSize(new Dimension(135,23));
								
								if	(e.hasChild("length"))	
								{
									min = Integer.parseInt(e.getChild("length").getChild("min").stringValue());
									max = Integer.parseInt(e.getChild("length").getChild("max").stringValue());
									_passwordfileField.setDocument(new LimitInputCharactersDocument(max));
								}
								else
								{
									int a=10;
									_passwordfileField.setDocument(new LimitInputCharactersDocument(a));
								}
								
								if ((e.hasChild("userDefault"))) 
								{
									valueDefault = e.getChild("userDefault").stringValue();
								} 
								else if ((!e.hasChild("userDefault")) && (e.hasChild("factoryDefault"))) 
								{
									valueDefault = e.getChild("factoryDefault").stringValue();
								}
								_passwordfileField.setText(valueDefault);
								_passwordfileField.setName(name);
								gbc.weightx = 1;
								panel.add(_passwordfileField, gbc);
							}
						}
						else if((e.hasChild("options")))
						{
							ArrayList<Object> optionsArray = new ArrayList<Object>();
							ArrayList<Object> valueArray = new ArrayList<Object>();
							if ((e.hasChild("userDefault"))) 
							{
								valueDefault = e.getChild("userDefault").stringValue();
							} 
							else if ((!e.hasChild("userDefault")) && (e.hasChild("factoryDefault"))) 
							{
								valueDefault = e.getChild("factoryDefault").stringValue();
							}
							if ((e.hasChild("options"))) {  
								ElementIterator listOptions = e.getChild("options").iterator();  
								while(listOptions.hasNext()) {
									String key = listOptions.nextName();
									String value = listOptions.next().stringValue();	
									if(key.contains(".text")) {
										if((e.hasChild("userLang"))) {
											value = e.getChild("userLang").getChild(value).stringValue();
										}
										optionsArray.add(value);
									} else {
										valueArray.add(value);
									}
								}
							}

							MVPComboBox value = new MVPComboBox(optionsArray.toArray());
							int gDefault = 0;
							// As in the Integer case the default is a 1-based index; here a
							// non-numeric default also falls back to the first item.
							if (valueDefault.equals(""))
								gDefault = 1;
							else
								try{
									gDefault = Integer.parseInt(valueDefault);
								} catch(java.lang.NumberFormatException numberformatEx) {
									gDefault = 1;
								}
							value.setName(name);
							try {
								value.setSelectedIndex(gDefault-1);
							} catch(java.lang.IllegalArgumentException illegale) {}
							panel.add(value, gbc);
							gbc.gridx = 0;
							gbc.gridy++;
						}
						else
						{
							// Plain strings are capped at length.max characters only when a length
							// is given; otherwise the default document accepts any length.
							JTextField rangeTextfield = new JTextField(25);
							rangeTextfield.setPreferredSize(new Dimension(135,23));
							rangeTextfield.setMinimumSize(new Dimension(135,23));
							
							if	(e.hasChild("length"))	
							{
								min = Integer.parseInt(e.getChild("length").getChild("min").stringValue());
								max = Integer.parseInt(e.getChild("length").getChild("max").stringValue());
								rangeTextfield.setDocument(new LimitInputCharactersDocument(max));
							}
							
							if ((e.hasChild("userDefault"))) 
							{
								valueDefault = e.getChild("userDefault").stringValue();
							} 
							else if ((!e.hasChild("userDefault")) && (e.hasChild("factoryDefault"))) 
							{
								valueDefault = e.getChild("factoryDefault").stringValue();
							}
							rangeTextfield.setText(valueDefault);
							rangeTextfield.setName(name);
							gbc.weightx = 1;
							panel.add(rangeTextfield, gbc);
						}
						gbc.gridx=0;          
						gbc.gridy++;  
					}
					else
					{
						// An unrecognised type shows the unavailable message instead of a control.
						gbc.gridx = 0;
						gbc.weightx = 0;
						gbc.weighty = 0;
						MVPLabel l = new MVPLabel("ConfigurableSettingsUnavailable");
						panel.add(l, gbc);
						gbc.weightx = 1;
						gbc.gridx = 0;
						gbc.gridy++;
					}
				}
			} 

		} // else	 for SW Solns
		return panel;
	}

	/**
	 * Lets the user pick one file. When its size is between 1 and 131072 bytes (65536*2), the file
	 * is read into fileBrowseMap under the field's name and its path is shown in the field; larger
	 * or empty files only produce a warning. fileBrowse is cleared before the chooser opens, so it
	 * reflects just this browse. Setting the path also fires the field's document listener from
	 * addDocListener, which records the path in mapldas under the same name.
	 */
	private void browseFile(JTextField binarytextfileField) {
		JFileChooser chooser = new JFileChooser();

		chooser.setDialogTitle(_panel._labels.getString("ChooseFile"));
		chooser.setApproveButtonText(_panel._labels.getString("Add"));

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		fileBrowse = false;
		if (chooser.showDialog(ConfigureDialog.this, _panel._labels.getString("Add")) == JFileChooser.APPROVE_OPTION) {
			// With the 131072-byte limit, a 131073-byte file is refused and a 131072-byte file is
			// accepted.
			if (chooser.getSelectedFile().length() > 65536*2) {
				String errorMessage = _panel._labels.getString("InvalidFileLength");
				JOptionPane.showMessageDialog(this, errorMessage, _panel._labels.getString("Error"), 
						JOptionPane.WARNING_MESSAGE);
			} else if (chooser.getSelectedFile().length() > 0) {
				try
				{
					File file = chooser.getSelectedFile(); 
					InputStream is = new FileInputStream(file); 
					// The array is sized from the file length, which the check above holds to at
					// most 131072.
					byte[] byteArray = new byte[new Long(file.length()).intValue()];
					is.read(byteArray);
					binarytextfileField.setText(file.getAbsolutePath());
					fileBrowse = true;
					fileBrowseMap.add(binarytextfileField.getName() ,byteArray );

				}
				catch(Exception fe) {
					// A failure while opening or reading leaves the path empty, nothing in
					// fileBrowseMap and fileBrowse false.
					binarytextfileField.setText("");
				}
				_applyButton.setEnabled(true);
			}
			else
			{
				String errorMessage = _panel._labels.getString("InvalidFileSize");
				JOptionPane.showMessageDialog(this, errorMessage, _panel._labels.getString("Error"), 
						JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	/**
	 * @see AbstractDialog#setDialogTitle()
	 */
	public void setDialogTitle() {
		// The title comes from the panel's label bundle.
		setTitle(_panel._labels.getString("ConfigureDranotiaEmbeddedSolutions"));
	}		

	// Retrieves the values from printer to populate the 
	// text fields & combo boxes.
	private void getValues()
	{
		// Fetches current settings from the device named by the panel's _target through leap
		// getSettings. Framework version 2 or above also receives the locale's language and
		// country before the solution id. Any MethodException silently stops the rest and leaves
		// the fields at their defaults; for example, selectedSettings stays empty, which
		// buildPanel shows as unavailable.
		SolutionsManagementSettings sLdas = (SolutionsManagementSettings) _panel;

		try
		{		
			if(_frameworkVersion == null) 
			{
				_frameworkVersion = ESFUtil.getESFFrameworkVersion(_conduit,sLdas._target);
			}
			// Each entry is split on &&, so abc&&1.2 gives solutionId abc and version 1.2; with
			// several entries the last one wins.
			ElementIterator iter = selectedSolns.iterator();
			while (iter.hasNext()) {
				Element e = iter.next();
				String solution = e.stringValue();
				String[] stringarr = solution.split("&&");
				solutionId=stringarr[0];
				version=stringarr[1];
			}

			if(solutionId.equalsIgnoreCase("ldas") || solutionId.equalsIgnoreCase("snf")) 
			{
				ldasOrSnf = true;
				if (_frameworkVersion != null && ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion)) 
				{ 
					_ldasElem  = _conduit.callMethod("leap", "getSettings", 
							new ListElem().add(new StringElem(sLdas._target)).
							add(new ListElem().add(new StringElem(sysLang)).add(new StringElem(_sysContry)).add(new StringElem(solutionId))));
				} 
				else 
				{
					_ldasElem = _conduit.callMethod("leap", "getSettings", 
							new ListElem().add(new StringElem(sLdas._target)).add(new ListElem().add(new StringElem(solutionId))));	
				} 
				// A non-empty factory default URL is preferred over the user default.
				if(_ldasElem.getChild("data").hasChild("url"))
				{
					if(_ldasElem.getChild("data").getChild("url").hasChild("factoryDefault") && !_ldasElem.getChild("data").getChild("url").getChild("factoryDefault").stringValue().equals(""))
						_pharosURL.setText(_ldasElem.getChild("data").getChild("url").getChild("factoryDefault").stringValue());
					else if(_ldasElem.getChild("data").getChild("url").hasChild("userDefault"))
						_pharosURL.setText(_ldasElem.getChild("data").getChild("url").getChild("userDefault").stringValue());
				}  

				if(_ldasElem.getChild("data").hasChild("downIcon"))
					_downIcon = _ldasElem.getChild("data").getChild("downIcon").getChild("factoryDefault").objectValue();

				if(_ldasElem.getChild("data").hasChild("upIcon"))
					_upIcon = _ldasElem.getChild("data").getChild("upIcon").getChild("factoryDefault").objectValue();

				if(_ldasElem.getChild("data").hasChild("rlsIcTxt"))
					_rlsIcTxt = _ldasElem.getChild("data").getChild("rlsIcTxt").getChild("factoryDefault").objectValue();

				if(_ldasElem.getChild("data").hasChild("sitecode"))
				{
					// Only whether a sitecode is set is used, not its value.
					boolean pwdSet = _ldasElem.getChild("data").getChild("sitecode").getChild("factoryDefault").stringValue().length() > 0;
					_pharosPwd1.setText(pwdSet ? PASSWORD_PLACEHOLDER : "");
					_pharosPwd2.setText(pwdSet ? PASSWORD_PLACEHOLDER : "");
				}
			} 
			else 
			{
				ldasOrSnf = false;
				if ((_frameworkVersion != null) && (ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion))) 
				{  
					_ldasElem  = _conduit.callMethod("leap", "getSettings", 
							new ListElem().add(new StringElem(sLdas._target)).add(new ListElem().
									add(new StringElem(sysLang)).add(new StringElem(_sysContry)).
									add(new StringElem(solutionId))));

				} 
				else 
				{
					_ldasElem = _conduit.callMethod("leap", "getSettings", 
							new ListElem().add(new StringElem(sLdas._target)).add
							(  new ListElem().add(new StringElem(solutionId))));      
				} 
				// data maps each setting name to its factoryDefault and userDefault children.
				data = (MapElem)_ldasElem.getChild("data");
				_ldasElemXML  = _conduit.callMethod("embeddedSolutions", "getSolutionSpecificSettings", new ListElem().add(new StringElem(solutionId)).add(new StringElem(version)));
				// Labels for the JVM language are used when present, otherwise the en labels.
				if(_ldasElemXML.hasChild("labels")){
					if(_ldasElemXML.getChild("labels").hasChild(sysLang))
						applicationName = _ldasElemXML.getChild("labels").getChild(sysLang).getChild("application.name").stringValue();
					else
						applicationName = _ldasElemXML.getChild("labels").getChild("en").getChild("application.name").stringValue();
				}

				// In single selection, only described settings that the device also reports are
				// kept, and they carry the device's defaults. Otherwise every described setting is
				// kept with labels only, so each control starts from buildPanel's fallback value.
				if (((SolutionsManagementSettings)_panel)._singleSelection) 
				{
					if(_ldasElemXML.hasChild("settings"))
					{
						ElementIterator eit = _ldasElemXML.getChild("settings").iterator();
						while (eit.hasNext()) 
						{
							Element e = eit.next();
							String name = ((StringElem) e.getChild("name")).stringValue();
							if (data.hasChild(name)) 
							{
								Element childElem = data.getChild(name);  
                          
								Element langElem;
								Element elemXMLLabels= _ldasElemXML.getChild("labels");
								if((_ldasElemXML.getChild("labels").hasChild(sysLang))) {
									langElem = elemXMLLabels.getChild(sysLang);
								} else {
									langElem = elemXMLLabels.getChild("en");
								}
								// userLang holds the whole label map for the language; buildPanel
								// uses it to translate option labels, and applyAction uses it to
								// name a rejected setting.
								e.addChild("userLang", langElem);
                        
								// nameTotal is the setting's display label, looked up by the
								// setting name in that label map.
								String nameTotal = langElem.getChild(name).stringValue();
								e.addChild("nameTotal", new StringElem(nameTotal));
								if (childElem.hasChild("factoryDefault")) {
									e.addChild("factoryDefault", childElem.getChild("factoryDefault"));
								}
								if (childElem.hasChild("userDefault")) {
									e.addChild("userDefault", childElem.getChild("userDefault"));
								}
                        
								selectedSettings.add(e);
							}
						}
					}
				}	
				else 
				{ // This else is for getting values for multiple solutions.
					if (_ldasElemXML.hasChild("settings")) 
					{
						ElementIterator eit = _ldasElemXML.getChild("settings").iterator();
						while (eit.hasNext()) {
							Element e = eit.next();
							String name = ((StringElem) e.getChild("name")).stringValue();
							Element langElem;    
							Element elemXMLLabels= _ldasElemXML.getChild("labels");
							if((_ldasElemXML.getChild("labels").hasChild(sysLang))) {
								langElem = elemXMLLabels.getChild(sysLang);
							} else {
								langElem = elemXMLLabels.getChild("en");
							}
							e.addChild("userLang", langElem);
                    
							String nameTotal = langElem.getChild(name).stringValue();
							e.addChild("nameTotal", new StringElem(nameTotal));
                        selectedSettings.add(e);
                    }
                }
          }
       }
		} catch (MethodException me ) {
		} 
	}

		/**
		 * Re-enables the panel's _conf control when the dialog closes; applyAction does the same
		 * after disposing.
		 */
		public void onDialogClose() {
			SolutionsManagementSettings sLdas = (SolutionsManagementSettings) _panel;
			sLdas._conf.setEnabled(true);
		}

	// DocumentListener Methods

		public void changedUpdate(DocumentEvent e) {
			// Listens to the URL document and both password documents (ldas or snf only). Every
			// edit rechecks that the two passwords are equal and enables apply only then, so a URL
			// edit also re-runs the check. Two empty fields count as matching.
			String pin1 = new String(_pharosPwd1.getPassword());
			String pin2 = new String(_pharosPwd2.getPassword()); 
			boolean valid = pin1.equals(pin2);
			_light.setColor(valid ? Color.green : Color.red);
			_applyButton.setEnabled(valid);
		}

		/**
		 * Insertions and removals are handled the same way as attribute changes.
		 */
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		/**
		 * Sends the edited settings to every device in the panel's _target, which is split on
		 * semicolons, so d1;d2 gives two device ids. For ldas or snf, the URL, sitecode and
		 * unchanged icons are added to mapldas first; otherwise mapldas already holds what the
		 * listeners recorded. Errors from each conduit call are reported as error events rather
		 * than thrown, and the dialog is disposed afterwards.
		 */
		protected void applyAction() {
			if(WrongIntegerValue)
			{
				String errorMessage = _panel._labels.getString("WrongIntegerValue");
				JOptionPane.showMessageDialog(this, errorMessage, _panel._labels.getString("Error"), 
						JOptionPane.WARNING_MESSAGE);        
				return;
			}

			ListElem solutionList = new ListElem();

			if(ldasOrSnf) {
				mapldas.add("url", new StringElem(_pharosURL.getText()));

				// sitecode is wrapped in HiddenStringElem and taken from the first password field;
				// the confirmation field only gates apply through changedUpdate.
				mapldas.add("sitecode", new HiddenStringElem(_pharosPwd1.getText()));
				if(_downIcon != null) {
					mapldas.add("downIcon", new ObjectElem(_downIcon));
				}

				// upIcon
				if(_upIcon != null)	{
					mapldas.add("upIcon", new ObjectElem(_upIcon));
				}

				if (_rlsIcTxt != null)  {                 
					mapldas.add("rlsIcTxt", new ObjectElem(_rlsIcTxt));
				}
				solutionList.add(new StringElem(solutionId));
				solutionList.add(mapldas);
			} else {
				solutionList.add(new StringElem(solutionId));
				solutionList.add(mapldas);	
			}

			ListElem selectedDevicesList = new ListElem();

			StringTokenizer st = new StringTokenizer(((SolutionsManagementSettings)_panel)._target, ";");
			if (st.hasMoreTokens()) {
				while (st.hasMoreTokens()) {
					selectedDevicesList.add(new StringElem(st.nextToken()));
				}
			} 
			Element returnElem = new MapElem();


			Element returnElemforFile = new MapElem();
			// A browsed file goes through importSolutionFile as [devices, [solutionId,
			// fileBrowseMap]].
			if(fileBrowse) {	
				Element solutionListforImportFile = new ListElem();
				solutionListforImportFile.addChild(0,new StringElem(solutionId));
				solutionListforImportFile.addChild(1,fileBrowseMap);
				try {
					returnElemforFile = _conduit.callMethod("leap", "importSolutionFile", new ListElem().add(selectedDevicesList).add(solutionListforImportFile) );
					returnElemforFile.print(System.out,"returnElem :");
				} catch (MethodException e) {
					((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorApplyingSettings")),MVEventListener.EVENT_ERRORMESSAGE);
				} catch (ObjectStoreException e) {
					((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorApplyingSettings")),MVEventListener.EVENT_ERRORMESSAGE);
				}
				// Keys sent as files are removed from mapldas because the browse field's listener
				// recorded the file path there under the same name; setSettings is called only if
				// other changes remain.
				ElementIterator iter = solutionListforImportFile.getChild(1).iterator();
				while (iter.hasNext()) {
					String key = iter.nextName();	
					mapldas.removeChild(key);
					iter.next();
				}
				if(mapldas.getNumChildren()!=0)
				{
					ListElem solutionList1 = new ListElem();
					solutionList1.add(new StringElem(solutionId));
					solutionList1.add(mapldas);
					try {
						returnElem = _conduit.callMethod("leap", "setSettings", new ListElem().add(selectedDevicesList).add(solutionList1));
					} catch (MethodException e) {
						((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorApplyingSettings")),MVEventListener.EVENT_ERRORMESSAGE);
					} catch (ObjectStoreException e) {
						((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorApplyingSettings")),MVEventListener.EVENT_ERRORMESSAGE);
					}
				}
				// Cleared so the same bytes are not sent again by a later apply.
				fileBrowseMap = new MapElem();
			} else {
				try {
					// Without a file, one setSettings call carries [devices, [solutionId,
					// mapldas]].
					returnElem = _conduit.callMethod("leap", "setSettings", new ListElem().add(selectedDevicesList).add(solutionList));
				} catch (MethodException e) {
					((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorApplyingSettings")),MVEventListener.EVENT_ERRORMESSAGE);
				} catch (ObjectStoreException e) {
					((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorApplyingSettings")),MVEventListener.EVENT_ERRORMESSAGE);
				}
			}

			// Results are read per device id: the data child of each device's entry is a map on
			// success or a string describing a failure.
			Enumeration e = selectedDevicesList.getChildren();

			while (e.hasMoreElements()) {
				String deviceIdFromMVP = ((Element)e.nextElement()).stringValue();
				String softSolName = "";
				try {
					// The device name only labels the messages; if the call fails, the label stays
					// empty.
					softSolName = _conduit.callMethod(deviceIdFromMVP, "getName", new ListElem()).stringValue();
				} catch (MethodException e1) {
					((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorApplyingSettings")),MVEventListener.EVENT_ERRORMESSAGE);
				} catch (ObjectStoreException e1) {
					((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorApplyingSettings")),MVEventListener.EVENT_ERRORMESSAGE);
				}
				if (returnElem.hasChild(deviceIdFromMVP)) {
					Element setElem = returnElem.getChild(deviceIdFromMVP).getChild("data");
					if(setElem instanceof MapElem) {
						ElementIterator eiter = setElem.iterator();
						// Only the first entry of a result map is checked for Invalid Setting; its
						// key is shown through the first setting's userLang labels when those
						// exist.
						if(eiter.hasNext())
						{ 
							String key = eiter.nextName();
							String keyDisplayName = key;
							if((selectedSettings.getChild(0).hasChild("userLang"))) {
								Element elemLang = selectedSettings.getChild(0).getChild("userLang");
								Element elem = elemLang.getChild(key);
								keyDisplayName  =elem.stringValue();
                                                                }
							Element resultExElem = setElem.getChild(key);
							if(resultExElem.stringValue().equals("Invalid Setting"))
							{
								((SolutionsManagementSettings)_panel).eventOccurred((SolutionsManagementSettings)_panel, new String(getMessage("ErrorInvalidXData",keyDisplayName)+":"+softSolName),MVEventListener.EVENT_ERRORMESSAGE);
							}
						}
						((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("CompletedApplyingSettingsChanges")+":"+softSolName),MVEventListener.EVENT_STATUSMESSAGE);
					} else if(setElem instanceof StringElem) {
						if(setElem.stringValue().contains("SOLUTION_NOT_FOUND"))
						{
							((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorSolutionNotInstalled")+":"+softSolName),MVEventListener.EVENT_ERRORMESSAGE);
						}
						else if (setElem.stringValue().contains("ValueConversionException"))
						{
							((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorSettingsNotProper")+":"+softSolName),MVEventListener.EVENT_ERRORMESSAGE);    
						}
					}
				} 
				// File import results are reported in the same way, and a NullElem reply from
				// importSolutionFile is reported as completed for each device.
				if (returnElemforFile.hasChild(deviceIdFromMVP)) {
					Element setElem = returnElemforFile.getChild(deviceIdFromMVP).getChild("data");
					if(setElem instanceof MapElem) {
						((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("CompletedApplyingSettingsChanges")+":"+softSolName),MVEventListener.EVENT_STATUSMESSAGE);
					} else if(setElem instanceof StringElem) {
						if(setElem.stringValue().contains("SOLUTION_NOT_FOUND"))
						{
							((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorSolutionNotInstalled")+":"+softSolName),MVEventListener.EVENT_ERRORMESSAGE);
						}
						else if (setElem.stringValue().contains("ValueConversionException"))
						{
							((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("ErrorSettingsNotProper")+":"+softSolName),MVEventListener.EVENT_ERRORMESSAGE);    
						}
					}
				} else if(returnElemforFile instanceof NullElem){
					((SolutionsManagementSettings)_panel).eventOccurred(((SolutionsManagementSettings)_panel), new String(_panel._labels.getString("CompletedApplyingSettingsChanges")+":"+softSolName),MVEventListener.EVENT_STATUSMESSAGE);
				}
			}
			this.dispose();

			((SolutionsManagementSettings)_panel)._conf.setEnabled(true);
		}

		/**
		 * For ldas or snf the dialog itself listens to the three fixed fields. Otherwise each
		 * top-level component of panel gets a listener that stores its current value in mapldas
		 * under its name and enables apply. Text is stored as StringElem, a combo selection as a
		 * 1-based IntegerElem, a spinner value as IntegerElem and a check box as BooleanElem. A
		 * component can match more than one instanceof test; a JPasswordField, being a JTextField,
		 * gets the text listener.
		 */
		protected void addDocListener() {
			if (ldasOrSnf == true) {
				_pharosURL.getDocument().addDocumentListener(this);
				_pharosPwd1.getDocument().addDocumentListener(this);
				_pharosPwd2.getDocument().addDocumentListener(this);
			} else {

				Component[] components = panel.getComponents();
				JTextField txtField = null;
				for(int k = 0; k < components.length; k++) {
					Component component = components[k];              
					if(component instanceof LimitedIntegerTextField)	{
						final LimitedIntegerTextField Field = (LimitedIntegerTextField) component;
						Field.getDocument().addDocumentListener(new DocumentListener(){
							public void changedUpdate(DocumentEvent e) {
								try {
									// Empty text records nothing. Text not starting with - is
									// parsed: 42 clears WrongIntegerValue and is recorded, 4x2
									// sets the flag and is not recorded, and -5 is recorded
									// without parsing and leaves the flag unchanged.
									if(!Field.getText().equals("")){
										if(!Field.getText().startsWith("-")){
											int _value = Integer.parseInt(Field.getText());
											WrongIntegerValue = false;
										}
										mapldas.add(Field.getName(),new StringElem(Field.getText()));
									}
								} catch(java.lang.NumberFormatException numberformEx){
									WrongIntegerValue = true;
								}
								_applyButton.setEnabled(true);
							}
							public void insertUpdate(DocumentEvent e) {
								changedUpdate(e);
							}
							public void removeUpdate(DocumentEvent e) {
								changedUpdate(e);
							}
						});
					}

					if (component instanceof JTextField) {
						final JTextField txtField2 = (JTextField) component;
						txtField2.getDocument().addDocumentListener(new DocumentListener(){
							public void changedUpdate(DocumentEvent e) { 
								mapldas.add(txtField2.getName(),new StringElem(txtField2.getText()));
								_applyButton.setEnabled(true);
							}
							public void insertUpdate(DocumentEvent e) {
								changedUpdate(e);
							}
							public void removeUpdate(DocumentEvent e) {
								changedUpdate(e);
							}	
						});
					}
					if (component instanceof MVPComboBox) {
						final MVPComboBox cb = (MVPComboBox) component;
						cb.addItemListener(new ItemListener(){
							public void itemStateChanged(ItemEvent e) {
								// A selection change also fires a DESELECTED event for the old
								// item, so only SELECTED events are handled.
								if(e.getStateChange()==ItemEvent.SELECTED){
									_applyButton.setEnabled(true);
									// getSelectedIndex is 0-based, so adding 1 matches the 1-based
									// default index that buildPanel reads; the second item is
									// stored as 2.
									mapldas.add(cb.getName(),new IntegerElem(cb.getSelectedIndex()+1));
								}
							}
						});
					}
					if (component instanceof MVPNumberSpinner) {
						final MVPNumberSpinner spinner = (MVPNumberSpinner) component;
						spinner.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent e) {
								_applyButton.setEnabled(true);
								mapldas.add(spinner.getName(),new IntegerElem(spinner.getIntValue()));
							}
						});
					}
					if (component instanceof JCheckBox) {
						final MVPCheckBox checkBox = (MVPCheckBox) component;
						checkBox.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent e) {
								_applyButton.setEnabled(true);
								mapldas.add(checkBox.getName(),new BooleanElem(checkBox.isSelected()));
							}
						});
					}
				}
			}
		}

		/**
		 * Detaches the dialog itself from the three fixed fields and from every top-level text
		 * field of panel; panel must already be built.
		 */
		protected void removeDocListener() {
			_pharosURL.getDocument().removeDocumentListener(this);
			_pharosPwd1.getDocument().removeDocumentListener(this);
			_pharosPwd2.getDocument().removeDocumentListener(this);

			Component[] components = panel.getComponents();
			JTextField txtField = null;
			for(int k = 0; k < components.length; k++) {
				Component component = components[k];

				if (component instanceof JTextField) {
					final JTextField txtField2 = (JTextField) component;
					txtField2.getDocument().removeDocumentListener(this);
				}
			}
		} 

		/**
		 * Fills {0} of the localized pattern with replaceData through MessageFormat, so a pattern
		 * Bad value {0} with Timeout gives Bad value Timeout; single quotes in the pattern act as
		 * MessageFormat quoting.
		 */
		private String getMessage(String key, String replaceData) {
			return MessageFormat.format(_panel._labels.getString(key), replaceData);
		}
}
