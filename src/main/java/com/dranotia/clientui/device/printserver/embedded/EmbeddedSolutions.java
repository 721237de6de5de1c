/*
 * Builds per-device tables of display strings for the hosts listed, separated by ";", in the
 * target string. Each public getter runs in two passes. The first splits the target and, for each
 * host, makes remote calls through the OutputConduit to the host itself, to "leap" or to
 * "embeddedSolutions", keeping the raw Elements in a per-host HashMap. The second turns each of
 * those maps into a map of label keys to SettingsTableSettingsCellEditor cells, using "--"
 * wherever data is absent. A remote call that fails is caught and leaves a null, so each getter
 * rebuilds its own list and the getters can be called in any order.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.settings.SettingsCellEditor;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStoreException;
import core.StringElem;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Instances come only from getInstance; the five getters share the connection, the target string
 * and the label bundle, and each getter writes only its own result field.
 */
public class EmbeddedSolutions {

	/**
	 * Every remote read goes through callMethod(target, method, params), where target is a host
	 * name, "leap" or "embeddedSolutions".
	 */
	private OutputConduit _con;
	/**
	 * Each instance keeps the target it was created with.
	 */
	private String _target = null;
	/**
	 * Each of these five lists holds one settings map per host processed, in the order the hosts
	 * appear in the target string; the matching getter replaces the list on every call and returns
	 * it.
	 */
	private ArrayList<HashMap<String,SettingsTableSettingsCellEditor>> _generalInfo;
	private ArrayList<HashMap<String,SettingsTableSettingsCellEditor>> _frameworkConfig;
	private ArrayList<HashMap<String,SettingsTableSettingsCellEditor>> _netLicense;
	private ArrayList<HashMap<String,SettingsTableSettingsCellEditor>> _ldas;
	private ArrayList<HashMap<String,SettingsTableSettingsCellEditor>> _lesf;
	/**
	 * Translates raw values such as "True", "False" or state names, and supplies the localized
	 * "State" and "Version" labels, through getString lookups in the "Label" bundle.
	 */
	public LabelResource _labels;

	/**
	 * Private, so getInstance is the only way to build an instance; the label bundle is loaded
	 * once per instance.
	 */
	private EmbeddedSolutions(OutputConduit ouput, String target) {

		_labels = LabelResourceManager.getLabelResource("Label");
		_con =ouput;
		_target=target;
	}

	/**
	 * Each call builds a new instance. Nothing is cached between calls, and each instance keeps
	 * its own target.
	 */
	public static EmbeddedSolutions getInstance(OutputConduit con, String target) {
		return new EmbeddedSolutions(con,target);
	}

