package com.dranotia.clientui.device.launch;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;

import core.ListElem;

import java.util.Calendar;

/**
 * This is a utility class for starting ActionClient.  Some existing DeviceViewer
 * views call the LaunchURL rule to goto an ActionClient web page.  This class
 * launches actionclient with a messenger.
 */
public class ActionClientLauncher {

    /**
     * All work runs in the posted task, so the constructor returns before any rule is called. An
     * OutputConduitException anywhere in the task ends it without opening any URL.
     */
    public ActionClientLauncher(final OutputConduit conduit) {
        // Make sure conduit is not being used in this thread.  It may be in use already.
        conduit.post(new Runnable() {
            public void run() {
                try {
                    String accountList = conduit.callRule("GetAccounts").stringValue();
                    String messengerOptions = "";

                    // Determine if the device has accounts; if so, pass arguments
                    // to messenger servlet.
                    if (conduit.callMethod(accountList, "getUsers").getNumChildren() > 0) {
                        String user;

                        try {
                            // If the current user cannot be read, the account list's admin is used
                            // instead.
                            user = conduit.callRule("GetCurrentUser").stringValue();
                        }
                        catch (RuleException e) {
                            user = conduit.callMethod(accountList, "getAdmin").stringValue();
                        }

                        // The conduit name followed by the current time's hash. The hash is an int
                        // and can be negative, so "c1" with -12345 gives "c1-12345".
                        String clientID = conduit.getConduitName()
                                            + Calendar.getInstance().getTime().hashCode();


                        ListElem params = new ListElem();
                        params.add(user);

                        // The user is stored under "ActionClient" and this ID before the URL is
                        // launched, so the ID placed in the query string already has its entry.
                        // The key and the query must stay in step.
                        String global = conduit.callRule("GetPersistentData",
                                                new ListElem().add("global")).
                                                stringValue();
                        conduit.callMethod(global,
                                            "putData",
                                            new ListElem().add("ActionClient").add(clientID).
                                                add(params));

                        // Without accounts this stays empty and the URL carries no query string.
                        messengerOptions = "?" + clientID;
                    }

                    conduit.callRule("AppLaunchConduit.LaunchURL",
                                        new ListElem().add("http://"
                                                                + conduit.getConduitHost()
                                                                + ":9180/messenger/servlet/messenger"
                                                                + messengerOptions));
                }
                catch (OutputConduitException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
