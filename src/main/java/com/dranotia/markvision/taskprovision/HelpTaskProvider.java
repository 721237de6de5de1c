package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResourceManager;

import java.awt.Component;

import javax.swing.JFrame;

/**
  This task provider looks up a URL in the configuration file and launches
  that URL in the default HTML viewer. */
public class HelpTaskProvider implements TaskProvider
{
   private Task _task;

   /** Uses the configuration file to get a URL and launches it in the 
       default web browser. */
   public Component activateTask(OutputConduit conduit, Task task, JFrame frame,
								 VisualProxy proxy)
   {
	  _task = task;
      // ".target" names a label key, and that label's text is the URL handed to the launcher.
      new URLLauncher().launchURL(conduit,
                                  LabelResourceManager.getLabelResource("Label").
								  getString(ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".target")), 
								  proxy);
      // No window is owned here, so null is returned and nothing listens for proxy shutdown.
      return null;
   }
   /** Returns the task started by this provider. */
   public Task getTask()
   {
	   return _task;
   }
}
