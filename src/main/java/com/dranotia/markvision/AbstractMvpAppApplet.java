package com.dranotia.markvision;

import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.commons.io.IOUtils;

import util.Parse;

/**
 * An abstract class with some common mvp app features. Allows an app to operate as an
 * applet and as an application.
 * 
 * A few properties are set to provide a look and feel that more closely matches that of Sun's Java
 * VM.
 */

public abstract class AbstractMvpAppApplet extends JApplet
{
   /** Minimum supported VM level */
   private static final String MIN_VM_LEVEL  = "1.5";

   /** Java VM version key */
   private static final String JAVA_VERSION_KEY = "java.version";

   /** Signal used to block run() until destroy() is called */
   private final Object      _signal     = new Object();

   /** true if run as an applet, false if run as an application */
   protected boolean         _applet;

   /** Main App frame */
   protected JFrame          _frame;

   /**
    * Applet entry point. Setup runs first and may exit the VM on an unsupported Java level. The
    * "metal" parameter is read last: a missing or non-"true" value parses as false, so the system
    * look and feel stays.
    */
   public void init()
   {
      setup();
      _applet = true;
      // default the look and feel
      if (Boolean.parseBoolean(getParameter("metal")))
         useSystemLookAndFeel(false);
   }

   /** Wait and block until destroy is called (when used as an applet) */
   public void run()
   {
      // Blocks the caller until destroy() calls notifyAll on the same monitor. An interrupt also
      // ends the wait; it only prints a stack trace.
      synchronized (_signal)
      {
         try
         {
            _signal.wait();
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }
      }
   }

   /** On destroy release the _signal blocking caller */
   public void destroy()
   {
      // The frame is disposed before waking run(), so the woken caller never sees a live frame.
      if (_frame != null)
         _frame.dispose();

      synchronized (_signal)
      {
         _signal.notifyAll();
      }
   }

   /**
    * Parses the given arguments.
    * 
    * @param args arguments to parse.
    */
   protected abstract Map parseArgs(String[] args);

   /** constructor used for an applet */
   protected AbstractMvpAppApplet()
   {
   }

   /**
    * Constructor for an application. Set some properties so it looks more closely matches that of
    * Sun's VM.
    * 
    * @param args args from main() used to initialize app
    */
   protected AbstractMvpAppApplet(String[] args)
   {
      // Same common setup as init(), but marks application mode. The args are not read here;
      // subclasses interpret them through parseArgs.
      setup();
      _applet = false;
   }

   /** Called during construction to perform some common stuff */
   protected void setup()
   {
      // Runs before any look and feel or label setup. On an unsupported or unreadable VM level the
      // process exits here.
      checkVMSupport();

      // Auditory cues are enabled everywhere except on Linux with a 1.5 VM.
      if (!System.getProperty("os.name").startsWith("Linux")
            || !System.getProperty("java.vm.version").startsWith("1.5"))
         UIManager.put("AuditoryCues.playList", UIManager.get("AuditoryCues.allAuditoryCues"));

      UIDefaults uiDefaults = UIManager.getDefaults();
      // The look and feel is installed before the label overrides below are put into the defaults.
      useSystemLookAndFeel(true);

      LabelResource labels = LabelResourceManager.getLabelResource("Label");

      // Dialog label customization
      uiDefaults.put("OptionPane.yesButtonText", labels.getString("Yes"));
      uiDefaults.put("OptionPane.noButtonText", labels.getString("No"));
      uiDefaults.put("OptionPane.cancelButtonText", labels.getString("Cancel"));
      uiDefaults.put("OptionPane.okButtonText", labels.getString("Ok"));

      // File Chooser Customization

      uiDefaults.put("FileChooser.cancelButtonText", labels.getString("Cancel"));
      uiDefaults.put("FileChooser.cancelButtonMnemonic", labels.getString("CancelMnemonic"));
      uiDefaults.put("FileChooser.cancelButtonToolTipText", labels
            .getString("AbortFileChooserDialog"));
      uiDefaults.put("FileChooser.saveButtonText", labels.getString("Save"));
      uiDefaults.put("FileChooser.saveButtonMnemonic", labels.getString("SaveMnemonic"));
      uiDefaults.put("FileChooser.saveButtonToolTipText", labels.getString("SaveSelectedFile"));
      uiDefaults.put("FileChooser.openButtonText", labels.getString("Open"));
      uiDefaults.put("FileChooser.openButtonMnemonic", labels.getString("OpenMnemonic"));
      uiDefaults.put("FileChooser.openButtonToolTipText", labels.getString("OpenSelectedFile"));
      uiDefaults.put("FileChooser.upFolderToolTipText", labels.getString("UpOneLevel"));
      uiDefaults.put("FileChooser.homeFolderToolTipText", labels.getString("Home"));
      uiDefaults.put("FileChooser.newFolderToolTipText", labels.getString("NewFolder"));
      uiDefaults.put("FileChooser.listViewButtonToolTipText", labels.getString("List"));
      uiDefaults.put("FileChooser.detailsViewButtonToolTipText", labels.getString("Details"));
      uiDefaults.put("FileChooser.lookInLabelText", labels.getString("LookIn"));
      uiDefaults.put("FileChooser.lookInLabelMnemonic", labels.getString("LookInMnemonic"));
      uiDefaults.put("FileChooser.fileNameLabelText", labels.getString("Filename"));
      uiDefaults.put("FileChooser.fileNameLabelMnemonic", labels.getString("FilenameMnemonic"));
      uiDefaults.put("FileChooser.filesOfTypeLabelText", labels.getString("FilesOfType"));
      uiDefaults.put("FileChooser.filesOfTypeLabelMnemonic", labels.getString("FilesOfTypeMnemonic"));
      uiDefaults.put("FileChooser.acceptAllFileFilterText", labels.getString("AllFiles"));
   }
   