	/**
	 * Collects name, memory info, device id and framework version for each host, then formats disk
	 * figures divided by 1024 with an " MB" suffix and heap figures unscaled with a " KB" suffix.
	 */
	public ArrayList getGeneralInformation()
	{
		ArrayList deviceList = new ArrayList(1);

		// StringTokenizer skips empty tokens, so "a;;b" yields two hosts and an empty target
		// yields an empty list.
		StringTokenizer st = new StringTokenizer(_target, ";");
		while (st.hasMoreTokens()) {

			String host = st.nextToken();
			HashMap<String, Element> deviceData = new HashMap<String, Element>(8);
			Element name = null;
			Element memoryInfo = null;
			Element serialNo = null;
			Element frameVer = null;

			// Each call has its own try, so a failure leaves only that one element null and the
			// other three are still fetched.
			try {
				name = _con.callMethod(host, "getName", new ListElem());
			} catch (MethodException e1) {
			} catch (ObjectStoreException e1) {
			}

			try {
				memoryInfo = _con.callMethod("leap",
						"getMemoryInfo",
						new ListElem().add(new StringElem(host)));
			} catch (MethodException e1) {
			} catch (ObjectStoreException e1) {
			}

			try{
				// This call takes a list of hosts and returns a result keyed by host name;
				// getChild(host) picks this host's entry out of it.
				serialNo =  _con.callMethod("leap", "getDeviceIdInformation",
						new ListElem().add(new ListElem().add(new StringElem(host)))).getChild(host);
			}catch (MethodException e) {
			} catch (ObjectStoreException e) {
			}

			try{
				frameVer =  _con.callMethod("leap", "getLeapFrameworkVersion",
						new ListElem().add(new StringElem(host)));
			}catch (MethodException e) {
			} catch (ObjectStoreException e) {
			}

			// A failed call stores null here, and the second pass renders that null as "--".
			deviceData.put("device", name);
			deviceData.put("memoryInfo", memoryInfo);
			deviceData.put("serialNo", serialNo);
			deviceData.put("frameVer", frameVer);

			deviceList.add(deviceData);
		}

		try{
			// A fresh list on each call, so results from an earlier call are discarded.
			_generalInfo = new ArrayList<HashMap<String,SettingsTableSettingsCellEditor>>();

			for (int i=0; i < deviceList.size(); i++) {

				Element deviceName = null;
				Element main = null;
				HashMap<String, Element> deviceData = (HashMap<String, Element>) deviceList.get(i);

				Element frameworkVersion = deviceData.get("frameVer");
				Element serialNumber = deviceData.get("serialNo");

				// Storage and memory fields all depend on the "data" child. When memory info is
				// missing or lacks one of its fields, all six show "--".
				if (deviceData.get("memoryInfo")!=null)
					main = deviceData.get("memoryInfo").getChild("data");
				if (main != null && !(main.hasChild("diskSpaceTotal") && main.hasChild("diskSpaceFree")
						&& main.hasChild("heapFree") && main.hasChild("heapTotal")))
					main = null;

				deviceName = deviceData.get("device");

				HashMap<String,SettingsTableSettingsCellEditor> settingsMap = new HashMap<String,SettingsTableSettingsCellEditor>(9);
				settingsMap.put("DeviceName", new SettingsTableSettingsCellEditor(deviceName!=null?deviceName.stringValue():"--"));
				settingsMap.put("SerialNumber", new SettingsTableSettingsCellEditor((serialNumber!=null?serialNumber.stringValue():"--")));
				settingsMap.put("FrameworkVersion", new SettingsTableSettingsCellEditor((frameworkVersion!=null?frameworkVersion.stringValue():"--")));
				// The raw value is divided by 1024 and rounded half-up to two places; for example,
				// a diskSpaceTotal of 1536 gives 1.5, shown as "1.50 MB".
				settingsMap.put("TotalStorage", new SettingsTableSettingsCellEditor((main!=null? new BigDecimal((double)main.getChild("diskSpaceTotal").intValue()/1024).setScale(2,BigDecimal.ROUND_HALF_UP)+" MB":"--")));
				// Total and free are each rounded before subtracting; for example, total 1536
				// (1.50) and free 512 (0.50) give "1.00 MB". Because the rounding comes first, the
				// result can differ by 0.01 from rounding the raw difference.
				settingsMap.put("UsedStorage", new SettingsTableSettingsCellEditor((main!=null? new BigDecimal((double)main.getChild("diskSpaceTotal").intValue()/1024).setScale(2,BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal((double)main.getChild("diskSpaceFree").intValue()/1024).setScale(2,BigDecimal.ROUND_HALF_UP)).setScale(2,BigDecimal.ROUND_HALF_UP) +" MB":"--"))); 
				settingsMap.put("FreeStorage", new SettingsTableSettingsCellEditor((main!=null? new BigDecimal((double)main.getChild("diskSpaceFree").intValue()/1024).setScale(2,BigDecimal.ROUND_HALF_UP)+" MB":"--"))); 
				settingsMap.put("FreeMemory", new SettingsTableSettingsCellEditor((main!=null? new Integer(main.getChild("heapFree").intValue()).toString()+" KB":"--")));
				settingsMap.put("MemoryTotal", new SettingsTableSettingsCellEditor((main!=null? new Integer(main.getChild("heapTotal").intValue()).toString()+" KB":"--")));
				// Used heap is heapTotal minus heapFree; for example, 8192 and 3072 give "5120
				// KB".
				settingsMap.put("UsedMemory", new SettingsTableSettingsCellEditor((main!=null? new Integer(main.getChild("heapTotal").intValue()-main.getChild("heapFree").intValue()).toString()+" KB":"--")));
				_generalInfo.add(settingsMap);
			}
		}
		catch(NotSupportedException nse) {
			// Either exception ends the loop, so the returned list holds only the maps added
			// before the failure.
			System.out.println(" Not Supported Exception 1 :: -> "+nse.getCause() + nse.getMessage() +nse.getStackTrace());
		}
		catch(NoSuchElementException nsee) {} 
		return _generalInfo;
	}

