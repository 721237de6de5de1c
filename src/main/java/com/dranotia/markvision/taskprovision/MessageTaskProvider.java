package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.util.ConfigResourceManager;

import java.awt.Component;

import javax.swing.JFrame;

/**
  A message task launches a single task object and keeps the reference within
  itself.  The object is created with the conduit and the requesting proxy,
  and is shut down when that proxy shuts down. */
public class MessageTaskProvider implements TaskProvider, VisualProxyListener
{
   Object _taskObject;
   private Task _task;
   
   // Starts up the providers listening service
   public Component activateTask(OutputConduit conduit, Task task, JFrame frame,
								 VisualProxy proxy)
   {
	  _task = task;
      try
      {
		  // Tasks must have a constructor that takes the OutputConduit 
		  // and VisualProxy they are attached to.

          _taskObject = Class.forName("com.dranotia." + ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".class")).
		     getConstructor(new Class[]
                { Class.forName("com.dranotia.clientui.OutputConduit"),
				   Class.forName("com.dranotia.clientui.VisualProxy") }).
                newInstance(new Object[] { conduit, proxy });
		  // The listener is added only after construction succeeds, so a failed task is never sent
		  // a shutdown.
		  proxy.addListener(this);
      }
      catch (Exception exc)
      {
         System.err.println("Exception occurred launching " + task.getId() + ": " +
            exc.getClass().getName() + " - " + exc.getMessage());
         return null;
      }
	  // The task class must be a Component. This cast is outside the try, so a ClassCastException
	  // reaches the caller after the listener was added.
	  return (Component)_taskObject;
   }

   public Task getTask()
   {
	   return _task;
   }

   /**
    * Only the object from the latest activateTask call on this provider is shut down.
    */
   public void visualProxyShutDown(VisualProxy proxy)
   {
	   try
	   {
		   // getMethod finds only a public, no-argument shutDown. One that is non-public or takes
		   // arguments counts as absent.
		   _taskObject.getClass().getMethod("shutDown").invoke(_taskObject);
	   }
	   catch(NoSuchMethodException e)
	   {
		   // If it doesn't have a shutdown method, it doesn't care about
		   // shutting down
	   }
	   catch (Exception exc)
      {
         System.err.println("Exception occurred shutting down " + 
            _taskObject.getClass().getName() + ": " +
            exc.getClass().getName() + " - " + exc.getMessage());
      }
   }

}
