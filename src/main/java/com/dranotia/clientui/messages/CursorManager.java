package com.dranotia.clientui.messages;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ListElem;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * This output conduit can be used to set the wait cursor during conduit
 * interaction.
 */
public class CursorManager extends OutputConduitAdapter
{
    /**
     * Cursor used for warning that something is in progress.
     */
    public static Cursor ARROWHOURGLASS_CURSOR;

    // Attempt to load the graphic
    static {
        // The cursor is built once, when the class loads. If the image cannot be read, the field
        // stays null and managers pass null to setCursor, which AWT treats as inheriting the
        // parent's cursor.
        try
        {
            // The hotspot is the image's top-left pixel.
            ARROWHOURGLASS_CURSOR = Toolkit.getDefaultToolkit()
                .createCustomCursor(ImageLoader.getImage("/graphics/arrowhourglass.gif"),
                                    new Point(0, 0), "ArrowHourglass");
        }
        catch (IOException e)
        {
            System.err.println("Error loading CursorManager image: " + e.getMessage());
        }
    }

    /**
     * Static hashtable of all instances of the CursorManager.
     */
    static Hashtable _cursorManagers = new Hashtable(3);

    /**
     * The components who's cursors we'll mess with.
     */
    Vector _components = new Vector(5, 5);

    /**
     * Number of outstanding calls.
     */
    int _outstandingCalls = 0;

    /**
     * Constructs a CursorManager given an output conduit to perform the job for.
     *
     * @param conduit The conduit this manager is managing.
     */
    private CursorManager(OutputConduit conduit)
    {
        super(conduit);
    }

    /**
     * Adds a component to the list of components to be managed.
     *
     * @param component The component to be added to the list.
     */
    public void addComponent(Component component)
    {
        // Duplicates are allowed. A component added while calls are outstanding keeps its cursor
        // until the count next rises from zero.
        _components.addElement(component);
    }

    /**
     * Calls a method in a module.
     *
     * @param module    Name of the module containing the method.
     * @param method    Name of the method to call.
     * @param arguments Arguments of the method.
     * @param callback  the callback to call when the method is done.
     * @see OutputConduit
     * @see MethodListener
     * @see #callMethod
     */
    public void callMethod(String module, String method, ListElem arguments,
                           final MethodListener callback)
    {
        // The call is counted before the request is handed on, so a reply that arrives at once
        // still finds the count above zero.
        startCall();

        super.callMethod(module, method, arguments, new MethodListener() {
            /**
             * Called when a method has succeeded. If <code>result</code> is
             * <code>null</code>, the method has no meaningful result.
             *
             * @param module    Name of the module that returned the result.
             * @param method    Name of the method that was called.
             * @param arguments Arguments of the method.
             * @param result    Method's result.
             * @see #callMethod
             */
            public void methodSucceeded(String module, String method, ListElem arguments,
                                        Element result)
            {
                // Finishing before the caller's callback runs lets a call started inside the
                // callback count up from zero again. Its wait cursor is then queued after the
                // reset.
                finishCall();
                callback.methodSucceeded(module, method, arguments, result);
            }

            /**
             * Called if a requested method failed.
             *
             * @param exception An exception describing the reason for failure.
             * @see MethodException
             * @see #callMethod
             */
            public void methodFailed(MethodException exception)
            {
                finishCall();
                callback.methodFailed(exception);
            }
        });
    }

    /**
     * Calls a rule in a module.
     *
     * @param rule      Name of the rule to call.
     * @param arguments Arguments of the rule.
     * @param callback  Interface to use to notify when the rule has completed.
     * @see OutputConduit
     * @see RuleListener
     * @see #callRule
     */
    public void callRule(String rule, ListElem arguments, final RuleListener callback)
    {
        // The call is counted before it is issued, as in callMethod.
        startCall();

        super.callRule(rule, arguments, new RuleListener() {
            /**
             * Called when a rule has succeeded. If <code>result</code> is
             * <code>null</code>, the rule has no meaningful result.
             *
             * @param rule      Name of the rule that returned the result.
             * @param arguments Arguments of the rule.
             * @param result    Rule's result.
             * @see #callRule
             */
            public void ruleSucceeded(String rule, ListElem arguments, Element result)
            {
                finishCall();
                callback.ruleSucceeded(rule, arguments, result);
            }

            /**
             * Called if a requested rule failed.
             *
             * @param exception An exception describing the reason for failure.
             * @see RuleException
             * @see #callRule
             */
            public void ruleFailed(RuleException exception)
            {
                finishCall();
                callback.ruleFailed(exception);
            }
        });
    }