	/**
	 * Reads the "systemManager" settings group for each host and shows the printer-proxy flag plus
	 * the HTTP and HTTPS proxy host, port and exclusion list, each taken from the setting's
	 * "userDefault" child.
	 */
	public ArrayList getFrameworkConfiguration () {

		ArrayList deviceList = new ArrayList(1);

		StringTokenizer st = new StringTokenizer(_target, ";");
		while (st.hasMoreTokens()) {

			String host = st.nextToken();
			HashMap<String, Element> deviceData = new HashMap<String, Element>(8);
			Element name = null;
			Element systemManager = null;

			try {
				name = _con.callMethod(host, "getName", new ListElem());
			} catch (MethodException e1) {
			} catch (ObjectStoreException e1) {
			}

			try {
				// getSettings expects the host first, then a list of settings group names.
				ListElem params = new ListElem();
				params.add(new StringElem(host));
				params.add(new ListElem().add(new StringElem("systemManager")));
				systemManager = _con.callMethod("leap", "getSettings", params);
			} catch (MethodException e1) {
			} catch (ObjectStoreException e1) {
			}

			deviceData.put("device", name); 
			deviceData.put("systemManager", systemManager); 
			deviceList.add(deviceData);
		}

		try{
			_frameworkConfig = new ArrayList<HashMap<String,SettingsTableSettingsCellEditor>>();

			for (int i=0; i < deviceList.size(); i++) {

				Element deviceName=null;
				Element sysManager=null;
				HashMap<String, Element> hm = (HashMap<String, Element>) deviceList.get(i);
				String useProxyVal = null;

				if(hm.get("systemManager") != null)
					sysManager = hm.get("systemManager").getChild("data");

				// The flag is normalised to "True" or "False" case-insensitively so it matches the
				// label key; any other text is passed to the label lookup unchanged.
				if(sysManager != null && sysManager.hasChild("settings.useprinterproxy")) {

					useProxyVal = sysManager.getChild("settings.useprinterproxy").getChild("userDefault").stringValue();

					if(useProxyVal.equalsIgnoreCase("True")) {
						useProxyVal = "True";
					} else if(useProxyVal.equalsIgnoreCase("False")) {
						useProxyVal = "False";
					}
				}

				deviceName = hm.get("device");

				HashMap<String,SettingsTableSettingsCellEditor> settingsMap = new HashMap<String,SettingsTableSettingsCellEditor>(5);
				settingsMap.put("DeviceName", new SettingsTableSettingsCellEditor(deviceName!=null?deviceName.stringValue():"--"));
				// Shows "--" when the group is missing or lacks the setting; otherwise shows the
				// translated flag text.
				settingsMap.put("Useprinterproxy", new SettingsTableSettingsCellEditor((sysManager!=null
						? sysManager.hasChild("settings.useprinterproxy")
								? _labels.getString(useProxyVal):"--"
										:"--")));
				// The remaining proxy fields show the raw userDefault string, with the same "--"
				// rule as the flag.
				settingsMap.put("HttpProxyHost", new SettingsTableSettingsCellEditor((sysManager!=null
						? sysManager.hasChild("settings.http.proxyurl")
								? sysManager.getChild("settings.http.proxyurl").getChild("userDefault").stringValue():"--"
										:"--")));
				settingsMap.put("HttpProxyPort", new SettingsTableSettingsCellEditor((sysManager!=null
						? sysManager.hasChild("settings.http.proxyport")
								? sysManager.getChild("settings.http.proxyport").getChild("userDefault").stringValue():"--"
										:"--")));
				settingsMap.put("HttpsProxyHost", new SettingsTableSettingsCellEditor((sysManager!=null
						? sysManager.hasChild("settings.proxyurl")
								? sysManager.getChild("settings.proxyurl").getChild("userDefault").stringValue():"--"
										:"--")));
				settingsMap.put("HttpsProxyPort", new SettingsTableSettingsCellEditor((sysManager!=null
						? sysManager.hasChild("settings.proxyport")
								? sysManager.getChild("settings.proxyport").getChild("userDefault").stringValue():"--"
										:"--")));
				settingsMap.put("HttpsProxyExclusionList", new SettingsTableSettingsCellEditor((sysManager!=null
						? sysManager.hasChild("settings.proxyexclusions")
								? sysManager.getChild("settings.proxyexclusions").getChild("userDefault").stringValue():"--"
										:"--")));
				_frameworkConfig.add(settingsMap);
			}
		}
		catch(NoSuchElementException nse) {
			System.out.println(" No Such Element Exception 2:: -> "+nse.getCause() + nse.getMessage() +nse.getStackTrace());
		}
		catch(NotSupportedException nse) {} 
		return _frameworkConfig;
	}

