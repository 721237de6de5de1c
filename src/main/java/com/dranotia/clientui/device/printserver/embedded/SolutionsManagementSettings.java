/*
 * Builds a Swing panel that lists the embedded solutions on one or more target devices and lets
 * the user install, uninstall, start, stop, configure, license, import, export and fetch
 * descriptors for them. The target string is split on ';' into _targetList, which nearly every
 * remote call receives. MiddlePanel fills a table from leap and embeddedSolutions calls and maps
 * each row index to an "id&&version" key. A selection rebuilds _selectedSolns and redraws the top
 * and bottom button panels, whose buttons call the action methods. Most remote work is wrapped in
 * Runnables given to _conduit.post, which report busy, status and error events through
 * eventOccurred, and many finish with refresh, which rebuilds the whole GUI.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;
import com.dranotia.util.MVPTable;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * The inner panels, the posted Runnables and the dialog helpers all share state through the fields
 * below, chiefly _targetList, _selectedSolns, _frameworkVersion and the upload flags.
 */
public class SolutionsManagementSettings extends AbstractEmbeddedSolutions {

	private static final long serialVersionUID = 1608363791767589484L;
	/**
	 * BottomPanel shows this label whenever the selection does not contain exactly one solution.
	 */
	private JLabel _labelNoActionsAvailable = new JLabel(_labels.getString("NoActionsAvailable"));
	/**
	 * The two limits feed the table's preferred viewport height in paintTable, which takes 200
	 * when the table's maximum height exceeds 100 and 100 otherwise.
	 */
	static int MINIMUM_TABLEHEIGHT = 100;
	static int MAXIMUM_TABLEHEIGHT = 200;
	private MVPLabel _labelNotConfigurable = new MVPLabel("NotConfigurableLeap");
	/**
	 * Holds the most recent "getApplications" answer from MiddlePanel and is overwritten for each
	 * device in turn; showVendorInfo and prepareAppInfoLocalSpecific read it later.
	 */
	private Element _appInfo;
	/**
	 * Fetched lazily from a device the first time it is needed and then reused; it decides the
	 * column layout, the vendor information source and which buttons BottomPanel shows.
	 */
	private Element _frameworkVersion;
	private Element _licInfo;
	protected MVPButton _import;
	protected MVPButton _export;
	protected MVPButton _fetchDescriptors;
	protected MVPButton _manageDescriptors;
	protected MVPButton _conf;
	protected MVPButton _upLic;
	protected MVPButton _vendorInfoButton;
	protected MVPCheckBox _checkBox;
	protected MVPCheckBox _removeCheckBox;

	private MVPButton _str;
	private MVPButton _stp;
	private MVPButton _uninst;
	private MVPButton _inst;
	private MVPDialog _dialogConf;
	private MVPDialog _dialogInfo;
	private MVPDialog _dialogManageSolutions;
	private MVPDialog _dialogUpdate;
	protected Object _sync = new Object();
	/**
	 * Set by both upload methods before posting; the posted Runnable and gfdToPrinter read this
	 * field, not the parameter, to build the remote path "location/fileName".
	 */
	private String FILE_LOCATION = "";
	/**
	 * Device identifiers parsed from _target; it is passed whole to the leap calls and walked
	 * device by device to report per-device results.
	 */
	private ListElem _targetList;
	/**
	 * Set by install and cleared in leapGfd; after an upload finishes it decides whether the file
	 * is pushed to the devices.
	 */
	private boolean _flgLeap;
	/**
	 * Set by updateLicense and cleared by upLic; after an upload finishes it decides whether a
	 * license install follows.
	 */
	private boolean _flgUpdate;
	private boolean _flgImport;
	private boolean _flgExport;
	// UI components
	TopButtonPanel topPanel;
	MiddlePanel newContentPane;
	BottomPanel bpanel;
	/**
	 * One "id&&version" string per selected table row, replaced by a new list on every final
	 * selection change.
	 */
	private ListElem _selectedSolns = new ListElem();
	/**
	 * Maps a solution id to its state with the first letter in upper case, for example "running"
	 * stored as "Running"; TopButtonPanel compares it ignoring case.
	 */
	private Element applicationStatus = new MapElem();
	private static final String PREFERRED_FLASH_EXTENSION = ".fls";
	static final String LEAP_SOLUTIONS = ".xml";
	static final String SOLUTION_ERROR_STATE = "ERROR"; 
	/**
	 * Set by the table selection listener when the first and last selected rows differ, and reset
	 * at the end of TopButtonPanel.drawPanel.
	 */
	private boolean multipleSolutionSelected = false;
	private ControlFactory _factory;
	/**
	 * Language and country of the running JVM; they are sent with getApplications and pick the
	 * label language in prepareAppInfoLocalSpecific.
	 */
	private String _sysLang = System.getProperty("user.language");
	private String _sysContry = System.getProperty("user.country");
	
	public SolutionsManagementSettings(OutputConduit c, Hashtable target){
		super (c, target);
	}

	public void initialize(){
		// _targetList must exist before buildGUI, because MiddlePanel and BottomPanel read it in
		// their constructors.
		super.initialize();
		_factory = new ControlFactory();
		_targetList = new ListElem();
		createTargetList(_target);
		buildGUI();
		// Registers this panel with the conduit's cursor manager; shutDown removes it again, so
		// the two calls stay paired.
		CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
		revalidate();
		repaint();
	}

	protected void buildGUI() {	
		// Removing all children first lets a later call replace the old panels instead of stacking
		// new ones beside them.
		removeAll();
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		// TOP PANEL
		topPanel = new TopButtonPanel();
		// Drawing the top and bottom panels with an empty list starts them in the no-selection
		// state: only Install enabled on top and the no-actions label below.
		topPanel.drawPanel(new ListElem());
		topPanel.setPreferredSize(new Dimension(450,70));
		add(topPanel, BorderLayout.NORTH);
		// MIDDLE PANEL
		newContentPane = new MiddlePanel();
		add(newContentPane, BorderLayout.CENTER);
		// BOTTOM PANEL
		bpanel = new BottomPanel();
		bpanel.drawPanel(new ListElem());
		bpanel.setPreferredSize(new Dimension(400,100));
		add(bpanel, BorderLayout.SOUTH);
		revalidate();
		repaint();
	}

	public void refresh(){
		// initialize builds _targetList again from _target, so after refresh the list holds each
		// device once.
		super.refresh();
		_targetList = new ListElem();
		createTargetList(_target);
		initialize();
	}

	public void shutDown(){
		CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
		super.shutDown();
	}

	/** Uploads the file in chunks to the given location on the FileStore server **/
	public void sendFileToServer(final String filename, final File file, String location) throws MethodException{
		// Upload protocol: startPutTransaction returns a transactionId and a transferSize, the
		// file is read in transferSize pieces, and each piece is sent with putNext under that id.
		// The work runs inside the Runnable passed to _conduit.post rather than in this method.
		FILE_LOCATION = location;
		_conduit.post( new Runnable(){
			public void run(){
				FileInputStream in = null;

				try {
					in = new FileInputStream (file);
					MapElem params = new MapElem();
					params.addChild("fileName", new StringElem(FILE_LOCATION + "/" + filename));
					Element transData = _conduit.callMethod("fileStore", "startPutTransaction", new ListElem().add(params));    
					Element transId = transData.getChild("transactionId");
					// Example: a 2500-byte file with a transfer size of 1024 gives loop steps at
					// 0, 1024 and 2048, sending 1024, 1024 and 452 bytes.
					int trunk = transData.getChild("transferSize").intValue();
					long flen = file.length();
					for (long i = 0; i < flen; i+=trunk)
					{    	
						// Math.min sizes the last piece to the bytes that remain, so no padding is
						// sent after the end of the file.
						byte[] data = new byte[Math.min(trunk, (int)(flen - i))];
						in.read(data);
						MapElem next = new MapElem();
						next.addChild("transactionId", transId);
						next.addChild("data", new ObjectElem(data));

						_conduit.callMethod("fileStore", "putNext", new ListElem().add(next));    
					}
				} catch (IOException ie) {
					System.out.println(ie.getMessage());

				} catch (MethodException fe) {
					System.out.println(fe.getMessage());

				}finally{
					if(in != null){
						try{
							in.close();
							in = null;
						}catch(IOException e){
							System.out.println(e.getMessage());
						}
					}       	
				}

				// These follow-ups sit after the try block, so they run even when the upload threw
				// and was only logged.
				if (_flgLeap) leapGfd(filename, file);
				if (_flgUpdate) upLic(filename);
			}
		});
	}

	/** Uploads the license file in chunks to the given location on the FileStore server **/
	public void sendLicFileToServer(final String filename, final File file, String location, String solutionID) throws MethodException{
		// Same chunked upload as sendFileToServer; the difference is the license step, which
		// passes solutionID to the two-argument upLic.
		FILE_LOCATION = location;
		_conduit.post( new Runnable(){
			public void run(){
				FileInputStream in = null;

				try {
					in = new FileInputStream (file);
					MapElem params = new MapElem();
					params.addChild("fileName", new StringElem(FILE_LOCATION + "/" + filename));
					Element transData = _conduit.callMethod("fileStore", "startPutTransaction", new ListElem().add(params));    
					Element transId = transData.getChild("transactionId");
					int trunk = transData.getChild("transferSize").intValue();
					long flen = file.length();
					for (long i = 0; i < flen; i+=trunk)
					{    	
						byte[] data = new byte[Math.min(trunk, (int)(flen - i))];
						in.read(data);
						MapElem next = new MapElem();
						next.addChild("transactionId", transId);
						next.addChild("data", new ObjectElem(data));

						_conduit.callMethod("fileStore", "putNext", new ListElem().add(next));    
					}
				} catch (IOException ie) {
					System.out.println(ie.getMessage());

				} catch (MethodException fe) {
					System.out.println(fe.getMessage());

				}finally{
					if(in != null){
						try{
							in.close();
							in = null;
						}catch(IOException e){
							System.out.println(e.getMessage());
						}
					}       	
				}

				if (_flgLeap) leapGfd(filename, file);
				if (_flgUpdate) upLic(filename, solutionID);
			}
		});
	}

