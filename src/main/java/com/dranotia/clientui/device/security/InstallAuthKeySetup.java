/*
 * Lets the user pick an authentication key file and send its contents to each target in the
 * inherited target list. When the inherited authentication flag is set, initialize fills the
 * target list, builds a heading with a path field and Browse button plus a Submit button, and
 * registers the panel with the cursor manager; otherwise it shows only a notice label. The path
 * field's document events and the Browse callback keep Submit enabled only while a path is
 * present. Submit checks that the file exists before applyAction posts a job to the conduit. That
 * job reads the file once per target, calls installauthkey on the certificateManagement plugin,
 * and reports success or an error for each target by its service name.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InstallAuthKeySetup extends AbstractSecuritySettings implements DocumentListener
{
   private static final long serialVersionUID = 6800620915093754908L;
   /**
    * Created by drawPanel. It starts disabled, is enabled by the path field's document events or a
    * successful browse, and is disabled again when Submit finds the file missing.
    */
   protected MVPButton _applyButton;
   MiddlePanel _middlePanel;
   /**
    * Created by the MiddlePanel constructor. Its trimmed text is the path used by the Submit
    * existence check and read again on every target iteration in applyAction.
    */
   private JTextField _filePathText;

   /**
    * Construtor
    * @param conduit
    * @param properties
    */
   public InstallAuthKeySetup(OutputConduit conduit, Hashtable<Object, Object> properties)
   {
      super(conduit, properties);
   }
   
   /** {@inheritDoc} */
   public void initialize() 
   {
      super.initialize();
      // Targets are gathered and the editing controls built only when the flag is set. Otherwise
      // the panel shows a notice label and never creates the path field or Submit button.
      if(_authenticationFlag) 
      { 
        //Create an empty ListElem
        _targetList = new ListElem();
        // Fetch the target details from the PluginRoster
        createTargetList(_target);
        buildGUI();
        CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
        revalidate();
        repaint();
      }
      else
      {
    	  JPanel panel = new JPanel(new GridBagLayout());
    	  panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
          panel.setBackground(Color.white);
          
          GridBagConstraints gbc = new GridBagConstraints();
          gbc.anchor = GridBagConstraints.NORTHWEST;
          gbc.gridx = 0;
          gbc.gridy = 0;
          gbc.weightx = 1.0D;
          gbc.weighty = 1.0D;
          panel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gbc);
          
    	  add(panel, BorderLayout.NORTH);
    	  
    	  // The revalidate and repaint are queued with invokeLater, so they run on the Swing event
    	  // thread after the label panel has been added.
    	  SwingUtilities.invokeLater(new Runnable() 
    	  {
             public void run() 
             {
               revalidate();
               repaint();
             }
          });
      }
   }
      
   
   /** Builds the file selection panel and the submit button panel. */
   protected void buildGUI() 
   {
     // Clears earlier children so that repeated calls rebuild the layout rather than stack a
     // second set of components.
     removeAll();
     setLayout(new GridBagLayout());
     setBackground(Color.WHITE);
     
     GridBagConstraints gbc = new GridBagConstraints();
     
     // MiddlePanel is built before drawPanel because its constructor creates _filePathText, which
     // the Submit listener reads. Its document listener touches _applyButton only when the text
     // changes, which happens after drawPanel has assigned the button.
     _middlePanel = new MiddlePanel();
    
     gbc.anchor = GridBagConstraints.NORTHWEST;
     gbc.gridx = 0;
     gbc.gridy = 0;
     gbc.weightx = 1.0D;
     add(_middlePanel, gbc);
       
     gbc.anchor = GridBagConstraints.NORTHWEST;
     gbc.gridx = 0;
     gbc.gridy = 1;
     add(drawPanel(new ListElem()), gbc);
     
     revalidate();
     repaint();
   }

   /** {@inheritDoc} */   
   protected JPanel drawPanel(ListElem list) 
   {
     JPanel panel = new JPanel();
     panel.setBackground(Color.WHITE);
     panel.setLayout(new FlowLayout(FlowLayout.LEFT));
     
     _applyButton = new MVPButton("Submit");
     _applyButton.addActionListener(new ActionListener() 
                                    {
                                      public void actionPerformed(ActionEvent e) 
                                      {
                                        // The existence check runs on every press because the path
                                        // may be typed by hand as well as set by Browse. A missing
                                        // file shows a warning and disables Submit until the text
                                        // is edited again.
                                        File authKeyFile = new File(_filePathText.getText().trim());
                                        
                                        if (!authKeyFile.exists())
                                        {
                                          JOptionPane.showMessageDialog(InstallAuthKeySetup.this, _labels.getString("FileNotExist"),
                                                                        _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
                                          _applyButton.setEnabled(false);
                                        }
                                        else
                                        {
                                          applyAction();
                                        }
                                      }
                                    });
     // Starts disabled because the path field is still empty at this point.
     _applyButton.setEnabled(false);
     panel.add(_applyButton);
     return panel;
   }
   
   /**
    * Callback for browse button.
    *
    */
   private void onBrowse() 
   {
     JFileChooser fc = new JFileChooser();
     fc.setDialogTitle(_labels.getString("ChooseFile"));
     fc.setApproveButtonText(_labels.getString("Add"));
     fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
     fc.setMultiSelectionEnabled(false);
     int selection;
     selection = fc.showDialog(this, _labels.getString("Add"));
     
     if (selection == JFileChooser.APPROVE_OPTION) 
     {
       // File.length returns 0 for an empty file and also for one that cannot be found. Either
       // case shows the InvalidFileSize warning and leaves the field unchanged.
       if (fc.getSelectedFile().length() > 0) 
       {
         String path = new String();
         path = fc.getSelectedFile().getAbsolutePath();
         // Setting the text fires the document listener, which already enables Submit; the
         // explicit call below gives the same result.
         _filePathText.setText(path);
         _applyButton.setEnabled(true);
       }
       else 
       {
         JOptionPane.showMessageDialog(this, _labels.getString("InvalidFileSize"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
       }
     }
   }
      
   /** 
    * {@inheritDoc} 
    * Called when the "Submit" button is pressed.
    * Gets the file object, including the path of the file
    * It gets the target lists and calls the "installauthkey" method inside the "certificateManagement" plugin
    * Called with the list of targets and the data object. 
    * Reports success or failure for each target based on the report returned from the plugin */
   public void applyAction()  
   {
      // The install work is handed to the conduit as a Runnable, and refresh is called right after
      // post returns.
      _conduit.post(new Runnable() 
                    {
                      public void run() 
                      {
                        // Events raised inside the job pass the Runnable, not the panel, as their
                        // source.
                        eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
                        eventOccurred(this, new String(_labels.getString("StartedInstallingAuthKeys")), 
                                      MVEventListener.EVENT_STATUSMESSAGE);
                        MapElem report = new MapElem();
                        String target = null;
                        String uiServiceName = "";
                        // Each child of the target list is a target whose string value names it in
                        // the plugin call and in the report. With no children the loop does not
                        // run, so only the busy and start messages are sent.
                        Enumeration targetEnum = _targetList.getChildren();
                        
                        try 
                        {
                          while (targetEnum.hasMoreElements()) 
                          {
                            target = ((Element) targetEnum.nextElement()).stringValue();
                            
                            try
                            {
                              // The service name only labels the messages. If the lookup fails,
                              // each message for this target ends with a bare colon.
                              uiServiceName = _conduit.callMethod(target, "getName", new ListElem()).stringValue();
                            }
                            catch (Exception e)
                            {
                              uiServiceName = "";
                            }
                            
                            // The file is read again for every target. A read failure is reported
                            // as an error for that target, and the target is skipped.
                            File authKeyFile = new File(_filePathText.getText().trim());
                            boolean keyRead = false;
                            String authKeyContent = ""; 
                            
                            try 
                            {
                              StringBuffer buffer = new StringBuffer(1000);
                              BufferedReader reader = new BufferedReader(new FileReader(authKeyFile));
                              char[] chars = new char[1024];
                              int numRead = 0;
                              
                              while( (numRead = reader.read(chars)) != -1)
                              {
                                buffer.append(String.valueOf(chars, 0, numRead));
                                chars = new char[1024];
                              }
                              reader.close();
                              authKeyContent = buffer.toString();
                              keyRead = true;
                            }
                            catch(Exception e) 
                            {
                               
                            }
                            
                            try 
                            {
                              // A failed read sends the error and the not-busy event here and
                              // skips the plugin call. Either way, each target ends with exactly
                              // one not-busy event, whichever path it takes.
                              if (!keyRead)
                              {
                                eventOccurred(this, new String(_labels.getString("InstallAuthKeyError") + ":" + uiServiceName),
                                              MVEventListener.EVENT_ERRORMESSAGE);
                                eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
                                continue;
                              }
                              // The plugin receives a two-item list: the target string and the
                              // whole file text as a StringElem.
                              Element elementReport = _conduit.callMethod("certificateManagement", "installauthkey", new ListElem().add(target).add(new StringElem(authKeyContent)));                        
                              // Success needs report[target].data to be true. For targets A and B,
                              // a report of {A: {data: true}} gives a completion message for A and
                              // an error for B, whose entry is missing. A report of {A: {data:
                              // false}} gives an error for A.
                              if ((elementReport.hasChild(target)) && (elementReport.getChild(target).hasChild("data")))
                              {
                                if (elementReport.getChild(target).getChild("data").booleanValue())
                                {
                                  eventOccurred(this, new String(_labels.getString("CompletedInstallingAuthKeys") + ":" + uiServiceName), 
                                                MVEventListener.EVENT_STATUSMESSAGE);
                                }
                                else
                                {
                                  eventOccurred(this, new String(_labels.getString("InstallAuthKeyError") + ":" + uiServiceName), 
                                                MVEventListener.EVENT_ERRORMESSAGE);
                                }
                              }
                              else
                              {
                                eventOccurred(this, new String(_labels.getString("InstallAuthKeyError") + ":" + uiServiceName), 
                                              MVEventListener.EVENT_ERRORMESSAGE);
                              } 
                            } 
                            catch (Exception exp) 
                            {
                              // Any exception from the plugin call or the report lookup becomes an
                              // error for this target only, and the loop moves on to the next
                              // target.
                              eventOccurred(this, new String(_labels.getString("InstallAuthKeyError") + ":" + uiServiceName), 
                                            MVEventListener.EVENT_ERRORMESSAGE);
                            }
                            
                            eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY); 
                          }
                        }
                        catch(Exception e)
                        {} 
                        
                      }
                    }
                   );
      refresh();
   }
   
   
   /**
    * As an inner class, it assigns the enclosing panel's _filePathText and registers the enclosing
    * panel as the field's document listener.
    */
   public class MiddlePanel extends JPanel 
   {
      private static final long serialVersionUID = 166237529765875942L;

      public MiddlePanel() 
      {
         setLayout(new BorderLayout());
         setBackground(Color.WHITE);
         
         MVPLabel inst = new MVPLabel("InstallKeysLabel");
         // deriveFont with the current size keeps the size and only makes the heading bold.
         inst.setFont(inst.getFont().deriveFont(Font.BOLD, inst.getFont().getSize()));
         inst.setForeground(Color.BLUE);
         add(inst, BorderLayout.NORTH);
         
         JPanel panel = new JPanel();
         panel.setLayout(new FlowLayout(FlowLayout.LEFT));
         panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
         panel.setBackground(Color.white);
         
         panel.add(new MVPLabel("InstallKeysLabel"));
         _filePathText = new JTextField();
         _filePathText.getDocument().addDocumentListener(InstallAuthKeySetup.this);
         _filePathText.setPreferredSize(new Dimension(180, 20));
         _filePathText.setMaximumSize(new Dimension(180, 20));
         _filePathText.setMinimumSize(new Dimension(180, 20));
         panel.add(_filePathText);
         
         MVPButton browseButton = new MVPButton("Browse");
         browseButton.addActionListener(new ActionListener() 
         {
             public void actionPerformed(ActionEvent ae) 
             {
               onBrowse();
             }
         });
         
         panel.add(browseButton);
         add(panel, BorderLayout.SOUTH);
      }
   }
   
   /** {@inheritDoc} */
   public void changedUpdate(DocumentEvent e) 
   {//method from DocumentListener Interface
      // All three document callbacks apply the same rule: Submit is enabled exactly when the field
      // text is non-empty, so any insertion, removal or attribute change keeps it in step. Text
      // made only of spaces still counts as non-empty here.
      _applyButton.setEnabled(_filePathText.getText().equals("") ? false : true);
   }
   
   /** {@inheritDoc} */   
   public void insertUpdate(DocumentEvent e)  
   {//method from DocumentListener Interface
      _applyButton.setEnabled(_filePathText.getText().equals("") ? false : true);
   }
   
   /** {@inheritDoc} */      
   public void removeUpdate(DocumentEvent e)  
   {//method from DocumentListener Interface
      // Deleting all the text, including clearing the field, disables Submit through this
      // callback.
      _applyButton.setEnabled(_filePathText.getText().equals("") ? false : true);
   }
}