	/**
	 * Reads the "licensemanager" settings group for each host: three license server hosts and
	 * ports, plus the heartbeat interval and retry limit.
	 */
	public ArrayList getNetworkLicense() {

		ArrayList deviceList = new ArrayList(1);
		StringTokenizer st = new StringTokenizer(_target, ";");
		while (st.hasMoreTokens()) {
			String host = st.nextToken();
			HashMap<String, Element> deviceData = new HashMap<String, Element>(8);
			Element name = null;
			Element licenseManager = null;

			try {
				name = _con.callMethod(host, "getName", new ListElem());
			} catch (MethodException e1) {
			} catch (ObjectStoreException e1) {
			}

			try {
				ListElem params = new ListElem();
				params.add(new StringElem(host));
				params.add(new ListElem().add(new StringElem("licensemanager")));
				licenseManager = _con.callMethod("leap", "getSettings",
						params);
			} catch (MethodException e1) {
			} catch (ObjectStoreException e1) {
			}

			deviceData.put("device", name); 
			deviceData.put("licenseManager", licenseManager); 
			deviceList.add(deviceData);
		}

		try{
			_netLicense = new ArrayList<HashMap<String,SettingsTableSettingsCellEditor>>();
			for (int i=0; i < deviceList.size();i++ ) {
				Element deviceName=null;
				Element licenseMgr=null;
				HashMap<String, Element> hm = (HashMap<String, Element>) deviceList.get(i);

				if(hm.get("licenseManager") != null) {
					licenseMgr = hm.get("licenseManager").getChild("data");
				}

				deviceName = hm.get("device");
				HashMap<String,SettingsTableSettingsCellEditor> settingsMap = new HashMap<String,SettingsTableSettingsCellEditor>(8);
				settingsMap.put("DeviceName",new SettingsTableSettingsCellEditor(deviceName!=null?deviceName.stringValue():"--"));
				// Each cell follows the same rule: "--" if the group was not fetched or lacks the
				// key, otherwise the setting's userDefault text.
				settingsMap.put("Host1", new SettingsTableSettingsCellEditor(licenseMgr!=null
						? licenseMgr.hasChild("settings.licenseServer1")
								? licenseMgr.getChild("settings.licenseServer1").getChild("userDefault").stringValue():"--"
										:"--"));
				settingsMap.put("Host2", new SettingsTableSettingsCellEditor(licenseMgr!=null
						? licenseMgr.hasChild("settings.licenseServer2")
								? licenseMgr.getChild("settings.licenseServer2").getChild("userDefault").stringValue():"--"
										:"--"));
				settingsMap.put("Host3", new SettingsTableSettingsCellEditor(licenseMgr!=null
						? licenseMgr.hasChild("settings.licenseServer3")
								? licenseMgr.getChild("settings.licenseServer3").getChild("userDefault").stringValue():"--"
										:"--"));
				settingsMap.put("Port1", new SettingsTableSettingsCellEditor(licenseMgr!=null
						? licenseMgr.hasChild("settings.licensePort1")
								? licenseMgr.getChild("settings.licensePort1").getChild("userDefault").stringValue():"--"
										:"--"));
				settingsMap.put("Port2", new SettingsTableSettingsCellEditor(licenseMgr!=null
						? licenseMgr.hasChild("settings.licensePort2")
								? licenseMgr.getChild("settings.licensePort2").getChild("userDefault").stringValue():"--"
										:"--"));
				settingsMap.put("Port3", new SettingsTableSettingsCellEditor(licenseMgr!=null
						? licenseMgr.hasChild("settings.licensePort3")
								? licenseMgr.getChild("settings.licensePort3").getChild("userDefault").stringValue():"--"
										:"--"));
				settingsMap.put("HeartbeatPeriod", new SettingsTableSettingsCellEditor(licenseMgr!=null
						? licenseMgr.hasChild("settings.heartbeatInterval")
								? licenseMgr.getChild("settings.heartbeatInterval").getChild("userDefault").stringValue():"--"
										:"--"));
				settingsMap.put("HeartbeatRetries", new SettingsTableSettingsCellEditor(licenseMgr!=null
						? licenseMgr.hasChild("settings.retryLimit")
								? licenseMgr.getChild("settings.retryLimit").getChild("userDefault").stringValue():"--"
										:"--"));
				_netLicense.add(settingsMap);
			}
		}

		catch(NoSuchElementException nse) { 
			System.out.println(" No Such Element Exception 3:: -> "+nse.getCause() + nse.getMessage() +nse.getStackTrace());
		}
		catch(NotSupportedException nse) {}
		return _netLicense;
	}

