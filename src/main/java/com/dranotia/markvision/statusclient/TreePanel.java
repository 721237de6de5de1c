/*
 * Builds a read-only Swing tree of one printer's settings, with one branch per section: general,
 * contact, inputs, outputs, capabilities, code levels, print server and page counts. The
 * constructor shows a placeholder node and resolves the current user. initialize() fetches every
 * settings path in one getData call and stores the result in _printerSettings. It then posts work
 * to the Swing event thread that calls each get* method, turns each returned ListElem into nodes
 * with processHierarchy, and replaces the placeholder. Each get* method reads its own key from the
 * shared settings table and returns its list only if the user, or the user's first group, holds
 * the privilege that section checks; otherwise it returns null.
 */
package com.dranotia.markvision.statusclient;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TreePanel extends MVPanel {
	/**
	 * Logs under the StatusClient category, so these messages appear with that class's log output.
	 */
	private static final Log LOG = LogFactory.getLog(StatusClient.class);

	/**
	 * Holds the tree's only child until loading ends; initialize() inserts every section before it
	 * and then removes this exact node instance, so it must stay the same object.
	 */
	private final DefaultMutableTreeNode LOADING_NODE = 
		new DefaultMutableTreeNode(_labels.getString("Loading..."));

	/**
	 * Printer identifier taken from the "Target" setting; it is the prefix of every settings path
	 * requested and looked up below.
	 */
	private String _printer;
	/**
	 * Maps each requested path string to the Element the server returned for it; it is null until
	 * initialize() fills it, so the get* methods only work after that.
	 */
	private Hashtable _printerSettings;
	
	private JTree _tree; 
	private DefaultTreeModel _treeModel;
	/**
	 * Account name that every privilege check is made for, set once in the constructor.
	 */
	private String _currentUser;
	
	/**
	 * Reads the target printer, asks the conduit for the current user, and builds an empty tree
	 * whose hidden root holds only LOADING_NODE. No printer data is fetched here.
	 */
	public TreePanel(OutputConduit conduit, Hashtable settings) {
		super(conduit);
		_printer = (String)settings.get("Target");
		try{
		_currentUser= _conduit.callRule("GetCurrentUser").stringValue();
		}catch(RuleException e){
			// A RuleException with no message is treated as the Administrator session, and the
			// name "Administrator" makes the later section methods skip their privilege calls; any
			// other RuleException leaves _currentUser null.
			if(e.getMessage() == null && _currentUser == null){ //this means that Administrator is currently logged in (aka nobody at all)
				_currentUser = "Administrator";
			}
		}
		
		DefaultMutableTreeNode node = new DefaultMutableTreeNode("Printer Features");
		node.add(LOADING_NODE);
		_treeModel = new DefaultTreeModel(node);
		
		_tree = new JTree(_treeModel);
		_tree.setRootVisible(false);
		// Root handles keep expand toggles on the top-level section nodes, which would otherwise
		// have none while the root is hidden.
		_tree.setShowsRootHandles(true);
		_tree.setCellRenderer(new DefaultTreeCellRenderer());
		_tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		JScrollPane sp = new JScrollPane(_tree);
		sp.setPreferredSize(new Dimension(100, 150));

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		add(sp);
	}

	/**
	 * Fetches the settings on the calling thread before queueing anything, then posts all tree
	 * changes with invokeLater so the model is changed only on the Swing event thread. Sections
	 * are added in a fixed order, and a section whose list is null or empty becomes a single
	 * "UserUnAuthorized" row instead.
	 */
	@Override
	public void initialize() {
		try {
			
			_printerSettings = getPrinterSettingsFromServer();


			// Captured as final so the anonymous Runnable below can use it.
			final DefaultMutableTreeNode root = (DefaultMutableTreeNode) _treeModel
					.getRoot();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ListElem	generalInfo = getGeneralInfo();
					if(generalInfo!= null && generalInfo.getNumChildren() > 0 ){
						DefaultMutableTreeNode generalNode = processHierarchy(generalInfo);
					// Each insert goes at getChildCount() - 1, which is just before LOADING_NODE
					// at the end, so the sections keep their call order; for example, with
					// [Loading] the index is 0 giving [General, Loading], and next it is 1 giving
					// [General, Contact, Loading].
					_treeModel.insertNodeInto(generalNode, root, root.getChildCount() - 1);
					}else{
						// Shown both when access is refused (null) and when a section built no
						// rows, because an empty ListElem also fails the getNumChildren() > 0
						// test.
						_treeModel.insertNodeInto(new DefaultMutableTreeNode(VisualProxy._labels.getString("UserUnAuthorized")),
								root, root.getChildCount() - 1);
					}
										

					ListElem contactInfo = getContactInfo();
					if(contactInfo!= null && contactInfo.getNumChildren() > 0 ){
						DefaultMutableTreeNode contactNode = processHierarchy(contactInfo);
						_treeModel.insertNodeInto(contactNode, root, root.getChildCount() - 1);
						}else{
							_treeModel.insertNodeInto(new DefaultMutableTreeNode(VisualProxy._labels.getString("UserUnAuthorized")),
									root, root.getChildCount() - 1);
							
						}
					
					ListElem inputs = getInputs();
					if(inputs!= null && inputs.getNumChildren() > 0 ){
					DefaultMutableTreeNode inputNode = processHierarchy(inputs);
					
					_treeModel.insertNodeInto(inputNode, root, root.getChildCount() - 1);
					}else{
						_treeModel.insertNodeInto(new DefaultMutableTreeNode(VisualProxy._labels.getString("UserUnAuthorized")),
								root, root.getChildCount() - 1);
						
					}
					

					ListElem outputs = getOutputs();
					if(outputs!= null && outputs.getNumChildren() > 0){
					DefaultMutableTreeNode outputNode = processHierarchy(outputs);
					_treeModel.insertNodeInto(outputNode, root, root.getChildCount() - 1);
					}else{
						_treeModel.insertNodeInto(new DefaultMutableTreeNode(VisualProxy._labels.getString("UserUnAuthorized")),
								root, root.getChildCount() - 1);
						
					}
					ListElem capabilities = getCapabilities();
					if(capabilities!= null && capabilities.getNumChildren() > 0 ){
					DefaultMutableTreeNode capabilitiesNode = processHierarchy(capabilities);
					_treeModel.insertNodeInto(capabilitiesNode, root, root				.getChildCount() - 1);
					}else{
						_treeModel.insertNodeInto(new DefaultMutableTreeNode(VisualProxy._labels.getString("UserUnAuthorized")),
								root, root.getChildCount() - 1);
						
					}	

					ListElem codeLevels = getCodeLevels();
					if(codeLevels!= null && codeLevels.getNumChildren() > 0){
					DefaultMutableTreeNode codeLevelsNode = processHierarchy(codeLevels);
					_treeModel.insertNodeInto(codeLevelsNode, root, root
							.getChildCount() - 1);
					}else{
						_treeModel.insertNodeInto(new DefaultMutableTreeNode(VisualProxy._labels.getString("UserUnAuthorized")),
								root, root.getChildCount() - 1);
						
					}	

					ListElem printServerInfo = getPrintServerInfo();			
					if(printServerInfo!= null && printServerInfo.getNumChildren() > 0 ){
					DefaultMutableTreeNode printServerNode = processHierarchy(printServerInfo);
					_treeModel.insertNodeInto(printServerNode, root, root				.getChildCount() - 1);
					}else{
						_treeModel.insertNodeInto(new DefaultMutableTreeNode(VisualProxy._labels.getString("UserUnAuthorized")),
								root, root.getChildCount() - 1);
						
					}	

					ListElem pageCounts = getPageCounts();
					if(pageCounts!= null && pageCounts.getNumChildren() > 0){
					DefaultMutableTreeNode pageCountsNode = processHierarchy(pageCounts);
					_treeModel.insertNodeInto(pageCountsNode, root, root
							.getChildCount() - 1);
					}else{
						_treeModel.insertNodeInto(new DefaultMutableTreeNode(VisualProxy._labels.getString("UserUnAuthorized")),
								root, root.getChildCount() - 1);
						
					}	


					// Works only because every insert above landed before this node; once it is
					// removed, the section nodes are the root's only children.
					_treeModel.removeNodeFromParent(LOADING_NODE);

					// Expand the first row so the user doesn't have
					// to click on it in order to expand it.
					_tree.expandRow(0);

					// Revalidate and repaint let the panel lay out again and redraw after the
					// model changes.
					revalidate();
					repaint();
				}
			});
		}
		catch (OutputConduitException e) {
			
			// On a fetch failure no section is built; the placeholder is swapped for one "Unknown"
			// row, also on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_treeModel.removeNodeFromParent(LOADING_NODE);
					// Index 0 is valid here because removing LOADING_NODE just left the root with
					// no children.
					_treeModel.insertNodeInto(new DefaultMutableTreeNode(VisualProxy._labels.getString("Unknown")),
										(DefaultMutableTreeNode) _treeModel.getRoot(), 0);

					revalidate();
					repaint();
				}
			});
		}

	}

	/**
	 * Requests all nine settings paths in one getData call; the returned Hashtable is keyed by
	 * these same strings, and each get* method looks up its value by rebuilding the exact string,
	 * so a path changed here must be changed there too.
	 */
	private Hashtable getPrinterSettingsFromServer() throws GetDataException {
		Vector args = new Vector(10, 1);

		args.addElement(_printer + ".configuration.inputs.name");
		args.addElement(_printer + ".configuration.outputs.name");
		args.addElement(_printer + ".configuration.codeLevels");
		args.addElement(_printer + ".configuration.summary");
		args.addElement(_printer + ".configuration.statistics");
		args.addElement(_printer + ".configuration.options.name");
		args.addElement(_printer + ".capabilities");
		// The print-server paths go through the printer's "_printServerWeAreTalkingThrough" child;
		// getContactInfo, getPrintServerInfo and getCapabilities read them.
		args.addElement(_printer + "._printServerWeAreTalkingThrough"
						+ ".configuration");
		args.addElement(_printer + "._printServerWeAreTalkingThrough"
						+ ".capabilities");

		return _conduit.getData(args);
	}

	/**
	 * Processes a Element, returning a DefaultMutableTreeNode made up of strings
	 * from children.
	 */
	private DefaultMutableTreeNode processHierarchy(Element elem) {
		// The first element of the list becomes this node's label and every later element becomes
		// a child, so a list from the get* methods such as ["Inputs", ["Tray 1", "FormType: …"]]
		// gives an Inputs node with a Tray 1 child holding a FormType leaf. initialize() calls
		// this only when the list has at least one child.
		ElementIterator iterator = elem.iterator();

		DefaultMutableTreeNode node = new DefaultMutableTreeNode(
				iterator.next().stringValue());

		Element child;
		while (iterator.hasNext()) {
			child = iterator.next();

			DefaultMutableTreeNode childNode;
			// Nested ListElems recurse, so the first entry of each sublist, such as a tray name,
			// becomes that subtree's label rather than a leaf.
			if (child instanceof ListElem) {
				childNode = processHierarchy(child);
			}
			else {
				childNode = new DefaultMutableTreeNode(child.stringValue());
			}

			node.add(childNode);
		}

		return node;
	}
	/**
	 * @return ListElem containing all the general information for the printer
	 */
	private ListElem getGeneralInfo() {
		// Starts empty, so if the settings lookup fails before the heading is added, the method
		// can return an empty list and initialize() shows the fallback row.
		ListElem generalRoot = new ListElem();
		Element general;

		try {

			general = (Element) _printerSettings.get(_printer
					+ ".configuration.summary");

			// The localized heading goes first because processHierarchy uses the first element as
			// the node label.
			generalRoot = new ListElem().add(_labels.getString("General"));

			if (general.hasChild("modelName")) {
				generalRoot.add(_labels.getString("PrinterModel") + ":  "
						+ general.getChild("modelName").stringValue());
			}

			// Only this row and the speed units are looked up in _labels after spaces are removed;
			// model name, serial number and property tag are shown as the server sent them.
			if (general.hasChild("colorCapabilities")) {
				String color = general.getChild("colorCapabilities")
						.stringValue();

				// colorCapabilities starting with "CMY" may carry extra
				// text after a space; strip it out in this case
				if (color.startsWith("CMY") && color.indexOf(" ") >= 0)
					color = color.substring(0, color.indexOf(" "));
				// For example, "CMYK Extra" is cut at its first space to "CMYK", and removeSpaces
				// then leaves it as "CMYK" for the label lookup; a value not starting with "CMY"
				// keeps all its words, with only the spaces dropped.
				generalRoot.add(_labels.getString("Color") + ":  "
						+ _labels.getString(removeSpaces(color)));
			}

			if (general.hasChild("serialNumber")) {
				generalRoot.add(_labels.getString("Serial Number") + ":  "
						+ general.getChild("serialNumber").stringValue());
			}

			// Speed is shown only when both the number and its units are present, formatted as
			// value, space, localized units.
			if (general.hasChild("speed") && general.hasChild("speedUnits")) {
				generalRoot.add(_labels.getString("Speed")
						+ ":  "
						+ general.getChild("speed").stringValue()
						+ " "
						+ _labels.getString(removeSpaces(general
								.getChild("speedUnits").stringValue())));
			}

			if (general.hasChild("displayLanguage"))
				generalRoot.add(_labels.getString("Language")
						+ ":  "
						+ _labels.getString(removeSpaces(general
								.getChild("displayLanguage").stringValue())));

			if (general.hasChild("propertyTag")) {
				generalRoot.add(_labels.getString("PropertyTag") + ":  "
						+ general.getChild("propertyTag").stringValue());
			}
		} catch (Exception e) {
			// Any failure while reading settings is logged, and whatever rows were already added
			// are still passed on to the privilege check below.
			LOG.error(e.getMessage(), e);
		}
		
			
			// The same privilege pattern repeats in each section method: ask for the named
			// privilege on the user, and if that throws MethodException ask again for the user's
			// first group only. Success returns the list; a second MethodException returns null.
			if(_currentUser != "Administrator"){
				try {  //default new RBAC
		
					// A privilege is treated as granted when this call returns without a
					// MethodException; its return value is not used.
					_conduit.callMethod(_currentUser, "getPrivilege",new ListElem().add("FeatureOverviewPrinters"));								
					return generalRoot;
				}catch(MethodException mve ){
					LOG.debug("TreePanel - Account does not have FeatureOverView privilege.", mve);
					// If getGroups throws something other than MethodException, it is not caught
					// here and propagates out of this method.
					try {
						Element nameTemp = _conduit.callMethod(_currentUser, "getGroups");
						if (nameTemp.getNumChildren() > 0) { 
						
						// Only the first group returned by getGroups is checked; other groups the
						// account belongs to are not consulted.
						_conduit.callMethod(nameTemp.getChild(0).stringValue(), "getPrivilege", new ListElem().add("FeatureOverviewPrinters"));						
						return generalRoot;
						}
				
						}catch(MethodException mve2){
							LOG.info("TreePanel - Group does not have FeatureOverview privilege.", mve2);
							return null;
						}
				}
			
			}else{
			
				return generalRoot;
			
			}
			// Reached when the user lacks the privilege and getGroups returns no groups, so an
			// account with no groups gets null and the fallback row.
			return null;
			
		


		
	}

	/**
	 * Builds the contact name and location rows from the print server configuration, using
	 * childValue so that a missing child only drops its own row. It checks the
	 * FeatureOverviewPrintServers privilege.
	 */
	private ListElem getContactInfo() {
		ListElem contactRoot = new ListElem();
		Element contact;

		String contactName = "";
		String contactLocation = "";

		try {
			contact = (Element) _printerSettings.get(
					_printer + "._printServerWeAreTalkingThrough"
							+ ".configuration");

			contactRoot.add(_labels.getString("ContactNameAndLocation"));

			contactName = childValue(contact, "contactName");
			contactLocation = childValue(contact, "contactLocation");


			// childValue returns null for a missing child, so each row appears only when its value
			// exists.
			if (contactName != null)
				contactRoot.add(_labels.getString("ContactName")+ ":  "+ contactName);
				
			
			if (contactLocation != null)
				contactRoot.add(_labels.getString("ContactLocation") + ":  "
					+ contactLocation);

		} catch (Exception e) {

			e.printStackTrace();

		}
		
		
		if(_currentUser != "Administrator"){
			try {  //default new RBAC
	
				_conduit.callMethod(_currentUser, "getPrivilege",new ListElem().add("FeatureOverviewPrintServers"));								
				return contactRoot;
			}catch(MethodException mve ){
				LOG.debug("TreePanel - Account does not have FeatureOverviewPrintServers privilege.", mve);
				try {
					Element nameTemp = _conduit.callMethod(_currentUser, "getGroups");
					if (nameTemp.getNumChildren() > 0) { 
					
					_conduit.callMethod(nameTemp.getChild(0).stringValue(), "getPrivilege", new ListElem().add("FeatureOverviewPrintServers"));						
					return contactRoot;
					}
			
					}catch(MethodException mve2){
						LOG.info("TreePanel - Group does not have FeatureOverviewPrintServers privilege.", mve2);
						return null;//do nothing... Don't allow them to see it?
					}
			}
		
		}else{
			return contactRoot;
		}
		
		return null;
			
		
		
		
	}

	/**
	 * @return ListElem containing all the information about input trays for the printer
	 */
	private ListElem getInputs() {
		// Only "Tray 1" through "Tray 5" are looked up by name; other input children are picked up
		// by the iterator loop below.
		int MAX_INPUTS = 5;
		ListElem inputRoot = new ListElem();
		Element input;

		ListElem temp = new ListElem();

		try {
			input = (Element) _printerSettings.get(_printer
					+ ".configuration.inputs.name");

			// The heading is added first so that it becomes the Inputs node label and each tray
			// sublist becomes a child node.
			inputRoot = new ListElem().add(_labels.getString("Inputs"));

			// This is for standard input trays
			for (int i = 1; i <= MAX_INPUTS; i++) {
				// Each tray becomes its own sublist whose first element is the localized "name"
				// value, so processHierarchy makes the tray a subtree with its detail rows under
				// it.
				if (input.hasChild("Tray " + i)) {
					Element newInput = input.getChild("Tray " + i);

					temp = new ListElem().add(_labels.getString(newInput
							.getChild("name").stringValue()));

					try {
						temp.add(_labels.getString("FormType")
								+ ":  "
								+ _labels.getString(removeSpaces(newInput
										.getChild("formType").stringValue())));
						temp.add(_labels.getString("FormSize")
								+ ":  "
								+ _labels.getString(removeSpaces(newInput
										.getChild("formSize").stringValue())));
						temp.add(_labels.getString("FeedType")
								+ ":  "
								+ _labels.getString(removeSpaces(newInput
										.getChild("feedType").stringValue())));
						temp.add(_labels.getString("Capacity")
								+ ":  "
								+ newInput.getChild("capacity").stringValue());
					} catch (NoSuchElementException e) {
					}

					inputRoot.add(temp);
				}
			}

			// These are for any input trays after the standard input trays,
			// such as duo trays
			ElementIterator it = input.iterator();

			// A second pass over all children adds every input whose name does not start with
			// "Tray"; such trays were not covered by the numbered loop.
			while (it.hasNext()) {

				Element newInput = it.next();

				if (!newInput.getName().startsWith("Tray")) {
					// These trays are labeled from their element name with spaces removed and then
					// localized, not from a "name" child.
					temp = new ListElem().add(_labels.getString(removeSpaces(newInput.getName())));

					try {
						temp.add(_labels.getString("FormType")
								+ ":  "
								+ _labels.getString(removeSpaces(newInput
										.getChild("formType").stringValue())));
						temp.add(_labels.getString("FormSize")
								+ ":  "
								+ _labels.getString(removeSpaces(newInput
										.getChild("formSize").stringValue())));
						temp.add(_labels.getString("FeedType")
								+ ":  "
								+ _labels.getString(removeSpaces(newInput
										.getChild("feedType").stringValue())));
						temp.add(_labels.getString("Capacity")
								+ ":  "
								+ newInput.getChild("capacity").stringValue());
					} catch (NoSuchElementException e) {
					}

					inputRoot.add(temp);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
			
		// Uses the "Inputs" privilege in the same user-then-first-group check.
		if(_currentUser != "Administrator"){
			try {  //default new RBAC
	
				_conduit.callMethod(_currentUser, "getPrivilege",new ListElem().add("Inputs"));								
				return inputRoot;
			}catch(MethodException mve ){
				LOG.debug("TreePanel - Account does not have Inputs privilege.", mve);
				try {
					Element nameTemp = _conduit.callMethod(_currentUser, "getGroups");
					if (nameTemp.getNumChildren() > 0) { 
					
					_conduit.callMethod(nameTemp.getChild(0).stringValue(), "getPrivilege", new ListElem().add("Inputs"));						
					return inputRoot;
					}
			
					}catch(MethodException mve2){
						LOG.info("TreePanel - Group does not have Inputs privilege.", mve2);
						return null;//do nothing... Don't allow them to see it?
					}
			}
		
		}else{
			return inputRoot;
		}
		
		
		return null;


		
	}

	/**
	 * @return ListElem containing all the information about output trays for the printer
	 */
	private ListElem getOutputs() {
		// Numbered bins run from "Bin 1" to "Bin 15"; as with inputs, a second pass adds the
		// children whose names do not start with "Bin".
		final int MAX_OUTPUTS = 15;
		ListElem outputRoot = new ListElem();
		Element output;

		ListElem temp = new ListElem();

		try {
			output = (Element) _printerSettings.get(_printer
					+ ".configuration.outputs.name");

			outputRoot = new ListElem().add(_labels.getString("Outputs"));

			// This is for standard output trays
			for (int i = 1; i <= MAX_OUTPUTS; i++) {
				if (output.hasChild("Bin " + i)) {
					Element newOutput = output.getChild("Bin " + i);

					temp = new ListElem().add(_labels.getString(newOutput
							.getChild("name").stringValue()));

					// Capacity is the only detail shown for a bin and is added only when present,
					// so a bin without it appears as a node with no children.
					if (newOutput.hasChild("capacity")) {
						temp.add(_labels.getString("Capacity")
								+ ":  "
								+ newOutput.getChild("capacity")
										.stringValue());
					}
					outputRoot.add(temp);
				}
			}
			ElementIterator it = output.iterator();

			while (it.hasNext()) {
				Element newOutput = it.next();

				if (!newOutput.getName().startsWith("Bin")) {
					// Unlike the input pass, this label is looked up with the element name as is,
					// spaces included.
					temp = new ListElem().add(_labels.getString(newOutput.getName()));
					if (newOutput.hasChild("capacity")) {
						temp.add(_labels.getString("Capacity")
								+ ":  "
								+ newOutput.getChild("capacity")
										.stringValue());
					}

					outputRoot.add(temp);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
			
		// Uses the "Outputs" privilege in the same user-then-first-group check.
		if(_currentUser != "Administrator"){
			try {  //default new RBAC
	
				_conduit.callMethod(_currentUser, "getPrivilege",new ListElem().add("Outputs"));								
				return outputRoot;
			}catch(MethodException mve ){
				LOG.debug("TreePanel - Account does not have Outputs privilege.", mve);
				try {
					Element nameTemp = _conduit.callMethod(_currentUser, "getGroups");
					if (nameTemp.getNumChildren() > 0) { 
					
					_conduit.callMethod(nameTemp.getChild(0).stringValue(), "getPrivilege", new ListElem().add("Outputs"));						
					return outputRoot;
					}
			
					}catch(MethodException mve2){
						LOG.info("TreePanel - Group does not have Outputs privilege.", mve2);
						return null;//do nothing... Don't allow them to see it?
					}
			}
		
		}else{
			return outputRoot;
		}
		
		return null;
	}

	/**
	 * @return ListElem containing all the capabilities (ex: duplexing) for the printer
	 */
	private ListElem getCapabilities() {
		// Builds one flat list: the heading, then two-space-indented rows for each installed
		// option and for each supported feature. Printer capabilities, print server fax
		// capabilities and installed options each come from a different settings key.
		ListElem capRoot = new ListElem();
		Element cap;
		Element options;

		boolean finishingSupport = false;
		boolean duplexSupported = false;
		boolean receiveOnlyFax = false;
		boolean sendReceiveFax = false;
		// Set when any of the capability flags is present, even with value false, so the heading
		// can appear when the options list is empty but a flag exists.
		boolean support = false;

		try {
			cap = (Element) _printerSettings.get(_printer + ".capabilities");

			if (cap.hasChild("finishingSupport")) {
				finishingSupport = cap.getChild("finishingSupport")
						.booleanValue();
				support = true;
			}
			if (cap.hasChild("duplexSupported")) {
				duplexSupported = cap.getChild("duplexSupported")
						.booleanValue();
				support = true;
			}

			cap = (Element) _printerSettings.get(_printer
					+ "._printServerWeAreTalkingThrough"
					+ ".capabilities");

			// The send/receive key is checked first; receiveOnlyFax is read only when that key is
			// absent, and the two rows below are likewise exclusive.
			if (cap.hasChild("sendReceiveFax")) {
				sendReceiveFax = cap.getChild("sendReceiveFax")
						.booleanValue();
				support = true; // indicates that this printer supports
								// faxing
			} else if (cap.hasChild("receiveOnlyFax")) // some printers
														// don't have
														// send/receive
														// fax... they
														// only have
														// "receive
														// fax" so we
														// should just
														// display this
			{
				receiveOnlyFax = cap.getChild("receiveOnlyFax")
						.booleanValue();
				support = true;
			}

			options = (Element) _printerSettings.get(_printer
					+ ".configuration.options.name");

			// If there are no options and no capability flags, nothing is added, capRoot stays
			// empty, and initialize() shows the fallback row.
			if (options.getNumChildren() > 0 || support == true) {
				capRoot.add(_labels.getString("Capabilities"));

				final String DISK = _labels.getString("Disk");
				// An unnumbered "Disk" child gives one row; otherwise "Disk (1)" to "Disk (3)"
				// each give a numbered row such as "Disk 2". Flash and Parallel follow the same
				// pattern.
				if (options.hasChild("Disk")) {
					capRoot.add("  " + DISK);
				}
				else {
					final int MAX_DISK_OPTION = 3;

					final String DISK_OPTION_KEY = "Disk (";
					for (int i = 1; i <= MAX_DISK_OPTION; i++) {
						if (options.hasChild(DISK_OPTION_KEY + i + ")")) {
							capRoot.add("  " + DISK + " " + i);
						}
					}
				}

				if (duplexSupported) {
					capRoot.add("  " + _labels.getString("Duplexor"));
				}
				if (finishingSupport) {
					capRoot.add("  " + _labels.getString("Finisher"));
				}
				if (sendReceiveFax)
					capRoot.add("  "+ _labels.getString("FaxSettingsPrintServerSendReceive"));
				else if (receiveOnlyFax) // don't assume that if this is
											// false, then sendReceiveFax
											// will also be false... be
											// sure to check to see
											// which one is set true.
								capRoot.add("  "+ _labels.getString("FaxSettingsPrintServerReceiveOnly"));
							

				final String FLASH = _labels.getString("FlashMemory");

				if (options.hasChild("Flash")) {
					capRoot.add("  " + FLASH);

				}
				else {
					final int MAX_FLASH_OPTION = 3;

					final String FLASH_OPTION_KEY = "Flash (";
					for (int i = 1; i <= MAX_FLASH_OPTION; i++) {
						if (options.hasChild(FLASH_OPTION_KEY + i + ")")) {
							capRoot.add("  " + FLASH + " " + i);
						}
					}
				}

				final String FONT_OPTION = _labels.getString("FontCartridges");
				// The Font Cartridge and Internal Network Adapter numbered forms add the same
				// unnumbered row each time, so "Font Cartridge (1)" and "Font Cartridge (2)" give
				// two identical rows.
				if (options.hasChild("Font Cartridge")) {
					capRoot.add("  " + FONT_OPTION);
				}
				else {
					final int MAX_FONT_OPTION = 3;

					final String FONT_OPTION_KEY = "Font Cartridge (";
					for (int i = 1; i <= MAX_FONT_OPTION; i++) {
						if (options.hasChild(FONT_OPTION_KEY + i + ")")) {
							capRoot.add("  " + FONT_OPTION);
						}
					}
				}

				final String PRINT_SERVER = _labels.getString("InternalPrintServer");
				if (options.hasChild("Internal Network Adapter")) {
					capRoot.add("  " + PRINT_SERVER);
				}
				else {
					final int MAX_PS_OPTION = 3;

					final String PS_OPTION_KEY = "Internal Network Adapter (";
					for (int i = 1; i <= MAX_PS_OPTION; i++) {
						if (options.hasChild(PS_OPTION_KEY + i + ")")) {
							capRoot.add("  " + PRINT_SERVER);
						}
					}
				}

				final String PARALLEL = _labels.getString("Parallel");
				if (options.hasChild("Parallel")) {
					capRoot.add("  " + PARALLEL);
				}
				else {
					final int MAX_PAR_OPTION = 3;

					final String PAR_OPTION_KEY = "Parallel (";
					for (int i = 1; i <= MAX_PAR_OPTION; i++) {
						if (options.hasChild(PAR_OPTION_KEY + i + ")")) {
							capRoot.add("  " + PARALLEL + " " + i);
						}
					}
				}

				// The TriPort rows are not looked up in _labels, so they always read "TriPort" or
				// "TriPort n".
				if (options.hasChild("TriPort")) {
					capRoot.add("  TriPort");
				}
				else {
					final int MAX_TRI_PORT_OPTION = 3;

					final String PAR_OPTION_KEY = "TriPort (";
					for (int i = 1; i <= MAX_TRI_PORT_OPTION; i++) {
						if (options.hasChild(PAR_OPTION_KEY + i + ")")) {
							capRoot.add("  TriPort " + i);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

			
		// Checks the FeatureOverviewPrinters privilege, the same one as the general section, even
		// though the log messages name Capabilities.
		if(_currentUser != "Administrator"){
			try {  //default new RBAC
	
				_conduit.callMethod(_currentUser, "getPrivilege",new ListElem().add("FeatureOverviewPrinters"));								
				return capRoot;
			}catch(MethodException mve ){
				LOG.debug("TreePanel - Account does not have Capabilities privilege.", mve);
				try {
					Element nameTemp = _conduit.callMethod(_currentUser, "getGroups");
					if (nameTemp.getNumChildren() > 0) { 
					
					_conduit.callMethod(nameTemp.getChild(0).stringValue(), "getPrivilege", new ListElem().add("FeatureOverviewPrinters"));						
					return capRoot;
					}
			
					}catch(MethodException mve2){
						LOG.info("TreePanel - Group does not have Capabilities privilege.", mve2);
						return null;//do nothing... Don't allow them to see it?
					}
			}
		
		}else{
			return capRoot;
		}
		
		return null;

		

	}

	/**
	 * @return ListElem containing all the code levels for the printer
	 */
	private ListElem getCodeLevels() {
		// Lists each firmware code level present under the codeLevels key, one labeled row per
		// known child, in a fixed order; unknown children are ignored. Access depends on
		// FeatureOverviewPrinters.
		ListElem codeRoot = new ListElem();
		Element codeLevel;
		
		try {
			codeLevel = (Element) _printerSettings.get(
					_printer + ".configuration.codeLevels");

			codeRoot = new ListElem().add(_labels.getString("CodeLevels"));

			if (codeLevel.hasChild("base")) {
				codeRoot.add(_labels.getString("PrinterFirmwareCode") + ":  "
						+ codeLevel.getChild("base").stringValue());
			}
			if (codeLevel.hasChild("duplex")) {
				codeRoot.add(_labels.getString("DuplexCode") + ":  "
						+ codeLevel.getChild("duplex").stringValue());
			}
			if (codeLevel.hasChild("engineBoot")) {
				codeRoot.add(_labels.getString("EngineBootCode") + ":  "
						+ codeLevel.getChild("engineBoot").stringValue());
			}
			if (codeLevel.hasChild("engineFlash")) {
				codeRoot.add(_labels.getString("EngineFlashCode") + ":  "
						+ codeLevel.getChild("engineFlash").stringValue());
			}
			if (codeLevel.hasChild("panel")) {
				codeRoot.add(_labels.getString("PanelCode") + ":  "
						+ codeLevel.getChild("panel").stringValue());
			}
			// The three adapter rows share the PrintServer label and differ only by the Internal1,
			// "Internal 2" and "Internal 3" label keys.
			if (codeLevel.hasChild("internalNetworkAdapter1")) {
				codeRoot.add(_labels.getString("PrintServer") + " - " + _labels.getString("Internal1") + ":  "
						+ codeLevel.getChild("internalNetworkAdapter1").stringValue());
			}
			if (codeLevel.hasChild("internalNetworkAdapter2")) {
				codeRoot.add(_labels.getString("PrintServer") + " - " + _labels.getString("Internal 2") + ":  "
						+ codeLevel.getChild("internalNetworkAdapter2").stringValue());
			}
			if (codeLevel.hasChild("internalNetworkAdapter3")) {
				codeRoot.add(_labels.getString("PrintServer") + " - " + _labels.getString("Internal 3") + ":  "
						+ codeLevel.getChild("internalNetworkAdapter3").stringValue());
			}
			if (codeLevel.hasChild("onboardEthernet")) {
				codeRoot.add(_labels.getString("Standard Network") + ":  "
						+ codeLevel.getChild("onboardEthernet").stringValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
			
		if(_currentUser != "Administrator"){
			try {  //default new RBAC
	
				_conduit.callMethod(_currentUser, "getPrivilege",new ListElem().add("FeatureOverviewPrinters"));								
				return codeRoot;
			}catch(MethodException mve ){
				LOG.debug("TreePanel - Account does not have CodeLevels privilege.", mve);
				try {
					Element nameTemp = _conduit.callMethod(_currentUser, "getGroups");
					if (nameTemp.getNumChildren() > 0) { 
					
					_conduit.callMethod(nameTemp.getChild(0).stringValue(), "getPrivilege", new ListElem().add("FeatureOverviewPrinters"));						
					return codeRoot;
					}
			
					}catch(MethodException mve2){
						LOG.info("TreePanel - Group does not have CodeLevels privilege.", mve2);
						return null;//do nothing... Don't allow them to see it?
					}
			}
		
		}else{
			return codeRoot;
		}
		
		return null;

	}

	/**
	 * @return ListElem containing all the information about the print server for the printer
	 */
	private ListElem getPrintServerInfo() {
		// Lists the print server's model, address, network and firmware rows, gated by
		// FeatureOverviewPrintServers. It reads nested values with childValue, so any missing
		// level simply leaves out that row.
		ListElem ret = new ListElem();
		Element p;

		try {
			p = (Element) _printerSettings.get(
					_printer + "._printServerWeAreTalkingThrough"
							+ ".configuration");

			ret.add(_labels.getString("PrintServer"));

			// The dotted paths walk nested children; for example "transportProtocol.tcp.ipAddress"
			// goes down three levels and gives null if any level is missing.
			String model = childValue(p, "summary.modelName");
			String ipAddress = childValue(p, "transportProtocol.tcp.ipAddress");
			String codeLevel = childValue(p, "codeLevel");
			String macAddress = childValue(p, "macAddress");
			String networkType = childValue(p, "networkType");
			String networkSpeed = childValue(p, "networkSpeed");

			// The rows are added in a different order from the lookups above: model, IP, network
			// type, MAC, speed, then firmware.
			if (model != null)
				ret.add(_labels.getString("PrintServerModel") + ":  " + model);
			if (ipAddress != null)
				ret.add(_labels.getString("IPAddress(xxx.xxx.xxx.xxx)")
					+ ":  "
					+ ipAddress);
			if (networkType != null)
				ret.add(_labels.getString("NetworkType") + ":  "
					+ networkType);
			if (macAddress != null)
				ret.add(_labels.getString("UAA") + ":  " + macAddress);
			if (networkSpeed != null)
				ret.add(_labels.getString("NetworkSpeed") + ":  " + networkSpeed);
			if (codeLevel != null)
				ret.add(_labels.getString("PrintServerFirmwareCode") + ":  "
					+ codeLevel);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
			
		if(_currentUser != "Administrator"){
			try {  //default new RBAC
	
				_conduit.callMethod(_currentUser, "getPrivilege",new ListElem().add("FeatureOverviewPrintServers"));								
				return ret;
			}catch(MethodException mve ){
				LOG.debug("TreePanel - Account does not have PrintServers privilege.", mve);
				try {
					Element nameTemp = _conduit.callMethod(_currentUser, "getGroups");
					if (nameTemp.getNumChildren() > 0) { 
					
					_conduit.callMethod(nameTemp.getChild(0).stringValue(), "getPrivilege", new ListElem().add("FeatureOverviewPrintServers"));						
					return ret;
					}
			
					}catch(MethodException mve2){
						LOG.info("TreePanel - Group does not have PrintServers privilege.", mve2);
						return null;//do nothing... Don't allow them to see it?
					}
			}
		
		}else{
			return ret;
		}
		
		return null;

		
	}

	/**
	 * @return ListElem containing all the page counts for the printer
	 */
	private ListElem getPageCounts() {
		// Shows the lifetime and since-power-on page counts when present, gated by
		// FeatureOverviewPrinters.
		ListElem ret = new ListElem();
		Element p;
		String pageCount;
		String lifetimePageCount;

		try {
			p = (Element) _printerSettings.get(
					_printer + ".configuration.statistics");

			ret = new ListElem().add(_labels.getString("PageCounts"));

			if (p.hasChild("lifetimePageCount")) {
				lifetimePageCount = p.getChild("lifetimePageCount").
						stringValue();
				ret
						.add(_labels.getString("TotalPagesPrinted") + ":  "
								+ lifetimePageCount);
			}
			if (p.hasChild("porPageCount")) {
				pageCount = p.getChild("porPageCount").stringValue();

				ret.add(_labels.getString("PagesPrintedSincePowerOn")
						+ ":  " + pageCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
			
		if(_currentUser != "Administrator"){
			try {  //default new RBAC
	
				_conduit.callMethod(_currentUser, "getPrivilege",new ListElem().add("FeatureOverviewPrinters"));								
				return ret;
			}catch(MethodException mve ){
				LOG.debug("TreePanel - Account does not have PageCounts privilege.", mve);
				try {
					Element nameTemp = _conduit.callMethod(_currentUser, "getGroups");
					if (nameTemp.getNumChildren() > 0) { 
					
					_conduit.callMethod(nameTemp.getChild(0).stringValue(), "getPrivilege", new ListElem().add("FeatureOverviewPrinters"));						
					return ret;
					}
			
					}catch(MethodException mve2){
						LOG.info("TreePanel - Group does not have PageCounts privilege.", mve2);
						return null;//do nothing... Don't allow them to see it?
					}
			}
		
		}else{
			return ret;
		}
		
		return null;

		
	}
	
	/**
	 * Used to get rid of all the spaces in name of the label so can check to see if it is within the labels
	 */
	private String removeSpaces(String stripMe)
	{
		// Joins the space-separated tokens, so "Manual Feed Tray" becomes "ManualFeedTray" and ""
		// stays ""; this is how the label keys for server values are formed. A null argument makes
		// the StringTokenizer constructor throw NullPointerException.
		StringTokenizer st = new StringTokenizer(stripMe, " ", false); 
		String toReturn = "";
		 while (st.hasMoreElements())
	        toReturn += st.nextElement();
		 
		 return toReturn;
	}

	/**
	 * Returns the string value at the dot-separated child path, or null if any part is missing.
	 */
	private String childValue(Element elem, String path) {
		// Each dot-separated name must exist as a child of the current element before the walk
		// moves down to it; the first missing name returns null rather than throwing.
		StringTokenizer st = new StringTokenizer(path, ".", false);
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			if (!elem.hasChild(name))
				return null;
			elem = elem.getChild(name);
		}
		// Returns the string value of the element the path ends on; an empty path returns the
		// starting element's own value.
		return elem.stringValue();
	}

}
