/*
 * Fills a grid-bag panel with a device's operator panel or a status label, depending on whether
 * the target device is authenticated and authorized. initialize runs both checks, then asks the
 * conduit for a visual proxy whose class name comes from the core value for the device's familyId,
 * and adds a lock icon beside it when the remote panel reports being locked. Both checks request
 * the session's authorized device list from the local conduit with this object as listener, and
 * dataUpdate stores that list for the authorization check. Component changes are queued to the
 * Swing thread.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPFocusableLabel;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.MapElem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class Oppanel extends MVPanel implements DataListener
{
	/**
	 * Target taken from the chooser data. It is also the prefix of the data paths queried in
	 * initialize.
	 */
	String _printer;
	/**
	 * Null until initialize obtains a proxy; shutDown allows for that.
	 */
	VisualProxy _oppanel;
	/**
	 * Replaced by dataUpdate. Its keys are device URIs that count as authorized even when the
	 * adapter reports otherwise.
	 */
	Hashtable _localConduitDeviceList = new Hashtable();

	private LocalConduit    _localConduit   = LocalConduit.getInstance();

	public Oppanel( OutputConduit conduit, Hashtable chooseTargetData )
	{
		super( conduit );

		_printer = (String)chooseTargetData.get( "Target" );

		setLayout( new GridBagLayout() );
	}

	public void initialize()
	{
		// Both states are computed before branching, so the authorization query runs even for
		// unauthenticated devices.
		boolean authorized = checkTargetAuthorizedState(_printer);
		boolean authenticated = checkTargetAuthenticationState(_printer);

		if ( authenticated )
		{
			if ( authorized )
			{
				try
				{
					try
					{
						// The class name is looked up as Oppanel.<familyId>. A missing key throws
						// MissingResourceException and falls back to the GenericSNMP proxy.
						_oppanel = _conduit.requestVisualProxy
						(
							_core.getValue( "Oppanel." +
								_conduit.getData(_printer + ".familyId").stringValue() ),
							_printer
						);
					}
					catch(MissingResourceException mre)
					{
						_oppanel = _conduit.requestVisualProxy
						(
							"clientui.device.printer.oppanel.GenericSNMP",
							_printer
						);
					}

					boolean locked = false;

					try
					{
						// Any failure reading the lock state is ignored and treated as unlocked.
						locked = _conduit.getData(_printer + ".remoteOpPanel.isLocked").booleanValue();
					}
					catch(Exception e)
					{
					}

					final boolean lockedFinal = locked;

					SwingUtilities.invokeLater( new Runnable() {

							public void run()
							{
								GridBagConstraints constraints = new GridBagConstraints();
								constraints.insets  = new Insets(10,10,10,10);
								constraints.anchor  = GridBagConstraints.NORTHWEST;
								constraints.gridx   = 0;
								constraints.gridy   = 0;
								constraints.weighty = 1.0;
								// When locked, the proxy column takes no extra width, so the lock
								// icon in column 1 absorbs it; otherwise the proxy's column takes
								// it.
								constraints.weightx = lockedFinal?0.0:1.0;

								add( (JComponent)_oppanel, constraints );

								if(lockedFinal)
								{
									try
									{
										MVPFocusableLabel lockLabel = new MVPFocusableLabel( new ImageIcon( ImageLoader.getImage( "/graphics/storage/Lock.gif" ) ), "LockedOperatorPanel" );
										constraints.insets  = new Insets(10,0,10,10);
										constraints.gridx   = 1;
										constraints.weightx = 1.0;

										add( lockLabel, constraints );
									}
									catch (IOException ioe)
									{
										// If the icon fails to load, the proxy is still shown
										// without it.
										System.err.println( "Error loading lock icon: " + ioe.getMessage() );
									}
								}
								revalidate();
								repaint();
							} });
				}
				catch(Exception e)
				{
					// Any other failure while getting the proxy, including a failed familyId read,
					// shows the Unkown label instead.
					SwingUtilities.invokeLater( new Runnable() {

							public void run()
							{
								GridBagConstraints constraints = new GridBagConstraints();
								constraints.anchor = GridBagConstraints.NORTHWEST;
								constraints.gridx = 0;
								constraints.gridy = 0;
								constraints.weightx = 1.0;
								constraints.weighty = 1.0;

								add( new MVPLabel( "Unkown" ), constraints );

								revalidate();
								repaint();
							} });
				}
			}
			else
			{
				SwingUtilities.invokeLater( new Runnable() {

						public void run()
						{
							GridBagConstraints constraints = new GridBagConstraints();
							constraints.anchor = GridBagConstraints.NORTHWEST;
							constraints.gridx = 0;
							constraints.gridy = 0;
							constraints.weightx = 1.0;
							constraints.weighty = 1.0;

							add( new MVPLabel( "Unauthorizeddevice" ), constraints );

							revalidate();
							repaint();
						} });
				}
		}
		else
		{
			// An unauthenticated device shows this label whatever the authorization result was.
			SwingUtilities.invokeLater( new Runnable() {

					public void run()
					{
						GridBagConstraints constraints = new GridBagConstraints();
						constraints.anchor = GridBagConstraints.NORTHWEST;
						constraints.gridx = 0;
						constraints.gridy = 0;
						constraints.weightx = 1.0;
						constraints.weighty = 1.0;

						add( new MVPLabel( "OneorMoreUnauthenticatedDevices" ), constraints );

						revalidate();
						repaint();
					} });
		}
	}

	boolean checkTargetAuthenticationState(Object target)
	{
		boolean result = false;
		String deviceURI  = new String();
		String printerURI = (String)target;

		// Requests the authorized device list with this object as listener. This check itself does
		// not read the list.
		Vector listElems = new Vector(1,1);
		listElems.addElement( "SessionBased.AuthorizedDeviceList" );
		_localConduit.getData(listElems, this);

  		// A null or empty target counts as authenticated.
  		if ( printerURI == null || printerURI.equals( "" ) )
  		{
  			 result = true;
  		}
		else
		{
			// Skips the first 22 characters of the URI to reach the device type. A shorter URI
			// makes substring throw StringIndexOutOfBoundsException here.
			String deviceType = printerURI.substring(22);
		    // prtSnmp devices count as authenticated without a query. Other prt devices are
		    // checked through their connected device, and anything else through the target itself.
		    if ( !deviceType.startsWith( "prtSnmp" ) )
		    {
			  if ( deviceType.startsWith("prt") == true )
			  {
				  // Check only for Authentication State of the Device.
				  try
				  {
					 // If several MapElem entries are listed, the last one's name is used. A
					 // failure leaves deviceURI empty.
					 ElementIterator iter = _conduit.getData(printerURI + ".connectedDevices").iterator();

					 while ( iter.hasNext() )
					 {
						Element data = iter.next();

						if(data instanceof MapElem)
						{
						  deviceURI = data.getChild( "name" ).stringValue();
						}
					  }
				  }
				  catch ( Exception exp ) {
				  }
			  }
			  else
			  {
				  deviceURI = (String)target;
			  }

			  try
			  {
				  // Any exception, including a result that fails the BooleanElem cast, leaves the
				  // result false.
				  boolean devAuthState = ((BooleanElem)_conduit.getData(deviceURI + ".getDeviceAuthenticationState")).booleanValue();
				  if(devAuthState)
					  result = true;
				  else
					  result = false;
			  }
			  catch( Exception e ) {
			  }
		    }
			else
			{
			  result = true;
			}
		}
		return result;
	}

	boolean checkTargetAuthorizedState(Object target)
	{
		boolean result = false;
		String deviceURI  = new String();
		String printerURI = (String)target;
		Vector listElems = new Vector(1,1);
		listElems.addElement( "SessionBased.AuthorizedDeviceList" );
		_localConduit.getData(listElems, this);

		// A null or empty target counts as authorized and skips the substring below.
		if ( printerURI == null || printerURI.equals( "" ) )
		{
			return true;
		}
		// Same device-type split as in the authentication check.
		String deviceType = printerURI.substring(22);

		if ( !deviceType.startsWith( "prtSnmp" ) )
		{
		  if ( deviceType.startsWith("prt") == true )
		  {
			  try
			  {
			      ElementIterator iter = _conduit.getData(printerURI + ".connectedDevices").iterator();

				  while ( iter.hasNext() )
				  {
					Element data = iter.next();

					if(data instanceof MapElem)
					{
						deviceURI = data.getChild( "name" ).stringValue();
					}
				  }
			  }
			  catch ( Exception exp ) {
			  }
		  }
		  else
		  {
			  deviceURI = (String)target;
		  }

		  try
		  {
			  boolean devAuthState = ((BooleanElem)_conduit.getData(deviceURI + ".getAdapterAuthorizedState")).booleanValue();
			  // Authorized when the adapter reports so or the URI is in the table last stored by
			  // dataUpdate; for example, adapter false but URI listed gives true.
			  boolean validDevice  = _localConduitDeviceList.containsKey(deviceURI);

			  if(devAuthState || validDevice)
				   result = true;
			  else
				  result = false;
		  }
		  catch( Exception e ) {
		  }
		}
		else
		{
		  result = true;
		}
		return result;
	}

	public void dataRequestFailed(GetDataException exception)
	{
	}

	public void  dataUpdate(Hashtable table)
	{
		// Expects the SessionBased.AuthorizedDeviceList entry to be a MapElem. Without an
		// AuthorizedDeviceList child, the previous table is kept.
		MapElem data = (MapElem)table.get( "SessionBased.AuthorizedDeviceList");

		if ( data.hasChild( "AuthorizedDeviceList" ) )
		{
			_localConduitDeviceList = ( Hashtable ) data.getChild( "AuthorizedDeviceList").objectValue();
		}
	}

	public void shutDown()
	{
		try
		{
			// _oppanel is null when initialize never obtained a proxy; the resulting
			// NullPointerException is ignored.
			_oppanel.shutDown();
		}
		catch(NullPointerException e)
		{
		}
	}
}