	/**
	 * Reports the "ldas" application for each host. License data, application details and vendor
	 * details are only shown when getApplications lists an application with id "ldas"; the URL
	 * comes from the "ldas" settings group.
	 */
	public ArrayList getDranotiaDocumentAccountingSystem() {

		ArrayList deviceList = new ArrayList(1);
		StringTokenizer st = new StringTokenizer(_target, ";");

		while (st.hasMoreTokens()) {

			String host = st.nextToken();
			HashMap<String, Element> deviceData = new HashMap<String, Element>(8);
			Element name = null;
			Element ldas = null;
			Element appInfo = null;
			Element licInfo = null;
			BooleanElem checkAppInfo = null;

			try {
				name = _con.callMethod(host, "getName", new ListElem());
			} catch (MethodException e1) {
			} catch (ObjectStoreException e1) {
			}

			try {
				// The application list is requested with the fixed locale "en"/"us", not the
				// user's locale.
				appInfo =  _con.callMethod("leap", "getApplications",
						new ListElem().add(new StringElem(host))
						.add(new ListElem().add(new StringElem("en"))
								.add(new StringElem("us"))));
				int childcount = appInfo.getChild("data").getNumChildren();
				if (childcount > 0) {
					// The loop does not stop at the first match, so if "ldas" appears more than
					// once the settings call repeats and the last result is kept.
					for (int i = 0; i < childcount; i++) {
						if (appInfo.getChild("data").getChild(i).getChild("id").stringValue().equals("ldas")) {
							checkAppInfo = new BooleanElem(true);
							ldas = _con.callMethod("leap",
									"getSettings",
									new ListElem().add(new StringElem(host))
									.add(new ListElem().add(new StringElem(
											"ldas"))));
						}
					}
				}
			} catch (MethodException e1) {
				// A failure anywhere in this block leaves ldas and checkAppInfo as they were at
				// that point, so later fields may fall back to "--".
				System.out.println("Here goes an exceptions   :"+e1);
			} catch (ObjectStoreException e1) {
				System.out.println("Here goes an Objectstore exceptions   :"+e1);
			}

			try{
				// License info is fetched whether or not the application was found; the second
				// pass ignores it unless checkAppInfo is true.
				licInfo =  _con.callMethod("leap", "getLicenseInfo",
						new ListElem().add(new StringElem(host)).add(new ListElem().add(new StringElem("ldas"))));	
			
			}catch (MethodException e) {
			} catch (ObjectStoreException e) {
			}

			deviceData.put("device", name); 
			deviceData.put("ldas", ldas);
			deviceData.put("appInfo", appInfo);
			deviceData.put("licInfo", licInfo);
			// checkAppInfo stays null when no "ldas" application was found or the lookup failed;
			// the second pass reads null as false.
			deviceData.put("checkAppInfo", checkAppInfo);
			deviceList.add(deviceData);
		}

		try{
			_ldas=new ArrayList<HashMap<String,SettingsTableSettingsCellEditor>>();

			for (int i=0; i < deviceList.size();i++ ) {

				Element deviceName=null;
				Element ldasObj=null;
				boolean checkInfo=false;
				HashMap<String, Element> hm = (HashMap<String, Element>) deviceList.get(i);

				if(hm.get("checkAppInfo") != null) {
					checkInfo = ((BooleanElem)hm.get("checkAppInfo")).booleanValue();
				}

				// License data is used only when the application check succeeded, so a license
				// without the application shows "--".
				if(hm.get("licInfo") != null && checkInfo) {
					ldasObj = hm.get("licInfo").getChild("data");
				}

				deviceName = hm.get("device");

				HashMap<String,SettingsTableSettingsCellEditor> settingsMap = new HashMap<String,SettingsTableSettingsCellEditor>(10);
				settingsMap.put("DeviceName", new SettingsTableSettingsCellEditor(deviceName!=null?deviceName.stringValue():"--"));

				if(ldasObj!=null && ldasObj.hasChild("expiration")) {
					// The expiration is a millisecond count held as a string;
					// java.sql.Date.toString renders it as yyyy-mm-dd in the default time zone, so
					// "0" shows as 1970-01-01 under UTC.
					Date tmp = new Date(new Long(ldasObj.getChild("expiration").stringValue()).longValue());
					String tempdate = tmp.toString();
					settingsMap.put("LicenseExpiration",new SettingsTableSettingsCellEditor(tempdate));
				} else {
					settingsMap.put("LicenseExpiration", new SettingsTableSettingsCellEditor("--"));
				}

				if(ldasObj!=null && ldasObj.hasChild("source")) {
					// The license source and state values are keys into the label bundle, not text
					// shown directly.
					settingsMap.put("LicenseSource", new SettingsTableSettingsCellEditor(_labels.getString(ldasObj.getChild("source").stringValue())));
				} else {
					settingsMap.put("LicenseSource", new SettingsTableSettingsCellEditor("--"));
				}

				settingsMap.put("License", new SettingsTableSettingsCellEditor(ldasObj!=null?_labels.getString(ldasObj.getChild("state").stringValue()):"--")); 

				if(hm.get("appInfo")!= null && checkInfo) {
					if(hm.get("appInfo").getChild("data").getNumChildren() > 0) {
						// State, version and vendor details come from the application with id
						// "ldas".
						Element ldasAppObj = hm.get("appInfo").getChild("data").getChild(0);
						// The loop starts from child 0 as a fallback and replaces it with the
						// first child whose id is "ldas".
						for (int k = 0; k < hm.get("appInfo").getChild("data").getNumChildren(); k++) {
							Element candidate = hm.get("appInfo").getChild("data").getChild(k);
							if (candidate.hasChild("id") && candidate.getChild("id").stringValue().equals("ldas")) {
								ldasAppObj = candidate;
								break;
							}
						}
						settingsMap.put("State", new SettingsTableSettingsCellEditor(_labels.getString(ldasAppObj.getChild("state").stringValue()))); 
						settingsMap.put("Version", new SettingsTableSettingsCellEditor(ldasAppObj.getChild("version").stringValue())); 
						if(hm.get("appInfo").getChild("data").getNumChildren() > 1) {
							Element ldasAppObj2 = ldasAppObj;
							// Each vendor field shows "--" when the child's object value is null,
							// otherwise its string value.
							settingsMap.put("VendorName", new SettingsTableSettingsCellEditor((ldasAppObj2.getChild("vendorName").objectValue()==null?"--":ldasAppObj2.getChild("vendorName").stringValue())));
							settingsMap.put("VendorEmail", new SettingsTableSettingsCellEditor((ldasAppObj2.getChild("vendorEmail").objectValue()==null?"--":ldasAppObj2.getChild("vendorEmail").stringValue())));
							settingsMap.put("VendorWebSite", new SettingsTableSettingsCellEditor((ldasAppObj2.getChild("vendorWebsite").objectValue()==null?"--":ldasAppObj2.getChild("vendorWebsite").stringValue())));
							settingsMap.put("VendorPhone", new SettingsTableSettingsCellEditor((ldasAppObj2.getChild("vendorPhone").objectValue()==null?"--":ldasAppObj2.getChild("vendorPhone").stringValue())));
						} else {
							settingsMap.put("VendorName", new SettingsTableSettingsCellEditor((ldasAppObj.getChild("vendorName").objectValue()==null?"--":ldasAppObj.getChild("vendorName").stringValue())));
							settingsMap.put("VendorEmail", new SettingsTableSettingsCellEditor((ldasAppObj.getChild("vendorEmail").objectValue()==null?"--":ldasAppObj.getChild("vendorEmail").stringValue())));
							settingsMap.put("VendorWebSite", new SettingsTableSettingsCellEditor((ldasAppObj.getChild("vendorWebsite").objectValue()==null?"--":ldasAppObj.getChild("vendorWebsite").stringValue())));
							settingsMap.put("VendorPhone", new SettingsTableSettingsCellEditor((ldasAppObj.getChild("vendorPhone").objectValue()==null?"--":ldasAppObj.getChild("vendorPhone").stringValue())));
						}
					} else {
						// An empty application list or a failed check fills all six application
						// fields with "--", so every map ends up with the same key set.
						settingsMap.put("State", new SettingsTableSettingsCellEditor("--")); 
						settingsMap.put("Version", new SettingsTableSettingsCellEditor("--")); 
						settingsMap.put("VendorName", new SettingsTableSettingsCellEditor("--")); 
						settingsMap.put("VendorEmail", new SettingsTableSettingsCellEditor("--")); 
						settingsMap.put("VendorWebSite", new SettingsTableSettingsCellEditor("--"));
						settingsMap.put("VendorPhone", new SettingsTableSettingsCellEditor("--"));
					}
				} else {
					settingsMap.put("State", new SettingsTableSettingsCellEditor("--")); 
					settingsMap.put("Version", new SettingsTableSettingsCellEditor("--"));
					settingsMap.put("VendorName", new SettingsTableSettingsCellEditor("--"));
					settingsMap.put("VendorEmail", new SettingsTableSettingsCellEditor("--"));
					settingsMap.put("VendorWebSite", new SettingsTableSettingsCellEditor("--"));
					settingsMap.put("VendorPhone", new SettingsTableSettingsCellEditor("--"));
				}

				// PharosURL is "" when the ldas settings were fetched but have no "url", and "--"
				// when they were not fetched at all.
				if(hm.get("ldas") != null) {
					Element ldasInfo = hm.get("ldas").getChild("data");
					if(ldasInfo.hasChild("url")) {
						settingsMap.put("PharosURL", new SettingsTableSettingsCellEditor(ldasInfo.getChild("url").getChild("userDefault").stringValue()));
					} else {
						settingsMap.put("PharosURL", new SettingsTableSettingsCellEditor(""));
					}
				} else {

					settingsMap.put("PharosURL", new SettingsTableSettingsCellEditor("--"));
				}
				_ldas.add(settingsMap);
			}
		}
		catch(NoSuchElementException nse) {
			System.out.println(" No Such Element Exception 4:: -> "+nse.getCause() + nse.getMessage() +nse.getStackTrace());
		}
		catch(NotSupportedException nse) {}
		return _ldas;
	}

