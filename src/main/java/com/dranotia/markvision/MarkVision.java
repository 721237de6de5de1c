/*
 * Launches the main window either as a standalone application (main) or as an applet (init and the
 * launch button). Each path shows a server login dialog and, on success, calls loadFrame.
 * loadFrame builds a new class loader over the class path plus the client plugin URLs, shuts down
 * both conduits, and creates the frame by name through that loader. Standalone runs exit when the
 * frame closes or when no frame was made. The applet keeps its launch button enabled only while no
 * frame is open, and closing the frame enables it again.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPClassLoader;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MarkVision extends AbstractMvpAppApplet
                        implements ActionListener
{
   /**
    * Resource paths for the icons handed to every login call.
    */
   private final String frameIcon = "/graphics/MV_logo_only.gif";
   private final String splashIcon = "/graphics/splash.gif";
   private MVPButton _launchButton;
   private MVPClassLoader _newLoader;

   /**
    * Main MarkVision application
    */
   public static void main(String[] args) 
   {
           
      // Prints the default locale and the locale system properties to standard output.
      System.out.println("Default Locale: " + Locale.getDefault().getDisplayLanguage() + " " + 
                                              Locale.getDefault().getDisplayCountry() + " "  + 
                                              Locale.getDefault().getDisplayVariant());
      System.out.println(Locale.getDefault());          

      System.out.println("*****");
      System.out.println("user.language: " + System.getProperty("user.language", "en"));
      System.out.println("user.country: " + System.getProperty("user.country"));
      System.out.println("user.region: " + System.getProperty("user.region", ""));
      System.out.println("*****");

      // The constructor does all the work; the new object is not kept.
      new MarkVision(args);
   }

   /**
    * No-argument constructor for the applet path, where init does the work instead.
    */
   protected MarkVision()
   {
   }

   private MarkVision(String[] args)
   {
      super(args);
      
      Map parameters = parseArgs(args);
      
      // hostname is null when no host was given on the command line.
      AbstractServerLoginDialog dialog = login((String)parameters.get("hostname"), (Boolean)parameters.get("logging"),
         (Boolean)parameters.get("tracing"), frameIcon, splashIcon, false, null, null);
      
      if (dialog.isLoggedIn())
         loadFrame(dialog.getConduit(), dialog.getLoginParms(), dialog.getClientPlugins());

      // When login failed or no frame was built, the process ends at once.
      if (_frame != null)
      {
         _frame.addWindowListener(
            new WindowAdapter()
            {
               // Closing the frame ends the whole process.
               public void windowClosed(WindowEvent e)
               {
                  System.exit(0);
               }
            }
         );
      }
      else
         System.exit(0);
   }
   
   protected Map parseArgs(String[] args)
   {
      // Every key is given a default so that lookups work even with no arguments.
      Map parameters = new HashMap(3);
      parameters.put("hostname", null);
      parameters.put("logging", Boolean.FALSE);
      parameters.put("tracing", Boolean.FALSE);
      
      // Each argument that is not a known flag becomes the host, and only the first such one
      // counts; for example, {"-l", "hostA", "hostB"} gives logging TRUE and hostname "hostA". An
      // unknown flag such as "-x" would also be taken as the host.
      for (int i = 0; i < args.length; i++)
      {
         if (args[i].equals("-l"))
         {
            parameters.put("logging", Boolean.TRUE);
         }
         else if (args[i].equals("-t"))
         {
            parameters.put("tracing", Boolean.TRUE);
         }
         else if (args[i].equals("-m"))
         {
            useSystemLookAndFeel(false);
         }
         else if (parameters.get("hostname") == null)
         {
            parameters.put("hostname", args[i]);
         }
      }
      
      return parameters;
   }

   public void init()
   {
      super.init();
      
      // The host comes from the applet's code base. parseBoolean gives false for a missing
      // parameter or any value other than "true" (case ignored).
      AbstractServerLoginDialog dialog = login(getCodeBase().getHost(),
         Boolean.parseBoolean(getParameter("logging")), Boolean.parseBoolean(getParameter("tracing")),
         frameIcon, splashIcon, Boolean.parseBoolean(getParameter("autologin")), getParameter("account"),
         getParameter("password"));
      
      if (dialog.isLoggedIn())
         loadFrame(dialog.getConduit(), dialog.getLoginParms(), dialog.getClientPlugins());
      
      _launchButton = new MVPButton("Start"); 
      _launchButton.setFont(FontFactory.getInstance().getFont("SansSerif", 
         Font.PLAIN, 18));
      // The width and height parameters must be present integers, or parseInt throws
      // NumberFormatException.
      _launchButton.setMaximumSize(new Dimension(
         Integer.parseInt(getParameter("width")), Integer.parseInt(getParameter("height"))));
      _launchButton.addActionListener(this);
      // The button is usable only while no frame is open.
      _launchButton.setEnabled(_frame == null);
      getContentPane().add(_launchButton);

      if (_frame != null)
      {
         _frame.addWindowListener(
            new WindowAdapter()
               {
                // Clearing _frame and enabling the button lets the user launch again after closing
                // the window.
                public void windowClosed(WindowEvent e)
                {
                  _frame = null;
                  _launchButton.setEnabled(true);
                }
               }
         );
      }
   }
   
   public void actionPerformed(ActionEvent e)
   {
      // Disabled first, so repeated clicks cannot start a second login while this one runs.
      _launchButton.setEnabled(false);
      
      // Login and frame loading run on a new thread rather than on the event thread that delivered
      // the click.
      Thread loginThread = new Thread(new Runnable()
      {
         public void run()
         {
            // Unlike init, logging and tracing are always off here.
            AbstractServerLoginDialog dialog = login(getCodeBase().getHost(), false, false,
               frameIcon, splashIcon, Boolean.parseBoolean(getParameter("autologin")),
               getParameter("account"), getParameter("password"));
            
            if (dialog.isLoggedIn())
               loadFrame(dialog.getConduit(), dialog.getLoginParms(), dialog.getClientPlugins());
      
            if (_frame != null)
            {
               _frame.addWindowListener(
                  new WindowAdapter()
                     {
                       public void windowClosed(WindowEvent e)
                       {
                         _frame = null;
                         _launchButton.setEnabled(true);
                       }
                     }
               );
            }
            else
               _launchButton.setEnabled(true);
         }
      });
      loginThread.start();
   }

    protected void loadFrame(Conduit conduit, List loginPath, List clientPlugins)
    {
        // Since Java 9 the application class loader is no URLClassLoader; its URLs are then
        // those of the class path.
        List urlList = new LinkedList();
        if (getClass().getClassLoader() instanceof URLClassLoader)
            urlList.addAll(Arrays.asList(((URLClassLoader)(getClass().getClassLoader())).getURLs()));
        else
        {
            // Each class-path entry becomes a file URL; a malformed entry is printed and skipped.
            String[] paths = System.getProperty("java.class.path").split(java.io.File.pathSeparator);
            for (int p = 0; p < paths.length; p++)
            {
                try
                {
                    urlList.add(new java.io.File(paths[p]).toURI().toURL());
                }
                catch (MalformedURLException mue)
                {
                    mue.printStackTrace();
                }
            }
        }
        List clientPropFiles = new LinkedList();

        try
        {
            Iterator i = clientPlugins.iterator();

            while (i.hasNext())
            {
                URL url = new URL(i.next().toString());

                // Plugin URLs go ahead of the class-path URLs, and a later plugin goes ahead of an
                // earlier one. For plugins A.jar then B, the list becomes [B, jar:A.jar!/, class
                // path...].
                if (!url.toString().endsWith(".jar"))
                {
                    urlList.add(0, url);
                }
                else
                {
                    // Jar plugins are wrapped as jar:<url>!/ so their contents can be read through
                    // a JarURLConnection.
                    url = new URL("jar:" + url.toString() + "!/");
                    urlList.add(0, url);

                    URLConnection urlConn = url.openConnection();
                    JarFile jarFile;
                    try
                    {
                        jarFile = ((JarURLConnection)urlConn).getJarFile();
                    }
                    catch(IOException ioe)
                    {
                        ioe.printStackTrace();
                        LabelResource labelResource =
                            LabelResourceManager.getLabelResource("Label");

                        // If the jar cannot be opened, OK ends the process with -1. Any other
                        // answer breaks out of the loop, so the remaining plugins are left out of
                        // both lists.
                        int response = JOptionPane.showConfirmDialog(
                            null,
                            labelResource.getString("WebServerNotRunning"),
                            labelResource.getString("ERROR"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE);

                        if (response == JOptionPane.OK_OPTION)
                        {
                            System.exit(-1);
                        }
                        break;
                    }

                    // Collect the property files shipped in the plugin's prop/ folder
                    Enumeration entries = jarFile.entries();

                    while(entries.hasMoreElements())
                    {
                        JarEntry entry = (JarEntry)entries.nextElement();
                        String name = entry.getName();

                        // Only entries under prop/ are kept, and the directory entry itself is
                        // skipped. The text up to the first slash is cut off, so
                        // "prop/a.properties" gives "a.properties" and "prop/sub/b" gives "sub/b".
                        if(name.startsWith("prop/") &&
                           !name.equals("prop/"))
                        {
                          clientPropFiles.add(name.substring(
                              name.indexOf("/") + 1));
                        }
                    }
                }
            }
        }
        catch (MalformedURLException mue)
        {
            mue.printStackTrace();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        // In the applet, the parent is this class's own loader; otherwise null is passed as the
        // parent.
        _newLoader = new MVPClassLoader((URL[])urlList.toArray(new URL[0]),
            (_applet ? getClass().getClassLoader() : null));

        //Before loading JFrame close conduit cleanly
        conduit.shutDown();
        // Also make sure to shutdown the corresponding LocalConduit.
        LocalConduit.getInstance().shutDown();

        try
        {
            // The frame class is looaded by name through the new loader and built with its (List,
            // Boolean, List) constructor. It receives the login path, the applet flag and the
            // collected property file names.
            _frame =
                (JFrame)_newLoader.
                loadClass("com.dranotia.markvision.MarkVisionFrame").
                getConstructor(Class.forName("java.util.List"), Class.forName("java.lang.Boolean"),
                    Class.forName("java.util.List")).
                newInstance(loginPath, _applet, clientPropFiles);
        }
        catch (Exception e)
        {
            // Any reflection failure is printed and leaves _frame as it was; callers treat a null
            // _frame as a failed launch.
            e.printStackTrace();
        }
    }
}
