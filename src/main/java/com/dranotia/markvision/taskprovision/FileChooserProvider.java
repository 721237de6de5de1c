/*
 * Provides a settings export and import task as a file chooser restricted to .ssf files.
 * activateTask reads the task's title and type from the configuration, builds a dialog around this
 * chooser, and shows it from a timer. It also registers for the requesting proxy's shutdown, which
 * disposes the dialog. Approving runs onApprove. Export fetches data from the "ExportServerState"
 * rule and writes it to the chosen file. Import reads the file on a separate thread and passes its
 * text to "ImportServerState". _type, _dialog and _conduit are shared by every path, so
 * activateTask must run before approve, cancel or shutdown.
 */
package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.BooleanElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
  This class is a task provider implementation that uses a FileChooser 
  in the Import/Export tasks.  It configures the dialog based on 
  whether the task is an import or an export */
public class FileChooserProvider extends JFileChooser implements TaskProvider, VisualProxyListener
{
   /**
    * All user-visible text, including the configured title and type, is looked up as keys in this
    * "Label" bundle.
    */
   private LabelResource _labels = LabelResourceManager.getLabelResource("Label");

   /** The task started by this provider */
   private Task _task;
   /**
    * Until activateTask replaces _type, it matches neither "Export" nor "Import", so approving
    * does nothing.
    */
   private String _title = new String("Open");
   private String _type = new String("Open");

   /** The OutputConduit provides business rule access */
   protected OutputConduit _conduit;

   /** The JDialog that has this provider as a control panel */
   protected JDialog _dialog;

   //***********************************************************************
   // ACTIVATETASK
   //***********************************************************************
   /**
     Launches a file chooser dialog to perform the given task.
     @param conduit The conduit with which to call the business rules
     @param task The task configuration properties.
	 @param frame The main application frame.
	 @param proxy The visual proxy that is asking that this task be activated.
	 This provider will register as a listener for shutdown of this proxy.
     @return The dialog
     */
   public Component activateTask(OutputConduit conduit, Task task, JFrame frame, VisualProxy proxy)
    {
	   // Set before the try, so getTask returns the task even when launching fails.
	   _task = task;
       _conduit = conduit;

       try
       {
           // Shows the wait cursor on the main window until the dialog appears
           frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
           // The configured title and type are label keys, not display text; they are resolved
           // through _labels below.
           _title = ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".title");
           _type = ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".type");

           // A custom dialog type lets the approve button carry the text set from _type.
           setDialogType(JFileChooser.CUSTOM_DIALOG);
           // Only the .ssf filter is offered; the "All Files" choice is removed.
           setAcceptAllFileFilterUsed(false);
           addChoosableFileFilter(new SsfFilter());
           this.repaint();

