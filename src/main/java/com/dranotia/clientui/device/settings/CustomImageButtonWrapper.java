/*
 * Builds a settings page that installs or removes a custom background image on one or more target
 * devices. The constructor asks the settingManager service for the target's import-image setting
 * and sets isCustomImgPresent from its current value, then builds the page if authorized.
 * enableSettingPage rebuilds the page around a freshly requested CustomBackgroundImagePanel proxy
 * and inserts a label, Undo, Submit and, only when an image is present, Delete into the proxy's
 * inner panel. Submit and Delete send setCustomBackgroundImage with "add" or "remove" to each
 * semicolon-separated device in the target. They then update isCustomImgPresent, rebuild the page
 * and report status through reportApplied.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.DeviceNames;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CustomImageButtonWrapper extends DeviceNames {
	boolean isCustomImgPresent = false;
	public MVPButton _deleteButton; 
	public MVPLabel _noCustomBackgroundImageLabel;
	String _target;
	private static final long serialVersionUID = -5961621371810275207L;

	public CustomImageButtonWrapper(OutputConduit conduit, Hashtable props) {
		super(conduit, props);
		// Target must be in props, since trim on a missing entry throws NullPointerException; it
		// may list several device ids separated by semicolons, as the button handlers split it.
		_target = ((String) props.get("Target")).trim();
		Element settingInfo = new MapElem();
		MapElem typeGroup = new MapElem();
		ListElem types = new ListElem();
		ListElem settings = new ListElem();
		
		// The whole target string, semicolons included, goes into the id list as a single entry.
		types.add(new StringElem(_target));
		
		typeGroup.addChild("typeData", types);
		typeGroup.addChild("typeName", new StringElem("deviceIdList"));
		typeGroup.addChild("settingType", new StringElem("PrintServer"));
		
		settings.add(new StringElem("mfp.customBackground.importImage"));
		
		// If the call fails, settingInfo stays the empty MapElem, which lacks the setting, so
		// isCustomImgPresent stays false.
		try {
			settingInfo = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(typeGroup).add(settings));
		} catch (MethodException me) {
			me.printStackTrace();
		}
		
		if((settingInfo instanceof MapElem) && ((MapElem)settingInfo).hasChild("mfp.customBackground.importImage")) {
			MapElem imageSetting = (MapElem)((MapElem)settingInfo).getChild("mfp.customBackground.importImage");
			int current = 0;
			if(imageSetting.hasChild("current")) {
				current = ((IntegerElem)imageSetting.getChild("current")).intValue();
			}
			
			// a current value of 2 means a custom image is installed
			if(current == 2) {
				isCustomImgPresent = true;
			}
		
		}
		
		// _authorizedFlag is inherited; when it is false the page is never built.
		if (_authorizedFlag)
			enableSettingPage();
	}
	
	/**
	 * Disables Undo and Submit, ignoring a NullPointerException when they have not been created,
	 * then refreshes the proxy and signals EVENT_CLEAN to listeners.
	 */
	public void refresh()
	{
		try { _undoButton.setEnabled(false); } catch (NullPointerException e) {};
		try { _applyButton.setEnabled(false); } catch (NullPointerException e) {};
		_proxy.refresh();
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}
	
	public void synchronize(com.dranotia.clientui.SynchronizationListener listener)
	{
		new SynchronizationMonitor(this, listener, _labels.getString("ApplyingSettingsChanges") + " : " + _labels.getString("CustomBackgroundImage"),
										_labels.getString("FinishedApplyingSettingsChanges")+ " : " + _labels.getString("InstallCertificate"),
										_labels.getString("ErrorApplyingSettingsChanges")+ " : " + _labels.getString("InstallCertificate"), false);
	}
	
	/**
	 * Called again after each Submit and Delete, so the page is rebuilt and Delete appears or
	 * disappears to match isCustomImgPresent.
	 */
	void enableSettingPage() {
		removeAll();
		// Revalidation and repaint are queued on the event thread, so they run after this method
		// has added the new components.
		SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			revalidate();
    			repaint();
    		}   	
		});
		// A new proxy is requested on every rebuild, and the loop registers it and this wrapper
		// with each other for every event type so events flow both ways.
		_proxy = _conduit.requestVisualProxy("clientui.device.settings.CustomBackgroundImagePanel", _params);
		for (int index=0; index < MVEventListener.NUMBER_EVENTS; index++)
		{
			registerForEvent(index, _proxy);
			_proxy.registerForEvent(index, this);
		}
		// Relies on the proxy being a JComponent whose second child is a JPanel; the controls are
		// inserted there ahead of its existing content.
		final JPanel panel = (JPanel)(((JComponent)_proxy).getComponent(1));
		// customCounter is the next insertion index, keeping the order label, Undo, Submit,
		// Delete; with no image, the label takes 0, Undo 1 and Submit 2.
		int customCounter=0;
		
		if(!isCustomImgPresent) {
			_noCustomBackgroundImageLabel = new MVPLabel ("NoCustomBackgroundImageLabel");
			panel.add(_noCustomBackgroundImageLabel, customCounter);
			customCounter++;
		}
		_undoButton = new MVPButton("Undo"); 
		_undoButton.setEnabled(false);
		_undoButton.addActionListener (
				new ActionListener () {
					public void actionPerformed (ActionEvent evt) 
					  {
					    refresh ();
					  } 
				}
		);

		panel.add(_undoButton, customCounter);
		customCounter++;
		_applyButton = new MVPButton("Submit");
		_applyButton.setEnabled(false);
		
		_applyButton.addActionListener(
				new ActionListener () 
					{
						public void actionPerformed (ActionEvent evt) {
							
							synchronize();
							
							panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							
							// The proxy is cast to CustomBackgroundImagePanel to read the bytes of
							// the chosen image.
							CustomBackgroundImagePanel e = (CustomBackgroundImagePanel)_proxy;
							byte[] imgByteArray = e.getImageArray();
							if(imgByteArray.length > 0) {
								_applyButton.setEnabled(true);
							} else {
								// Nothing could be read from the file; getImageArray has reported it.
								panel.setCursor(Cursor.getDefaultCursor());
								return;
							}
							// The same ObjectElem holding the image bytes is sent to every device.
							ObjectElem obj = new ObjectElem(imgByteArray);
							boolean failed = false;
							// Without a semicolon the target is one device; otherwise each token
							// is called in turn, a failure on one does not stop the rest, and any
							// failure marks the whole apply as failed.
							if(_target.indexOf(";") == -1){
								try {
									_conduit.callMethod(_target, "setCustomBackgroundImage", new ListElem().
										add(new StringElem(_target)).
										add(new StringElem("mfp.customBackground.importImage")).
										add(new StringElem("add")).add(obj));
									// isCustomImgPresent becomes true after any successful call,
									// even if another device failed.
									isCustomImgPresent = true;
								}
								catch (Exception koe) {
									System.out.println("EXCEPTION BLOCK");
									koe.printStackTrace();
									failed = true;
								}
							}
							
							else {
								StringTokenizer tokenizer = new StringTokenizer(_target, ";");
								while(tokenizer.hasMoreTokens()) {
									String device = (String) tokenizer.nextElement();
									try {
										_conduit.callMethod(device, "setCustomBackgroundImage", new ListElem().
											add(new StringElem(device)).
											add(new StringElem("mfp.customBackground.importImage")).
											add(new StringElem("add")).add(obj));
										isCustomImgPresent = true;
									}
									catch (Exception koe) {
										System.out.println("EXCEPTION BLOCK");
										koe.printStackTrace();
										failed = true;
									}
								}
							}
							
							_applyButton.setEnabled(false);
							panel.setCursor(Cursor.getDefaultCursor());
							// Rebuilding here places the Delete button now that an image has been
							// installed.
							enableSettingPage();
							reportApplied(failed, "FileReceived");
							refresh();
						}
					}
				);
		
		panel.add(_applyButton, customCounter);
		customCounter++;
		
		_deleteButton = new MVPButton ("DeleteBackgroungImage");
		_deleteButton.setEnabled(true);
		
		_deleteButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						synchronize();
						panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						
						boolean failed = false;
						// A target without semicolons yields a single token, the target itself, so
						// one loop covers both cases.
						StringTokenizer tokenizer = new StringTokenizer(_target, ";");
						while(tokenizer.hasMoreTokens()) {
							String device = tokenizer.nextToken();
							try {
								// The "remove" action carries no image argument, unlike the "add"
								// call of Submit.
								_conduit.callMethod(device, "setCustomBackgroundImage", new ListElem().
									add(new StringElem(device)).
									add(new StringElem("mfp.customBackground.importImage")).
									add(new StringElem("remove")));
							
								panel.setCursor(Cursor.getDefaultCursor());
								isCustomImgPresent = false;
							}
							catch (Exception koe) {
								System.out.println("EXCEPTION BLOCK");
								koe.printStackTrace();
								failed = true;
							}
						}
						
						_deleteButton.setEnabled(false);
						enableSettingPage();
						reportApplied(failed, "FileDeleted");
					}
					
				}
		);
		// The Delete button is always created but only placed on the page when an image is known
		// to be present.
		if(isCustomImgPresent) {
			panel.add(_deleteButton, customCounter);
		}		
		add((JComponent)_proxy, BorderLayout.CENTER);

		
	}

	/**
	 * Reports the end of a Submit or Delete: an error when any device call failed, or else the
	 * result under resultKey and the end of the apply.
	 */
	private void reportApplied(boolean failed, String resultKey) {
		if (failed) {
			eventOccurred(this, new String (VisualProxy._labels.getString("ErrorApplyingSettingsChanges")), MVEventListener.EVENT_STATUSMESSAGE);
		} else {
			// resultKey is a label key, "FileReceived" after Submit or "FileDeleted" after Delete.
			String result = VisualProxy._labels.getString(resultKey);
			eventOccurred(this, result, MVEventListener.EVENT_STATUSMESSAGE);
			eventOccurred(this, new String (VisualProxy._labels.getString("FinishedApplyingSettingsChanges")), MVEventListener.EVENT_STATUSMESSAGE);
		}
	}
}