	/** Get solution to printer **/
	public void gfdToPrinter(File file, String fileName) throws MethodException{
		// Builds a nested request: printerSelection holds typeName "deviceIdList" and typeData
		// with one file entry (location "Default", method "FTP", name FILE_LOCATION/fileName) plus
		// the device list. A unique taskId is fetched first, and a MethodException from that fetch
		// is thrown to the caller.
		MapElem hptmap = new MapElem();
		hptmap.add("location", new StringElem("Default"));
		hptmap.add("method", new StringElem("FTP"));
		hptmap.add("name", new StringElem(FILE_LOCATION +  "/" + fileName));

		ListElem dataList = new ListElem();
		dataList.add(hptmap);

		MapElem map = new MapElem();
		map.add("files", dataList);
		map.add("devices", _targetList);

		MapElem first = new MapElem();
		first.add("typeData", map);
		first.add("typeName", new StringElem("deviceIdList"));

		// This call is outside the try below, so its MethodException propagates to leapGfd, which
		// reports an install error.
		Element taskId = _conduit.callMethod("fileDownloadService", "GetUniqueId", new ListElem());

		// Create service call parameter.
		MapElem sCall = new MapElem();
		sCall.add("printerSelection", first);
		sCall.add("taskId", taskId);

		Element result = null;
		try{
			// The rule receives ["FileDownload", "Control", ["Run", sCall]]; a missing "state"
			// child in the answer surfaces as NoSuchElementException.
			result = _conduit.callRule("CallService", new ListElem().add("FileDownload").add("Control").add(new ListElem().add("Run").add(sCall)));    
			// The returned state string is used directly as a label key for the status message.
			String s = result.getChild("state").stringValue();
			eventOccurred(this, _labels.getString(s) + ":" + _labels.getString("LEAPInstallation"), MVEventListener.EVENT_STATUSMESSAGE);
			eventOccurred(this, _labels.getString("CompletedInstallingLEAPApplication"), MVEventListener.EVENT_STATUSMESSAGE);
		}
		catch(NoSuchElementException e){
			eventOccurred(this, _labels.getString("ErrorInstallingLEAPApplication"), MVEventListener.EVENT_ERRORMESSAGE);
		}
		catch(RuleException e){
			eventOccurred(this, _labels.getString("ErrorInstallingLEAPApplication"), MVEventListener.EVENT_ERRORMESSAGE);
		}
		catch(Exception ex){
			System.out.println(ex.getMessage());
		}
	}            

	/**
	 * Pushes the uploaded file to the devices only when getAppFileNames returns at least one entry
	 * (hasChild(0)); the flag is cleared on every path.
	 */
	private void leapGfd(final String fileName, final File file){
		try {
			Element apps = _conduit.callMethod("leap", "getAppFileNames");
			if ( apps.hasChild(0) ){
				gfdToPrinter(file, fileName);
			} 
		} catch (MethodException me) {
			eventOccurred (this, _labels.getString("ErrorInstallingLEAPApplication"), MVEventListener.EVENT_ERRORMESSAGE); 
		}
		_flgLeap = false;
	}


