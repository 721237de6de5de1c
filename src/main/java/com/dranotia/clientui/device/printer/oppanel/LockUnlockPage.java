/*
 * Builds a page that locks or unlocks the remote operator panels of the devices listed, separated
 * by semicolons, in the "Target" parameter. The constructor checks every target's authentication
 * and authorization state. It then shows either Lock and Unlock buttons, which start disabled, or
 * a label saying some device is unauthorized or unauthenticated. initialize() reads each target's
 * lock state and enables whichever buttons can change at least one target. A button press disables
 * both buttons, calls setLock on every target through the conduit with status messages, and then
 * calls initialize() again. The locally authorized device list arrives through dataUpdate and is
 * later consulted by the authorization check.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LockUnlockPage extends MVPanel
									  implements DataListener {
  /**
   * Raw "Target" value; every method splits it on ";" again rather than keeping a parsed list.
   */
  String _printers;
  MVPButton _lockButton;
  MVPButton _unlockButton;
  /**
   * Holds the last target the constructor's authorization loop examined.
   */
  private String device;
  /**
   * Replaced whenever dataUpdate receives a list; only its keys are used, through containsKey in
   * checkTargetAuthorizedState, and it starts empty.
   */
  Hashtable _localConduitDeviceList = new Hashtable();
  private LocalConduit _localConduit = LocalConduit.getInstance();

  /** The device authorized state indicator. */
  boolean _state = false;
  /**
   * Starts true and becomes false once any target fails authentication; only the constructor uses
   * it.
   */
  boolean _authenticationFlag = true;


  public LockUnlockPage(OutputConduit conduit, Hashtable params) {
    super(conduit);

    // Must be a String; a null value makes the StringTokenizer below throw NullPointerException.
    _printers = (String)params.get("Target");

    setLayout(new BorderLayout());
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panel.setBackground(Color.white);
    //create tokens from target list
		StringTokenizer tk = new StringTokenizer(_printers, ";");
		//check each target to determine whether we should enable the buttons
		while (tk.hasMoreTokens()) {
    	// The loop stops at the first unauthorized target, so _state ends true only if every
    	// target passed. With an empty target string there are no tokens, _state stays false, and
    	// the "unauthorized" label is shown.
    	device = tk.nextToken();
    	_state = checkTargetAuthorizedState(device);
    	if (!_state) {
    		break;
    	}
    }
    //create tokens from target list
    StringTokenizer tk2 = new StringTokenizer(_printers, ";");
    //check each target to determine whether we should enable the buttons
		while (tk2.hasMoreTokens()) {
			// Same early exit as above. An empty target string leaves this flag true, so
			// authentication never blocks an empty list.
			_authenticationFlag = checkTargetAuthenticationState(tk2.nextToken());
			if (!_authenticationFlag) {
				break;
			}
		}

    // Authentication is checked first, so an unauthenticated target shows its message even if all
    // targets are authorized.
    if (_authenticationFlag) {
         // If printer is Authenticated, display the normal Lock/Unlock Panel
	    if (_state) {
	      GridBagConstraints cons = new GridBagConstraints();
				cons.anchor = GridBagConstraints.NORTHWEST;
				cons.insets = new Insets(0, 0, 0, 10);
				cons.weighty = 1.0;
				cons.gridy = 0;
				_lockButton = new MVPButton("Lock");
				try {
					_lockButton.setIcon(new ImageIcon(ImageLoader.getImage("/graphics/lock.gif")));
				} catch (IOException e) {
					System.err.println("Error loading lock image: " + e.getMessage());
				}

	      _lockButton.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	          onSetLock(true);
	        }
	      });
	      // Stays disabled until initialize() has read the current lock states.
	      _lockButton.setEnabled(false);

				cons.weightx = 0.0;
				cons.gridx = 0;
				panel.add(_lockButton, cons);

				_unlockButton = new MVPButton("Unlock");
				try {
					_unlockButton.setIcon(new ImageIcon(ImageLoader.getImage("/graphics/unlock.gif")));
				} catch (IOException e) {
					System.err.println("Error loading unlock image: " + e.getMessage());
				}

	      _unlockButton.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	          onSetLock(false);
	        }
	      });
	      _unlockButton.setEnabled(false);

				// Only the second button takes the extra width, which keeps both buttons packed at
				// the left.
				cons.weightx = 1.0;
				cons.gridx = 1;
				panel.add(_unlockButton, cons);

				add(panel, BorderLayout.NORTH);
			} else {
			//One or more devices are not authorized, so no Lock and Unlock buttons are shown.
	      GridBagConstraints cons = new GridBagConstraints();
				cons.anchor = GridBagConstraints.NORTHWEST;
				cons.gridx = 0;
				cons.gridy = 0;
				cons.weightx = 1.0;
				cons.weighty = 1.0;
	      panel.add(new MVPLabel("Oneormoreunauthorizeddevices"), cons);
				add(panel, BorderLayout.NORTH);
			    // Queued on the event thread so the new label is laid out after the constructor
			    // returns.
			    SwingUtilities.invokeLater(new Runnable() {
		 	   		public void run() {
		 	  			revalidate();
						repaint();
					}
				});
	    }
    } else {
            //Unauthenticated device is selected.

			JPanel panel1 = new JPanel(new GridBagLayout());
			panel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel1.setBackground(Color.white);

			GridBagConstraints cons = new GridBagConstraints();

			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.gridx = 0;
			cons.gridy = 0;
			cons.weightx = 1.0;
			cons.weighty = 1.0;
			panel1.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), cons);
			add(panel1, BorderLayout.NORTH);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		  			revalidate();
					repaint();
				}
			});
	}
  }


  public void initialize() {
    // Without authorized targets no buttons exist, so there is nothing to enable.
    if (_state) {
      try {
				// Turn this into a Vector of paths
				StringTokenizer tk = new StringTokenizer(_printers, ";");
				Vector v = new Vector(tk.countTokens(), 1);
				while (tk.hasMoreTokens()) {
	  		  v.addElement(tk.nextToken() + ".remoteOpPanel.isLocked");
				}

				boolean lockDone = false;
				boolean unlockDone = false;
				// The conduit result is keyed by path, but only its values are read, so lock
				// states are tallied without regard to which target they came from.
				Enumeration e = _conduit.getData(v).elements();
				// isLocked true means Unlock can act, false means Lock can act. Example: target A
				// locked and target B unlocked enables both buttons. The loop stops early once
				// both kinds have been seen.
				while (e.hasMoreElements() && !(lockDone && unlockDone)) {
					if (((Element)e.nextElement()).booleanValue()) {
						unlockDone = true;
					} else {
						lockDone = true;
					}
				}

				final boolean enableLock = lockDone;
				final boolean enableUnlock = unlockDone;

	  		// Button state is changed on the event thread because initialize() also runs from the
	  		// conduit-posted task in onSetLock.
	  		SwingUtilities.invokeLater(new Runnable() {
          public void run() {
	    		  _lockButton.setEnabled(enableLock);
			    	_unlockButton.setEnabled(enableUnlock);
			    }
        });
      } catch (GetDataException e) {}
    }
  }

  /**
   * Both buttons are disabled first so no second request starts while this one runs. initialize()
   * re-enables them afterwards, whether or not the name lookup succeeded.
   */
  protected void onSetLock(boolean lock) {
    _lockButton.setEnabled(false);
    _unlockButton.setEnabled(false);

    // Lookups and setLock calls run inside the Runnable given to _conduit.post, not in the
    // button's action handler.
    _conduit.post(new Runnable() {
      public void run() {
		  try {
			// Turn this into a Vector of paths
			StringTokenizer tk = new StringTokenizer(_printers, ";");
			Vector v = new Vector(tk.countTokens(), 1);
			while (tk.hasMoreTokens()) {
	  		  // These same path strings are used as keys below to read each target's name from the
	  		  // result.
	  		  v.addElement(tk.nextToken() + ".getName");
			}

	        // Get the name of the device
			Hashtable values = _conduit.getData(v);

			String target;
			String name;
			StringTokenizer tk2 = new StringTokenizer(_printers, ";");
			while (tk2.hasMoreTokens()) {
	  			target = tk2.nextToken();

	  			name = ((Element)values.get(target + ".getName")).stringValue();

	  			String mlsg = lock ? "LockingOperatorPanelX" : "UnlockingOperatorPanelX";
	  			// A MethodException reports an error for this target only, and the loop goes on to
	  			// the next target.
	  			try {
		    			eventOccurred(LockUnlockPage.this, MessageFormat.format(VisualProxy._labels.getString(mlsg),
						      new Object[] {name}), MVEventListener.EVENT_STATUSMESSAGE);

		    			// Invoke the lock or unlock method on each target
		    			_conduit.callMethod(target + ".remoteOpPanel", "setLock", new ListElem().add(lock));

		    			mlsg = lock ? "FinishedLockingOperatorPanelX" : "FinishedUnlockingOperatorPanelX";
		    			eventOccurred(LockUnlockPage.this, MessageFormat.format(VisualProxy._labels.getString(mlsg),
						      new Object[] {name}), MVEventListener.EVENT_STATUSMESSAGE);
	  			} catch (MethodException e) {
		    			mlsg = lock ? "ErrorLockingOperatorPanelX" : "ErrorUnlockingOperatorPanelX";
		    			eventOccurred(LockUnlockPage.this, MessageFormat.format(VisualProxy._labels.getString(mlsg),
						      new Object[] {name}), MVEventListener.EVENT_ERRORMESSAGE);
	  			}
			}

	   		// Called on both success and lookup failure so the buttons are re-enabled from the
	   		// actual lock states.
	   		initialize();
		  } catch (GetDataException e) {
			initialize();
		  }
		}
    });
  }

   /**
    * Returns true for a null or empty path, or when the path from index 22 onward starts with
    * "prtSnmp". For paths starting "prt" there, it uses the name of the connected device.
    * Otherwise it uses the path itself. It then returns the device's getDeviceAuthenticationState,
    * and any exception leaves the result false.
    */
   boolean checkTargetAuthenticationState(Object value) {
    boolean flag = false;
    String checkDeviceString = (String)value;
	String printerString = new String();
	String checkPath;
	// Request the locally authorized device list; the result arrives in dataUpdate
	Vector vector2 = new Vector(1, 1);
	vector2.addElement("SessionBased.AuthorizedDeviceList");
    // Only starts the asynchronous request; the answer is not used by this check.
    _localConduit.getData(vector2, this);
    if (checkDeviceString != null) {
		if(!checkDeviceString.equals("")) {
		  checkPath = checkDeviceString.substring(22);
		  if(!checkPath.startsWith("prtSnmp")) {
			  if (checkPath.startsWith("prt")) {
			    try {
				  ElementIterator iterator = _conduit.getData(checkDeviceString + ".connectedDevices").iterator();
	              while (iterator.hasNext()) {
		            Element next = iterator.next();
				    if (next instanceof MapElem) {
			          MapElem map = (MapElem)next;
			          // Each MapElem overwrites the name, so the last connected device wins. If
			          // there is none, printerString stays empty.
			          printerString = map.getChild("name").stringValue();
				    }
		          }
			    } catch (Exception e) {
			    }
			  } else {
				  printerString = (String)value;
			  }
				try {
					if (((BooleanElem)_conduit.getData(printerString + ".getDeviceAuthenticationState")).booleanValue()) {
						  flag = true;
					} else {
						  flag = false;
					}
				} catch (Exception ex) { }
			return flag;
		  } else {
			   return true;
		  }
		}else {
			return true;
		}
	}else {
		 return true;
	}

  }

  /**
   * A target passes if the path from index 22 onward starts with "prtSnmp". Otherwise its resolved
   * device must report getAdapterAuthorizedState true or appear in the local authorized list.
   * Device resolution works as in checkTargetAuthenticationState, and any exception leaves the
   * result false.
   */
  boolean checkTargetAuthorizedState(Object value) {
    boolean flag = false;
    boolean localFlag = false;
    String checkDeviceString = (String)value;
	String printerString = new String();
	String checkPath = checkDeviceString.substring(22);
	// Request the locally authorized device list; the result arrives in dataUpdate
	Vector vector2 = new Vector(1, 1);
	vector2.addElement("SessionBased.AuthorizedDeviceList");
    _localConduit.getData(vector2, this);

    if(!checkPath.startsWith("prtSnmp")) {
       if (checkPath.startsWith("prt")) {
    		try {
    			ElementIterator iterator = _conduit.getData(checkDeviceString + ".connectedDevices").iterator();
        		while (iterator.hasNext()) {
        			Element next = iterator.next();
        			if (next instanceof MapElem) {
        				MapElem map = (MapElem)next;
        				printerString = map.getChild("name").stringValue();
        			}
        		}
        	} catch (Exception e) {
        	}
       } else {
	       printerString = (String)value;
       }
       try {
       		boolean adapterAuthorized = ((BooleanElem)_conduit.getData(printerString + ".getAdapterAuthorizedState")).booleanValue();
       		// Reads whatever dataUpdate last stored; the request made just above may not have been
       		// answered yet.
       		localFlag = _localConduitDeviceList.containsKey(printerString);
       		if (adapterAuthorized || (localFlag)) {
          		flag = true;
       		} else {
         		flag = false;
       		}
       } catch (Exception ex) { }
    } else {
		return true;
	}
    return flag;
  }

  /**
   * A failed request leaves the previous local list in place.
   */
  public void dataRequestFailed(GetDataException ex) {}

  public void dataUpdate(Hashtable data) {
		MapElem authenticatedListElem = (MapElem)(data.get("SessionBased.AuthorizedDeviceList"));
		// The stored list is replaced only when the reply has the child, so a reply without it
		// keeps the previous list.
		if (authenticatedListElem.hasChild("AuthorizedDeviceList")) {
         	_localConduitDeviceList = (Hashtable)(authenticatedListElem.getChild("AuthorizedDeviceList").objectValue());
		}
    }
}
