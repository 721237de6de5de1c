/*
 * Shows a task's visual proxy in a wizard-style frame with Cancel, Previous, Next, Finish and,
 * when configured, a context help button. activateTask either restores an already open frame for
 * the same task, found through the static _providers table, or builds a new one: it requests the
 * proxy from the conduit by a configured name, routes the proxy's message and busy events to the
 * control proxy, and subscribes this frame to dirty, clean, complete and incomplete events. The
 * string carried by complete and incomplete events decides which navigation buttons are enabled.
 * Next and Previous are passed to the proxy as selection events, and Finish synchronizes the proxy
 * and disposes the frame on success. pack limits the size, centers the frame on the parent and
 * reveals it after a short timer, and dispose offers to apply pending changes before shutting the
 * proxy down.
 */
package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.ApplyDialog;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * Serves as the task's frame, receives MVEvents from its proxy, lets other listeners register
 * through _handler, and disposes itself when its proxy shuts down.
 */
public class WizardTaskProvider extends MVPFrame implements TaskProvider, MVEventListener, MVEventSource, VisualProxyListener {
  /**
   * Keeps track of the providers that are currently open, keyed by task.
   */
  static Hashtable _providers = new Hashtable(10);

  /**
   * The connection to the server.
   */
  OutputConduit _conduit;

  /**
   * The control proxy for the parent component.
   */
  VisualProxy _controlProxy;

  /**
   * The proxy for this window.
   */
  VisualProxy _proxy;

  /**
   * The parent frame.
   */
  JFrame _parent;

  /**
   * The dirty flag.
   */
  boolean _dirty = false;

  /**
   * Keeps track of whether or not the model object is complete.
   */
  boolean _complete = true;

