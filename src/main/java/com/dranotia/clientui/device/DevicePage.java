package com.dranotia.clientui.device;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

abstract class DevicePage extends MVPanel implements EventListener
{
	String     _target;
	String     _type;
	Vector     _targets = new Vector (5,5);	
	String     _proxyName;
	Hashtable  _params;	
	ListElem  _capability = new ListElem();	
	int 		_outstandingCalls = 0;
	String      _title = "";
	boolean     _observeBidi;	
						
	protected DevicePage (final OutputConduit conduit, final Hashtable params)
	{
		super(conduit); 
		_target = (String) params.get("Target");
		_type = params.containsKey("DeviceType") ? (String) params.get("DeviceType") : "*";
		_proxyName = (String) params.get("Proxy");
		_params = params.containsKey("Params") ? (Hashtable) params.get("Params") : new Hashtable(1);
		_observeBidi = !params.containsKey("ObserveBidi") || ((Boolean) params.get("ObserveBidi")).booleanValue();
		String str = "";
		StringTokenizer st = new StringTokenizer ((String) params.get("Capability"), "\n", true);
		
		while (st.hasMoreTokens())
		{
			String hold = st.nextToken();
				
			if (hold.equals("\n"))
			{
				_capability.add(str);
				str = "";
			}
			else
				str = hold;
		}
		
		setLayout (new BorderLayout());
	}
	
	public void event (String target, String event, Element data)
	{
		// a device was removed from the device factory
		if (event.equals("deviceRemoved"))
		{
			String name = data.stringValue();
			if (_targets.contains(name))
				shutDown();	
		}	
	}
	
	public String getTitle()
	{
		return (_title);
	}	
	