	/**
	 * For each host, asks "embeddedSolutions" which solutions exist and keeps only those the host
	 * lists with the same id and version. For each kept solution it loads the definition (settings
	 * and localized labels) and the device's current values. Entries use keys of the form
	 * "dynamicEmbedded:" + id + version + ":" + label.
	 */
	public ArrayList getFutureSolutionSystem() {

		ArrayList deviceList = new ArrayList(1);

		StringTokenizer st = new StringTokenizer(_target, ";");
		while (st.hasMoreTokens()) {

			String host = st.nextToken();
			HashMap<String, Element> deviceData = new HashMap<String, Element>(8);
			Element name = null;

			try {
				name = _con.callMethod(host, "getName", new ListElem());
			} catch (MethodException e1) {
			} catch (ObjectStoreException e1) {
			}

			deviceData.put("device", name);
			// The raw host string is kept as an element so the second pass can address this device
			// in its own calls.
			deviceData.put("individualDevice", new StringElem(host));
			deviceList.add(deviceData);
		}

		try{
			_lesf=new ArrayList<HashMap<String,SettingsTableSettingsCellEditor>>();

			for (int i=0; i < deviceList.size();i++ ) {

				HashMap<String, Element> deviceInfo = (HashMap<String, Element>) deviceList.get(i);

				Element deviceName=deviceInfo.get("device");
				Element individualDevice = deviceInfo.get("individualDevice");

				// A single map per host collects DeviceName plus the dynamic entries of every
				// installed solution.
				HashMap<String,SettingsTableSettingsCellEditor> settingsMap = new HashMap<String,SettingsTableSettingsCellEditor>(2);

				try {
					// The JVM's user.language and user.country pick the label language and the
					// locale sent to the device.
					String language = System.getProperty("user.language");
					String country = System.getProperty("user.country");
					// The solution list is requested again for every host, inside the host loop.
					ListElem esfList = ((ListElem) _con.callMethod("embeddedSolutions", "getInstalledSolutions", new ListElem().add(new StringElem(language))));

					if(esfList.getNumChildren()>0) {
						for(int j=0; j< esfList.getNumChildren(); j++) {
							String solutionId = esfList.getChild(j).getChild("id").stringValue();
							String solutionVersionInfo = esfList.getChild(j).getChild("version").stringValue();
							boolean solutionInstalled = false;
							// Any failure while listing applications leaves solutionInstalled
							// false, so the solution is skipped.
							try{
								Element applications = _con.callMethod("leap", "getApplications", new ListElem()
										.add(new StringElem(individualDevice.stringValue()))
										.add(new ListElem().add(new StringElem(language)).add(new StringElem(country))));	

								Element appsFromApplications = applications.getChild("data");
								for(int i1=0; i1<appsFromApplications.getNumChildren(); i1++) {
									Element app = appsFromApplications.getChild(i1);
									if( app.hasChild("id") && app.getChild("id").stringValue().equals(solutionId) &&
											app.hasChild("version") && app.getChild("version").stringValue().equals(solutionVersionInfo)) {
										solutionInstalled = true;
										break;
									}
								}
							} catch(Exception e) {
							}

							// DeviceName is set only once the solution list has at least one
							// entry; a host with no solutions, or whose list call fails,
							// contributes an empty map.
							settingsMap.put("DeviceName", new SettingsTableSettingsCellEditor(deviceName!=null?deviceName.stringValue():"--"));

							if(!solutionInstalled) {
								continue;
							}

							Element solutionRunning = null;
							Element solutionVersionInstalled = null;
							try {
								
								//Load settings
								MapElem santaObject = ((MapElem) _con.callMethod("embeddedSolutions", "getSolutionSpecificSettings",new ListElem().add(new StringElem(solutionId)).add(new StringElem(solutionVersionInfo))));

								Element allSettingsfs = santaObject.getChild("settings");
								Element labelsList = santaObject.getChild("labels");
								// Setting labels come from the user's language when the definition
								// has it, otherwise from "en".
								MapElem santaSettings = (MapElem) (labelsList.hasChild(language) ? labelsList.getChild(language) : labelsList.getChild("en"));

								try {
									solutionRunning = _con.callMethod("leap", "runningStateEmbeddedSolution",new ListElem().add(new StringElem(individualDevice.stringValue())).add(new StringElem(solutionId)));
									// For example, solution "abc" version "1.2", with a State
									// label that reads "State", gives the key
									// "dynamicEmbedded:abc1.2:State"; an empty running state shows
									// "--".
									settingsMap.put("dynamicEmbedded:"+solutionId+solutionVersionInfo+":"+_labels.getString("State"), new SettingsTableSettingsCellEditor(!"".equals(solutionRunning.stringValue())?_labels.getString(solutionRunning.stringValue()):"--"));
									solutionVersionInstalled = _con.callMethod("leap", "versionInstalledEmbeddedSolution",new ListElem().add(new StringElem(individualDevice.stringValue())).add(new StringElem(solutionId)));
									settingsMap.put("dynamicEmbedded:"+solutionId+solutionVersionInfo+":"+_labels.getString("Version"), new SettingsTableSettingsCellEditor(!"".equals(solutionVersionInstalled.stringValue())?solutionVersionInstalled.stringValue():"--"));
								} catch (Exception e3) {
								}

								//Load solution specific settings
								Element devSettings = null;
								// When ESFUtil reports framework version 2 or above, the group
								// list carries language and country before the solution id;
								// otherwise it holds only the solution id.
								Element frameworkVersion2 = ESFUtil.getESFFrameworkVersion(_con, individualDevice.stringValue());
								if (frameworkVersion2 != null && ESFUtil.isESFFrameworkVersion2OrAbove(frameworkVersion2)) {
									devSettings = _con.callMethod("leap", "getSettings", new ListElem().add(
											new StringElem	(individualDevice.stringValue())).add	(new ListElem().add(new StringElem(language)).add(new StringElem(country)).	add(new StringElem(solutionId))));
								} else {
									devSettings = _con.callMethod(
											"leap",
											"getSettings",
											new ListElem().add(
													new StringElem(individualDevice.stringValue())).add(
															new ListElem().add(new StringElem(	solutionId))));
								}
								MapElem sf = (MapElem) devSettings.getChild("data");
								// Each setting definition in the solution adds one entry, keyed by
								// its localized label; it shows "--" when the device lacks the
								// setting or its userDefault.
								ElementIterator en = allSettingsfs.iterator();
								while (en.hasNext()) {
									Element current = en.next();
									String childName = ((StringElem) current.getChild("name"))		.stringValue();
									if (sf.hasChild(childName)) {
										Element cuurentDevSettings = sf.getChild(childName);
										if (cuurentDevSettings.hasChild("userDefault")) {
											Element userDefault = cuurentDevSettings.getChild("userDefault");
											if (current.hasChild("options")) {
												Element options = current.getChild("options");
												Enumeration e = options.getChildNames();
												while (e.hasMoreElements()) {
													try {
														String optionName = e.nextElement().toString();
														// Options come in pairs named "<key>.value" and
														// "<key>.text". When a value equals userDefault, the
														// prefix before the first "." picks the text child,
														// whose name is then looked up in the solution
														// labels. For example, "o1.value"="5" with
														// userDefault "5" uses "o1.text".
														if (optionName.endsWith("value")) {
															if (options.getChild(optionName).stringValue().equals(userDefault.stringValue())) {
																String key = optionName.substring(0, optionName.indexOf("."));
																String text = options.getChild(key + ".text").stringValue();
																settingsMap.put("dynamicEmbedded:"+solutionId+solutionVersionInfo+":"+santaSettings.getChild(childName).stringValue(), new SettingsTableSettingsCellEditor(santaSettings.getChild( text).stringValue()));
															}
														}
													} catch (Exception e1) {
														// Any exception stops the scan of the remaining
														// options for this setting only; the other settings
														// still run.
														break;
													}
												}
											} else {
												// Binary settings show the generic "FileData" label
												// instead of their content.
												if( "BinaryString".equals(current.getChild("type").stringValue())) {
													settingsMap.put("dynamicEmbedded:"+solutionId+solutionVersionInfo+":"+santaSettings.getChild(childName).stringValue(), new SettingsTableSettingsCellEditor(_labels.getString("FileData")));
												}else if( "Boolean".equals(current.getChild("type").stringValue())) {
													String userDefaultValue = cuurentDevSettings.getChild("userDefault").stringValue();
													// Case is normalised so "TRUE" or "true" maps to the
													// "True" label key.
													if( userDefaultValue.equalsIgnoreCase("True")) {
														userDefaultValue = "True";
													} else if( userDefaultValue.equalsIgnoreCase("False")) {
														userDefaultValue = "False";
													}
													settingsMap.put("dynamicEmbedded:"+solutionId+solutionVersionInfo+":"+santaSettings.getChild(childName).stringValue(), new SettingsTableSettingsCellEditor(_labels.getString(userDefaultValue)));
												} else if (current.hasChild("subtype")
														&& current.getChild("subtype").stringValue()
														.equalsIgnoreCase("password")) {
													// Password values are masked as asterisks of equal
													// length; for example, "abc" becomes "***".
													int stringLength = cuurentDevSettings.getChild("userDefault").stringValue().length();
													String starString = "";
													for(int j1 = 0; j1 < stringLength; j1++) {
														starString += "*";
													}
													settingsMap.put("dynamicEmbedded:"+solutionId+solutionVersionInfo+":"+santaSettings.getChild(childName).stringValue(), new SettingsTableSettingsCellEditor(starString));
												} else{
													settingsMap.put("dynamicEmbedded:"+solutionId+solutionVersionInfo+":"+santaSettings.getChild(childName).stringValue(), new SettingsTableSettingsCellEditor((cuurentDevSettings.getChild("userDefault").stringValue())));
												}
											}
										} else{
											settingsMap.put("dynamicEmbedded:"+solutionId+solutionVersionInfo+":"+santaSettings.getChild(childName).stringValue(), new SettingsTableSettingsCellEditor("--"));
										}
									} else{
										settingsMap.put("dynamicEmbedded:"+solutionId+solutionVersionInfo+":"+santaSettings.getChild(childName).stringValue(), new SettingsTableSettingsCellEditor("--"));
									}
								}
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e1) {
				}
				// The map is added even when empty, so the list still has one entry per host
				// processed.
				_lesf.add(settingsMap);
			}
		}
		catch(NoSuchElementException nse) {
			System.out.println(" No Such Element Exception 5:: -> "+nse.getCause() + nse.getMessage() +nse.getStackTrace());
		}
		catch(NotSupportedException nse) {}
		return _lesf;
	}

	/**
	 * A table cell holding a fixed text, built around a JLabel; the no-argument constructor passes
	 * no label to the superclass.
	 */
	static class SettingsTableSettingsCellEditor extends SettingsCellEditor {

		private static final long serialVersionUID = -1601925335693558605L;
		public SettingsTableSettingsCellEditor() {
		}

		public SettingsTableSettingsCellEditor(String data) {
			super(new JLabel(data));
		}

		/**
		 * Casts component 0 to a JLabel and returns its text as the export value.
		 */
		public String getExportString() {
			String data = "";
			data =((JLabel)((JComponent)getComponent(0))).getText();
			return data;
		}
	}
}