           // createDialog builds a modal dialog owned by frame, with this chooser as its content;
           // its title is then overwritten with the configured label.
           _dialog = createDialog(frame);
           _dialog.setTitle(_labels.getString(_title));	
		   setApproveButtonText(_labels.getString(_type));
           // windowClosed fires only after dispose, so this listener removal pairs with the
           // addListener below and runs on every close path.
           _dialog.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent we)
					{
						proxy.removeListener(FileChooserProvider.this);
					}
				});
		   proxy.addListener(this);

           // Showing a modal dialog blocks until it closes, so it is shown from a one-shot 100 ms
           // timer; activateTask can then return the dialog first.
           Timer t = new Timer(100, new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            _dialog.show();
                        }
                    });
            t.setRepeats(false);
            t.start();

            return _dialog;
       }
       catch (Exception exc)
       {
           // The timer never starts on failure, so the wait cursor must be reset here.
           frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
           System.err.println("Exception occurred launching " + task + ": " +
                 exc.getClass().getName() + " - " + exc.getMessage());
            return null;
       }              
    }

	/** Closes the task's dialog. */
	public void visualProxyShutDown(VisualProxy proxy)
	{
		// The dispose runs on the event dispatch thread, whatever thread reports the shutdown.
		SwingUtilities.invokeLater(new Runnable()
		   {
			  public void run()
				  {
					  _dialog.dispose();
				  }
		   });
	}
	public Task getTask()
	{
		return _task;
	}

    //***********************************************************************
    // APPROVESELECTION
    //***********************************************************************
    public void approveSelection()
    {
        // This replaces the chooser's default approve handling, so the dialog stays open until
        // onApprove disposes or hides it.
        onApprove();
    }

    //***********************************************************************
    // CANCELSELECTION
    //***********************************************************************
    public void cancelSelection()
    {
        // Disposing fires windowClosed, which removes this provider as a proxy listener.
        _dialog.dispose();
    }

    //***********************************************************************
    // ONAPPROVE
    //***********************************************************************
    /**
     * This method is called when the user presses the approve button.
     * It performs either export or import based on the configured task type.
     */
    private void onApprove()
    {
            // The match ignores case, so a configured type of "export" or "EXPORT" also selects
            // this branch.
            if (_type.equalsIgnoreCase("Export"))
            {

                String data = "";

                // The .ssf check looks anywhere in the path. "C:\out\backup" becomes
                // "C:\out\backup.ssf", but "C:\a.ssfdir\backup" is left unchanged.
                String path = getSelectedFile().getPath();

                //if dosen't contain .ssf extension then add it

                if (path.indexOf(".ssf") == -1)path += ".ssf";

                File file = new File(path);

                if (file.exists())
                {
                    // The confirm prompt is parented to the nearest Frame that contains this
                    // chooser.
                    Component c = SwingUtilities.getAncestorOfClass(java.awt.Frame.class, this);
                    
                    // Null options give the standard Yes and No buttons, and the file name fills
                    // {0} in the "FileExists" pattern.
                    int aresult=JOptionPane.showOptionDialog(c,
                                                         MessageFormat.format(_labels.getString("FileExists"),
                                                                              new Object[] { file.getName()}),
                                                         _labels.getString("Export"),
                                                         JOptionPane.YES_NO_OPTION,
                                                         JOptionPane.WARNING_MESSAGE,
                                                         null,
                                                         null,
                                                         null);

                   // Choosing No, or closing the prompt, returns with the chooser still open so
                   // another name can be picked.
                   if(aresult!=JOptionPane.YES_OPTION)
                   {
                       return;
                   }
                }

                try
                {
                    // The rule's reply must be a MapElem whose "data" child is a StringElem; any
                    // other shape throws into the error branch below.
                    MapElem returnedMap = (MapElem)_conduit.callRule("ExportServerState");

                    data = ((StringElem)returnedMap.getChild("data")).stringValue();
                    FileOutputStream outStream = new FileOutputStream(path);

                    try
                    {
                        // getBytes encodes the text with the platform's default charset.
                        outStream.write(data.getBytes());
                        outStream.flush();
                    }
                    finally
                    {
                        // The stream is closed even if the write fails, and the exception still
                        // reaches the outer catch, which shows the error.
                        outStream.close();
                    }

                    // Close the dialog
                    _dialog.dispose();

                    // Success is reported only after the file is written and the dialog is
                    // disposed.
                    JOptionPane.showMessageDialog(this, _labels.getString("SuccessfullyExportSettings"),
                                                  _labels.getString("SuccessfullyExportSettingsTitle"),
                                                  JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Exception exc)
                {
                    // On any export failure the chooser stays open, so the user can retry.
                    JOptionPane.showMessageDialog(this,  _labels.getString("ErrorExportSettings"),
                                                  _labels.getString("ErrorExportSettingsTitle"),
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
            else if (_type.equalsIgnoreCase("Import"))
            {
                // The file read and the rule call run off the event thread, so approve returns at
                // once and the results are shown from this thread.
                Thread importthread = new Thread()
                {
                    public void run()
                    {
                        String data = "";
                        // The selected file is read when the thread runs, not when approve was
                        // pressed.
                        String filenamepath=getSelectedFile().getPath();
                        StringBuffer sb = new StringBuffer();

                        System.out.println("Import : " + filenamepath);

                        BufferedReader br = null;

                        try
                        {
                            // The dialog is hidden rather than disposed, so each failure path
                            // below can show it again; disposing would also drop the proxy
                            // listener.
                            _dialog.hide();

                            try
                            {
                                //if dosen't contain .ssf extension then add it
                                if (filenamepath.indexOf(".ssf") == -1)
                                {
                                    filenamepath+= ".ssf";
                                }

                                br = new BufferedReader(new FileReader(filenamepath));

                                String line;

                                while ((line = br.readLine()) != null)
                                {
                                    // Lines are rejoined with "\n", so "a\r\nb" is sent as
                                    // "a\nb\n": CRLF becomes LF and the last line always ends with
                                    // a newline.
                                    sb.append(line + "\n");
                                }

                                //close the file whenever done with it.
                                br.close();
                            }
                            catch (Exception exc1)
                            {
                                // A read failure stops the import
                                if (br != null) br.close();
                                // A new JFrame serves as the owner of the message, since the
                                // chooser dialog is hidden.
                                JOptionPane.showMessageDialog(new JFrame(), _labels.getString("ImportSettingsErrorText"),
                                                  _labels.getString("ImportSettingsErrorTitle"),
                                                  JOptionPane.WARNING_MESSAGE);
                                // The chooser is shown again so another file can be picked, and
                                // the return skips the rule call.
                                _dialog.show();
                                return;
                            }

                            // If the file cannot be opened or read, the rule is not called.
                            data = sb.toString();

                            // The whole file text is the only element of the argument list, and
                            // the reply must be a BooleanElem.
                            BooleanElem results = (BooleanElem)_conduit.callRule("ImportServerState",
                                                             new ListElem().add(data));

                            // A false reply keeps the dialog alive and shows it again; only a true
                            // reply disposes it.
                            if (results.booleanValue() != true)
                            {
                                JOptionPane.showMessageDialog(new JFrame(), _labels.getString("ImportSettingsErrorText"),
                                                  _labels.getString("ImportSettingsErrorTitle"),
                                                  JOptionPane.WARNING_MESSAGE);
                                _dialog.show();
                            }
                            else
                            {
                                JOptionPane.showMessageDialog(new JFrame(), _labels.getString("SuccessfullyImportSettings"),
                                                  _labels.getString("SuccessfullyImportSettingsTitle"),
                                                  JOptionPane.INFORMATION_MESSAGE);
                                _dialog.dispose();
                            }
                        }
                        catch (Exception exc)	// General comm. error occurred
                        {
                                // This catch also takes a failing close in the read-failure path,
                                // a non-Boolean reply and any failure in the rule call.
                                JOptionPane.showMessageDialog(new JFrame(), _labels.getString("GeneralCommunicationErrorText"),
                                                  _labels.getString("GeneralCommunicationErrorTitle"),
                                                  JOptionPane.WARNING_MESSAGE);
                                _dialog.show();
                        }
                    }
                };
                // onApprove returns as soon as the thread starts, and the import's outcome is
                // reported by that thread.
                importthread.start();
            }
    }   // end onApprove()

}   // end class FileChooserProvider
