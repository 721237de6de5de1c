/*
 * Starts a status client either from the command line or as an applet, and both paths run the same
 * sequence: gather settings into a string-keyed map, pass them to the inherited login, and on
 * success build a StatusClientFrame from the map. main hands its arguments to the args
 * constructor, which reads them with parseArgs, while an applet host calls init, which reads
 * applet parameters through parseParams. The inherited _frame field is the shared state: when it
 * ends up set, closing that window exits the process with status 0, and when it stays null the
 * process exits at once. Every map written to the log first passes through withoutPassword.
 */
package com.dranotia.markvision.statusclient;

import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.markvision.AbstractMvpAppApplet;
import com.dranotia.markvision.AbstractServerLoginDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

public class StatusClient extends AbstractMvpAppApplet {

    private static final Log LOG = LogFactory.getLog(StatusClient.class);

    //load up log4j properties
    static {
        // Runs once when the class loads, after LOG is created, so logging is configured before
        // main or init logs anything; the properties file is looked up on the classpath, and when
        // it is absent log4j's basic console setup is used instead.
        URL prop = StatusClient.class.getClassLoader().getResource("prop/log4j.properties");
        if (prop != null) {
            PropertyConfigurator.configure(prop);
        } else {
            LOG.error("Could not find log4j.properties");
            BasicConfigurator.configure();
        }
    }

    // mvpframe icon
    private static final String frameIcon = "/graphics/mvp.gif";

    // icon for the splash screen
    private static final String splashIcon = "/graphics/splashscreen.gif";