   /** ensure the java vm supports all needed functionality */
   protected void checkVMSupport()
   {
      // The message stays null only when the comparison succeeds and the VM is at least
      // MIN_VM_LEVEL.
      String errorMessage = null;
      String version = System.getProperty( JAVA_VERSION_KEY );
      int compareValue = -1;
      try
      {
         // Compare the minimum supported VM level with the VM
         // version reported from the application.
         compareValue = Parse.compareJavaVersionStrings( version, MIN_VM_LEVEL );
      }
      catch ( RuntimeException e )
      {
         // The version comparison failed - must be using 
         // a non-standard VM or something.
         // Set up to display an error message.
         errorMessage = "Unable to decode Java VM level: "
            + version;
      }
      finally
      {
         // compareValue keeps its initial -1 if the comparison threw, but the message from the
         // catch block takes precedence.
         if ( errorMessage == null && compareValue < 0 )
         {
            // If the comparison was successful and the app level was 
            // a lower level than the minimum required level,
            // set up to display an error message.
            errorMessage = version
               + " Java VM is not supported.  "
               + "Please upgrade to at least "
               + MIN_VM_LEVEL + ".";
         }
         
         if ( errorMessage != null )
         {
            // Bad VM, switch to the system look and feel and
            // display error message.
            useSystemLookAndFeel( true );
            // The dialog has no parent because no frame exists yet. The exit code 1 ends the
            // process even when running as an applet.
            JOptionPane.showMessageDialog( null, errorMessage );
            System.exit( 1 );
         }
      }
      
      
   }

   /**
    * Makes the bundled certificate store the SSL trust store. It is copied to "mvpcacerts" in the
    * user's home directory only when that file does not exist yet, so an existing file is never
    * overwritten.
    */
   protected void loadTrustStore()
   {
      String trustStoreName = System.getProperty("user.home") + File.separator
            + "mvpcacerts";

      if (!new File(trustStoreName).exists())
      {
         DataInputStream din = new DataInputStream(new BufferedInputStream(getClass()
               .getClassLoader().getResourceAsStream("security/mvpcacerts")));

         DataOutputStream dout = null;
         boolean copied = false;
         try
         {
            dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
                  trustStoreName)));

            int fileSize = 0;

            try
            {
               while (true)
               {
                  // Copies one byte at a time. The loop ends only when readByte throws
                  // EOFException at the end of the resource.
                  dout.write(din.readByte());
                  fileSize++;
               }
            }
            catch (EOFException eof)
            {
               dout.flush();
               copied = true;
            }
         }
         catch (FileNotFoundException e)
         {
            e.printStackTrace();
         }
         catch (IOException e1)
         {
            e1.printStackTrace();
         }
         finally
         {
            IOUtils.closeQuietly(din);
            din = null;

            IOUtils.closeQuietly(dout);
            dout = null;

            if (!copied)
               new File(trustStoreName).delete();
         }
      }

      // The property is set only if the file exists; a failed copy is removed and retried on a
      // later run. Backslashes become forward slashes, e.g.
      // C:\Users\x\mvpcacerts becomes C:/Users/x/mvpcacerts.
      if (new File(trustStoreName).exists())
         System.setProperty("javax.net.ssl.trustStore", trustStoreName.replace('\\', '/'));
   }

   /** use the system look and feel, or the metal look and feel if useSystem is false */
   protected void useSystemLookAndFeel(boolean useSystem)
   {
      // Any failure to install a look and feel is ignored, and the previous one stays active.
      try
      {
         if (useSystem)
         {
            String osName = System.getProperty("os.name").toLowerCase();
            // use the motif look and feel on linux and solaris
            if (osName.startsWith("linux") || osName.startsWith("sunos"))
            {
               UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
            }
            else
            {
               UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }

            // Set up mnemonics to be displayed
            UIManager.put("Button.showMnemonics", Boolean.TRUE);
         }
         else
         {
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
         }
      }
      catch (Exception e)
      { // do nothing
      }
   }

   /**
    * Handle user login details.
    * 
    * @param serverURL the server url passed in command line
    * @param logging true if web protocol logging should be enabled
    * @param tracing true if protocol tracing should be enabled
    * @param frameIcon path (URL path format not java) to frame icon
    * @param splashImage path (URL path format not java) to frame image
    * @param autoLogin true if mvp client should auto logon
    * @param accountName username
    * @param password user's password
    */
   protected AbstractServerLoginDialog login(String serverURL, boolean logging, boolean tracing,
                                                    String frameIcon, String splashImage,
                                                    boolean autoLogin, String accountName,
                                                    String password)
   {
      // With a server URL the single-server dialog is used. Only that dialog receives autoLogin
      // and the credentials; the multi-server dialog ignores them.
      AbstractServerLoginDialog login = null;

      if (serverURL != null)
         login = new SingleServerLoginDialog(serverURL, logging, tracing, frameIcon, splashImage,
               autoLogin, accountName, password);
      else
         login = new MultiServerLoginDialog(logging, tracing, frameIcon, splashImage);

      return login;
   }
}
