/*
 * Shows a panel with a button that opens the printer's VNC applet web page, and a bold hint when
 * the applet is off; it also fetches operator-panel JPEG snapshots. Device queries (IP, object
 * store version, installed solutions, leap settings) run as tasks handed to the conduit through
 * post(), and Swing changes are sent back through SwingUtilities.invokeLater. isVNCAppletEnabled
 * both decides the button state and stores _objStoreSupportVersion, which onLaunch later reads to
 * build the URL. The button starts disabled, and initialize enables it only when a device IP was
 * found and the applet is enabled.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printserver.embedded.ESFUtil;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPButton;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpPanelVNC extends MVPanel implements EventListener
{
	private static final long serialVersionUID = 8786120055221381052L;
	private static final Log LOG = LogFactory.getLog( OpPanelVNC.class );

	/**
	 * Last snapshot received. Each new one is compared with it only to log a repeat; the image is
	 * updated either way.
	 */
	private byte[] _currentJpegData;
	private JLabel _lcdImageLabel = new JLabel();
	MVPButton _launchVNCAppletButton;
	String _existingLockdownStatus;
	private String _url;

	/**
	 * Read by onLaunch as the host part of the applet URL.
	 */
	private String _targetDeviceIP = "";
	private String _printer;
	// ESF object store support version
	private int _objStoreSupportVersion;
	/**
	 * Language and country are read once, when the object is built, and sent as locale arguments
	 * to leap getSettings on framework version 2 or above.
	 */
	private String _sysLang = System.getProperty("user.language");
	private String _sysContry = System.getProperty("user.country");
	/**
	 * Fetched once in the constructor. When it is null, isVNCAppletEnabled uses the getSettings
	 * call without locale arguments.
	 */
	private Element _frameworkVersion;


	public OpPanelVNC( OutputConduit c, String targetPrinter )
	{
		super( c );

		if ( LOG.isTraceEnabled() )
			LOG.trace( "OpPanelVNC(conduit = " + c + ", printer = " +
					   targetPrinter + ") - start" );
		_printer = targetPrinter;
		// Must be set before isVNCAppletEnabled runs below, since that method chooses the
		// getSettings argument form from it.
		if (_frameworkVersion == null)
			_frameworkVersion = ESFUtil.getESFFrameworkVersion( _conduit, _printer );
		
		setLayout( new BorderLayout() );

	
		JPanel panel = new JPanel();
		panel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( Color.gray, 2 ), BorderFactory.createEmptyBorder( 10, 40, 10, 0 ) ) );
		panel.setBackground( BaseOpPanel.BACKGROUND );
		// Starts disabled; initialize turns it on only when a host is known and the applet is
		// enabled.
		_launchVNCAppletButton = new MVPButton( "LaunchVNCApplet", MVPButton.PLAIN_BUTTON );		
		_launchVNCAppletButton.setEnabled( false );
		_launchVNCAppletButton.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent event )
				{
					onLaunch();
				}} );
		panel.add( _launchVNCAppletButton );
				
		panel.add( Box.createHorizontalStrut( 50 ) );

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout( new java.awt.BorderLayout() );
		statusPanel.setBackground( Color.white );
		
		JLabel supportLabel = new JLabel("** " + _labels.getString( "FetchDescriptorFirst" ));
		supportLabel.setFont(
			FontFactory.getInstance().deriveFont(
				supportLabel.getFont(), Font.BOLD
			)
		);

		statusPanel.add( supportLabel, java.awt.BorderLayout.CENTER );
		
		// isVNCAppletEnabled below queries the device on the constructing thread and also records
		// _objStoreSupportVersion, which onLaunch relies on.
		add( panel, BorderLayout.NORTH );
		// The hint is shown only when the VNC applet is not enabled
		if( !isVNCAppletEnabled() ) {
			add( statusPanel, BorderLayout.SOUTH );
		}
		
		if ( LOG.isTraceEnabled() )
			LOG.trace( "OpPanelVNC() - end" );
	}

	public void event( String originator, String event, Element data )
	{
		if ( LOG.isTraceEnabled() )
			LOG.trace( "event(objName = " + originator + ", event = " + event +
					   ", data = " + data + ") - start" );

		// Calls refresh once for each child named PanelContents. The data itself is not read here,
		// because updateOpPanelImage fetches a fresh copy.
		for( Enumeration names = data.getChildNames(); names.hasMoreElements(); )
		{
			String name = (String)names.nextElement();
			if ( "PanelContents".equals( name ) )
			{
				refresh();
				revalidate();
				repaint();
			}
		}

		if ( LOG.isTraceEnabled() )
			LOG.trace( "event() - end" );
	}

	public void initialize()
	{
		try
		{
			// If this fails, _targetDeviceIP keeps its previous value; the button stays disabled
			// while it is empty.
			_targetDeviceIP =
				ESFUtil.getDeviceIP( _conduit, _printer );
		}
		catch (Exception ex)
		{
			System.out.println("Exception during selecting the targert device.. : "+ ex);
		}
		// Computed on the calling thread and captured, so the posted task sees the IP found by
		// this call. Null or empty means there is no host.
		final boolean hasHost = _targetDeviceIP != null && _targetDeviceIP.length() > 0;
		_conduit.post( new Runnable()
			{
				public void run()
				{
					// isVNCAppletEnabled makes device calls, so it runs inside the conduit task
					// and not on the Swing thread; only setEnabled is handed back to Swing.
					final boolean enabled = hasHost && isVNCAppletEnabled();
					SwingUtilities.invokeLater( new Runnable()
						{
							public void run()
							{
								_launchVNCAppletButton.setEnabled( enabled );
							} } );
				} }
			);
	}

	public void refresh()
	{
		if ( LOG.isTraceEnabled() )
			LOG.trace( "refresh() - start" );

		updateOpPanelImage();

		if ( LOG.isTraceEnabled() )
			LOG.trace( "refresh() - end" );
	}

	public void shutDown()
	{
	}

	private void updateOpPanelImage()
	{
		if ( LOG.isTraceEnabled() )
			LOG.trace( "getOpPanelImage() - start" );

		_conduit.post
			( new Runnable()
				{
					public void run()
					{
						if ( LOG.isTraceEnabled() )
							LOG.trace( "getOpPanelImage().run() - start" );

						try
						{
							// Asks the device's remoteOpPanel object for panelData. Only the first
							// child named PanelContents is used, and its object value is taken as
							// JPEG bytes.
							Element panelData
								= _conduit.callMethod( _printer +
													   ".remoteOpPanel",
													   "panelData" );
							for(
								Enumeration names
									= panelData.getChildNames();
								names.hasMoreElements(); )
							{
								String name
									= (String)names.nextElement();
								if ( "PanelContents".equals( name ) )
								{
									byte[] jpegData =
										(byte[])
										panelData.getChild(name).
										objectValue();
									// On the first call _currentJpegData is null, so a non-null
									// snapshot never matches. A match only logs; the image is
									// still replaced.
									if ( Arrays.equals
										 (jpegData, _currentJpegData) )
									{
										LOG.debug( "New data is SAME as old data; it should not have been sent!" );
									}

									_currentJpegData = jpegData;
									updateGui( new ImageIcon( _currentJpegData ) );
									break;
								}
							}
						}
						catch (OutputConduitException e)
						{
							// A conduit failure leaves the previous image and bytes in place.
							if ( LOG.isErrorEnabled() )
								LOG.error( "getOpPanelImage().run()", e );
						}

						if ( LOG.isTraceEnabled() )
							LOG.trace( "getOpPanelImage().run() - end" );
					} } );
	}

	private void updateGui( final ImageIcon image )
	{
		SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					if ( LOG.isTraceEnabled() )
						LOG.trace( "updateGui().run() - start" );

					// Runs on the Swing thread, so the icon change and repaint are not made from
					// the conduit thread.
					_lcdImageLabel.setIcon( image );
					revalidate();
					repaint();

					if ( LOG.isTraceEnabled() )
						LOG.trace( "updateGui().run() - end" );
				} } );
	}

	protected void onLaunch()
	{
		// The changed text and disabled state block repeat clicks until the posted task restores
		// them in its final invokeLater.
		_launchVNCAppletButton.setText( "Launching..." );
		_launchVNCAppletButton.setEnabled( false );

		_conduit.post
			( new Runnable()
				{
					public void run()
					{
					String ss = "/printer/";
					if (_objStoreSupportVersion == 2){
					ss = "/";
					}
					
					
						_url = "http://" + _targetDeviceIP
							   + "/cgi-bin/direct"+ss+"prtapp/apps/vncapp/vncapplet";

						eventOccurred( OpPanelVNC.this,
									   VisualProxy._labels.getString(
														  "LaunchVNCApplet" )
									   + ": " + _url,
									   MVEventListener.EVENT_STATUSMESSAGE );

						try
						{
							// Hands the URL to the AppLaunchConduit.LaunchURL rule. A
							// RuleException becomes an error status message instead of
							// propagating.
							_conduit.callRule
								( "AppLaunchConduit.LaunchURL",
								  new ListElem().add( _url ) );
						}
						catch (RuleException e)
						{
							eventOccurred( OpPanelVNC.this,
										   VisualProxy._labels.getString(
														  "ErrorLaunchingVNCAppletWebPage" )
										   + ": " + _url,
										   MVEventListener.EVENT_ERRORMESSAGE );
						}

						// Reached after both a successful rule call and a RuleException, so the
						// button's text and enabled state are restored after the launch attempt.
						SwingUtilities.invokeLater
							( new Runnable()
								{
									public void run()
									{
										_launchVNCAppletButton.setText(
												   "LaunchVNCApplet" );
										_launchVNCAppletButton.setEnabled(
																		  true );
									} } );

					} } );
	}

	// The VNC applet is enabled for object store version 2; for version 3 it
	// depends on the vncEnabled setting of the installed vncapp solution
	private boolean isVNCAppletEnabled() {
		// The result stays false unless a branch below sets it. Failures in the device calls are
		// printed and leave the result as it stands.
		boolean isVncEnabled = false; // By default the applet is disabled.
		String appRefId = "vncapp";
		String version ="";
		try {
			// On failure, _objStoreSupportVersion keeps its earlier value, 0 before any success,
			// which matches neither check and gives false. The field is shared with onLaunch.
			_objStoreSupportVersion = _conduit.getData(
				_printer
					+ ".capabilities.objStoreSupportVersion")
				.intValue();
		} catch (Exception e) {
			System.out.println("Exception occurd during extracting data from printer....." + e);
		}
		if (_objStoreSupportVersion == 2) {
			isVncEnabled = true;
		} else if (_objStoreSupportVersion == 3) {
			try {
				String userLocale = System.getProperty("user.language");
				Element listOfInstalledSolutions = null;
				// Scans the installed solutions for referenceID vncapp, ignoring case. If several
				// match, the last one's version wins; with no match, version stays empty.
				listOfInstalledSolutions = _conduit.callMethod( "embeddedSolutions", "getInstalledSolutionInfo",new ListElem().add(new StringElem( userLocale )));
				 for (int ii=0; ii<listOfInstalledSolutions.getNumChildren(); ii++) {
					 if(listOfInstalledSolutions.getChild(ii).getChild("referenceID").stringValue().equalsIgnoreCase( appRefId )){
						 version=listOfInstalledSolutions.getChild(ii).getChild("version").stringValue();
					 }
				 }
			 }
			catch (Exception ex) {
				System.out.println("Problem occured during get method call for solution Info.....");
			}
			Element listOfSettings = null;
			try {
				// Settings for vncapp at the version found above. A null result after a
				// MethodException, or an empty list, skips the leap lookup and leaves the result
				// false.
				listOfSettings = _conduit.callMethod( "embeddedSolutions", "getSolutionSpecificSettings",new ListElem().add(new StringElem( appRefId )).add(new StringElem(version )));
			} catch (MethodException e) {
				System.out.println("Exception occurd during leap method calling....." + e);
			}
			if(listOfSettings != null && listOfSettings.getNumChildren()>0){
				try {
				   String printServerName = "";
				   printServerName = ESFUtil.getConnectedPrintServer(_conduit, _printer);
				   // Framework version 2 or above takes language, country and app id; otherwise
				   // only the app id is sent.
				   if(_frameworkVersion != null && ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion)){
					   Element elm = _conduit.callMethod( "leap", "getSettings",new ListElem()
					   .add(new StringElem(printServerName)).add(new ListElem()
					   .add(new StringElem(_sysLang)).add(new StringElem( _sysContry)).add(new StringElem( appRefId ))));
					   MapElem mpl = (MapElem) (elm.getChild("data"));
					   // Only settings.vncEnabled.userDefault decides: "True" in any letter case
					   // gives true, any other value gives false, and a missing key leaves false.
					   if(mpl.hasChild( "settings.vncEnabled")){
						   Element vltList = mpl.getChild( "settings.vncEnabled");
						   if(vltList.hasChild("userDefault")){
							 if("True".equalsIgnoreCase( vltList.getChild("userDefault").stringValue() ))
							isVncEnabled =true;
							else isVncEnabled =false;
								 }
					   }  
				   }else{// older framework versions take no locale arguments
					   Element elm = _conduit.callMethod( "leap", "getSettings",new ListElem()
					   .add(new StringElem(printServerName)).add(new ListElem()
					   .add(new StringElem( appRefId ))));
					   MapElem mpl = (MapElem) (elm.getChild("data"));
					   if(mpl.hasChild( "settings.vncEnabled")){
						   Element vltList = mpl.getChild( "settings.vncEnabled");
						   if(vltList.hasChild("userDefault")){
							   if("True".equalsIgnoreCase( vltList.getChild("userDefault").stringValue() ))
								   isVncEnabled = true;
							   else isVncEnabled = false;
								 }
					   }
				   }
				} catch (Exception e) {
					System.out.println("Exception occurd during leap method calling....." + e);
				}
		}
	}
		return isVncEnabled;
}
}
