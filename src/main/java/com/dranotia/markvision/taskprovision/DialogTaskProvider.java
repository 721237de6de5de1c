package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
  This implementation of TaskProvider launches a task dialog that manages
  its own top-level window.  The dialog class is taken from the
  configuration file. */
public class DialogTaskProvider implements TaskProvider, VisualProxyListener
{
   MVPDialog _dialog;
   
   private Task _task;

   /** Creates the task's dialog from the configured class, shows it, and
       returns the dialog. */
   @Override
   public Component activateTask(OutputConduit conduit, Task task, JFrame frame, 
								 VisualProxy proxy)
   {
	  _task = task;
      try
      {
		 frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         // The class comes from config key "Tasks.<id>.class", relative to "com.dranotia.", and
         // must have a public constructor taking exactly (JFrame, OutputConduit).
         _dialog = (MVPDialog)Class.forName(
            "com.dranotia." +
			ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".class")).
            getConstructor(
            new Class[] {Class.forName("javax.swing.JFrame"), Class.forName("com.dranotia.clientui.OutputConduit")}).
            newInstance(
            new Object[] {frame, conduit});
         // Unregistering on close means a dialog that is already gone gets no further proxy
         // shutdown calls.
         _dialog.addWindowListener(new WindowAdapter() {
             public void windowClosed(WindowEvent we)
             {
				 proxy.removeListener(DialogTaskProvider.this);
             }
         });

		 proxy.addListener(this);

		 // A one-shot 100 ms Swing timer shows the dialog. The wait cursor stays until it fires,
		 // and the caller gets the dialog before it is visible.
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
         frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         System.err.println("Exception occurred launching " + task + ": " +
            exc.getClass().getName() + " - " + exc.getMessage());
         return null;
      }
   }


   /** Closes the task's dialog. */
   public void visualProxyShutDown(VisualProxy proxy)
   {
      // Disposal is queued onto the Swing event thread rather than run in the caller's thread.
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
}
