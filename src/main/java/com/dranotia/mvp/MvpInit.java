package com.dranotia.mvp;

import com.dranotia.markvision.MarkVision;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.LabelResourceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The MVP init class is the main class that starts MVP. The policy file is checked to be correct. If the policy
 * does not exist or does not contain the correct entry, it is written and a message is displayed asking to restart
 * MVP. In all other cases MVP is started.
 * 
 */
public class MvpInit extends MarkVision {
    private static final Log LOG = LogFactory.getLog(MvpInit.class);

    private static final int SECURITY_MSG_FONT_SIZE = 18;

    private static final int RESTART_MSG_FONT_SIZE = 14;

    private static final String USER_HOME_KEY = "user.home";

    private static final String JAVA_POLICY_FILE = ".java.policy";

    private static String POLICY_FILE_LINE_1A = "grant codeBase \"http://";

    private static String POLICY_FILE_LINE_1B = ":9180/markvision/-\" {";

    private static final String POLICY_FILE_LINE_2 = "   permission java.security.AllPermission;";

    private static final String POLICY_FILE_LINE_3 = "};";

    private String _hostName;

    /**
     * Start markvision applet. The policy file is checked to be correct. If the policy does not exist or does not
     * contain the correct entry, it is written and a message is displayed asking to restart MVP. In all other cases
     * MVP is started.
     * 
     * @see com.dranotia.markvision.MarkVision#init()
     */
    @Override
    public void init() {
    boolean writePolicyFile;

        try {
            writePolicyFile = false;
            String policyFilePermission = getModifiedPolicyFilePermission();
            String policyFileName = System.getProperty(USER_HOME_KEY)
                    + File.separator + JAVA_POLICY_FILE;

            // Check the deployment properties file
            new WriteDeploymentFile();
            
            File file = new File(policyFileName);

            // check if the policy file exists
            if (file.exists()) {
                BufferedReader input = null;
                StringBuffer buffer = new StringBuffer();

                try {
                    input = new BufferedReader(new FileReader(file));

                    String line;

                    while ((line = input.readLine()) != null) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Adding line to policy file: " + line);
                        }
                        buffer.append(line);
                    }
                } catch (IOException e) {
                    LOG.debug("Failed to read policy file!", e);
                } finally {
                    try {
                        if (input != null) {
                            input.close();
                            input = null;
                        }
                    } catch (IOException exc) {
                        // Ignore failure to close the file
                    }
                }

                // now that the file has been read check to see if it contains the required permission
                if (buffer.indexOf(POLICY_FILE_LINE_1A) != -1
                        && buffer.indexOf(_hostName) != -1
                        && buffer.indexOf(POLICY_FILE_LINE_1B) != -1
                        && buffer.indexOf(POLICY_FILE_LINE_2) != -1
                        && buffer.indexOf(POLICY_FILE_LINE_3) != -1) {
                    // ... if it all exists, proceed as normal
                    if (LOG.isInfoEnabled()) {
                        LOG
                                .info("Policy files exists and contains the necessary permission; proceeding!");
                    }
                } else {
                    // We need to write the policy file
                    if (LOG.isInfoEnabled()) {
                        LOG
                                .info("Policy files exists but does not contain the necessary permission; appending!");
                    }

                    writePolicyFile = true;
                }
            } else {
                LOG.info("Policy files does not exist; writing!");

                // ... otherwise create and hope user has permission to make the
                // change
                writePolicyFile = true;
            }

            // If necessary, write the policy file.
            if (writePolicyFile && policyFilePermission.length() == 0) {
                // No permission applies to this code base protocol.
                writePolicyFile = false;
            }
            if (writePolicyFile) {
                writePolicyFile(policyFileName, policyFilePermission);
            }

            if (!writePolicyFile) {
                super.init();

                return;
            }

            StringBuffer message = new StringBuffer();
            JTextArea messageLabel = null;

            message.append(
                    LabelResourceManager.getLabelResource("Label").getString(
                            "MvpInitLabel"));
            messageLabel = new JTextArea(message.toString());

            messageLabel.setFont(FontFactory.getInstance().getFont(
                    "SansSerif", Font.PLAIN, RESTART_MSG_FONT_SIZE));
            messageLabel.setEditable(false);
            messageLabel.setWrapStyleWord(true);

            JButton button = new JButton(LabelResourceManager.getLabelResource(
                    "Label").getString("MvpInitButton"));

