package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.util.ConfigResourceManager;

import java.awt.Component;
import java.lang.reflect.Constructor;

import javax.swing.JFrame;

/**
  A NonProxy task launches a single task object and keeps the reference within
  itself.  The object is created with the conduit only, so it need not be a
  ClientUI proxy, and is shut down when the requesting proxy shuts down. */
public class NonProxyTaskProvider implements TaskProvider, VisualProxyListener
{
   Object _taskObject;
   Task _task;
   
   //*****************************************************************************
   // ACTIVATETASK
   //*****************************************************************************
   /**
     This function creates a new task.
     @param clientUIConduit This conduit is used as the argument to the task's constructor.
     @param task A task contains descriptions of where this task is in MarkVision's configuration 
	 file.
     */
   public Component activateTask(OutputConduit clientUIConduit, Task task, 
                                 JFrame parentFrame, VisualProxy proxy)
   {
       _task = task;
       try
       {
		   // Tasks must have a constructor that takes the OutputConduit 
		   // they are attached to.
           Class myClass = Class.forName("com.dranotia." + ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".class"));
           // getConstructor needs a public constructor whose parameter type is exactly
           // OutputConduit.
           Constructor myConstructor = myClass.getConstructor(
                                                new Class[]{ Class.forName("com.dranotia.clientui.OutputConduit") });    
           

           Object[] myArguments = new Object[]{clientUIConduit};
           // Exceptions thrown inside the constructor arrive wrapped in InvocationTargetException,
           // so the logged message is the wrapper's.
           _taskObject = myConstructor.newInstance( myArguments );


		  // The listener is registered only once construction succeeds; a failed task is never
		  // shut down.
		  proxy.addListener(this);
       }
       catch (Exception exc)
       {
           System.err.println("Exception occurred launching " + task.getId() + ": " +exc.getClass().getName() + " - " + exc.getMessage());
           return null;
       }
       // The task class must be a Component. This cast is outside the try, so a ClassCastException
       // reaches the caller.
       return (Component)_taskObject;
   }
   
       public Task getTask()
   {
       return _task;
   }

   public void visualProxyShutDown(VisualProxy proxy)
   {
	   try
	   {
		   // Only a public, no-argument shutDown is found; otherwise the task is left as it is.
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