	/**
	 * Installs a license only when the uploaded file name appears in getLicenseFileNames. The
	 * request is [targets, ["ldas", "License" + separator + filename]], and each device's success
	 * is the boolean at data[0] of its entry in the result.
	 */
	private void upLic(final String filename){
		_conduit.post( new Runnable(){
			public void run(){
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				boolean flg = false;
				try { 
					ListElem lics = (ListElem)_conduit.callMethod("leap", "getLicenseFileNames");
					for(int i=0; i < lics.getNumChildren(); i++){
						// The match is exact and case sensitive; when no name matches, nothing is
						// installed and no result message is sent.
						if(lics.getChild(i).stringValue().equals(filename)) {
							flg = true;
							break;
						}
					}

					if ( flg ){
						ListElem e = new ListElem();
						e.add(new StringElem("ldas"));
						e.add(new StringElem("License" + File.separator + filename));
						Element result = _conduit.callMethod("leap", "installLicense", 
								new ListElem().add(_targetList).add(e));

						Enumeration myDevices = _targetList.getChildren();
						while (myDevices.hasMoreElements()){
							String currDevice = ((Element)myDevices.nextElement()).stringValue();
							// Each device id is turned into a display name with a separate getName
							// call so the status line reads "message:name".
							String deviceName = _conduit.callMethod(currDevice, "getName", new ListElem()).stringValue();
							boolean flag = result.getChild(currDevice).getChild("data").getChild(0).booleanValue();
							eventOccurred(this, (flag == true)?VisualProxy._labels.getString("SuccessInstallLicense") + ":" + deviceName:
								VisualProxy._labels.getString("FailureInstallLicense") + ":" + deviceName, MVEventListener.EVENT_STATUSMESSAGE);
						}
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						eventOccurred(this, VisualProxy._labels.getString("CompletedInstallingLicense"), MVEventListener.EVENT_STATUSMESSAGE); 
					}
				} catch (MethodException e){
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, VisualProxy._labels.getString("FailureInstallLicense"), MVEventListener.EVENT_ERRORMESSAGE); 
				}
			}
		});
		// The flag is cleared when the Runnable is posted, not when the license install finishes.
		_flgUpdate = false;
	}


	/**
	 * Same flow as the one-argument upLic, but the solution id replaces the fixed "ldas" and
	 * success is judged from a state string instead of a boolean.
	 */
	private void upLic(final String filename, final String solutionID){
		_conduit.post( new Runnable(){
			public void run(){
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				boolean flg = false;
				try { 
					ListElem lics = (ListElem)_conduit.callMethod("leap", "getLicenseFileNames");
					for(int i=0; i < lics.getNumChildren(); i++){
						if(lics.getChild(i).stringValue().equals(filename)) {
							flg = true;
							break;
						}
					}

					if ( flg ){
						ListElem e = new ListElem();
						e.add(solutionID);
						e.add(new StringElem("License" + File.separator + filename));
						Element result = _conduit.callMethod("leap", "installLicense", new ListElem().add(_targetList).add(e));

						Enumeration myDevices = _targetList.getChildren();
						while (myDevices.hasMoreElements()){
							String currDevice = ((Element)myDevices.nextElement()).stringValue();
							String deviceName = _conduit.callMethod(currDevice, "getName", new ListElem()).stringValue();
							// any state other than "Unlicensed" counts as success
							boolean flag = false;
							try {
								// A missing device entry, "data" map or "state" child lands in the
								// catch below and counts as a failure for that device.
								flag = (result.getChild(currDevice).getChild("data").getChild("state").stringValue().equals("Unlicensed"))?false:true;
							}
							catch(Exception ex){
								flag = false;
							}
							eventOccurred(this, (flag == true)?VisualProxy._labels.getString("SuccessInstallLicense") + ":" + deviceName:
								VisualProxy._labels.getString("FailureInstallLicense") + ":" + deviceName, MVEventListener.EVENT_STATUSMESSAGE);
						}
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						eventOccurred(this, VisualProxy._labels.getString("CompletedInstallingLicense"), MVEventListener.EVENT_STATUSMESSAGE); 
					}
				} catch (MethodException e){
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, VisualProxy._labels.getString("FailureInstallLicense"), MVEventListener.EVENT_ERRORMESSAGE); 
				}
			}
		});
		_flgUpdate = false;
	}

	private void configure(){
		// The button is disabled before the modal dialog opens; a later redraw of the bottom panel
		// creates a new enabled button.
		_conf.setEnabled(false);
		_dialogConf = new ConfigureEmbeddedSolutions(_conduit, this, new Dimension(500,250), _selectedSolns, _factory);
		_dialogConf.setModal(true);
		_dialogConf.setResizable(true);
		_dialogConf.show();
	}

	private void updateLicense(){        
		_upLic.setEnabled(false);
		// The flag is set before the dialog opens, so an upload started from the dialog finishes
		// with the license install in upLic.
		_flgUpdate = true;
		_dialogUpdate = new UpdateDialog(_conduit, this, new Dimension(400,250), _selectedSolns);
		_dialogUpdate.setModal(true);
		_dialogUpdate.setResizable(false);
		_dialogUpdate.show();
	}

	/**
	 * Shows the vendor information of the given solution; on ESF 2.0 and above the
	 * information is built from the localized solution labels.
	 */
	private void showVendorInfo(String solutionId){
		// The button stays disabled after the dialog closes until the bottom panel is redrawn.
		_vendorInfoButton.setEnabled(false);
		Element ee = null;
		// On framework 2 or above the dialog gets a localized copy of the entry for this solution;
		// otherwise it gets the whole getApplications answer.
		if((_frameworkVersion != null) && (ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion))){
			ee = prepareAppInfoLocalSpecific(solutionId);
		}
		else{
			ee = _appInfo;//old functionality
		}
		_dialogInfo = new VendorInformationDialog(_conduit, this, new Dimension(500,250), _selectedSolns, ee, _frameworkVersion);
		_dialogInfo.setModal(true);
		_dialogInfo.setResizable(true);
		_dialogInfo.show();
	}	

	/**
	 * Returns a map shaped like _appInfo, {"data": [entry]}, holding only the entry whose id
	 * matches solutionId, with its text fields replaced by localized labels. Each label is looked
	 * up in the chosen language, then in English; vendor fields fall back to the raw key, so an
	 * unresolved "vendorName" key is shown as the key text itself.
	 */
	private Element prepareAppInfoLocalSpecific(String solutionId){
		String vName = "";
		String vEmail = "";
		String vPhone = "";
		String vSupport = "";
		String vWebSite = "";
		String copyRight = "";
		String appDescription = "";
		String appName = "";
		String version = "";
		String versionInfo = "";
		String url = "";
		MapElem uiLabels = null;
		MapElem uiLabelsEnglish = null;
		try{
			// Any failure here leaves both label maps null; the lookups below then fail on the
			// first matching solution.
			Element labelsMap = _conduit.callMethod("embeddedSolutions", "getSolutionLabels", new ListElem().add(new StringElem(solutionId)));
			labelsMap = labelsMap.getChild("labels");
			// The JVM language is used when the labels contain it; otherwise English is used, for
			// example "de" missing falls back to "en".
			uiLabels = (MapElem)(labelsMap.hasChild(_sysLang)?labelsMap.getChild(_sysLang):labelsMap.getChild("en"));
			uiLabelsEnglish = (MapElem)labelsMap.getChild("en");
		}
		catch(Exception e){
			System.out.println("Exception during label Map construction...");
		}
		// The map is built with an empty "data" list; when _appInfo has data, the built entry is
		// inserted at index 0 even if no id matched and it stayed empty.
		Element errormap = new MapElem();
		errormap.addChild(new ListElem(), "data");

		MapElem ee = new MapElem();
		if(_appInfo != null && _appInfo.hasChild("data")){
			ElementIterator iIt = _appInfo.getChild("data").iterator();
			while(iIt.hasNext()){
				Element chEle = iIt.next();
				// Ids are compared ignoring case, so "LDAS" in the data matches a selected "ldas".
				if(chEle.getChild("id").stringValue().equalsIgnoreCase(solutionId)){
					ee.addChild("id", chEle.getChild("id"));
					ee.addChild("state", chEle.getChild("state"));

					if(uiLabels.hasChild("application.description"))
						appDescription = uiLabels.getChild("application.description").stringValue();
					else if(uiLabelsEnglish.hasChild("application.description"))
						appDescription = uiLabelsEnglish.getChild("application.description").stringValue();
					else
						appDescription = "";
					// Label text arrives with the entity &quot; in place of the quote character,
					// so it is turned back into a literal quote before display.
					if(appDescription.contains("&quot;"))
						appDescription = appDescription.replace("&quot;", "\"");
					ee.addChild("description", new StringElem(appDescription));

					if(uiLabels.hasChild("application.name"))
						appName = uiLabels.getChild("application.name").stringValue();
					else if(uiLabelsEnglish.hasChild("application.name"))
						appName = uiLabelsEnglish.getChild("application.name").stringValue();
					else
						appName = "";
					if(appName.contains("&quot;"))
						appName = appName.replace("&quot;", "\"");
					ee.addChild("name", new StringElem(appName));
					
					// The vendor children in the application data hold label keys, not display
					// text; the key itself is shown when neither language has it.
					String vEmailKey = chEle.getChild("vendorEmail").stringValue();
					if(vEmailKey != null){
						if(uiLabels.hasChild(vEmailKey))
							vEmail = uiLabels.getChild(vEmailKey).stringValue();
						else if(uiLabelsEnglish.hasChild(vEmailKey))
							vEmail = uiLabelsEnglish.getChild(vEmailKey).stringValue();
						else
							vEmail = vEmailKey;
					}
					if(vEmail.contains("&quot;"))
						vEmail = vEmail.replace("&quot;", "\"");
					ee.addChild("vendorEmail", new StringElem(vEmail));

					String vNameKey = chEle.getChild("vendorName").stringValue();
					if(vNameKey != null){
						if(uiLabels.hasChild(vNameKey))
							vName = uiLabels.getChild(vNameKey).stringValue();
						else if(uiLabelsEnglish.hasChild(vNameKey))
							vName = uiLabelsEnglish.getChild(vNameKey).stringValue();
						else
							vName = vNameKey;
					}
					if(vName.contains("&quot;"))
						vName = vName.replace("&quot;", "\"");
					ee.addChild("vendorName", new StringElem(vName));

					String vPhoneKey = chEle.getChild("vendorPhone").stringValue();
					if(vPhoneKey != null){
						if(uiLabels.hasChild(vPhoneKey))
							vPhone = uiLabels.getChild(vPhoneKey).stringValue();
						else if(uiLabelsEnglish.hasChild(vPhoneKey))
							vPhone = uiLabelsEnglish.getChild(vPhoneKey).stringValue();
						else
							vPhone = vPhoneKey;
					}
					if(vPhone.contains("&quot;"))
						vPhone = vPhone.replace("&quot;", "\"");
					ee.addChild("vendorPhone", new StringElem(vPhone));

					String vSupportKey = chEle.getChild("vendorSupport").stringValue();
					if(vSupportKey != null){
						if(uiLabels.hasChild(vSupportKey))
							vSupport = uiLabels.getChild(vSupportKey).stringValue();
						else if(uiLabelsEnglish.hasChild(vSupportKey))
							vSupport = uiLabelsEnglish.getChild(vSupportKey).stringValue();
						else
							vSupport = vSupportKey;
					}
					if(vSupport.contains("&quot;"))
						vSupport = vSupport.replace("&quot;", "\"");
					ee.addChild("vendorSupport", new StringElem(vSupport));

					String vWebSiteKey = chEle.getChild("vendorWebsite").stringValue();
					if(vWebSiteKey != null){
						if(uiLabels.hasChild(vWebSiteKey))
							vWebSite = uiLabels.getChild(vWebSiteKey).stringValue();
						else if(uiLabelsEnglish.hasChild(vWebSiteKey))
							vWebSite = uiLabelsEnglish.getChild(vWebSiteKey).stringValue();
						else
							vWebSite = vWebSiteKey;
					}
					if(vWebSite.contains("&quot;"))
						vWebSite = vWebSite.replace("&quot;", "\"");
					ee.addChild("vendorWebsite", new StringElem(vWebSite));
					
					// Version fields are copied from the application data unchanged, without label
					// lookup.
					ee.addChild("version", chEle.getChild("version"));
					ee.addChild("versionInfo", chEle.getChild("versionInfo"));
				}
			}
			errormap.getChild("data").addChild(0, ee);
		}
		return errormap;
	}	

	/** Installs a solution file chosen by the user **/
	private void install(){
		// Setting _flgLeap first makes the upload started below push the file to the devices once
		// it finishes. The chooser opens in the saved SolutionDirectory, or the user's home when
		// that setting cannot be read, and lists only directories and .fls files.
		_flgLeap = true;
		File gb = null; 
		String currentDir;
		JFileChooser fc = new JFileChooser();
		try {
			currentDir = _conduit.getData("LocalSettings.SolutionDirectory").stringValue();
		} catch (GetDataException e) {
			currentDir = System.getProperty("user.home"); 
		}

		fc.setCurrentDirectory(new File(currentDir));
		fc.setDialogTitle(_labels.getString("OpenSolutionFile"));
		fc.setApproveButtonText(_labels.getString("Add"));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.addChoosableFileFilter(new javax.swing.filechooser.FileFilter(){
			public boolean accept(File f){
				return f.isDirectory() || f.getName().toLowerCase().endsWith(PREFERRED_FLASH_EXTENSION);
			}

			public String getDescription(){
				return _labels.getString("SolutionFiles");
			}
		});

		if(fc.showDialog(this, _labels.getString("Add")) == JFileChooser.APPROVE_OPTION){
			String pathname = fc.getCurrentDirectory().getPath();
			gb = fc.getSelectedFile();
			File file = fc.getSelectedFile();
			//Save currentDir to apply initial value.
			Hashtable hash = new Hashtable(1);
			// The chosen file's folder is saved as the new SolutionDirectory so the next chooser
			// opens there.
			hash.put("LocalSettings.SolutionDirectory", new StringElem(file.getParent()));
			_conduit.setData(hash, new SetDataAdapter());
			String strFileName = "";
			try {
				// only the first block is checked for the LES marker
				StringBuffer contents = new StringBuffer(1000);
				BufferedReader reader = new BufferedReader(new FileReader(gb));
				char[] buff = new char[1024];
				int numRead = 0;
				String strContens = "";
				if( (numRead = reader.read(buff)) != -1){
					contents.append(String.valueOf(buff, 0, numRead));
				}
				reader.close();
				strContens = contents.toString();
				// A file whose first block carries this marker string is uploaded to
				// "eSFSolutions" at once; any other file first goes through the confirmation
				// dialog below.
				if (strContens.contains("@PJL COMMENT NETFLASH ID=\"LES\"")){
					String StrFileName = "";
					StrFileName = fc.getSelectedFile().getName();
					try{
						/**
						 * install leap solution on all the devices.
						 */
						eventOccurred(this, _labels.getString("InstallingLEAPApplication"), MVEventListener.EVENT_STATUSMESSAGE);
						// sendFileToServer only posts the upload, so the completion message that
						// follows is sent once the call returns.
						sendFileToServer(StrFileName, gb, "eSFSolutions");					
						eventOccurred(this, _labels.getString("CompletedInstallingLEAPApplication"), MVEventListener.EVENT_STATUSMESSAGE);
						refresh();
					}
					catch(MethodException ex){
						eventOccurred(this, _labels.getString("ErrorInstallingLEAPApplication"), MVEventListener.EVENT_ERRORMESSAGE);
					}			
				}
				else {
					// The option dialog is parented to the top-level window only when it is a
					// Frame; otherwise it gets null.
					Frame frame = getTopLevelAncestor() instanceof Frame ? (Frame)getTopLevelAncestor() : null;
					MVPRadioButtonGroup solutionGroup = new MVPRadioButtonGroup();
					MVPRadioButton otherLocation = new MVPRadioButton("SelectAnotherFile");
					solutionGroup.add(otherLocation);
					MVPRadioButton correctLocation = new MVPRadioButton("SureSolutionFile");
					solutionGroup.add(correctLocation);
					MVPRadioButton cancel = new MVPRadioButton("CancelSolutionFile");
					solutionGroup.add(cancel);
					JLabel fetchLabel = new JLabel(_labels.getString("InstallConfirmationText"));
					JPanel optiong1 = new JPanel(new GridBagLayout());
					GridBagConstraints c = new GridBagConstraints();
					c.gridx = 0; 
					c.gridy = 0;
					c.anchor = GridBagConstraints.NORTHWEST;
					c.weightx = 1.0;
					optiong1.add(fetchLabel, c);
					optiong1.add(Box.createHorizontalStrut(25));
					optiong1.add (Box.createHorizontalStrut(25));
					c.gridx = 0; 
					c.gridy = 1;
					c.anchor = GridBagConstraints.NORTHWEST;
					optiong1.add(otherLocation, c);
					JPanel option1 = new JPanel(new GridBagLayout());
					GridBagConstraints gridBagConstraints = new GridBagConstraints();
					gridBagConstraints.gridx = 0; 
					gridBagConstraints.gridy = 0;
					gridBagConstraints.weightx = 1.0;
					gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
					option1.add(correctLocation, gridBagConstraints);
					JPanel option2 = new JPanel(new GridBagLayout());
					GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
					gridBagConstraints1.gridx = 0; 
					gridBagConstraints1.gridy = 0;
					gridBagConstraints1.weightx = 1.0;
					gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
					option2.add(cancel, gridBagConstraints1);
					// "Select another file" is preselected, so pressing OK without changing the
					// choice reopens the chooser.
					solutionGroup.setSelected(otherLocation.getModel(), true);
					Object[] options = {_labels.getString("Ok"), _labels.getString("Cancel")};
					Object[] message = new Object [] {optiong1, option1, option2};
					// Index 0 is the "Ok" option; pressing Cancel or closing the dialog does
					// nothing, and so does OK with the cancel radio selected.
					if(JOptionPane.showOptionDialog(frame, message, _labels.getString("InstallConfirmation"), JOptionPane.YES_NO_OPTION, 
							JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == 0){
						if (otherLocation.isSelected()){
							// Choosing another file runs install again from the start, including a
							// fresh chooser.
							install();
						}
						else if (correctLocation.isSelected()){
							try{
								/**
								 * install solution on all the devices.
								 */
								eventOccurred(this, _labels.getString("InstallingLEAPApplication"), MVEventListener.EVENT_STATUSMESSAGE);
								sendFileToServer(gb.getName(), gb, "eSFSolutions");					
								refresh();
							}
							catch(MethodException ex){
								eventOccurred(this, _labels.getString("ErrorInstallingLEAPApplication"), MVEventListener.EVENT_ERRORMESSAGE);
							}
							eventOccurred(this, _labels.getString("CompletedInstallingLEAPApplication"), MVEventListener.EVENT_STATUSMESSAGE);
						}
					}
				}
			} catch (Exception e) {
				// Any exception while reading or uploading, including an unreadable file, ends in
				// the "WrongFile" warning.
				JOptionPane.showMessageDialog(this, _labels.getString("WrongFile"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/** starting solutions **/
	private void start(){
		// After a yes answer, each selected "id&&version" key is split on "&&" and the id is
		// passed twice, once as given and once in upper case; for example "ldas&&1.0.0" gives
		// "ldas" and "LDAS".
		String solutionId = "";
		String versionId = ""; 
		String pattern = _labels.getString("StartSelectedSolutions");
		String title = _labels.getString("StartSolutions");
		int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(topPanel), pattern, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (option	== JOptionPane.YES_OPTION){
			// The wait cursor only covers the loop that posts the Runnables, not the remote calls
			// themselves.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (_selectedSolns.getNumChildren() > 0){
				ElementIterator it = _selectedSolns.iterator();
				while(it.hasNext()){
					solutionId = it.next().stringValue().split("&&")[0];
					startSolutions(solutionId, solutionId.toUpperCase());
				}
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}


	/**
	 * For ldas or SNF the id is itself a label key and getMessage translates it; any other id is
	 * inserted as plain text by getMessageLeap. Each device's result is the boolean at data[0],
	 * reported with the device name, and refresh then rebuilds the GUI.
	 */
	private void startSolutions(String solutionId, String versionId){
		final String selectedSolutionId = solutionId;
		final String variableId = versionId; 
		_conduit.post (new Runnable(){
			public void run (){
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				String message2 = "";
				String message4 = "";
				String messageError = "";
				if(variableId.equalsIgnoreCase("ldas") || variableId.equalsIgnoreCase("SNF")){
					message2 = getMessage("StartedSNFApplication", variableId);
					message4 = getMessage("NotStartedSNFApplication", variableId);
					messageError = getMessage("ErrorStartSNFApplication", variableId);
				}
				else{
					message2 = getMessageLeap("StartedSNFApplication", variableId);
					message4 = getMessageLeap("NotStartedSNFApplication", variableId);
					messageError = getMessageLeap("ErrorStartSNFApplication", variableId);
				}
				try{
					Element result = _conduit.callMethod("leap", "startLeapApp", new ListElem().add(_targetList).add(new StringElem(selectedSolutionId)));
					Enumeration myDevices = _targetList.getChildren();
					while (myDevices.hasMoreElements()){
						String currDevice = ((Element)myDevices.nextElement()).stringValue();
						String deviceName = _conduit.callMethod(currDevice, "getName", new ListElem()).stringValue();
						// A device missing from the result raises NoSuchElementException, which
						// skips the remaining devices and the refresh.
						boolean flag = result.getChild(currDevice).getChild("data").getChild(0).booleanValue();
						eventOccurred(this, (flag == true)?message2 + ":" +deviceName:
							message4 + ":"+ deviceName, MVEventListener.EVENT_STATUSMESSAGE);
					}
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					refresh();
				}
				catch(NoSuchElementException e){
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, messageError, MVEventListener.EVENT_ERRORMESSAGE);
				}
				catch(MethodException e){
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, messageError, MVEventListener.EVENT_ERRORMESSAGE);
				}
			}
		});
	}


	/** stopping solutions **/
	private void stop(){
		// Works like start: it asks for confirmation, then posts one stop request per selected
		// solution id.
		String solutionId = "";
		String versionId = "";
		String pattern = _labels.getString("StopSelectedSolutions");
		String title = _labels.getString("StopSolutions");
		int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(topPanel), pattern, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (option == JOptionPane.YES_OPTION){
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (_selectedSolns.getNumChildren() > 0){
				
				ElementIterator it = _selectedSolns.iterator();
				while(it.hasNext()){
					solutionId = it.next().stringValue().split("&&")[0];
					stopSolutions(solutionId, solutionId.toUpperCase());
				}
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Mirrors startSolutions with "stopLeapApp" and the stop messages; the ldas/snf checks ignore
	 * case, so "SNF" takes the same branch.
	 */
	private void stopSolutions(String solutionId, String versionId){
		final String selectedSolutionId = solutionId;
		final String variableId = versionId;
		_conduit.post (new Runnable(){
			public void run (){
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				String message2 = "";
				String message4 = "";
				String messageError = "";
				if(variableId.equalsIgnoreCase("ldas") || variableId.equalsIgnoreCase("snf")){
					message2 = getMessage("StoppedSNFApplication", variableId);
					message4 = getMessage("NotStoppedSNFApplication", variableId);
					messageError = getMessage("ErrorStopSNFApplication", variableId);
				}
				else{
					message2 = getMessageLeap("StoppedSNFApplication", variableId);
					message4 = getMessageLeap("NotStoppedSNFApplication", variableId);
					messageError = getMessageLeap("ErrorStopSNFApplication", variableId);
				}
				try{
					Element result = _conduit.callMethod("leap", "stopLeapApp", new ListElem().add(_targetList).add(new StringElem(selectedSolutionId)));
					Enumeration myDevices = _targetList.getChildren();
					while (myDevices.hasMoreElements()){
						String currDevice = ((Element)myDevices.nextElement()).stringValue();
						String deviceName = _conduit.callMethod(currDevice, "getName", new ListElem()).stringValue();
						boolean flag = result.getChild(currDevice).getChild("data").getChild(0).booleanValue();
						eventOccurred(this, (flag == true)?message2 + ":" +deviceName:
							message4 + ":"+ deviceName, MVEventListener.EVENT_STATUSMESSAGE);
					}
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					refresh();
				}
				catch(NoSuchElementException e){
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, messageError, MVEventListener.EVENT_ERRORMESSAGE);
				}
				catch(MethodException e){
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, messageError, MVEventListener.EVENT_ERRORMESSAGE);
				}
			}
		});
	}

	/** Uninstalling solutions **/
	private void uninstall(){
		// After a yes answer, each selected key is reduced to its id before "&&" and uninstalled
		// in its own posted Runnable.
		String solutionId = "";
		String pattern = _labels.getString("UninstallSelectedSolutions");
		String title = _labels.getString("UninstallSolutions");
		int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(topPanel), pattern, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (option	== JOptionPane.YES_OPTION){
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (_selectedSolns.getNumChildren() > 0){
				ElementIterator it = _selectedSolns.iterator();
				while(it.hasNext()){
					solutionId = it.next().stringValue().split("&&")[0];
					uninstallSolutions(solutionId);
				}			
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Three message families are chosen by id: SNF or scanToNet, LDAS, and everything else. The
	 * per-device loop runs even after the call fails, because result then stays an empty map and
	 * each lookup fails inside its own try; refresh runs at the end in every case.
	 */
	private void uninstallSolutions(String solutionId){
		final String selectedSolutionId = solutionId;
		_conduit.post (new Runnable(){
			public void run (){
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				String message2 = "";
				String message4 = "";
				String messageError = "";
				if(selectedSolutionId.equalsIgnoreCase("SNF") || selectedSolutionId.equalsIgnoreCase("scanToNet")){
					message2 = VisualProxy._labels.getString("CompletedUninstallingSNFApplication");
					message4 = VisualProxy._labels.getString("NotUnInstalSNFApplication");
					messageError = VisualProxy._labels.getString("ErrorUnInstallSNFApplication");
				}
				else if (selectedSolutionId.equalsIgnoreCase("LDAS")){
					message2 = VisualProxy._labels.getString("CompletedUnInstallApplication");
					message4 = VisualProxy._labels.getString("NotUnInstalLDASApplication");
					messageError = VisualProxy._labels.getString("ErrorUnInstallApplication");
				}
				else{
					message2 = VisualProxy._labels.getString("CompletedUnInstallLEAPApplication");
					message4 = VisualProxy._labels.getString("NotUnInstallLEAPApplication");
					messageError = VisualProxy._labels.getString("ErrorUnInstallLEAPApplication");
				}
				Element result = new MapElem();
				try{
					result = _conduit.callMethod("leap", "unInstallLeapApp", new ListElem().add(_targetList).add(new StringElem(selectedSolutionId)));
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
				}
				catch(NoSuchElementException e){
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, messageError, MVEventListener.EVENT_ERRORMESSAGE);
				}
				catch(MethodException e){
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, messageError, MVEventListener.EVENT_ERRORMESSAGE);
				}
				Enumeration myDevices = _targetList.getChildren();
				while (myDevices.hasMoreElements()){
					String currDevice = ((Element)myDevices.nextElement()).stringValue();
					String deviceName = "";
					try{
						// A failing getName leaves the name empty, so the status line still
						// appears, as "message:".
						deviceName = _conduit.callMethod(currDevice, "getName", new ListElem()).stringValue();
					}catch(Exception e){

					}
					// Not-busy is sent once per device, so the busy indicator is cleared even if
					// the earlier calls did not clear it.
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					try{
						boolean flag = result.getChild(currDevice).getChild("data").getChild(0).booleanValue();
						eventOccurred(this, (flag)?message2 + ":" + deviceName:
							message4 + ":"+ deviceName, MVEventListener.EVENT_STATUSMESSAGE); 
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				refresh();
			}
		});
	}

	/**
	 * Tokens are appended to the existing list, which is why callers create a new _targetList
	 * first. StringTokenizer skips empty tokens, so "dev1;;dev2" gives two entries.
	 */
	private void createTargetList(String targets){
		StringTokenizer st_targets = new StringTokenizer(targets, ";");
		while (st_targets.hasMoreTokens())
			_targetList.add(new StringElem(st_targets.nextToken()));
	}

	/**
	 * Writes byteVal as text to a user-chosen file, with .xml for the id "SNF" (any case) and .ucf
	 * for any other id. The suggested file name is the solution id.
	 */
	private void exportDialog(String byteVal, final String solutionId){
		_import.setEnabled(true);
		_flgImport = true;
		String extnType; 
		String typeTitle;
		if(solutionId.equalsIgnoreCase("SNF")){
			extnType=LEAP_SOLUTIONS;
			typeTitle="XMLFiles";
		}
		else{
			extnType=".ucf";
			typeTitle="UCFFiles";
		}
		final String fileExt = extnType;
		final String fileDesc = typeTitle;
		int option = 0;
		JFileChooser fc_Save = new JFileChooser();
		fc_Save.setFileFilter( new javax.swing.filechooser.FileFilter(){
			public boolean accept(File block){
				if (block.isDirectory()){
					return true;
				}
				return block.getName().toLowerCase().endsWith(fileExt);
			}

			public String getDescription(){
				return _labels.getString(fileDesc);
			}

		});
		// A relative File with only the id makes the chooser propose that name in its current
		// folder.
		fc_Save.setSelectedFile(new File(solutionId));
		fc_Save.setAcceptAllFileFilterUsed(false);
		fc_Save.setDialogTitle(_labels.getString("Persist"));
		fc_Save.setApproveButtonText(_labels.getString("Save"));
		fc_Save.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc_Save.setMultiSelectionEnabled(false);
		if(fc_Save.showDialog(this, _labels.getString("Save")) == JFileChooser.APPROVE_OPTION){
			eventOccurred(this,MessageFormat.format(_labels.getString("StartedExport"), solutionId), MVEventListener.EVENT_STATUSMESSAGE);
			String absPath = fc_Save.getSelectedFile().getAbsolutePath();

			// ask for an overwrite confirmation if the file already exists
			if(fc_Save.getSelectedFile().exists()){
				option = JOptionPane.showConfirmDialog(this, _labels.getString("FileExistanceWarning"), _labels.getString("Warning"), JOptionPane.YES_NO_OPTION);
			}
			if (option == JOptionPane.YES_OPTION){
				try{
					// The extension is cut off and added back once, so "C:\data\SNF.xml" and
					// "C:\data\SNF" both end up written as "C:\data\SNF.xml".
					if(absPath.endsWith(fileExt))
						absPath = absPath.substring(0, absPath.indexOf(fileExt));

					// FileWriter uses the platform default character encoding for the exported
					// text.
					BufferedWriter out = new BufferedWriter(new FileWriter(absPath + fileExt));
					out.write(byteVal);
					// Close the output stream
					out.close();
					eventOccurred(this,MessageFormat.format(_labels.getString("CompletedExport"), solutionId), MVEventListener.EVENT_STATUSMESSAGE);
				}
				catch (IOException e){
					System.out.println("ERROR  : " + e);
				}

			}

		}

	}

	/**
	 * Reads the whole chosen file as text and sends it on: SNF or scanToNet go to importConfig,
	 * every other id goes to importSettings. Only the id "SNF" gets the .xml filter; scanToNet is
	 * offered .ucf files but still takes the config path.
	 */
	private void importDialog(final String smpxCommand){
		_import.setEnabled(true);
		_flgImport = true;
		String extnType; 
		String typeTitle;
		if(smpxCommand.equalsIgnoreCase("SNF")){
			extnType=LEAP_SOLUTIONS;
			typeTitle="XMLFiles";
		}
		else{
			extnType=".ucf";
			typeTitle="UCFFiles";
		}
		final String fileExt = extnType;
		final String fileDesc = typeTitle;
		JFileChooser open_xml = new JFileChooser();
		ArrayList fileExt_Array = new ArrayList();
		fileExt_Array.add(fileExt);
		open_xml.addChoosableFileFilter(new javax.swing.filechooser.FileFilter(){
			public boolean accept(File file){
				return file.isDirectory()|| file.getName().toLowerCase().endsWith(fileExt);
			}

			public String getDescription(){
				return _labels.getString(fileDesc);
			}
		});
		open_xml.setDialogTitle(_labels.getString("ChooseFile"));
		open_xml.setApproveButtonText(_labels.getString("Add"));
		open_xml.setFileSelectionMode(JFileChooser.FILES_ONLY);
		open_xml.setMultiSelectionEnabled(false);               
		String fileString = "";
		if(open_xml.showDialog(this, _labels.getString("Add")) == JFileChooser.APPROVE_OPTION){
			// A zero-length file is rejected with a status message and the "WrongFile" warning
			// before anything is sent.
			if(open_xml.getSelectedFile().length() > 0){
				File file = open_xml.getSelectedFile();
				try{
					StringBuffer contents = new StringBuffer(1000);
					BufferedReader reader = new BufferedReader(new FileReader(file));
					char[] buff = new char[1024];
					int numRead = 0;
					while((numRead = reader.read(buff)) != -1){
						contents.append(String.valueOf(buff, 0, numRead));
						buff = new char[1024]; 
					}
					reader.close();
					fileString = contents.toString();
				}
				catch (Exception e){
					// A read failure only prints the trace; the import still runs with whatever
					// text was read, possibly an empty string.
					e.printStackTrace();
				}
				if(_flgImport){
					if(smpxCommand.equalsIgnoreCase("SNF") || smpxCommand.equalsIgnoreCase("scanToNet"))
						importConfig(fileString);
					else
						importSettings(fileString);
				}
			}
			else{
				eventOccurred(this, MessageFormat.format(_labels.getString("SettingsFileEmpty"), smpxCommand), MVEventListener.EVENT_STATUSMESSAGE);
				JOptionPane.showMessageDialog(this, _labels.getString("WrongFile"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Sends the file text with the whole target list to importSnfConfig and reports per device. A
	 * "data" value that is a MapElem or NullElem means success; a StringElem carries a status
	 * code; any other type is a failure. A device whose entry has no "data" child gets no message.
	 */
	private void importConfig(final String fileString){
		_conduit.post(new Runnable(){
			public void run(){
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				eventOccurred(this, getMessage("StartedImportConfig", "SNF"), MVEventListener.EVENT_STATUSMESSAGE);
				try{
					Element result = _conduit.callMethod("leap", "importSnfConfig", new ListElem().add(_targetList).add(new StringElem(fileString)));
					for (int i= 0; i < _targetList.getNumChildren(); i++){
						String currDevice = _targetList.getChild(i).stringValue();
						String deviceName="";
						try{
							deviceName = _conduit.callMethod(currDevice, "getName", new ListElem()).stringValue();
						}catch(Exception ex){

						}
						if(result.getChild(currDevice).hasChild("data")){
							Element resultMap = result.getChild(currDevice).getChild("data");
							// The condition reads "neither a map nor a null element", so the
							// success message for those two types sits on the final else of this
							// block.
							if((!(resultMap instanceof MapElem)) && (!(resultMap instanceof NullElem))){
								if(resultMap instanceof StringElem){
									if("SOLUTION_STOPPED".equals(resultMap.stringValue())){
										eventOccurred(this, getMessageLeap("SnfImportFaliureMessageOnStopped", deviceName), MVEventListener.EVENT_ERRORMESSAGE);
									}
									else if("SOLUTION_NOT_INSTALLED".equals(resultMap.stringValue())){
										eventOccurred(this, getMessageLeap("SnfImportFaliureMessage", deviceName), MVEventListener.EVENT_ERRORMESSAGE);
									}
									else if(resultMap.stringValue().startsWith("Exception")){
										eventOccurred(this, getMessage("FailureImportConfig", "SNF")+":"+deviceName, MVEventListener.EVENT_ERRORMESSAGE);
									}
									else if(resultMap.stringValue().startsWith("Unable to parse Message")){
										//show exceed size limit alert
										try{
											// The size-limit alert is shown only when the GetYesNo
											// rule returns a non-empty list, and SetYesNo is
											// called before the alert is sent.
											ListElem getValue = (ListElem)_conduit.callRule("GetYesNo", new ListElem());
											if(getValue != null){
												if(getValue.getNumChildren() > 0){
													_conduit.callRule("SetYesNo", new ListElem());
													eventOccurred(this, getMessage("ExceedSizeLimit", "SNF")+":"+deviceName, MVEventListener.EVENT_ERRORMESSAGE);
												}
											}
										}catch(Exception e){

										}
									}
									else{
										eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
										eventOccurred(this, getMessage("CompletedImportConfig", "SNF"), MVEventListener.EVENT_STATUSMESSAGE);
									}
								}
								else
									eventOccurred(this, getMessage("FailureImportConfig", "SNF")+":"+deviceName, MVEventListener.EVENT_ERRORMESSAGE);
							}
							else
								eventOccurred(this, getMessage("CompletedImportConfig", "SNF")+":"+deviceName, MVEventListener.EVENT_STATUSMESSAGE);
						}
					}
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY); 
				}
				catch(MethodException e){
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, getMessage("FailureImportConfig", "SNF")+":", MVEventListener.EVENT_ERRORMESSAGE);
				}
				// The resource refresh event is sent after both success and failure, since it
				// follows the try and catch.
				eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
			}
		});
		// These two lines run when the Runnable is posted, so the flag is cleared before the
		// import itself runs.
		eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY); 
		_flgImport = false;
	}


	/**
	 * Imports the text into one device at a time through "importSettings". A device counts as a
	 * success only when the answer is a MapElem whose "data" entries lead to successImg being 1.
	 */
	private void importSettings(final String fileString){
		_conduit.post(new Runnable(){
			public void run(){
				int successImg = 0;
				String deviceName = "";
				Enumeration myDevices = _targetList.getChildren();
				while (myDevices.hasMoreElements()){
					String currDevice = ((Element)myDevices.nextElement()).stringValue();
					try{
						deviceName = _conduit.callMethod(currDevice, "getName", new ListElem()).stringValue();
					}
					catch(Exception e){
						System.out.println("Exception during selecting the targert device.. : " + e);
					}
					eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
					eventOccurred(this, VisualProxy._labels.getString("StartedImportSettings"), MVEventListener.EVENT_STATUSMESSAGE);
					try{
						Element result = _conduit.callMethod("leap", "importSettings", new ListElem().add(currDevice).add(new StringElem(fileString)));
						if(result instanceof MapElem){
							ElementIterator it = result.getChild("data").iterator();
							while (it.hasNext()){
								String key = it.nextName();
								// The entries are checked in iteration order and the last deciding
								// entry wins: errorFlags sets 0, and a "success" child that is a
								// NullElem sets 1.
								if(result.getChild("data").getChild(key).hasChild("errorFlags"))
									successImg = 0;
								else if((result.getChild("data").getChild(key).getChild("success")) instanceof NullElem)//If there is no errorFlags
									successImg = 1;
								Element nextEle = it.next();
							}
						}

						if (successImg == 1)
							eventOccurred(this, VisualProxy._labels.getString("CompletedImportSettings") + " on : "+ deviceName, MVEventListener.EVENT_STATUSMESSAGE);
						else
							eventOccurred(this, VisualProxy._labels.getString("FailureImportSettings") + " on : "+ deviceName, MVEventListener.EVENT_ERRORMESSAGE);

						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

					}catch(MethodException e){
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						eventOccurred(this, VisualProxy._labels.getString("FailureImportSettings") + " on : "+ deviceName, MVEventListener.EVENT_ERRORMESSAGE);
					}
					// Not-busy and a resource refresh are sent after every device, whether that
					// device succeeded or not.
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
				}

			}
		});
		eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
		_flgImport = false;
	}


	/**
	 * Calls exportSnfInfo once per device with [device, [id]] and opens one save dialog per device
	 * for its "value" text, so three devices mean three dialogs. A MethodException stops the
	 * remaining devices.
	 */
	private void exportConfig(final String smpxCommand){
		_flgExport = true;
		String returnValue = "";
		try{
			/**
			 * 	Convert smpxCommand to ListElem and use it as a method parameter
			 */
			ListElem list = new ListElem();
			list.add(new StringElem(smpxCommand));
			int devSize = _targetList.getNumChildren();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			for(int i = 0; i < devSize; i++){
				Element result = _conduit.callMethod("leap", "exportSnfInfo", new ListElem().
						add(_targetList.getChild(i)).add(list));
				returnValue = result.getChild("value").stringValue();
				if(_flgExport)
					exportDialog(returnValue, smpxCommand);
				// The cursor is reset inside the loop, after the first device's dialog.
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} 
		}catch (MethodException e){
			System.out.println("Method Exception in exportConfig() :: " + e.getMessage());
		}
		_flgExport = false;
	}


	/**
	 * Sends a fixed language pair, "en" and "us", with the id to each device in turn; a non-empty
	 * "results" string opens the save dialog, and anything else reports that no settings are
	 * available.
	 */
	private void exportSettings(final String smpxCommand){
		String returnValue = "";
		_flgExport = true;
		try{
			ListElem list = new ListElem();
			list.add(new StringElem("en"));
			list.add(new StringElem("us"));
			list.add(new StringElem(smpxCommand));
			int devSize = _targetList.getNumChildren();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			for (int i = 0; i < devSize; i++){
				Element result = _conduit.callMethod("leap", "exportSettings", new ListElem().
						add(_targetList.getChild(i)).add(list));
				// This is the only place _flgExport is read in exportSettings, and it is true here
				// because it was set at the start.
				if (result.getChild("data").getChild("results") != null &&
						result.getChild("data").getChild("results").stringValue().length() != 0 && _flgExport){
					returnValue = result.getChild("data").getChild("results").stringValue();
					exportDialog(returnValue, smpxCommand);
				}
				else
					eventOccurred(this,MessageFormat.format(_labels.getString("SettingsNotAvailable"), smpxCommand), MVEventListener.EVENT_STATUSMESSAGE); 
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		}catch (MethodException e){
			System.out.println("in exportSettings()...: " + e);
		}
		_flgExport = false;
	}

	private void saveDescriptorFile(String descFile, String name){
		final String messageKey = "descriptor";
		final String invalidFile = name;
		String userName = "";

		try{
			String userSession = _conduit.callRule("GetCurrentUser").stringValue();
			userName = _conduit.callMethod(userSession, "getName").stringValue();
		}
		catch(Exception ex){
			userName = "Administrator";
		}
		String user = userName;

		Element apps = null;
		final String file = descFile;
		if (file != null){
			try{
				apps = _conduit.callMethod("embeddedSolutions", "installSolution", new ListElem().add(new StringElem(file)).add(new StringElem(user)));
			}catch(MethodException e){
				eventOccurred(this, MessageFormat.format(_labels.getString("DescriptorInvalid"), messageKey), MVEventListener.EVENT_ERRORMESSAGE);
			}

			if(apps != null){
				if(apps.stringValue().equals("SUCCESS")){
					eventOccurred(this, MessageFormat.format(_labels.getString("DescriptorInstallSuccessful"), invalidFile), MVEventListener.EVENT_STATUSMESSAGE); 
				}
				else if(apps.stringValue().equals("ALREADY_INSTALLED")){
					eventOccurred(this, MessageFormat.format(_labels.getString("DescriptorAlreadyInstall"), invalidFile), MVEventListener.EVENT_STATUSMESSAGE); 
				}
				else if(apps.stringValue().equals("INVALID_FILE")){
					eventOccurred(this, MessageFormat.format(_labels.getString("DescriptorInvalid"), invalidFile), MVEventListener.EVENT_ERRORMESSAGE); 
				}
			}
		}
	}

	/**
	 * Resolves the current user's name, falling back to "Administrator" on any exception, and
	 * sends the descriptor element with that name to installDescriptor. Only SUCCESS,
	 * ALREADY_INSTALLED and INVALID_FILE produce a message; any other answer is silent.
	 */
	private void saveDescriptorObject(Element descFile, String name){
		final String messageKey = "descriptor";
		final String invalidFile = name;
		String userName = "";

		try{
			String userSession = _conduit.callRule("GetCurrentUser").stringValue();
			userName = _conduit.callMethod(userSession, "getName").stringValue();
		}
		catch(Exception ex){
			userName = "Administrator";
		}
		String user = userName;

		Element apps = null;
		final Element desc = descFile;
		if (desc != null){
			try{
				apps = _conduit.callMethod("embeddedSolutions", "installDescriptor", new ListElem().add(desc).add(new StringElem(user)));
			}catch(MethodException e){
				// On a call failure the message is filled with the fixed word "descriptor" instead
				// of the solution name.
				eventOccurred(this, MessageFormat.format(_labels.getString("DescriptorInvalid"), messageKey), MVEventListener.EVENT_ERRORMESSAGE);
			}

			if(apps != null){
				if(apps.stringValue().equals("SUCCESS")){
					eventOccurred(this, MessageFormat.format(_labels.getString("DescriptorInstallSuccessful"), invalidFile), MVEventListener.EVENT_STATUSMESSAGE); 
				}
				else if(apps.stringValue().equals("ALREADY_INSTALLED")){
					eventOccurred(this, MessageFormat.format(_labels.getString("DescriptorAlreadyInstall"), invalidFile), MVEventListener.EVENT_STATUSMESSAGE); 
				}
				else if(apps.stringValue().equals("INVALID_FILE")){
					eventOccurred(this, MessageFormat.format(_labels.getString("DescriptorInvalid"), invalidFile), MVEventListener.EVENT_ERRORMESSAGE); 
				}
			}
		}
	}

	/**
	 * Lets the user pick a .xml descriptor, starting in the saved PluginDirectory or in the user's
	 * home when that setting cannot be read, and installs it inside a posted Runnable.
	 */
	protected void installDescriptor(){
		File gb = null; 
		final JFileChooser fc = new JFileChooser();
		String downloadDir;
		try{
			downloadDir = _conduit.getData("LocalSettings.PluginDirectory").stringValue();
		}catch(GetDataException e){
			downloadDir = System.getProperty("user.home"); 
		}

		fc.setDialogTitle(_labels.getString("InstallDescriptorFile"));
		fc.setApproveButtonText(_labels.getString("Open"));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setCurrentDirectory(new File(downloadDir));

		fc.addChoosableFileFilter(new javax.swing.filechooser.FileFilter(){
			public boolean accept(File f){
				return f.isDirectory()|| f.getName().toLowerCase().endsWith(LEAP_SOLUTIONS);
			}

			public String getDescription(){
				return _labels.getString("SolutionDescriptorFiles");
			}
		});
		if(fc.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), _labels.getString("Open")) == JFileChooser.APPROVE_OPTION){
			String pathname = fc.getCurrentDirectory().getPath();
			gb = fc.getSelectedFile();
			final File file = fc.getSelectedFile();
			// The wait cursor, the install and the bottom-panel redraw all run in the posted
			// Runnable, so they happen in that order once it runs.
			_conduit.post(new Runnable(){public void run(){
				setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
				installDescriptor(file);
				setCursor( Cursor.getDefaultCursor() );
				bpanel.drawPanel(_selectedSolns);
			}});
			// The folder is saved right after posting, before the install has necessarily
			// finished.
			Hashtable hash = new Hashtable(1);
			hash.put("LocalSettings.PluginDirectory", new StringElem(file.getParent()));
			_conduit.setData(hash, new SetDataAdapter());
		}

	}

	/**
	 * Reads the whole file in 1024-character blocks through FileReader, which decodes with the
	 * platform default charset; the reader is not closed when a read throws.
	 */
	private String readFileAsString(File file) throws java.io.IOException{
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		char[] buf = new char[1024];
		int numRead=0;
		while((numRead = reader.read(buf)) != -1){
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024]; 
		}
		reader.close();
		return fileData.toString();
	}

	/**
	 * Installs only when ".xml" occurs anywhere in the name, so "sol.xml.bak" passes and "sol.txt"
	 * is skipped without a message. Here only RuleException and MethodException fall back to the
	 * "Administrator" user name.
	 */
	protected void installDescriptor(File file){
		String name = file.getName();
		int i = name.indexOf(LEAP_SOLUTIONS);
		String userName = "";

		try{
			String userSession = _conduit.callRule("GetCurrentUser").stringValue();
			userName = _conduit.callMethod(userSession, "getName").stringValue();
		}
		catch(RuleException e){
			userName = "Administrator";
		}
		catch(MethodException e){
			userName = "Administrator";
		}

		String user = userName;
		if (i != -1){
			Element apps = null;
			try{
				// The file text is read inside the call's argument list, so an IOException means
				// the install is never sent and apps stays null.
				apps = _conduit.callMethod("embeddedSolutions", "installSolution", new ListElem().add(new StringElem(readFileAsString(file))).add(new StringElem(user)));
			}catch(MethodException e){
				eventOccurred(this, MessageFormat.format(_labels.getString("SolutionInvalid"), "\""+name+"\""), MVEventListener.EVENT_ERRORMESSAGE);
			}catch(java.io.IOException eEx){
				eEx.printStackTrace();
				eventOccurred(this, MessageFormat.format(_labels.getString("SolutionXmlIoProblem"), eEx.toString()), MVEventListener.EVENT_ERRORMESSAGE);
			}

			if(apps != null){
				if(apps.stringValue().equals("SUCCESS")){
					eventOccurred(this, MessageFormat.format(_labels.getString("SolutionInstallSuccessful"), "\""+name+"\""), MVEventListener.EVENT_STATUSMESSAGE); 
				}
				else if(apps.stringValue().equals("ALREADY_INSTALLED")){
					eventOccurred(this, MessageFormat.format(_labels.getString("SolutionAlreadyInstall"), "\""+name+"\""), MVEventListener.EVENT_STATUSMESSAGE); 
				}
				else if(apps.stringValue().equals("INVALID_FILE")){
					eventOccurred(this, MessageFormat.format(_labels.getString("SolutionInvalid"), "\""+name+"\""), MVEventListener.EVENT_ERRORMESSAGE); 
				}
			}   
		}
	}

	private void manageDescriptor(){
		VisualProxy vProxy = null;
		try{
			// The proxy is requested by class path name, and each message event from it is
			// forwarded through this panel.
			vProxy = _conduit.requestVisualProxy("clientui.device.printserver.embedded.ManageSolutionDescriptors");
			// The descriptors' messages (events 4 to 8) go on to the main window through this panel.
			for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
				vProxy.registerForEvent(i, this);
			_dialogManageSolutions = new ManageSolutionDescriptorDialog (this, _conduit, vProxy, 1, true, null, null);
			_dialogManageSolutions.show();
		}
		catch(Exception e){
			// Any failure, including the dialog itself, is only printed together with the proxy,
			// which may be null.
			System.out.println("Exception in _dialogManageSolutions : " + vProxy);
		}
	}

	/**
	 * The argument is translated as a label key before it fills {0}; for example
	 * getMessage("StartedSNFApplication", "SNF") inserts the "SNF" label text.
	 */
	private String getMessage(String key, String arg){
		return MessageFormat.format(_labels.getString(key), new Object[]{_labels.getString(arg)});
	}

	/**
	 * Unlike getMessage, the argument fills {0} as plain text, for a solution id that has no label
	 * of its own.
	 */
	private String getMessageLeap(String key, String arg){
		return MessageFormat.format(_labels.getString(key), new Object[]{arg});
	}

	/**
	 * Builds the solutions table. In single-selection mode the rows come from each device's
	 * getApplications answer; otherwise two fixed rows are followed by the installed solutions.
	 * solnIDs maps each row index, as a string, to the "id&&version" key the selection listener
	 * returns.
	 */
	public class MiddlePanel extends JPanel{

		private boolean DEBUG = false;
		private JTable table;
		private MapElem solnIDs = new MapElem();

		public MiddlePanel(){
			super(new GridLayout(1, 0));
			Object[][] data = null;
			String[] columnNames = {_labels.getString("Name"),
					_labels.getString("Version"),
					_labels.getString("State"),
					_labels.getString("LicenseState")};

			// _singleSelection is inherited from AbstractEmbeddedSolutions and picks between the
			// per-device rows and the fixed-row list.
			if (_singleSelection){
				try{
					Enumeration myDevices = _targetList.getChildren();
					Vector apps = new Vector();
					int i = 0;
					solnIDs = new MapElem();

					while (myDevices.hasMoreElements()){
						String currDevice = ((Element)myDevices.nextElement()).stringValue();
						// The framework version is read from the first device only and then reused
						// for every later device.
						if(_frameworkVersion == null)
							_frameworkVersion = ESFUtil.getESFFrameworkVersion(_conduit, currDevice);
						// Framework 2 or above adds a versionInfo column, so each row has five
						// cells instead of four.
						if((_frameworkVersion != null) && (ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion))){
							data = null;
							columnNames = new String[]{_labels.getString("Name"),
									_labels.getString("Version"),
									_labels.getString("versionInfo"),
									_labels.getString("State"),
									_labels.getString("LicenseState")};
						}
						try{
							// A failed call leaves _appInfo as it was, so a device that fails may
							// repeat the previous device's rows.
							_appInfo = _conduit.callMethod("leap", "getApplications", new ListElem().add(new StringElem(currDevice)).add(new ListElem().add(new StringElem(_sysLang)).add(new StringElem(_sysContry))));
						}catch (MethodException e){
							//do nothing
						}

						if (_appInfo != null && _appInfo.hasChild("data")){
							ElementIterator it = _appInfo.getChild("data").iterator();
							while (it.hasNext()){
								Element curApp = it.next();	
								// apps is one flat vector of every cell added so far, so the check
								// compares against all earlier cells. A row is skipped only when
								// its id or name and its version already appear somewhere; the
								// same solution and version on two devices therefore shows once.
								if ((!apps.contains(curApp.getChild("id").stringValue()) && !apps.contains(curApp.getChild("name").stringValue())) || !apps.contains(curApp.getChild("version").stringValue())){
									if(curApp.getChild("name").stringValue() != null)
										apps.addElement(curApp.getChild("name").stringValue());
									else
										apps.addElement(curApp.getChild("id").stringValue());
									apps.addElement(curApp.getChild("version").stringValue());
									if((_frameworkVersion != null) && ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion))
										apps.addElement(curApp.getChild("versionInfo").stringValue());
									String key = curApp.getChild("state").stringValue();
									// The first letter is upper-cased to form a label key, for
									// example "stopped" becomes "Stopped".
									key = key.substring(0, 1).toUpperCase() + key.substring(1, key.length());
									apps.addElement(_labels.getString(key));
									applicationStatus.addChild(
											curApp.getChild("id").stringValue(), 
											new StringElem(key));
									try{
										_licInfo = _conduit.callMethod("leap", 
												"getLicenseInfo", new ListElem().
												add(new StringElem(currDevice)).
												add(new ListElem().add(new StringElem(
														curApp.getChild("id").stringValue()))));        								
										// The license state is capitalized the same way; a
										// MethodException shows "NotAvailable", while any other
										// failure ends the whole table build in the outer catch.
										String licState = _licInfo.getChild("data").getChild("state").stringValue();
										licState = licState.substring(0, 1).toUpperCase() + licState.substring(1, licState.length());
										apps.addElement(_labels.getString(licState));
									}catch (MethodException e){
										apps.addElement(_labels.getString("NotAvailable"));
									}
									// i grows only when a row is added, so the keys "0", "1", ...
									// line up with the table's row indexes.
									solnIDs.add(String.valueOf(i), curApp.getChild("id").stringValue() + "&&" + curApp.getChild("version").stringValue());
									i++;
								}
							}
						}
					}
					// The flat list is cut into rows of colSize cells; for example ten cells with
					// five columns give two rows. The cells must be added in column order for this
					// to work.
					if (apps.size() > 0){
						String[] constr = new String[apps.size()];
						apps.toArray(constr);
						int colSize = 4;
						if((_frameworkVersion != null) && (ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion)))
							colSize = 5;
						data = new Object[constr.length / colSize][colSize];
						int k = 0;
						for (int j = 0; j < constr.length / colSize; j++)
							for (int h = 0; h < colSize; h++)
								data[j][h] = constr[k++];
						paintTable(data, columnNames);
					}
					else
						paintTable(data, columnNames);
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			else if (!_singleSelection){/**
			 * Fixed rows for LDAS and Scan to Network, followed by the
			 * solutions installed locally
			 */
				Object[][] data1 = null;
				// Rows 0 and 1 are reserved for the fixed LDAS and scanToNet entries with
				// hard-coded versions, so the installed solutions start at index 2.
				Vector apps = new Vector();
				int i = 0;
				solnIDs = new MapElem();
				//Following is added for LDAS solution
				apps.addElement(_labels.getString("DranotiaDocumentAccountingSolution"));
				apps.addElement("--");
				apps.addElement("--");
				apps.addElement("--");
				solnIDs.add(String.valueOf(i), "ldas" + "&&" + "1.0.0");
				i++;
				//Following is added for scanToNet printer solution
				apps.addElement(_labels.getString("EmbeddedSolutionsNetworkScanToFolder"));
				apps.addElement("--");
				apps.addElement("--");
				apps.addElement("--");
				solnIDs.add(String.valueOf(i), "SNF" + "&&" + "1.0.1");
				i++;
				try{
					ElementIterator iIt = _conduit.callMethod("embeddedSolutions", "getInstalledSolutions",new ListElem().add(new StringElem(_sysLang))).iterator();
					while(iIt.hasNext()){
						Element curApp = iIt.next();
						apps.addElement(curApp.getChild("name").stringValue());
						apps.addElement(curApp.getChild("version").stringValue());
						// Installed solutions in this mode show "--" for state and license,
						// because no per-device query is made.
						apps.addElement("--"); 
						apps.addElement("--");
						solnIDs.add(String.valueOf(i), curApp.getChild("id").stringValue() + "&&" + curApp.getChild("version").stringValue());
						i++;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				if(apps.size() > 0){
					String[] constr = new String[apps.size()];
					apps.toArray(constr);
					int colSize = 4;
					data1 = new Object[constr.length / colSize][colSize];
					int k = 0;
					for (int j = 0; j < constr.length / colSize; j++)
						for (int h = 0; h < colSize; h++)
							data1[j][h] = constr[k++];
					paintTable(data1, columnNames);
				}
				else
					paintTable(data1, columnNames);
			}
			// add is reached on both paths, so paintTable has to have built the table before this
			// line.
			add(new JScrollPane(table));
		}

		/**
		 * A null data array gives a table with headers and no rows. Cells are never editable, and
		 * the selection listener rebuilds _selectedSolns and both button panels.
		 */
		public void paintTable(Object[][] data, String[] columnNames){
			final DefaultTableModel tableModel = new DefaultTableModel (data, columnNames); 
			table = new MVPTable(tableModel, "") { 
				private static final long serialVersionUID = 2945593358936838610L;

				public Dimension getPreferredScrollableViewportSize () { 
					Dimension size = getMaximumSize(); 
					// Example: a maximum height of 32767 exceeds 100, so the viewport asks for
					// 200; a maximum height of 80 gives 100.
					size.height = size.height > MINIMUM_TABLEHEIGHT ? MAXIMUM_TABLEHEIGHT : MINIMUM_TABLEHEIGHT; 
					return size; 
				} 

				@Override
				public boolean isCellEditable(int row, int col){
					return false;
				}

			};
			// Turning off automatic column creation keeps the columns created from the model at
			// construction.
			table.setAutoCreateColumnsFromModel(false);
			table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);         
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
				public void valueChanged (ListSelectionEvent e){
					try{
						// Adjusting events are skipped so that one drag rebuilds the panels once,
						// for the final selection.
						if( e.getValueIsAdjusting() )
							return;
						_selectedSolns = new ListElem();
						ListSelectionModel lsm = (ListSelectionModel)e.getSource();
						int min = lsm.getMinSelectionIndex();
						int max = lsm.getMaxSelectionIndex();
						// Walking min to max and testing each index handles selection gaps: rows 0
						// and 2 selected give keys "0" and "2". With no selection both indexes are
						// -1, so the list stays empty.
						for(int j = min; j <= max; j++)
							if (lsm.isSelectedIndex(j))
								_selectedSolns.add(solnIDs.getChild(String.valueOf(j)));	
						if (min != max)
							multipleSolutionSelected = true;
						bpanel.drawPanel(_selectedSolns);
						topPanel.drawPanel(_selectedSolns);
					}
					catch(Exception x){}
				} 
			});
		}
	}

	/**
	 * Every drawPanel call creates new buttons and replaces the old ones, so the _inst, _uninst,
	 * _str and _stp fields always point to the latest set.
	 */
	public class TopButtonPanel extends JPanel{
		public void drawPanel(ListElem e){
			removeAll();
			setBackground (Color.WHITE);
			setLayout(new FlowLayout(FlowLayout.LEFT));
			_inst = new MVPButton("Install");
			_inst.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					Thread thread = new Thread(){
						public void run(){
							// Install runs on its own new Thread, while the other buttons run
							// their action in the listener call.
							install();
						}
					};
					thread.start();

				}
			});
			add(_inst);
			_uninst = new MVPButton("Uninstall");
			_uninst.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					uninstall();
				}
			});
			add(_uninst);
			_str = new MVPButton("Start");
			_str.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					start();
				}
			});
			add(_str);
			_stp = new MVPButton ("Stop");
			_stp.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					stop();
				}
			});
			add(_stp);
			_manageDescriptors = new MVPButton ("ManageDescriptors");
			_manageDescriptors.addActionListener(new ActionListener()
			{
				public void actionPerformed (ActionEvent evt)
				{
					manageDescriptor();
					bpanel.drawPanel(_selectedSolns);
				}	
			});
			add(_manageDescriptors);
			add(new MVPContextHelpButton(_conduit, "tips_managing-embedded-solutions"));
			// With nothing selected only Install is enabled.
			if(e.getNumChildren() == 0){
				_inst.setEnabled(true);
				_uninst.setEnabled(false);
				_str.setEnabled(false);
				_stp.setEnabled(false);
			}
			else{
				_inst.setEnabled(true);
				_uninst.setEnabled(true);
				// Only the first selected key is used to look up the running state.
				String solutionId = e.getChild(0).stringValue().split("&&")[0];
				if(_singleSelection){
					// With several rows selected both Start and Stop are enabled, since the states
					// may differ.
					if(multipleSolutionSelected == true){
						_stp.setEnabled(true);
						_str.setEnabled(true);
					}
					else{ 
						// A running solution enables only Stop and a stopped one only Start; any
						// other state leaves both as the new buttons were built, since neither
						// branch touches them.
						if(applicationStatus.getChild(solutionId).stringValue().equalsIgnoreCase("running")){
							_stp.setEnabled(true);
							_str.setEnabled(false);
						}
						else if(applicationStatus.getChild(solutionId).stringValue().equalsIgnoreCase("stopped")){
							_stp.setEnabled(false);
							_str.setEnabled(true);
						}
					}
				}
				else{
					// In multi-device mode no state is known, so both buttons are enabled.
					_stp.setEnabled(true);
					_str.setEnabled(true);
				}
			}
			// The flag is cleared here, so the next selection event starts from single selection.
			multipleSolutionSelected = false;
			revalidate();
			repaint();
		}
	}

	public class BottomPanel extends JPanel{
		/**
		 * The loop in the constructor leaves the last device of _targetList here, and the
		 * descriptor calls below use that one device.
		 */
		private String targetDevice;
		/**
		 * Holds the last answer from getSolutionSpecificSettings or getSolutionsDescriptor; a
		 * failed call leaves the earlier value in place.
		 */
		private Element  _tempElem = null;
		private String _solutionID;
		private String _version;

		public BottomPanel(){
			Enumeration myDevices = _targetList.getChildren();
			while (myDevices.hasMoreElements())
				targetDevice = ((Element)myDevices.nextElement()).stringValue();
		}

		/**
		 * Import is always added; Export only in single-selection mode. Export sends SNF and
		 * scanToNet to exportConfig and every other id to exportSettings.
		 */
		public void showImportExportButton(final String solutionID){
			_import = new MVPButton("Import");
			_import.addActionListener  (new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					importDialog(solutionID);
				}
			});
			_export = new MVPButton("Export");
			_export.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					if(solutionID.equalsIgnoreCase("SNF") || solutionID.equalsIgnoreCase("scanToNet"))
						exportConfig(solutionID);
					else
						exportSettings(solutionID);
				}
			});
			if(_singleSelection){
				add(_import);
				add(_export);
			}
			else{
				add(_import);
			}
		}

		/**
		 * On framework 2 or above the descriptor for _solutionID is fetched from targetDevice and
		 * installed before the vendor dialog opens; an empty "data" list only posts a status
		 * message.
		 */
		public void showInformationButton(){
			_vendorInfoButton = new MVPButton("InformationButton");
			_vendorInfoButton.addActionListener(new ActionListener()
			{
				public void actionPerformed (ActionEvent evt)
				{
					if((_frameworkVersion != null) && (ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion)))
					{
						try
						{								
							Element ele = _conduit.callMethod("leap", "getSolutionsDescriptor", new ListElem().add(new StringElem(targetDevice)).add(new ListElem().add(new StringElem(_solutionID))));
							_tempElem = ele; 
						}catch (MethodException e){
							System.out.println("Show Information: Exception occurs during leap method calling....." + e);
						}

						// If the fetch above threw, _tempElem still holds an earlier value, which
						// may be null or a settings answer.
						if(_tempElem.getChild("data").getNumChildren() > 0) {
							Element data = _tempElem.getChild("data").getChild(0);
							saveDescriptorObject(data, _solutionID);
						}
						else
						{
							String returnMessage = VisualProxy._labels.getString("ReturnDescriptorIsEmpty");
							eventOccurred(this, returnMessage, MVEventListener.EVENT_STATUSMESSAGE);
						}
					}

					// The bottom panel is redrawn before the dialog opens, so the buttons are
					// rebuilt first.
					bpanel.drawPanel(_selectedSolns);   
					showVendorInfo(_solutionID);
				}
			});
			add(_vendorInfoButton);
		}

		public void showDescriptorsButtons(final String solutionID){
			_fetchDescriptors = new MVPButton("FetchDescriptors");
			_fetchDescriptors.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					fetchDescriptor(solutionID);
					bpanel.drawPanel(_selectedSolns);
				}
			});
			add(_fetchDescriptors);
		}
		// Fetches the solution descriptor from the device and installs it; older frameworks pick a local descriptor file
		private void fetchDescriptor(String solutionID){
			if((_frameworkVersion != null) && (ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion))){
				try{								
					_tempElem = _conduit.callMethod("leap", "getSolutionsDescriptor", new ListElem().add(new StringElem(targetDevice)).add(new ListElem().add(new StringElem(solutionID))));
				}catch (MethodException e){
					System.out.println("In fetchDescritor method: Exception occurd during leap method calling....." + e);
				}

				if(_tempElem.getChild("data").getNumChildren() > 0) {
					Element data = _tempElem.getChild("data").getChild(0);
					// The field _solutionID is passed rather than the parameter; drawPanel sets
					// both from the same selection, so they hold the same id.
					saveDescriptorObject(data, _solutionID);
				}
				else{
					String returnMessage = VisualProxy._labels.getString("ReturnDescriptorIsEmpty");
					eventOccurred(this, returnMessage, MVEventListener.EVENT_STATUSMESSAGE);
				}
			}
			else{
				// Older frameworks, or a version that cannot be read, fall back to choosing a
				// local descriptor file.
				installDescriptor();
			}
			revalidate();
			repaint();
		}

		public void showOtherButtons(){
			_conf = new MVPButton ("Configure");
			_conf.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					configure();
				}
			});
			add(_conf);
			_upLic = new MVPButton ("UpdateLicense");
			_upLic.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					updateLicense();
				}
			});
			add(_upLic);
		}

		public void showConfigureButton(){
			_conf = new MVPButton("Configure");
			_conf.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					configure();
				}
			});
			add(_conf);
		}

		public void showUpdateLicenseButton(){
			_upLic = new MVPButton("UpdateLicense");
			_upLic.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					updateLicense();
				}
			});
			add(_upLic);
		}

		/**
		 * Actions appear only when exactly one row is selected. Its key is split on "&&" into id
		 * and version, so a key without "&&" throws here.
		 */
		public void drawPanel(ListElem e){
			removeAll();
			setLayout(new FlowLayout(FlowLayout.LEFT));
			setBackground(Color.WHITE);
			setBorder (BorderFactory.createTitledBorder(VisualProxy._labels.getString("SolutionSpecificActions")));
			if(e.getNumChildren() == 1){
				String[] actionName = ((e.getChild(0).stringValue()).split("&&"));
				final String solutionID = actionName[0];
				final  String version = actionName[1];
				_solutionID = solutionID;
				_version = version;
				// The framework version is fetched from targetDevice if MiddlePanel has not set it
				// yet.
				if(_frameworkVersion == null)
					_frameworkVersion = ESFUtil.getESFFrameworkVersion(_conduit, targetDevice);
				ListElem list = null;
				// scanToNet is never queried, so _tempElem keeps its earlier value for it; the
				// checks below exclude scanToNet explicitly.
				if (!solutionID.equalsIgnoreCase("scanToNet")) {
					try{								
						_tempElem = _conduit.callMethod("embeddedSolutions", "getSolutionSpecificSettings", new ListElem().add(new StringElem(solutionID)).add(new StringElem(version)));
					}catch (MethodException e1){
						System.out.println("In drawPanel method: Exception occurs during leap method calling..... " + e1);
					}
				}
				if (_singleSelection){
					// Configure and Update License appear when the solution has settings, or for
					// LDAS with any version other than 2.0.0, but never for scanToNet.
					if (((_tempElem != null && _tempElem.getNumChildren() > 0) || 
							(solutionID.equalsIgnoreCase("LDAS") && !version.equalsIgnoreCase("2.0.0"))) && !solutionID.equalsIgnoreCase("scanToNet")){
						showConfigureButton();
						showUpdateLicenseButton();
					}//For scanToNet printer solution, we should not show "CONFIGURE" Button as well
					else if(solutionID.equalsIgnoreCase("scanToNet") && 
							ESFUtil.isSolutionVersion3OrAbove(version)){
						showUpdateLicenseButton();
					}
					else if (solutionID.equalsIgnoreCase("SNF")){
						// no configure or license actions for SNF
					}
					
					// && binds tighter than ||, so this reads: framework 2 or above, or SNF, or
					// scanToNet.
					if ((_frameworkVersion != null) && (ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion)) || 
     						 solutionID.equalsIgnoreCase("SNF") || solutionID.equalsIgnoreCase("scanToNet")){
						showImportExportButton(solutionID);
					}

					showInformationButton();
					// Descriptor fetching is offered for every solution except SNF, scanToNet and
					// LDAS versions other than 2.0.0.
					if (!solutionID.equalsIgnoreCase("SNF") && !solutionID.equalsIgnoreCase("scanToNet") && !(solutionID.equalsIgnoreCase("LDAS") && !version.equalsIgnoreCase("2.0.0"))){	
						showDescriptorsButtons(solutionID);
					}
				}
				else{
					// In multi-device mode SNF gets only Import; the other branches depend on the
					// framework version.
					if (solutionID.equalsIgnoreCase("SNF")){
						showImportExportButton(solutionID);
					}
					else if ((_frameworkVersion != null) && (ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion))){
						// LDAS other than 2.0.0 gets Configure and Update License but no Import.
						if (solutionID.equalsIgnoreCase("LDAS") && !version.equalsIgnoreCase("2.0.0")){	
							showConfigureButton();
							showUpdateLicenseButton();
						}//For scanToNet printer solution, we should not show "CONFIGURE" Button as well
						else if(solutionID.equalsIgnoreCase("scanToNet"))
						{
							showImportExportButton(solutionID);
							showUpdateLicenseButton();
						}
						else{
							showImportExportButton(solutionID);
							showConfigureButton();
							showUpdateLicenseButton();
						}
					}
					else{
						// Without framework 2 or above, every solution except SNF gets Configure
						// and Update License.
						showConfigureButton();
						showUpdateLicenseButton();
					}
				}
			}
			else
			{
				// The no-actions label appears both for an empty selection and for a selection of
				// several rows.
				add(_labelNoActionsAvailable);
			}
			revalidate();
			repaint();
		}

		private Element convertObjetElemToStringElem(ObjectElem obj){
			String returnString = "";
			Object ob = obj.objectValue();
			byte[] data = (byte[])ob;
			try{
				returnString = new String(data, "UTF8");
			}catch (UnsupportedEncodingException e){
				e.printStackTrace();
			}
			return new StringElem(returnString);
		}

		private byte[] convertObjetElemToByteArray(Element obj){
			Object ob = obj.objectValue();
			return (byte[])ob;
		}
	}
}