            button.setFont(FontFactory.getInstance().getFont(
                    "SansSerif", Font.PLAIN, RESTART_MSG_FONT_SIZE));
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    System.exit(1);
                }
            });

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(messageLabel, BorderLayout.NORTH);
            getContentPane().add(button, BorderLayout.CENTER);
        } catch (SecurityException e) {
            LOG.info("SecurityException occurred!", e);

            e.printStackTrace();

            JLabel label = new JLabel(LabelResourceManager.getLabelResource(
                    "Label").getString("AppletDeniedAccess"),
                    SwingConstants.CENTER);

            label.setFont(FontFactory.getInstance().getFont(
                    "SansSerif", Font.PLAIN, SECURITY_MSG_FONT_SIZE));
            try {
                label.setMaximumSize(new Dimension(Integer
                        .parseInt(getParameter("width")), Integer
                        .parseInt(getParameter("height"))));
            } catch (NumberFormatException nfe) {
                LOG.debug("Invalid applet size parameters!", nfe);
            }
            getContentPane().add(label);

            JLabel label2 = new JLabel(e.getMessage());

            getContentPane().add(label2);

            LOG.debug("SecurityException occurred!", e);
        }
    }

    private void writePolicyFile(String policyFileName,
            String policyFilePermission) {
        Writer out = null;

        try {
            // Let's try to write the necessary entry.
            out = new BufferedWriter(new FileWriter(policyFileName, true));
            out.write(policyFilePermission);
        } catch (FileNotFoundException e) {
            LOG.error("Failed to write policy file!", e);
            throw new SecurityException("Failed to write policy file: " + e.getMessage(), e);
        } catch (IOException e) {
            LOG.error("Failed to write policy file!", e);
            throw new SecurityException("Failed to write policy file: " + e.getMessage(), e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (IOException e) {
                // Ignore failure to close the file and go on.
            }
        }

        LOG.info("Policy file successfully written!");
    }

    /**
     * Compile the policy file permission based on the host of the applet's code base
     * 
     * @return policyFilePermissionString a string representing the policy file permission in the Java policy file
     */
    private String getPolicyFilePermission() {
        String policyFilePermission = "";

        _hostName = getCodeBase().getHost();

        // 0 length string check
        if (_hostName == null || _hostName.length() == 0) {
            _hostName = "localhost";
        }

        String newline = System.getProperty("line.separator");

        policyFilePermission = POLICY_FILE_LINE_1A + _hostName
                + POLICY_FILE_LINE_1B + newline + POLICY_FILE_LINE_2 + newline
                + POLICY_FILE_LINE_3 + newline;

        LOG.debug(policyFilePermission);

        return policyFilePermission;
    }

    /**
     * 
     * Compile the policy file permission based on the host and protocol of the applet's code base.
     * If protocol is http, then port will be 9180 and POLICY_FILE_LINE_1A will be http. If protocol is https, then port will be 8443
     * and POLICY_FILE_LINE_1A will be https. 
     * 
     * @return policyFilePermissionString a string representing the policy file permission in the Java policy file
     */
    private String getModifiedPolicyFilePermission() {
        String policyFilePermission = "";
        String protocol = getCodeBase().getProtocol();
        String newline = System.getProperty("line.separator");

        _hostName = getCodeBase().getHost();

        // 0 length string check
        if (_hostName == null || _hostName.length() == 0) {
            _hostName = "localhost";
        }
        
        if(protocol.startsWith("https")){
        	
        	POLICY_FILE_LINE_1A="grant codeBase \"https://";
        	POLICY_FILE_LINE_1B=":8443/markvision/-\" {";
        	
        	policyFilePermission = POLICY_FILE_LINE_1A + _hostName
                + POLICY_FILE_LINE_1B + newline + POLICY_FILE_LINE_2 + newline
                + POLICY_FILE_LINE_3 + newline;        	
        }
        else if(protocol.startsWith("http")) {
            policyFilePermission = POLICY_FILE_LINE_1A + _hostName
            + POLICY_FILE_LINE_1B + newline + POLICY_FILE_LINE_2 + newline
            + POLICY_FILE_LINE_3 + newline;        	        	
        }

        System.out.println("MvpInit.getModifiedPolicyFilePermission()" + policyFilePermission);
        LOG.info(policyFilePermission);

        return policyFilePermission;
    }
}