	public void initialize()
	{
		try 
		{
			// build a vector of the family id keys of all selected devices
			Vector  devices = new Vector (20,20);
			StringTokenizer st = new StringTokenizer (_target, ";");
			
			while (st.hasMoreTokens())
			{
				String proxy = st.nextToken();
				if (proxy.startsWith("deviceFactory"))
					devices.addElement(proxy + ".familyId");
				else
				{
					// otherwise ask the target for the devices it holds
					for (ElementIterator i = _conduit.callMethod(proxy, "getDevices").iterator(); i.hasNext();)
					{
						Element e = i.next();
						devices.addElement(e.stringValue() + ".familyId");							
					}					
				}
			}

			// get the family ids of the targets						
			if (devices.size() > 0)
			{						
				Hashtable table = _conduit.getData(devices);
				Vector deviceTypes = new Vector(table.size(),1); // this vector is used to build a separate subset of targets that are not of the device type
				Enumeration children = table.keys();
				
				// check if the family id matches the candidacy rules
				while (children.hasMoreElements())
				{			
					String key = (String) children.nextElement();
					String target = key.substring(0, key.length() - ".familyId".length());
					
					if (_type.equals("*") || checkFamilyId (((Element) table.get(key)).intValue()))
						_targets.addElement(target); // add targets that match candidacy rules					
					else 
						deviceTypes.addElement(target + ".connectedDevices"); // build a list of targets that do not match to be used later to find devices that connect to this target								
				}
				
				// check for devices that might qualify
				if (deviceTypes.size() > 0)
				{
					table = _conduit.getData(deviceTypes);
					deviceTypes = new Vector (table.size(), 1);
					children = table.keys();
					
					devices = deviceTypes;

					while (children.hasMoreElements())
					{
						// for each target with "connectedDevices" data, build a list of devices not currently included as choices
						ElementIterator it = ((Element) table.get((String) children.nextElement())).iterator(); 
						while (it.hasNext())
						{
							String name = it.next().getChild("name").stringValue();
							if (!_targets.contains(name) && !devices.contains(name + ".familyId"))
								devices.addElement(name + ".familyId");
						}					 
					}
					
					if (devices.size() > 0)
					{								
						// now check candidacy rules for all devices returned
						table = _conduit.getData(devices);					
						children = table.keys();							
						while (children.hasMoreElements())
						{
							String key = (String) children.nextElement();
							String target = key.substring(0, key.length() - ".familyId".length());
							
							if (_type.equals("*") || checkFamilyId (((Element) table.get(key)).intValue()))
								_targets.addElement(target); // add targets that match candidacy rules											
						}
					}
				}
			}
			
			// add an observer to know when the local device factory removes a device from the system
			_conduit.addObserver("deviceFactory", "deviceRemoved", this);
						
			if (_targets.size() > 0)
			{
				if (_targets.size() > 1)
				{
					_title = MessageFormat.format (_labels.getString("X" + (_type.equals("*") ? "Devices" : _type + "s")), new String[] { String.valueOf (_targets.size())});
				}
				else
				{
					// find out the name of the device and add it to the title
					String target = (String) _targets.firstElement(); 
					_title = (_conduit.callMethod(target, "getName")).stringValue();
					try
					{
						_title += " (" + (_conduit.getData(target + ".configuration.summary.modelName")).stringValue() + ")";
					} catch (GetDataException ge) { }
				}
			}
								
			if (_targets.size() == 0) // in case no devices are present that qualify for this page
			{
				try 
				{
					SortedLinkedList targets = new SortedLinkedList();
					StringTokenizer tokens = new StringTokenizer (_target, ";");
					
					// obtain the names of all selected targets to be displayed to the user
					while (tokens.hasMoreTokens())					
						targets.add (((_conduit.callMethod(tokens.nextToken(), "getName")).stringValue()));
					
					final JPanel panel = new JPanel();
					panel.setBorder (BorderFactory.createEmptyBorder(20,20,20,20));
					panel.setLayout (new GridBagLayout());									
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.anchor = GridBagConstraints.NORTHWEST;
					gbc.insets = new Insets(0,0,5,0);
					gbc.weightx = 1;
					gbc.gridx = 0;
					gbc.gridy = 0;
									
					final JLabel label = new JLabel (_labels.getString("DeviceIncapableOfTask"));
					
					// if one device show this message by itself				
					if (targets.size() == 1)
					{
						gbc.weighty = 1;
						panel.add(label, gbc);
					}
					else 
					{
						// if more than one device selected, show a listing of the devices incapable of performing the requested task
						gbc.weighty = targets.size() > 0 ? 0 : 1;
						panel.add(label, gbc);						
						gbc.insets = new Insets(0,20,0,0);
						gbc.gridy = 1;
				
						for (Iterator i = targets.iterator(); i.hasNext();)
						{
							String hold = (String) i.next();
							gbc.weighty = i.hasNext() ? 0 : 1;							
							panel.add(new JLabel (hold), gbc);
							gbc.gridy ++;									
						}
					}
					
					SwingUtilities.invokeLater (new Runnable()
					{
						public void run()
						{
							removeAll();     
							setBorder (null);
							
							JScrollPane scroll = new JScrollPane(panel);
							scroll.setBorder (BorderFactory.createEmptyBorder());
							add (scroll, BorderLayout.CENTER);
							revalidate();
							repaint();	
						}
					});							
				}
				catch (MethodException me)
				{
					throw me;
				}
			}
		}
		catch (OutputConduitException oce)
		{
				_targets.removeAllElements();
				
				SwingUtilities.invokeLater (new Runnable()
				{
					public void run()
					{
						setBorder (BorderFactory.createEmptyBorder(10,10,10,10));
						
						final JLabel label = new JLabel(VisualProxy._labels.getString("Error"));
						label.setBackground (Color.white);
						label.setOpaque (true);
						label.setBorder (BorderFactory.createCompoundBorder (BorderFactory.createLineBorder(Color.darkGray), BorderFactory.createEmptyBorder(10,10,10,10)));
	
						removeAll();
						add(label, BorderLayout.NORTH);	
										
						revalidate();
						repaint();
					}
				});			
		}
	}	
	
	public void shutDown()
	{
		super.shutDown();
		_conduit.removeObserver("deviceFactory", "deviceRemoved", this, new RemoveObserverAdapter());
	}
	
	private boolean checkFamilyId (final int family)
	{
		if (family < -1)
			return _type.equals("PrintServer");
		else	// if familyId is for a physical device, see if it is intended 
		if (family > -1 && family < 65536)		
			return _type.equals("Printer");	
		else 
		if (family == -1)// if familyId unknown, add the target 
			return true;
		return true;
	}	
}
