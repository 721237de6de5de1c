/*
 * Acts as a server conduit that only answers rule calls, and uses them to start local programs or
 * open a URL in a browser. callRule queues each request on its own worker thread, and onCallRule
 * then handles "AppLaunchConduit.LaunchApplication" by splitting a quoted command line and
 * executing it, or "AppLaunchConduit.LaunchURL" by opening the URL the way suited to the operating
 * system found in the constructor. On systems other than Windows and macOS, the browser path and
 * an extra parameter come from the local setting "LocalSettings.Browser", kept current through
 * dataUpdate. If no browser is set, a modal selection dialog is shown first. shutDown drains the
 * queue and drops the settings listener.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RemoveDataListener;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.ServerConduitAdapter;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ExStringTokenizer;
import com.dranotia.util.InternalThread;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.ListElem;
import core.MapElem;
import core.ObjectElem;

import java.awt.Toolkit;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class  AppLaunchConduit implements ServerConduit, DataListener
{
	/**
	 * Operating-system kinds; the constructor stores one in _jvm and openURL switches on it.
	 */
	static final int WINDOWS_NT = 0;
	static final int WINDOWS_9x	= 1;
	static final int MAC_OS  = 2;
	static final int OTHER = 3;

	static final String FIRST_WINDOWS_PARAMETER = "/c";
	static final String SECOND_WINDOWS_PARAMETER = "start ";

	/**
	 * One worker thread, so rule calls run one at a time in the order they were pushed.
	 */
	InternalThread _mainThread = new InternalThread( "AppLaunchConduit" );

	int _jvm;
	String _browserPath = "";
	String _xtraCmdLine = "";
	ServerConduit _conduit;
	JFrame _parent;


	public AppLaunchConduit( ServerConduit  c, JFrame parent )
	{
		_conduit = c;
		_parent = parent;

		String os = System.getProperty( "os.name" );
		// A Windows name containing "9" or "Me" counts as 9x: "Windows 98" gives WINDOWS_9x, while
		// "Windows XP" gives WINDOWS_NT.
		if ( os.startsWith( "Windows" ) )
			_jvm = ( os.indexOf( "9" ) == -1  &&  os.indexOf( "Me" ) == -1 ) ? WINDOWS_NT : WINDOWS_9x;
		else if ( os.startsWith( "Mac OS" ) )
			_jvm = MAC_OS;
		else
		{
			_jvm = OTHER;

			LocalConduit conduit = LocalConduit.getInstance();
			Vector paths = new Vector( 1, 1 );
			paths.addElement( "LocalSettings.Browser" );

			// Registers for later changes and also asks for the current value; both arrive in
			// dataUpdate.
			conduit.addListener( paths, this );
			conduit.getData( paths, this );
		}
	}


	/**
	 * A missing child leaves the matching field empty, and an empty browser path makes openURL
	 * show the selection dialog.
	 */
	public void dataUpdate( Hashtable data )
	{
		MapElem browserMap = (MapElem) data.get(  "LocalSettings.Browser" );
		_browserPath = browserMap.hasChild( "BrowserPath" ) ? browserMap.getChild( "BrowserPath" ).stringValue() : "";
		_xtraCmdLine = browserMap.hasChild( "XtraCmdLineParam" ) ? browserMap.getChild( "XtraCmdLineParam" ).stringValue() : "";
	}
	/**
	 * Failures are ignored, so the browser fields keep their previous values.
	 */
	public void dataRequestFailed( GetDataException e )
	{}


	public String getConduitName()
	{
		return "AppLaunchConduit";
	}


	public String getConduitHost()
	{
		return getConduitName();
	}


	public void addObserver(
		Vector               path,
		String               childName,
		EventListener        listener,
		AddObserverListener  observerListener )
	{}


	public void removeObserver(
		Vector                  path,
		String                  childName,
		EventListener           listener,
		RemoveObserverListener  observerListener )
	{}


	/**
	 * Method calls are not supported: the listener is never called.
	 */
	public void callMethod(
		String          path,
		String          methodName,
		ListElem        args,
		MethodListener  listener )
	{}


	/**
	 * Returns at once; the rule runs on _mainThread, and the listener is called from that thread.
	 */
	public void callRule(
		final String        path,
		final ListElem      args,
		final RuleListener  listener )
	{
		_mainThread.pushCall(
			new Runnable()
			{
				public void run()
				{
					onCallRule( path, args, listener );
				}
			}
		);
	}


	public void getData(
		Vector        paths,
		DataListener  listener )
	{}


	public void addListener(
		Vector        paths,
		DataListener  listener )
	{}


	public void removeData(
		Vector               paths,
		RemoveDataListener   listener )
	{}


	public void setData(
		Hashtable        data,
		SetDataListener  listener )
	{
	}


	public void removeListener(
		Vector        paths,
		DataListener  listener )
	{}


	public void addListener( ConduitListener listener ) {}


	/**
	 * Waits for queued launches to finish before stopping the thread. The settings listener is
	 * removed only in the OTHER case, where it was added.
	 */
	public void shutDown()
	{
		_mainThread.waitForPendingCalls();
		_mainThread.shutDown();

		if ( _jvm == OTHER )
		{
			Vector path = new Vector( 1, 1 );
			path.addElement( "LocalSettings.Browser" );
			LocalConduit.getInstance().removeListener( path, this );
		}
	}


	protected void onCallRule( String path, ListElem args, RuleListener listener )
	{
		try
		{
			// A path matching neither rule gets no callback at all.
			if ( path.equals( "AppLaunchConduit.LaunchApplication" ) )
			{
				// The whole command line arrives as the first argument.
				StringBuffer cmdline = new StringBuffer( args.getChild( 0 ).stringValue() );

				// a doubled quote stands for a literal quote, a single quote marks the start or end of a quoted part
				for ( int i = 0; i < cmdline.length(); ++i )
				{
					if ( cmdline.charAt( i ) == '"' )
					{
						if ( i < cmdline.length()-1  &&  cmdline.charAt( i+1 ) == '"' )
							cmdline.delete( i+1, i+2 );
						else
							cmdline.setCharAt( i, '\n' );
					}
				}

				List params = new LinkedList();
				StringTokenizer stok = new StringTokenizer( cmdline.toString(), "\n" );
				// Tokens alternate between quoted and unquoted, starting quoted if the line began
				// with a quote. Example: "a b" c becomes "\na b\n c", which gives the parameters
				// [a b] and [c]. Empty tokens are skipped by StringTokenizer.
				boolean quoted = cmdline.length() > 0  &&  cmdline.charAt( 0 ) == '\n';
				while ( stok.hasMoreTokens() )
				{
					if ( quoted )
					{
						params.add( stok.nextToken() );
						quoted = false;
						continue;
					}

					StringTokenizer ltok = new StringTokenizer( stok.nextToken(), " " );
					while ( ltok.hasMoreTokens() )
						params.add( ltok.nextToken() );

					quoted = true;
				}

				String[] exec = new String[ params.size() ];
				for ( int i = 0; i < exec.length; ++i )
					exec[i] = (String) params.get( i );

				// The started Process is handed back wrapped in an ObjectElem.
				listener.ruleSucceeded( path, args, new ObjectElem( Runtime.getRuntime().exec( exec ) ) );
			}

			else if ( path.equals( "AppLaunchConduit.LaunchURL" ) )
				listener.ruleSucceeded( path, args, new ObjectElem( openURL( args.getChild( 0 ).stringValue() ) ) );
		}

		catch ( Exception e )
		{
			// Any exception, including a failed exec or a missing argument, is reported as a rule
			// failure.
			listener.ruleFailed(
				new RuleException(
					path,
					args,
					e ) );
		}
	}


	/**
	 * Quotes each "/"-separated segment that holds one of the listed shell characters, then joins
	 * the segments with "/" again. Example: the segment x&y becomes "x&y" in quotes.
	 */
	private String addDosEscape( String sLine )
	{
		String sReturn = "";
		String quoteAll[] = {"&"," ","|","<",">","^","(",")"};

		for ( ExStringTokenizer exst = new ExStringTokenizer( sLine, "/" ); exst.hasMoreTokens(); )
		{
			//This will prevent "&", " " and the other command
			//characters in the URL from blowing the dos command window;
			//a double quote is sent in its URL encoded form
			String curD = exst.nextToken().replace( "\"", "%22" );
			for ( int i = 0; i < quoteAll.length; i++ )
			{
				if ( curD.indexOf( quoteAll[i] ) != -1 )
				{
					curD = "\"" + curD + "\"";
					break;
				}

			}
			sReturn += curD + '/';
		}

		return sReturn.substring( 0, sReturn.length()-1 );

	}


	private Process openURL( final String url ) throws Exception
	{
		switch ( _jvm )
        {
            case WINDOWS_NT:
                // start takes its first quoted argument as the window title, so a title is given
                // to stop a quoted URL segment from being read as one.
                return Runtime.getRuntime().exec( "cmd.exe /c start \"LaunchBrowser\" "+ addDosEscape( url ));

            case WINDOWS_9x:
                return Runtime.getRuntime().exec( "command.com /c start " + addDosEscape(url) );

            case MAC_OS:

                try
                {
                    // Calls the static FileManager.openURL(String) by reflection; an exception
                    // thrown inside it is unwrapped and rethrown as is.
                    Class fileWorker = Class.forName( "com.apple.eio.FileManager" );
                    Method ghettoFileWorker = fileWorker.getMethod( "openURL", new Class[]{ url.getClass() } );
                    ghettoFileWorker.invoke( null, new Object[]{ url } );
                }

                catch ( InvocationTargetException e )
                {
					throw (Exception) e.getTargetException();
                }

                break;

			case OTHER:

				// The wrapped conduit's shutDown does nothing, so shutting down this temporary
				// conduit afterwards leaves _conduit running.
				if ( _browserPath.length() == 0 )
				{
					final OutputConduitAdapter conduit =	new OutputConduitAdapter(
						new DataModelImpl(
							new ServerConduitAdapter( _conduit ) {
								public void shutDown(){}
							}
						)
					);

					// built on the event thread, where the panel fills its fields: a pack here deadlocks with that fill
					SwingUtilities.invokeAndWait(
						new Runnable()
						{
							public void run()
							{
								MVDialog dialog = new MVDialog(
									_parent,
									conduit,
									conduit.requestVisualProxy( "clientui.conduit.BrowserSelectionPanel" ),
									MVDialog.TYPE_OKCANCEL,
									true
								);

								// Centres the dialog on the screen.
								dialog.setLocation(
									(Toolkit.getDefaultToolkit().getScreenSize().width - dialog.getSize().width)/2,
									(Toolkit.getDefaultToolkit().getScreenSize().height - dialog.getSize().height)/2
								);

								dialog.show();
							}
						}
					);
					conduit.shutDown();
				}

				// Checked again after the dialog; _browserPath changes only through dataUpdate, so
				// if it is still empty, the method returns null.
				if ( _browserPath.length() > 0 )
				{
					try
					{
						String[] cmdline;
						if ( _xtraCmdLine.length() > 0 )
						{
							cmdline = new String[3];
							cmdline[0] = _browserPath;
							cmdline[1] = _xtraCmdLine;
							cmdline[2] = url;
						}
						else
						{
							cmdline = new String[2];
							cmdline[0] = _browserPath;
							cmdline[1] = url;
						}

						// An argument array keeps a browser path or URL that contains spaces as a
						// single argument.
						final Process process = Runtime.getRuntime().exec( cmdline );

						// if anything is sent to the error stream
						// the user is notified that the process wasn't started properly
						new Thread( new Runnable()
						{
							public void run()
							{
								String sOutput = "";

								try
								{
									InputStream is = process.getErrorStream();
									int i;

									while ( ( i = is.read() ) != -1 )
										sOutput += (char) i;

									is.close();
								}

								catch ( Exception e )
								{
									// A read failure also counts as output, so it triggers the
									// error message below.
									sOutput = "--";
								}

								if ( sOutput.length() > 0 )
								{
									LabelResource labels = LabelResourceManager.getLabelResource( "Label" );
									JOptionPane.showMessageDialog( null,
											MessageFormat.format( labels.getString( "HTMLBrowserNotStarted" ), _browserPath, sOutput ),
											labels.getString( "ErrorLaunchingBrowser" ), JOptionPane.ERROR_MESSAGE );

									// can't trust the configured browser, clear it
									// and re-invoke the method
									_browserPath = "";

									try
									{
										// With the path cleared, this call brings up the browser
										// selection dialog again.
										openURL( url );
									}

									catch ( Exception e ) {}
								}
							}
						} ).start();

						// Returned before the error-stream check has finished; that check runs on
						// its own thread.
						return process;
					}

					catch ( Exception e )
					{
						LabelResource labels = LabelResourceManager.getLabelResource( "Label" );
						JOptionPane.showMessageDialog( null,
								MessageFormat.format( labels.getString( "HTMLBrowserNotStarted" ), _browserPath, "-" ),
								labels.getString( "ErrorLaunchingBrowser" ), JOptionPane.ERROR_MESSAGE );
						// Cleared so that the retry below asks for a browser; null is returned
						// whether the retry works or not.
						_browserPath = "";

							try
							{
								openURL( url );
								return null;
							}

							catch ( Exception e2 )
							{
								return null;
							}
					}
				}

				break;
        }

		// Reached on macOS and when no browser is configured, so these cases yield no Process.
		return null;
	}
}