  /**
   * The cancel button;
   */
  MVPButton _cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);

  /**
   * True if the window size had to be restricted to the screen.
   */
  boolean _screenRestricted = false;

  /**
   * Handles the events managing.
   */
  MVEventHandler _handler = new MVEventHandler();

  /**
   * Starts disabled and follows the "Back" marker in complete and incomplete event data.
   */
  MVPButton _previousButton = new MVPButton("Previous");

  /**
   * The "Enabled" client property keeps the state last taken from event data, so a failed Finish
   * can restore it.
   */
  MVPButton _nextButton = new MVPButton("Next", MVPButton.DEFAULT_BUTTON);

  /**
   * Enabled only by an EVENT_COMPLETE event.
   */
  MVPButton _finishButton = new MVPButton("Finish");

  /**
   * The parent proxy.
   */
  Component _parentProxy;

  /**
   * Set true only when Finish synchronization succeeds, just before dispose, and read through
   * finishPressed().
   */
  boolean _finishPressed = false;
  /**
   * Keeps track of whether or not the user is synchronizing this proxy.
   */
  boolean _synchronizing = false;


  Hashtable _extraInfo;

  private Task _task;

  /**
   * When non-null, the controls panel border paints a two-pixel bar in this color instead of a
   * one-pixel gray line.
   */
  Color _lineBorder;

  public WizardTaskProvider() {
  }

  /**
   * Shows the task.
   */
  public Component activateTask(OutputConduit conduit, Task task, JFrame parent,
                                VisualProxy proxy) {
    _task = task;

    _parent = parent;
    _controlProxy = proxy;

    // A second activation for a task that already has an open frame only restores and focuses that
    // frame; this new instance is returned without being built.
    if (_providers.containsKey(task)) {
      WizardTaskProvider taskDialog = (WizardTaskProvider)_providers.get(task);
      
      // If taskDialog is iconfied, set it to normal state before bringing to the front
      if (taskDialog.getState() == JFrame.ICONIFIED) {
        taskDialog.setState(JFrame.NORMAL);
      }
      taskDialog.requestFocus();
    } else {
      // Registered before building; if any RuntimeException escapes the build, the catch at the
      // end removes this entry and resets the parent's cursor.
      _providers.put(task, this);
      try {
      _conduit = conduit;

      // Set the wait cursor.
      _parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Registers this frame with the cursor manager for this conduit; dispose removes it again.
      CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);

      _controlProxy.addListener(this);

      setTitle(task.getTitle());
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      setIconImage(task.getIcon().getImage());

      JPanel contentPane = (JPanel)getContentPane();
      contentPane.setLayout(new BorderLayout());

      _proxy = getProxy(task);

      // Add events that will be proxied.
      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
        // Every event ID from FIRST_MESSAGE to LAST_MESSAGE, plus busy and not-busy, raised by the
        // proxy is routed to the control proxy.
        _proxy.registerForEvent(i, _controlProxy);
      }
      _proxy.registerForEvent(MVEventListener.EVENT_BUSY, _controlProxy);
      _proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, _controlProxy);

      contentPane.add((JComponent)_proxy, BorderLayout.CENTER);

      ConfigResource configResource = ConfigResourceManager.getConfigResource("MarkVision");
      //Look for name of component to insert the help/cancel buttons.
      // in the first panel.
      try {
        Container cont = (Container)_proxy;
        // The integrate value is a dot-separated list of child indexes, so "0.2" walks to child 2
        // of child 0 of the proxy; a missing key lands in the catch below, and a non-numeric token
        // throws NumberFormatException, which the outer catch handles.
        StringTokenizer st = new StringTokenizer(configResource.getValue("Tasks." +  task.getId() + ".integrate"),".");
        while (st.hasMoreTokens()) {
          cont = (Container)cont.getComponent(Integer.parseInt(st.nextToken()));  //This is kinda bad. Get a specific component.
        }
      }
      catch (MissingResourceException mre) {
        // Without an integrate key, an empty right-aligned panel takes the SOUTH region; the
        // controls panel added later replaces it there, because BorderLayout keeps one component
        // per region.
        Container cont = new JPanel();
        cont.setLayout(new FlowLayout(FlowLayout.RIGHT));
        contentPane.add(cont, BorderLayout.SOUTH);
      }

      // These four subscriptions feed eventOccurred, which drives the navigation buttons.
      _proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
      _proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);

      _proxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
      _proxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);

      // While hidden, pack reveals the frame only once the proxy is taller than 25 pixels, so this
      // early call may not show anything yet.
      pack();

      addWindowListener(new WindowAdapter() {
                          public void windowClosing(WindowEvent we) {
                            // Clearing _dirty here matters because DISPOSE_ON_CLOSE then calls
                            // dispose, which would otherwise show the apply dialog a second time.
                            if (_dirty && _complete) {
                              new ApplyDialog(_conduit, _proxy);
                              _dirty = false;
                            }
                            _controlProxy.removeListener(WizardTaskProvider.this);
                          }
                        });

      boolean resizable = false;
      try {
        // Only the value "true", ignoring case, makes the frame resizable; any other value, or a
        // missing key, leaves it fixed.
        resizable = (new Boolean(configResource.getValue("Tasks." + task.getId() + ".resizable"))).booleanValue();
      }
      catch (MissingResourceException mre) {
      }
      setResizable(resizable);

      ((JComponent)_proxy).addContainerListener(new ContainerAdapter() {
                                                  // Components the proxy adds before the frame is
                                                  // shown cause a repack, which can start the reveal
                                                  // timer once the proxy is tall enough.
                                                  public void componentAdded(ContainerEvent ce) {
                                                    if (!isVisible()) {
                                                      pack();
                                                    }
                                                  }
                                                });

      ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

      JPanel controlsPanel = new JPanel();
      controlsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      // Paints only a separator along the top edge; the insets reserve 4 pixels above the buttons
      // and 15 below.
      controlsPanel.setBorder(
        new Border() {
          public void paintBorder(
            Component c, Graphics g, int x, int y, int w, int h) {
            Color old = g.getColor();

            if( _lineBorder != null ) {
              g.setColor( _lineBorder );
              // Fills rows 1 and 2 from x + 1, ignoring the y argument, just as the gray line is
              // always drawn on row 1.
              g.fillRect( x + 1, 1,  w-1, 2 );
            } else {
              g.setColor(Color.gray);
              g.drawLine(x + 1, 1, w-1, 1);
            }
            // Restores the previous color so later painting on the same Graphics is unaffected.
            g.setColor(old);
          }

          public Insets getBorderInsets(Component c) {
            return new Insets(4, 0, 15, 0);
          }
          public boolean isBorderOpaque() {
            return true;
          }
        }
      );
      // Clicking Cancel does not move keyboard focus away from the wizard page.
      _cancelButton.setRequestFocusEnabled(false);
      _cancelButton.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent ae) {
                                          // Goes through this class's dispose, so Cancel still
                                          // offers the apply dialog when the frame is dirty and
                                          // complete.
                                          dispose();
                                        }
                                      });
      controlsPanel.add(_cancelButton);

      _previousButton.setEnabled(false);
      // The stored state lets a failed Finish restore Previous to what the last event allowed.
      _previousButton.putClientProperty("Enabled", new Boolean(false));
      _previousButton.addActionListener(new ActionListener() {
                                          public void actionPerformed(ActionEvent ae) {
                                            onPrevious();
                                          }
                                        });
      _cancelButton.setMnemonic('C');
      controlsPanel.add(_previousButton);

      _nextButton.setEnabled(true);
      // Next is clickable before any event arrives, while its stored state starts false until the
      // first complete or incomplete event sets both.
      _nextButton.putClientProperty("Enabled", new Boolean(false));
      _nextButton.addActionListener(new ActionListener() {
                                      public void actionPerformed(ActionEvent ae) {
                                        onNext();
                                      }
                                    });
      _nextButton.setMnemonic('N');
      controlsPanel.add(_nextButton);

      _finishButton.setEnabled(false);
      _finishButton.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent ae) {
                                          onFinish();
                                        }
                                      });
      controlsPanel.add(_finishButton);

      try {
        if (controlsPanel != null) {
          // The help button appears only when a tips key exists for the task; otherwise the
          // exception is ignored and the panel keeps only the four buttons.
          controlsPanel.add(new MVPContextHelpButton(conduit,configResource.getValue("Tasks." + task.getId() + ".tips")));
        }
      }
      catch (MissingResourceException mre) {
      }

      _proxy.refresh();

      // Placed in SOUTH, replacing any fallback panel added there when the integrate key was
      // missing.
      contentPane.add(controlsPanel, BorderLayout.SOUTH);

      setResizable(resizable);

      // Now that the component has been added to the contentPane, we
      // can pack it.
      pack();
      } catch (RuntimeException re) {
        // Removing the entry lets a later activation for this task build a new frame instead of
        // focusing this failed one; the exception is rethrown to the caller.
        _providers.remove(task);
        _parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        throw re;
      }
    }
  
    // Returns this new instance on both branches, including when an existing frame was only
    // brought forward.
    return this;
  }

  public void dispose() {
    // Reached from Cancel, window closing, proxy shutdown, onFrameClose and a successful Finish.
    _controlProxy.removeListener(this);
    // The apply dialog is offered only when changes are pending and the model is complete; _dirty
    // is cleared so a later call does not offer it again.
    if (_dirty && _complete) {
      new ApplyDialog(_conduit, _proxy);
      _dirty = false;
    }

    // Shut down the proxy.
    _proxy.shutDown();

    // Stops at the first entry whose value is this frame; Hashtable allows removal here because
    // the loop breaks immediately afterwards.
    Enumeration e = _providers.keys();
    while (e.hasMoreElements()) {
      Task t = (Task)e.nextElement();
      if (_providers.get(t).equals(this)) {
        _providers.remove(t);
        break;
      }
    }

    CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);

    super.dispose();
  }

  /**
   * Handles <code>MVEvent</code>s which are subscribed.
   *
   * @param source the source of the event.
   * @param data the data for the event.
   * @param eventID the ID of the event.
   */
  public boolean eventOccurred(Object source, Object data, int eventID) {
    // When the handler does not report the event as handled, false is returned and the buttons
    // stay as they are.
    if (_handler.eventOccurred(source,data,eventID)) {
      if (eventID == MVEventListener.EVENT_COMPLETE ||
          eventID == MVEventListener.EVENT_INCOMPLETE) {
        // The data must be a String, or the cast throws; its substrings are searched, so
        // "Back,Next" enables both buttons and "Next" alone enables only Next.
        boolean previous = ((String)data).indexOf("Back") != -1;
        _previousButton.setEnabled(previous);
        _previousButton.putClientProperty("Enabled", new Boolean(previous));
        boolean next = (((String)data).indexOf("Next") != -1);
        _nextButton.setEnabled(next);
        _nextButton.putClientProperty("Enabled", new Boolean(next));
        // Finish depends only on the event ID, whatever the string holds.
        _finishButton.setEnabled(eventID == MVEventListener.EVENT_COMPLETE);
      }

      return true;
    }

    return false;
  }

  /**
   * Gets the task associated with this provider.
   *
   * @return the task associated with this provider.
   */
  public Task getTask() {
    return _task;
  }

  /**
   * Packs the container for the dialog, limits it to 90% of the screen
   * size reported by the toolkit and centers it on the parent frame.
   */
  public void pack() {
    super.pack();

    // The size is captured before clamping and updated after it, so centering uses the final size
    // even when the frame was shrunk.
    final Dimension size = getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // On a 1920x1080 screen the limit is 1728x972, so a packed 1000x1200 frame becomes 1000x972.
    screenSize.width = (int)(screenSize.width * .9);
    screenSize.height = (int)(screenSize.height * .9);

    if (size.width > screenSize.width ||
        size.height > screenSize.height) {
      _screenRestricted = true;
      setSize((size.width > screenSize.width ? screenSize.width : size.width),
              (size.height > screenSize.height ? screenSize.height : size.height));
      // Takes the clamped size back into size, so the centering below uses the final dimensions.
      size.setSize(getSize());
    }

    Rectangle parentBounds = _parent.getBounds();
    // A parent at (100,100) sized 800x600 and a 400x300 frame give (100+400-200, 100+300-150) =
    // (300,250); any coordinate of 20 or less becomes 20.
    Point location = new Point(parentBounds.x + (parentBounds.width / 2) - (size.width /2),
                               parentBounds.y + (parentBounds.height / 2) - (size.height / 2));
    setLocation((location.x > 20 ? location.x : 20),
                (location.y > 20 ? location.y : 20));

    // This allows the components to be added to the frame
    // before it is revealed to the user.
    if (!isVisible() && ((JComponent)_proxy).getSize().height > 25) {
      // Shows the frame once after 100 ms and clears the parent's wait cursor set in activateTask.
      Timer timer = new Timer(100,
                              new ActionListener() {
                                public void actionPerformed(ActionEvent ae) {
                                  setVisible(true);
                                  _parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
                                }
                              });
      timer.setRepeats(false);
      timer.start();
    }
  }

  /**
   * Disposes of the provider when the visual proxy has been shut down.
   *
   * @param proxy the shutting down visual proxy.
   */
  public void visualProxyShutDown(VisualProxy proxy) {
    // Closing the frame whenever its proxy shuts down keeps it from outliving its content.
    dispose();
  }

  /**
   * Gets the <code>VisualProxy</code> associated with the task.
   *
   * @see com.dranotia.clientui.VisualProxy
   */
  protected VisualProxy getProxy(Task task) {
    // The proxy name comes from the Tasks.<id>.proxy key; a missing key throws
    // MissingResourceException, which activateTask's catch handles by unregistering the frame and
    // rethrowing.
    return _conduit.requestVisualProxy(ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".proxy"));
  }

  public boolean finishPressed() {
    return _finishPressed;
  }

  public void registerForEvent(int eventId, MVEventListener listener) {
    _handler.registerForEvent(eventId, listener);
  }

  public void unregisterForEvent(int eventId, MVEventListener listener) {
    _handler.unregisterForEvent(eventId, listener);
  }

  protected void onFinish() {
    // Every button is disabled while the proxy synchronizes, so no second Finish or navigation can
    // start.
    _cancelButton.setEnabled(false);
    _finishButton.setEnabled(false);
    _nextButton.setEnabled(false);
    _previousButton.setEnabled(false);
    _synchronizing = true;
    _proxy.synchronize(new SynchronizationListener() {
                         public void synchronizationFailed(VisualProxy proxy) {
                           // On failure Previous and Next go back to their stored states through
                           // the event thread, and Finish stays disabled until the next complete
                           // event.
                           SwingUtilities.invokeLater(new Runnable() {
                                                        public void run() {
                                                          _synchronizing = false;
                                                          _cancelButton.setEnabled(true);
                                                          _previousButton.setEnabled(((Boolean)_previousButton.getClientProperty("Enabled")).booleanValue());
                                                          _nextButton.setEnabled(((Boolean)_nextButton.getClientProperty("Enabled")).booleanValue());
                                                        }
                                                      });
                         }
                         public void synchronizationSucceeded(VisualProxy proxy) {
                           SwingUtilities.invokeLater(new Runnable() {
                                                        public void run() {
                                                          // The flag is set before dispose so that
                                                          // finishPressed() reads true once the frame has
                                                          // closed.
                                                          _finishPressed = true;
                                                          _synchronizing = false;
                                                          dispose();
                                                        }
                                                      });
                         }
                       });
  }

  protected void onNext() {
    // Navigation belongs to the proxy: it receives a selection event with the data "Next", and the
    // buttons change only through later complete or incomplete events.
    _proxy.eventOccurred(this, new String("Next"), MVEventListener.EVENT_SELECTION);
  }

  protected void onPrevious() {
    _proxy.eventOccurred(this, new String("Previous"), MVEventListener.EVENT_SELECTION);
  }

  protected void onFrameClose() {
    // _cancelButton is assigned when the field is declared, so in practice _dirty is cleared here
    // and dispose skips the apply dialog.
    if( _cancelButton != null )
      _dirty = false;
    dispose();
  }
}