    /**
     * All the work, including the login dialog, happens inside the constructor; main only logs
     * around it.
     */
    public static void main(final String[] args) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("main(args = " + args + ") - start");
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("main - started");
        }
        new StatusClient(args);
        if (LOG.isTraceEnabled()) {
            LOG.trace("main() - end");
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("main - end");
        }
    }

    /**
     * Does no setup of its own; when run as an applet, the parsing and login happen in init.
     */
    public StatusClient() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("StatusClient() - start");
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("StatusClient() - end");
        }
    }

    public StatusClient(String[] args) {
        super(args);

        if (LOG.isTraceEnabled()) {
            LOG.trace("StatusClient(args = " + args + ") - start");
        }
        // parseArgs always sets logging, tracing and autoLogin, so the Boolean casts below get a
        // value.
        Map<String, Object> params = parseArgs(args);
        AbstractServerLoginDialog loginDialog = login((String)params.get("server"),
                                                      (Boolean)params.get("logging"),
                                                      (Boolean)params.get("tracing"),
                                                      frameIcon,
                                                      splashIcon,
                                                      (Boolean)params.get("autoLogin"),
                                                      (String)params.get("account"),
                                                      (String)params.get("password"));

        if (loginDialog.isLoggedIn()) {
            // Entries 1 and 2 of the dialog's list replace whatever account and password were
            // supplied, so the frame receives the values the dialog ended with even when no -u or
            // -p was given.
            List<String> loginParams = loginDialog.getLoginParms();

            params.put("account", loginParams.get(1));
            params.put("password", loginParams.get(2));
            loadFrame(loginDialog.getConduit(), params);
        }

        // With no frame the process exits with status 0 straight away; this is where a login that
        // skipped loadFrame ends up, unless _frame was already set.
        if (_frame != null) {

            // add a listener to terminate the app when the frame closes
            _frame.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosed(WindowEvent we) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("windowClosed(we = " + we + ") - start");
                    }

                    System.exit(0);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("windowClosed() - end");
                    }
                }
            });

        } else {

            // terminate the app
            System.exit(0);
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("StatusClient() - end");
        }

    }

    /**
     * Drop the reference to the frame
     */
    public void kill() {
        // Any listener already added by the constructor or init stays on the old frame object, so
        // closing that window still exits the process.
        _frame = null;
    }

    // initialize the applet
    @Override
    public void init() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("init() - start");
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("init() - started");
        }

        // super.init() runs before the parameters are read; the rest mirrors the args constructor
        // and differs only in where params come from.
        super.init();

        Map<String, Object> params = parseParams();
        AbstractServerLoginDialog loginDialog = login((String)params.get("server"),
                                                      (Boolean)params.get("logging"),
                                                      (Boolean)params.get("tracing"),
                                                      frameIcon,
                                                      splashIcon,
                                                      (Boolean)params.get("autoLogin"),
                                                      (String)params.get("account"),
                                                      (String)params.get("password"));

        if (loginDialog.isLoggedIn()) {
            List<String> loginParams = loginDialog.getLoginParms();

            params.put("account", loginParams.get(1));
            params.put("password", loginParams.get(2));
            loadFrame(loginDialog.getConduit(), params);
        }

        if (_frame != null) {

            // add a listener to terminate the app when the frame closes
            _frame.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosed(WindowEvent e) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("windowClosed(e = " + e + ") - start");
                    }

                    System.exit(0);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("windowClosed() - end");
                    }
                }
            });
        } else {

            // terminate the app
            System.exit(0);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("init() - end");
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("init() - end");
        }

    }

    /**
     * The conduit used for login and the LocalConduit singleton are both shut down before the
     * frame is built from params; any exception here, including one from the StatusClientFrame
     * constructor, is logged and ends the process with status 1.
     */
    protected void loadFrame(final Conduit conduit, final Map<String, Object> params) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("loadFrame(conduit = " + conduit + ", params = " + withoutPassword(params) + ") - start");
        }

        try {
            conduit.shutDown();
            LocalConduit.getInstance().shutDown();
            _frame = new StatusClientFrame(params);
        } catch (Exception e) {
            LOG.error("#####", e);
            LOG.error("##########: " + e.getMessage());
            System.exit(1);
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("loadFrame() - end");
        }

    }

    protected Map<String, Object> parseParams() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("parseParams() - start");
        }

        // Boolean.valueOf gives false for a missing or non-true parameter, so logging, tracing and
        // autoLogin default to off here, unlike parseArgs, where autoLogin defaults on; the applet
        // parameter is read as autologin but stored under autoLogin, and the server is the host
        // the applet's code came from.
        Map<String, Object> params = new HashMap<String, Object>(8);
        params.put("device", getParameter("device"));
        params.put("server", getCodeBase().getHost());
        params.put("account", getParameter("account"));
        params.put("password", getParameter("password"));
        params.put("logging", Boolean.valueOf(getParameter("logging")));
        params.put("tracing", Boolean.valueOf(getParameter("tracing")));
        params.put("autoLogin", Boolean.valueOf(getParameter("autologin")));
        if (LOG.isTraceEnabled()) {
            LOG.trace("parseParams() - end - return value = " + withoutPassword(params));
        }

        return params;
    }

    @Override
    protected Map<String, Object> parseArgs(final String[] args) {
        if (LOG.isDebugEnabled()) {
            // Masking works on a copy, so args itself keeps the real password for parsing below;
            // each value that follows a -p is shown as ****.
            List<String> shown = new ArrayList<String>(Arrays.asList(args));
            for (int i = 0; i + 1 < shown.size(); i++) {
                if ("-p".equals(shown.get(i))) {
                    shown.set(i + 1, "****");
                }
            }
            LOG.debug("args: " + shown);
        }
        // An empty array prints usage and exits with status 1; a non-empty one without -d still
        // goes on, with no device entry in the map.
        if (args.length == 0) {
            LOG.error("PRINTER_ADDRESS was not supplied!");
            usage();
        }

        Map<String, Object> params = new HashMap<String, Object>(8);

        // System properties supply the flags: logging and tracing default to false and autoLogin
        // to true, so running with -DautoLogin=false turns automatic login off.
        params.put("logging", Boolean.valueOf(System.getProperty("logging", "false")));
        params.put("tracing", Boolean.valueOf(System.getProperty("tracing", "false")));
        params.put("autoLogin", Boolean.valueOf(System.getProperty("autoLogin", "true")));
        params.put("server", "localhost");
        params.put("account", null);
        params.put("password", null);

        // Each flag reads the element after it, so the loop stops one short; a flag in the last
        // position has no value and is ignored, e.g. {"-d", "P", "-s"} sets device to P and leaves
        // server as localhost, and a repeated flag keeps its last value.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-d")) {
                params.put("device", args[i+1]);
            } else if (args[i].equals("-s")) {
                params.put("server", args[i+1]);
            } else if (args[i].equals("-u")) {
                params.put("account", args[i+1]);
            } else if (args[i].equals("-p")) {
                params.put("password", args[i+1]);
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("parseArgs() - end - return value = " + withoutPassword(params));
        }

        return params;
    }

    // copy of the parameters without the password, for logging
    private static Map<String, Object> withoutPassword(final Map<String, ?> params) {
        // Copying keeps the password in the caller's map; only the logged copy loses it.
        Map<String, Object> copy = new HashMap<String, Object>(params);
        copy.remove("password");
        return copy;
    }

    /**
     * Prints the expected flags to standard output and ends the process with status 1, so
     * parseArgs does not go on to build a map.
     */
    private static void usage() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("usage() - start");
        }

        System.out.println("Usage:");
        System.out.println("   StatusTest -d PRINTER_ADDRESS -s [[SERVER_ADDRESS] -u [[SERVER_USER] "
                         + "-p [SERVER_USER_PASSWORD]]] ");
        System.exit(1);
        if (LOG.isTraceEnabled()) {
            LOG.trace("usage() - end");
        }

    }
}
