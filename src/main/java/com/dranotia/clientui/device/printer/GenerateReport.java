/*
 * Fetches a device report by calling getEdiagsReport on the target's configuration object through
 * the output conduit, shows it in a white panel, and saves it to disk through a file chooser. For
 * a single Target the view depends on the Settings prefix: EventLog shows summary and complete
 * radio buttons that rebuild an XML tree view, MenusPage and MPSPage get a save-only page, and any
 * other setting gets an HTML view. A Target holding ';'-separated devices instead gets a Save
 * button that fetches one report per device and writes each one into a chosen directory. The
 * report field holds the latest fetched report, and Save listeners read it only when clicked. The
 * reportType field is passed on every fetch.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeCellRenderer;

public class GenerateReport extends MVPanel implements MVEventListener 
{
	private static final long serialVersionUID = -1950471593711123100L;
	/**
	 * Holds one device id, or several ids joined by ';'. A ';' switches the constructor to the
	 * multi-device layout.
	 */
	String _target;
	VisualProxy _table;
	MVPButton _resetButton;
	String _selectedDevices;
	/**
	 * Holds the latest getEdiagsReport result, or an empty MapElem after a failed call. Save
	 * listeners read it when clicked, so a later fetch replaces what they save.
	 */
	private Element report;
	MVPButton _collectEdiagsButton;
	MVPRadioButton _buttonSummary;
	MVPRadioButton _buttonComplete;
	/**
	 * Sent as the third argument of getEdiagsReport, either Summary or Extended. Only the EventLog
	 * radio buttons change it, so other pages fetch with Summary.
	 */
	String reportType = "Summary";
	private Hashtable _params;
	String fileNames = "";

	/**
	 * Expects 'Target' and 'Settings' strings in hash, since both are dereferenced here without
	 * checks.
	 */
	public GenerateReport(OutputConduit c, Hashtable hash)
	{
		super(c);
		_params = hash;
		_target = (String)hash.get("Target");
		setLayout(new BorderLayout());
		// With no ';' there is one device. Non-EventLog settings fetch and show the report right
		// away, while EventLog waits until a radio button is chosen.
		if(_target.indexOf(";") == -1 )
		{
			JPanel p = new JPanel(new GridBagLayout());
			JPanel buttonPanel = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			p.setBackground(Color.white);
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1;
			constraints.weighty = 1;
			String settings = (String)_params.get("Settings");
			if(settings.startsWith("EventLog"))
			{
				MVPRadioButtonGroup buttonGroup = new MVPRadioButtonGroup();
				_buttonSummary = new MVPRadioButton("summary");
				// Each choice sets reportType and rebuilds the whole view with a fresh fetch.
				// buildGUIForXML finds buttonPanel again through the button's parent.
				_buttonSummary.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ev)
					{
						reportType = "Summary";
						buildGUIForXML();
					}
				});
				// Each gridy step moves down one row, so summary sits in row 1 and complete in row
				// 2 of column 0.
				constraints.gridy++;
				constraints.anchor = GridBagConstraints.NORTHWEST;
				constraints.insets = new Insets(5, 5, 5, 5);
				buttonGroup.add(_buttonSummary);
				buttonPanel.add(_buttonSummary,constraints);
				_buttonComplete = new MVPRadioButton("complete");
				_buttonComplete.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ev)
					{
						reportType = "Extended";
						buildGUIForXML();
					}
				});
				constraints.anchor = GridBagConstraints.NORTHWEST;
				buttonGroup.add(_buttonComplete);
				constraints.gridy++;
				buttonPanel.add(_buttonComplete,constraints);
				this.add(buttonPanel,BorderLayout.NORTH);
			}		
			else if(settings.startsWith("MenusPage"))
			{
				// MenusPage and MPSPage share the save-only page, which trims the data differently
				// for each prefix.
				this.buildGUIForSaveOnlyPage();
			}
			else if(settings.startsWith("MPSPage"))
			{
				this.buildGUIForSaveOnlyPage();
			}
			else
			{
				// Every remaining setting gets the HTML view.
				this.buildGUIForHTML();
			}
			
		}
		else
		{
			// With several devices nothing is fetched yet. The Save button fetches every report
			// when it is clicked.
			this.setLayout(new FlowLayout(FlowLayout.LEFT));
			this.setBackground(Color.white);
			this.setBorder(BorderFactory.createEmptyBorder());
			final JPanel ediagsPanel =new JPanel(new GridBagLayout());
			ediagsPanel.setBackground(this.getBackground());
			GridBagConstraints constraints = new GridBagConstraints();
			MVPLabel reportIdLabel=new MVPLabel("ReportId");
			reportIdLabel.setFont(FontFactory.getInstance().getFont("",Font.BOLD,12));
			constraints.gridx=0;
			constraints.gridy=0;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.insets = new Insets(5, 5, 5, 5);
			ediagsPanel.add(reportIdLabel,constraints);
			String settings = (String)_params.get("Settings");
			if(settings.startsWith("EventLog"))
			{
				MVPRadioButtonGroup buttonGroup = new MVPRadioButtonGroup();
				_buttonSummary = new MVPRadioButton("summary");
				// In this layout a radio choice only records reportType and enables Save, and the
				// fetch waits for Save.
				_buttonSummary.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ev)
					{
						reportType = "Summary";
                        _collectEdiagsButton.setEnabled(true);
					}
				});
				constraints.gridy++;
				constraints.anchor = GridBagConstraints.NORTHWEST;
				constraints.insets = new Insets(5, 5, 5, 5);
				buttonGroup.add(_buttonSummary);
										
				ediagsPanel.add(_buttonSummary,constraints);
				_buttonComplete = new MVPRadioButton("complete");
				_buttonComplete.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ev)
					{
						reportType = "Extended";
						_collectEdiagsButton.setEnabled(true);
					}
				});
				constraints.anchor = GridBagConstraints.NORTHWEST;
				buttonGroup.add(_buttonComplete);
				constraints.gridy++;
				ediagsPanel.add(_buttonComplete,constraints);
				
			}
			constraints.gridy++;
			_collectEdiagsButton = new MVPButton("Save");
			// For EventLog, Save stays disabled until one of the two radio buttons has set
			// reportType.
			if(settings.startsWith("EventLog"))
				_collectEdiagsButton.setEnabled(false);
			
			_collectEdiagsButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							// The wait cursor covers both the per-device fetch loop and the file
							// dialog, because onMultiselection runs synchronously on the event
							// thread.
							ediagsPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							onMultiselection();
							ediagsPanel.setCursor(Cursor.getDefaultCursor());
						}
					
					});
			
			ediagsPanel.add(_collectEdiagsButton,constraints);
			this.add(ediagsPanel);
		}
			
	}
    
	
	//This method displays the UI Elements for Ediags HTML
	private void buildGUIForHTML()
	{
		// Clears everything so that no earlier content stays in the layout.
		this.removeAll();
		this.setBackground(Color.white);			
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		p.setBackground(Color.white);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor =  GridBagConstraints.CENTER;
		constraints.insets = new Insets(5, 5, 5, 5);
		try
		{
			// Calls getEdiagsReport on "<target>.configuration" with target, Settings and
			// reportType. An exception is only printed, and report is then an empty map.
			report = _conduit.callMethod(_target + ".configuration","getEdiagsReport", new ListElem().add(
	            		new StringElem(_target)).add(new StringElem((String)_params.get("Settings"))).add(new StringElem(this.reportType)));
 		
		}
		catch(Exception e)
		{
			System.out.println("############# buildGUIForHTML:Exception ##############");
			report = new MapElem();
		}
		String data="";
		String filename = "";
		// A missing 'data' child leaves the text empty, which still shows Save and an empty pane.
		if(report.hasChild("data"))
			data = report.getChild("data").stringValue();
		if(report.hasChild("filename"))
			filename = report.getChild("filename").stringValue();

		
		
		// Keeps the data up to its last </TABLE>, closes the table and html again, drops three
		// fixed empty-row strings, then removes the head's META tag. For example,
		// 'A</TABLE>B</TABLE>C' becomes 'A</TABLE>B</TABLE></html>'.
		if(data.indexOf("</TABLE>")!= -1 )
		{
			int lastIndex = data.lastIndexOf("</TABLE>");
			String temp = data.substring(0,lastIndex);
			temp += "</TABLE>";
			temp += "</html>";
			String macro1 = "<TR><td><p align=\"left\" style=\"margin-left: 20;\"><b></b></p></td><td><p>  </p></td>";
			String macro2 = "<TR><td><p align=\"left\" style=\"margin-left: 40;\"></p></td><td><p>  </p></td>";
			String macro3 = "<TR><td><p align=\"left\" style=\"margin-left: 30;\"><b></b></p></td><td><p>  </p></td>";
			// replaceAll treats each macro as a regex, and these strings contain no
			// metacharacters, so they match literally.
			if(temp.indexOf(macro1)!=-1)
				temp = temp.replaceAll(macro1,"");
			if(temp.indexOf(macro2)!=-1)
				temp = temp.replaceAll(macro2,"");
			if(temp.indexOf(macro3)!=-1)
				temp = temp.replaceAll(macro3,"");
			data = stripMetaTag(temp);
		}
	
		// Save appears only when the text lacks 'No data found'. The pane shows the data in both
		// cases.
		if(data.indexOf("No data found") == -1)
		{
			final JPanel btn = new JPanel();
			btn.setBackground(Color.white);
			_collectEdiagsButton = new MVPButton("Save");
			_collectEdiagsButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ev)
				{
					// Passes the report held at click time in a one-element vector, so
					// downloadFileToDisk takes its single-file path.
					Vector vect = new Vector();
					vect.add(report);
					downloadFileToDisk(vect);
				}
			});
			btn.add(_collectEdiagsButton,BorderLayout.CENTER);
			this.add(btn,BorderLayout.NORTH);
		}
		final JEditorPane ediagsData = new JEditorPane();
		ediagsData.setContentType("text/html");
        ediagsData.setEditable(false);
        ediagsData.setBackground(Color.white);
		ediagsData.setText(data);
		constraints.gridy++;
		p.add(ediagsData, constraints);

		// The report pane sits WEST and the Save row sits NORTH of this panel's BorderLayout.
		this.add(p,BorderLayout.WEST);
	}

	//This Method displays the UI Elements for XML
	private void buildGUIForXML()
	{
		// Called from the EventLog radio listeners, so _buttonSummary and its panel already exist
		// when they are reused below.
		this.removeAll();
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// the summary/complete choice stays above the report it chose
		panel.add(_buttonSummary.getParent(), BorderLayout.NORTH);
		
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		panel.setBackground(Color.white);
		try
		{
			
			report = _conduit.callMethod(_target + ".configuration","getEdiagsReport", new ListElem().add(
            new StringElem(_target)).add(new StringElem((String)_params.get("Settings"))).add(new StringElem(this.reportType)));
		}
		catch(Exception e)
		{
			System.out.println("############# buildGUIForXML: Exception ##############");
			report = new MapElem();
		
		}
	
		
		String data ="";
		String filename = "";
			
		if(report.hasChild("data"))
		{
			data = report.getChild("data").stringValue();
			// Data containing <html> is replaced by a No data found message, which hides Save.
			// Other data has the listed tags stripped for display only; getData strips again only
			// for MPSPage, so an EventLog save writes the data as fetched.
			if(data.indexOf("<html>")!=-1)
			{
				data = "<Message>No data found</Message>";
			}
			else
			{
				data = modifyMPSData(data);
			}
		}
		if(data.indexOf("No data found") == -1)
		{
			_collectEdiagsButton = new MVPButton("Save");
			_collectEdiagsButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ev)
				{
					Vector vect = new Vector();
					vect.add(report);
					downloadFileToDisk(vect);
				}
			});
			JPanel btn = new JPanel();
			btn.setLayout(new FlowLayout());
			btn.setBackground(Color.white);
			btn.add(_collectEdiagsButton);
			// Added without a constraint, so it takes the CENTER slot between the radio buttons
			// and the tree.
			panel.add(btn);
		}
        final RenderXMLData rdXMLdata = new RenderXMLData();        
     
        JTree tree1=null;
       
        try
        {        	
      	    tree1 =  new JTree(rdXMLdata.parse(data));
        }
        catch(Exception e)
        {
      	  e.printStackTrace();
        }
        DefaultTreeCellRenderer ren = new DefaultTreeCellRenderer();
        // The renderer is built from the default renderer's open, closed and leaf icons.
        // Registering the tree with ToolTipManager lets it show per-cell tips.
        tree1.setCellRenderer(new IconAndTipRenderer(ren.getOpenIcon(), ren.getClosedIcon(), ren.getLeafIcon()));
        ToolTipManager.sharedInstance().registerComponent(tree1);
       
        panel.add(tree1,BorderLayout.SOUTH);
     
		
		this.add(panel,BorderLayout.NORTH);
		// Needed because components are swapped after the panel is already on screen, when a radio
		// listener calls this method.
		this.revalidate();
		this.repaint();
	
	}
	
	/**
	 * Fetches the report and shows either a Save button alone or the message text, depending on
	 * whether the data says 'No data found'.
	 */
	private void buildGUIForSaveOnlyPage()
	{
		String settings = (String)_params.get("Settings");
		this.removeAll();
		String data = "";
		String filename = "";
		this.setBackground(Color.white);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.setBackground(Color.white);
		try
		{
			report = _conduit.callMethod(_target + ".configuration",
					"getEdiagsReport", new ListElem().add(
							new StringElem(_target)).add(
							new StringElem((String) _params.get("Settings")))
							.add(new StringElem(this.reportType)));

		}
		catch (Exception e)
		{
			System.out.println("############# buildGUIForXML: Exception ##############");
			report = new MapElem();

		}
		if (report.hasChild("data"))
		{
			data = report.getChild("data").stringValue();			
			
			// MPSPage follows the XML view's rule: html data becomes a message, and other data is
			// stripped by modifyMPSData.
			if(settings.startsWith("MPSPage"))
			{
				if (data.indexOf("<html>") != -1)
				{
					data = "<Message>No data found</Message>";
				}
				else
				{				
					data = modifyMPSData(data);
				}
			}
			else if(settings.startsWith("MenusPage"))
			{
				// MenusPage is cut after the last </TABLE> and loses its head META tag as in the
				// HTML view, but the empty rows are not removed.
				if(data.indexOf("</TABLE>") != -1)
				{
					int lastIndex = data.lastIndexOf("</TABLE>");
					String temp = data.substring(0, lastIndex);
					temp += "</TABLE>";
					temp += "</html>";					
					data = stripMetaTag(temp);
				}
			}

		}
		// Data without the message is never displayed on this page, and only Save is shown.
		// Otherwise the message appears in an HTML pane and there is no Save.
		if (data.indexOf("No data found") == -1)
		{
			_collectEdiagsButton = new MVPButton("Save");
			_collectEdiagsButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							Vector vect = new Vector();
							vect.add(report);
							downloadFileToDisk(vect);
						}
					});
				
			panel.add(_collectEdiagsButton);
		}
		else
		{
			final JEditorPane ediagsData = new JEditorPane();
			ediagsData.setContentType("text/html");
			ediagsData.setEditable(false);
			ediagsData.setBackground(Color.white);
			ediagsData.setText(data);		
			panel.add(ediagsData);
			this.add(panel, BorderLayout.WEST);
		}
		this.add(panel, BorderLayout.WEST);
	}
    
    /**
     * Fetches one report per device, in Target order, and saves them all in one pass. A failed
     * call prints its trace and leaves that device an empty report, which has no file name and so
     * is not saved, and the loop goes on with the next device.
     */
    public void onMultiselection()
    {
    	Vector reportV = new Vector();
    	// StringTokenizer skips empty tokens, so 'a;;b' yields two devices.
    	StringTokenizer tkn = new StringTokenizer(_target,";");
    	ListElem temp = new ListElem();
    	while(tkn.hasMoreTokens())
    	{
    		temp.add(new StringElem(tkn.nextToken()));
    	}
    	Enumeration items = temp.getChildren();
    	
    	while (items.hasMoreElements()) 
    	{
	           String item = ((Element)(items.nextElement())).stringValue();

	           try
	           {
				// Each call overwrites the shared report field. The vector keeps every result, and
				// the field ends holding the last device's report.
				report = _conduit.callMethod(item + ".configuration","getEdiagsReport", new ListElem().add(
		            		new StringElem(item)).add(new StringElem((String)_params.get("Settings"))).add(new StringElem(this.reportType)));
					
	           }
	           catch(Exception e)
	           {
	        	   e.printStackTrace();
	        	   report = new MapElem();
	           }
	           reportV.add(report);
    	}
    	// Two or more reports take the directory path. A Target such as 'a;' yields one report and
    	// gets the single-file dialog.
    	downloadFileToDisk(reportV);
    }
    
    /**
     * Removes the first '<META ' tag up to its '>' when it lies between the first '<HEAD' and the
     * first '/HEAD>'. The search runs on an upper-cased copy, so tags match in any case. For
     * example, '<head><meta x></head>' becomes '<head></head>'.
     */
    private String stripMetaTag(String data)
    {
    	String UCData = data.toUpperCase();
    	String metaBegTag = "<HEAD";
    	String metaEndTag = "<META ";
    	String metaCloseTag = "/HEAD>";
    	String strToReplace = "";    	
    	int begIndx = UCData.indexOf(metaBegTag);
    	int startIndx = UCData.indexOf(metaEndTag);
    	int endIndx = UCData.indexOf(metaCloseTag);    	
    	if(startIndx != -1 && startIndx >= begIndx && startIndx <= endIndx)
    	{    		
    		int endIndx1 = UCData.indexOf(">",startIndx);    		
    		data = data.substring(0,startIndx)+data.substring(endIndx1+1);    		
    	}
    	return data;
    }
  /**
   * Removes each listed element, from its opening tag through its closing tag, until no opening
   * tag of that name remains. Each opening tag needs a closing tag after it. For example,
   * 'x<EVNT_CNT>5</EVNT_CNT>y' becomes 'xy'.
   */
  public String modifyMPSData(String data)
   {
  	
  	String[] tag =  {"EVNT_CNT","PAPER_JAMS","COVER_OPEN","PAPER_LOAD","PAPER_LOAD","PAPER_CHANGE","SUPPLY_EVENTS","SCAN_PAPER_JAMS","COVG_LIFETIME",
  	"DBG_SUPPLY_INST_DATE","LAST_DETECTED_DATE","CART_COVG","CART_REFILLED"};			
	for(int k=0;k<tag.length;k++)
	{
		while(data.indexOf("<"+tag[k]+">") !=-1)
		{
		int startIndx = data.indexOf("<"+tag[k]+">") + 1;
		int endIndx = data.indexOf("</"+tag[k]+">");
		StringBuffer b=new StringBuffer();
		// The +3 covers the '<', '/' and '>' of the closing tag. In 'x<EVNT_CNT>5</EVNT_CNT>y',
		// startIndx is 2 and endIndx is 12, so the cut spans from 1 to 23.
		String strToReplace = data.substring(startIndx-1,endIndx+tag[k].length()+3);
		// replace drops every identical copy at once. The while loop catches elements of the same
		// name that have different content.
		b.append(data.replace(strToReplace,""));
		data=b.toString();
		}
		
	}
	return data; 
   }
  	/**
  	 * Handled only when the superclass accepts the event. Id 0 carries the selected devices as a
  	 * string, and a reset button, when one has been set, is enabled only for a non-empty selection.
  	 */
  	public boolean eventOccurred(Object source, Object data, int id)
	{
		if (super.eventOccurred(source,data,id))
		{
			if (id == MVEventListener.EVENT_SELECTION)
			{
				_selectedDevices = data.toString();
				if(_resetButton != null && data.toString().length() > 0)
				{
					_resetButton.setEnabled(true);
				}
				else if(_resetButton != null)
				{
					_resetButton.setEnabled(false);
				}
			}
			return true;
		}
		return false;
	}
  	
  	/**
  	 * Shows one save dialog for the given reports. Existing files are overwritten only after a Yes
  	 * in a confirm dialog, and an empty vector shows no dialog.
  	 */
  	private void downloadFileToDisk(Vector reportVector)
  	{
  	    
  	  final String compFileExtension = "";
	  JFileChooser fc = new JFileChooser();
	  String fileToLoad = null;	  
	  fc.setDialogTitle(_labels.getString("Persist"));
	  fc.setApproveButtonText(_labels.getString("Save"));
	  fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	  
	  // The filter and its description follow the Settings prefix: MPSPage and EventLog list .xml,
	  // MenusPage, ConfigurationPage and DiagnosticsPage list .html, and others list both.
	  // Directories are always accepted so the user can navigate.
	  fc.setFileFilter(new FileFilter()
	      {
				String settings = (String)_params.get("Settings");
		        public boolean accept(File f) 
		        { 
		          if(f.isDirectory())
		          {
		            return true;
		          }
		          else if(settings.startsWith("MPSPage") || settings.startsWith("EventLog"))
		          {
		              return (f.getName().toLowerCase().endsWith(".xml"));
		          }
		          else if(settings.startsWith("MenusPage") || settings.startsWith("ConfigurationPage") || settings.startsWith("DiagnosticsPage"))
		          {
		              return (f.getName().toLowerCase().endsWith(".html"));
		          }
		          else	        	 
		              return (f.getName().toLowerCase().endsWith(".xml") || f.getName().toLowerCase().endsWith(".html"));
		        }

		        public String getDescription() 
		        { 
					  		if(settings.startsWith("MPSPage") || settings.startsWith("EventLog"))
			          {
							  return "*.xml";
			          }
			          else if(settings.startsWith("MenusPage") || settings.startsWith("ConfigurationPage") || settings.startsWith("DiagnosticsPage"))
			          {
							  return "*.html";
			          }
			          else
							  return "*.xml or *.html";      
		        }
	      });

	      fileToLoad = "" + compFileExtension;
	      
		  if( reportVector.size() > 1)
		  {			
			  fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			  // Preselects the current directory, so approving without a pick saves the reports
			  // there.
			  fc.setSelectedFile(new File(fc.getCurrentDirectory().getPath()));
			  int returnVal = fc.showDialog(this,_labels.getString("Save"));
			  if(returnVal == JFileChooser.APPROVE_OPTION)
			  {
				  String dirFile ="";
				  for(int i = 0;i<reportVector.size();i++)
				  {
				  	  Element elem = (Element)reportVector.elementAt(i);
				  	  // A chosen directory is used as it is. A chosen file contributes only its
				  	  // parent path, so picking /out/x.xml saves each report as /out/ followed by
				  	  // its own filename.
				  	  if((fc.getSelectedFile()).isDirectory())
				  	  {
				  	  	dirFile = fc.getSelectedFile().getAbsolutePath();
				  	  }
				  	  else
				  	  {
				  	  	int endIndx = (fc.getSelectedFile().getAbsolutePath()).lastIndexOf(File.separator);
				  	  	dirFile = (fc.getSelectedFile().getAbsolutePath()).substring(0,endIndx);
				  	  } 
					  String fileName = dirFile + File.separator + getFileName(elem);
					  // Skips any report whose filename resolves outside the directory, such as
					  // '../a.xml'. An empty filename resolves to the directory itself and is
					  // skipped too, which drops failed fetches.
					  if (!isInsideDirectory(dirFile, fileName))
					  {
						  continue;
					  }
					  boolean exists = (new File(fileName)).exists();
					  if (exists) 
					  {
						String message = _labels.getString("FileExistanceWarning");
						String title = _labels.getString("Warning");
						int reply = JOptionPane.showConfirmDialog(this,message,title,JOptionPane.YES_NO_OPTION);
						if (reply == JOptionPane.YES_OPTION) 
						{
							writeToDisk(fileName,getData(elem));
						} 	
					  }
					  else	
					  {
						  writeToDisk(fileName,getData(elem));
					  }
				  } 		
			  }
		  }
		  else if( reportVector.size() == 1)
		  {
		  	    Element elem = (Element)reportVector.elementAt(0);
				fc.setSelectedFile(new File(getFileName(elem)));  
			  int returnVal = fc.showDialog(this,_labels.getString("Save"));
			  if(returnVal == JFileChooser.APPROVE_OPTION)
			  {
				 String fileExtension = "";
				 String settings = (String)_params.get("Settings");
				 
				 String fileName = fc.getSelectedFile().getAbsolutePath();
				 
				 // An extension is added only when the whole path has no dot. Under EventLog,
				 // /out/report becomes /out/report.xml. A dot in any directory name also counts,
				 // and other prefixes add nothing.
				 if (fileName.lastIndexOf(".") == -1) {
						if(settings.startsWith("MPSPage") || settings.startsWith("EventLog"))
						{
							fileExtension = ".xml";
						}
						if(settings.startsWith("MenusPage") || settings.startsWith("ConfigurationPage") || settings.startsWith("DiagnosticsPage"))
						{
							fileExtension = ".html";
						  }
					  fileName = fileName + fileExtension;
				 }
				  Element elem1 = (Element)reportVector.elementAt(0);
				
				  boolean exists = (new File(fileName)).exists();
				  if (exists) 
				  {
					String message = _labels.getString("FileExistanceWarning");
					String title = _labels.getString("Warning");
					int reply = JOptionPane.showConfirmDialog(this,message,title,JOptionPane.YES_NO_OPTION);
					if (reply == JOptionPane.YES_OPTION) 
					{
						writeToDisk(fileName,getData(elem1));
					} 	
				  }
				  else	
				  {
					  writeToDisk(fileName,getData(elem1));
				  }
						
			  }	
		  }
  	}
  	
  	/**
  	 * Compares canonical paths, so '..' segments are resolved before the prefix test. The trailing
  	 * separator keeps /out from matching /outside/a. An IOException counts as outside.
  	 */
  	private boolean isInsideDirectory(String dir, String fileName)
  	{
		try
		{
			String base = new File(dir).getCanonicalPath();
			String target = new File(fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
  	}
  	
  	/**
  	 * FileWriter uses the platform default charset and replaces any existing file. A write failure
  	 * is only printed, and the caller gets no signal.
  	 */
  	private void writeToDisk(String fileName,String data)
  	{
		try 
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			out.write(data);
			out.close();
		}
	  	catch (IOException e) 
	  	{
			  e.printStackTrace();
	  	} 
  	}
  	
  	/**
  	 * Returns the report's 'data' text, or an empty string when it is absent. Only MPSPage data is
  	 * stripped before saving. The HTML cleanup done for display is not applied to saved files.
  	 */
  	private String getData(Element reportEle)
  	{
  		String data = "";
	  	if(reportEle.hasChild("data"))
	  	{
		  	data = reportEle.getChild("data").stringValue();
		  	if(((String)_params.get("Settings")).startsWith("MPSPage"))
			{
		  		data = modifyMPSData(data);
			}  		
	  	}	
	  	return data;
  	}
  	
  	/**
  	 * Returns an empty string when the report has no 'filename' child, as after a failed fetch.
  	 */
  	private String getFileName(Element reportEle)
  	{
  		String fileName = "";
	  	if(reportEle.hasChild("filename"))
	  	{
		  	fileName = reportEle.getChild("filename").stringValue();		  
	  	}	
	  	return fileName;
  	}
}
