package com.dranotia.markvision;

import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.conduit.AppLaunchConduit;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import util.Parse;

/**
 * This defines a dialog that notifies the user that there is a version
 * mismatch between the Client and Server versions and, if the Client is
 * an older version, offers to upgrade it.
 */
class VersionSyncDialog extends javax.swing.JDialog
{
   /** Reference to MarkVision */
   JFrame _frame;

   /** Conduit for communication with MarkVision */
   Conduit _conduit;

   /** Resource bundle */
   LabelResource _labels = LabelResourceManager.getLabelResource("Label");

   /** Indicates if the upgrade app button was pressed */
   boolean _upgradePressed = false;


   /**
    * Constructor.
    *
    * <p>Defines and adds components and their event listeners to this
    * panel.</p>
    */
   protected VersionSyncDialog(Conduit conduit, JFrame frame, String message,
                              String message2, String version1,
                              String version2)
   {
      this._conduit = conduit;
      this._frame = frame;

      setTitle( _labels.getString("Error") );

      final javax.swing.Icon errorIcon = UIManager.getIcon("OptionPane.errorIcon");
      javax.swing.JLabel messageLabel1 = new JLabel(message, errorIcon,
         JLabel.CENTER);
      javax.swing.JTextArea messageLabel2 = new javax.swing.JTextArea(message2);
      messageLabel2.setForeground(java.awt.Color.black);
      // Selected text keeps the foreground color and the selection uses the label background, so
      // selecting text shows no highlight.
      messageLabel2.setSelectedTextColor(messageLabel2.getForeground());
      messageLabel2.setSelectionColor(UIManager.getColor("Label.background"));
      messageLabel2.setCaretColor(messageLabel2.getBackground());
      messageLabel2.setMargin(new java.awt.Insets(2,2,2,2));
      messageLabel2.setLineWrap(true);
      messageLabel2.setWrapStyleWord(true);
      messageLabel2.setEditable(false);
      messageLabel2.setBackground(UIManager.getColor("Label.background"));
      messageLabel2.setFont( FontFactory.getInstance().deriveFont(
                                UIManager.getFont("Label.font"), Font.BOLD) );

      JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      buttonsPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      // Decides the layout: the upgrade button, the Cancel or Close label, and the steps text all
      // depend on this result.
      boolean olderVersion = olderVersion( version1, version2 );

      // Upgrade button, shown only for an older client
      JButton button;
      if ( olderVersion )
      {
         button = new JButton( _labels.getString("UpgradeClient") );
         button.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ev)
            {
               onUpgrade();
            }
         });
         buttonsPanel.add( button );
      }

      // The second button reads "Cancel" next to Upgrade and "Close" when it is alone. Either way
      // it disposes without setting _upgradePressed.
      if ( olderVersion )
       button = new JButton( _labels.getString("Cancel") );
      else
       button = new JButton( _labels.getString("Close") );

      button.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            onCancel();
         }
      });

      buttonsPanel.add( button );

      // Create content pane
      JPanel contentPane = (JPanel)getContentPane();
      contentPane.setLayout( new GridBagLayout() );
      contentPane.setBorder( BorderFactory.createRaisedBevelBorder() );
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.gridwidth = 1;
      c.gridheight = 1;

      JPanel tempPanel = new JPanel();
      tempPanel.add(messageLabel1);
      contentPane.add( tempPanel, c );

      // calculate preferred dimensions for the 2nd label
      java.awt.FontMetrics fontMetrics =
         Toolkit.getDefaultToolkit().getFontMetrics(messageLabel2.getFont());
      // The width is 1.5 times the wider of the button row and the icon message; the buttons are
      // added above so their width counts. The height is the rounded-up line count times the line
      // height plus 10. Example: 900 px of text in 400 px is 2 lines plus a remainder, so 3 lines,
      // and at 16 px that gives 58.
      int maxWidth = (int)(1.5*Math.max( buttonsPanel.getPreferredSize().width,
                                      tempPanel.getPreferredSize().width));
      int totalWidth = fontMetrics.stringWidth(messageLabel2.getText());
      messageLabel2.setPreferredSize( new java.awt.Dimension(maxWidth,
                                      (totalWidth/maxWidth + (totalWidth%maxWidth>0 ? 1 : 0))
                                          *fontMetrics.getHeight()+10));

      tempPanel = new JPanel();
      tempPanel.add(messageLabel2);
      c.gridy++;
      contentPane.add( tempPanel, c );

      if ( olderVersion )
      {
         javax.swing.JTextArea messageLabel3 = new javax.swing.JTextArea(
                                           _labels.getString("UpgradeClientSteps"));
         messageLabel3.setForeground(Color.black);
         messageLabel3.setSelectedTextColor(messageLabel3.getForeground());
         messageLabel3.setSelectionColor(getBackground());
         messageLabel3.setCaretColor(messageLabel3.getBackground());
         messageLabel3.setMargin(new java.awt.Insets(0,0,0,0));
         messageLabel3.setLineWrap(true);
         messageLabel3.setWrapStyleWord(true);
         messageLabel3.setEditable(false);
         messageLabel3.setBackground(UIManager.getColor("Label.background"));
         messageLabel3.setFont(UIManager.getFont("Label.font"));

         // calculate preferred dimensions for the 3rd label
         fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(messageLabel3.getFont());
         // tempPanel now holds the second text area, so this width is at least that area's width.
         // Three spare lines are added to the rounded-up count.
         maxWidth = Math.max( buttonsPanel.getPreferredSize().width,
                              tempPanel.getPreferredSize().width);
         totalWidth = fontMetrics.stringWidth(messageLabel3.getText());
         messageLabel3.setPreferredSize( new java.awt.Dimension(maxWidth,
                                      (totalWidth/maxWidth + (totalWidth%maxWidth>0 ? 1 : 0))
                                          *fontMetrics.getHeight()+3*fontMetrics.getHeight()));
         // Make label 2 the same width
         if ( maxWidth > messageLabel2.getPreferredSize().width )
         {
            // Widens the second text area to the steps text's width so both line up.
            messageLabel2.setPreferredSize( new java.awt.Dimension(maxWidth,
              (int)messageLabel2.getPreferredSize().getHeight()) );
         }

         tempPanel = new JPanel();
         tempPanel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
         tempPanel.add(messageLabel3);
         c.gridy++;
         contentPane.add( tempPanel, c );
      }

      c.anchor = GridBagConstraints.CENTER;
      c.gridy++;
      c.weighty = 1.0;
      contentPane.add( buttonsPanel, c );

      // Escape acts like Cancel or Close.
      addKeyListener( new KeyAdapter()
                      {
                         public void keyPressed( KeyEvent e )
                         {
                            if ( e.getKeyCode() == KeyEvent.VK_ESCAPE )
                            {
                               onCancel();
                            }
                         }
                      });

      // pack must come first so getSize returns the final size used for centering. Example: a 400
      // px dialog on a 1024 px screen gets x = 312.
      pack();
      setLocation( (Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width)/2,
                   (Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height)/2 );
      setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
      setResizable( false );
      // Modal, so the constructor returns only after the dialog is disposed; read upgradePressed
      // after that.
      setModal( true );
      setVisible( true );
   }


   /**
    * Was the upgrade applet button pressed?
    *
    * @return true - upgrade button pressed
    *         false - cancel button (or x) hit
    */
   public boolean upgradePressed()
   {
      return _upgradePressed;
   }


   /**
    * Determines if the client version needs an upgrade by comparing the
    * two version strings.
    *
    * @param version1 the first version string.
    * @param version2 the second version string.
    * @return true if the comparison of the first against the second
    *         returns 1; false, otherwise.
    */
   protected boolean olderVersion( String version1, String version2 )
   {
      // Only a result of exactly 1 counts as an older client. Any other value, including other
      // positive ones, gives the Close-only layout.
      if ( Parse.compareJavaVersionStrings(version1,version2) == 1 )
         return true;
      else
         return false;
   }


   /**
    * Invoked when the upgrade button is hit.  Launches the upgrade app
    * in the user's default url web browser.  Cancels the dialog box when
    * complete.
    */
   protected void onUpgrade()
   {
      // Set before the launch request, so upgradePressed reports true even if the URL cannot be
      // built or the rule fails.
      _upgradePressed = true;
      ServerConduit con = new AppLaunchConduit(_conduit, _frame);

      URL applicationURL = null;
      try
      {
         applicationURL = new URL("http://" + _conduit.getConduitHost() +
                                   ":9180/markvision");
      }
      catch (java.net.MalformedURLException mue)
      {
         System.out.println("Error, URL improperly formed: " + mue.toString());
      }
      // The browser question (an MVDialog) needs a cursor manager for the conduit, which no main
      // window has made yet. The dialog closes, and the login ends, once the launch is done.
      CursorManager.createCursorManager(new DataModelImpl(_conduit));
      con.callRule("AppLaunchConduit.LaunchURL", 
         new ListElem().add(applicationURL), 
         new RuleListener()
      {
         public void ruleSucceeded(String rule, ListElem params, Element result)
         {
            dispose();
         }
         public void ruleFailed(RuleException exception)
         {
            System.out.println("Rule failed (inner class).");
            dispose();
         }
      });
   }


   /**
    * Invoked when the cancel button is hit.  Cancels the dialog.
    */
   protected void onCancel()
   {
      dispose();
   }
} // end of VersionSyncDialog class