    /**
     * Gets the data matching "params". The wait cursor stays set until every
     * requested item has either been delivered through dataUpdate() or reported
     * through dataRequestFailed().
     * 
     * @param params a list of parameters, typically of strings with the 
     * 				namespaces of the Client UI objects for which data is sought.
     * @param listener the object to be updated when the result or an excpetion is thrown.
     */
    public void getData(Vector params, final DataListener listener)
    {
        startCall();

        super.getData(params, new DataListener() {
            // Counts the items still owed. Example: three namespaces are requested, then an update
            // with two items and a failure naming one take this from 3 to 1 to 0. Only the second
            // notification restores the cursor.
            int _dataItems = params.size();

            /**
             * Updates this listener with new data.
             *
             * @param newData The changed data.
             */
            public void dataUpdate(Hashtable newData)
            {
                _dataItems -= newData.size();
                // Only an exact zero finishes the call. The notification is forwarded to the
                // listener either way.
                if (_dataItems == 0)
                    finishCall();

                listener.dataUpdate(newData);
            }

            /**
             * Notifies this listener that a getData request has failed.
             *
             * @param e An exception indicating why the getData has failed.
             */
            public void dataRequestFailed(GetDataException e)
            {
                _dataItems -= e.getParams().size();
                if (_dataItems == 0)
                    finishCall();

                listener.dataRequestFailed(e);
            }
        });
    }

    /**
     * Removes a component from the list of components being managed.
     *
     * @param component The component to be removed from the managed list.
     */
    public void removeComponent(Component component)
    {
        // Vector.removeElement drops only the first equal entry, so a component added twice stays
        // managed until it is removed twice.
        _components.removeElement(component);
    }

    /**
     * Sets the data identified by the namespaces in the keys of "newData".
     * The wait cursor stays set until the listener is told that the call
     * succeeded or failed.
     * 
     * @param newData a hash table of data.
     * @param listener the object to be updated when the result or an excpetion is thrown.
     */
    public void setData(Hashtable newData, final SetDataListener listener)
    {
        // The wait cursor is held until either setData callback runs.
        startCall();

        super.setData(newData, new SetDataListener() {
            public void setDataFailed(SetDataException e)
            {
                finishCall();
                listener.setDataFailed(e);
            }

            public void setDataSucceeded(Vector namespaceList)
            {
                finishCall();
                listener.setDataSucceeded(namespaceList);
            }
        });
    }

    /**
     * Performs the work of finishing the manager's work for one method/rule call.
     */
    protected void finishCall()
    {
        _outstandingCalls--;
        // Only the step from one to zero restores the default cursor, so the wait cursor stays up
        // while calls overlap. The change is queued on the Swing event thread.
        if (_outstandingCalls == 0)
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    // The list is read when the queued task runs, not when it was queued.
                    // Components added or removed in between are included or skipped accordingly.
                    for (Enumeration componentList = _components.elements();
                         componentList.hasMoreElements();)
                        ((Component) componentList.nextElement())
                            .setCursor(Cursor.getDefaultCursor());
                }
            });
    }

    /**
     * Performs the work of starting the manager's work for one method/rule call.
     */
    protected void startCall()
    {
        _outstandingCalls++;
        // Only the step from zero to one sets the wait cursor. Further overlapping calls only
        // raise the count.
        if (_outstandingCalls == 1)
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    for (Enumeration componentList = _components.elements();
                         componentList.hasMoreElements();)
                        ((Component) componentList.nextElement())
                            .setCursor(ARROWHOURGLASS_CURSOR);
                }
            });
    }

    /**
     * Creates a cursor manager that attaches itself to the passed conduit.
     *
     * @param conduit The conduit for which to create a manager.
     * @return A cursor manager that will manage the cursor for the specified conduit.
     */
    public static CursorManager createCursorManager(OutputConduit conduit)
    {
        CursorManager manager = new CursorManager(conduit);

        // Keyed by conduit name. A second manager for the same name replaces the first in the
        // table, though the earlier instance keeps working for whoever holds it. Hashtable rejects
        // a null name with NullPointerException.
        _cursorManagers.put(conduit.getConduitName(), manager);
        return manager;
    }

    /**
     * Returns the cursor manager for the named conduit.
     *
     * @param taskName Conduit for which to get the cursor manager.
     * @return The cursor manager for the named conduit.
     */
    public static CursorManager getCursorManager(String taskName)
    {
        // Returns null when no manager was created for that name.
        return (CursorManager) _cursorManagers.get(taskName);
    }
}
