package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.settings.CompositeSettingsListener;
import com.dranotia.util.ConfigResource;

import core.Element;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel in which the user can browse for an authentication key file.
 * 
 */
public class InstallAuthKeyPolicyPanel extends MVPanel
{
   private static final long serialVersionUID = 1755736578337590132L;

   String _authKeyData = "";   //contains the Authentication Key Data

   /** The top-level .conf key. */
   private String _key;

   /** The parameters read from the configuration table. */
   private List<String> _params = new LinkedList<>();

   /** Registered listeners */
   private Vector<CompositeSettingsListener> _compositeListeners = new Vector<>();

   JLabel _label = new JLabel();

   /** Used to contain all contained objects */
   JPanel _panel;

   /**
    * Constructor for InstallAuthKeyPolicyPanel.
    * 
    * @param conduit
    *           The output port to be used for messages
    * @param props
    *           Properties to load
    */
   public InstallAuthKeyPolicyPanel(OutputConduit conduit, Hashtable props)
   {
      // Maps "Target" to target and "Settings" to key. When there is no "ConfigResource" entry it
      // falls back to _core. props must not be null, and those entries must be Strings and a
      // ConfigResource, or the casts throw ClassCastException.
      this(conduit, (String) props.get("Target"), (String) props.get("Settings"), (props
               .containsKey("ConfigResource") ? (ConfigResource) props.get("ConfigResource") : _core));
   }

   /**
    * Constructor for InstallAuthKeyPolicyPanel.
    * 
    * @param conduit
    *           The output port to be used for messages
    * @param target
    *           the communication target of the UIServer
    * @param key
    *           the top-level .conf key
    * @param conf
    *           ConfigResource to load from
    */
   @SuppressWarnings("unchecked")
   public InstallAuthKeyPolicyPanel(OutputConduit conduit, String target, String key, ConfigResource conf)
   {
      super(conduit, true, true);
      _key = key;

      // To make table easier to read
      String tableKey = _key + ".table";

      // For each element in the table, store its value.
      Enumeration<String> it = conf.getKeys(tableKey);

      // Only the values are kept, in the order conf.getKeys returns their keys. An empty table
      // leaves _params empty. This constructor builds no GUI.
      for (int ii = 0; it.hasMoreElements(); ii++)
      {
         // Grab next key
         String nextKey = it.nextElement();

         // Find associated value
         String value = conf.getValue(tableKey + "." + nextKey);

         // Add this key's value to the list
         _params.add(value);
      }
   }
   
   /**
    * Constructor for InstallAuthKeyPolicyPanel.
    * 
    * @param conduit
    *           The output port to be used for messages
    * @param element
    *           Properties to load
    * @param targetName
    *           the target name added to the parameters
    */
   public InstallAuthKeyPolicyPanel(OutputConduit conduit, Element element, String targetName)
   {
      // This constructor builds the GUI. Nothing is read from element, so _params ends up holding
      // only targetName.
      super(conduit);  
      
      // Set up GUI.
      setLayout(new GridBagLayout());
      setOpaque(false);
   
      //Create the panel which will contain everything.
      _panel = new JPanel();
      _panel.setLayout(new GridBagLayout());
      _panel.setOpaque(false);   
      // Preferred, minimum and maximum sizes are all 400x25, so the layout cannot stretch or
      // shrink this row.
      _panel.setPreferredSize(new Dimension(400, 25));
      _panel.setMaximumSize(new Dimension(400, 25));
      _panel.setMinimumSize(new Dimension(400, 25));
   
      // Add _panel
      GridBagConstraints gridbagConstraints_17 = new GridBagConstraints();
      gridbagConstraints_17.gridx = 0;
      gridbagConstraints_17.gridy = 0;
      add(_panel);
         
      //Create fields
      createFields(null);
      
      _params.add(targetName);
   }   

   /**
    * Add a listener for composite settings changes.
    * 
    * @param listener
    *           A listener to modify composite settings.
    */
   public void addCompositeSettingsListener(CompositeSettingsListener listener)
   {
      _compositeListeners.addElement(listener);
   }

   /**
    * Remove a listener for composite settings changes.
    * 
    * @param listener
    *           A listener to modify composite settings.
    */
   public void removeCompositeSettingsListener(CompositeSettingsListener listener)
   {
      _compositeListeners.removeElement(listener);
   }


   /**
    * Puts a browse/clear button pair at column 1, row 0 of _panel, in place of any earlier pair.
    */
   public void createFields(Element element)
   {   
      _panel.removeAll();
      // Constraints used for the layout of the button panel
      GridBagConstraints gridbagConstraints_8 = new GridBagConstraints();

      // Create browse and clear buttons
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new GridBagLayout());
      buttonPanel.setOpaque(false);

      JButton browseButton = new JButton();
      browseButton.setText(_labels.getString("Browse"));
      browseButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onBrowse();
            repaint();
            revalidate();
         }
      });

      GridBagConstraints gridbagConstraints_2 = new GridBagConstraints();
      gridbagConstraints_2.anchor = GridBagConstraints.EAST;
      gridbagConstraints_2.gridx = 0;
      gridbagConstraints_2.gridy = 0;
      buttonPanel.add(browseButton, gridbagConstraints_2);

      JButton clearButton = new JButton();
      clearButton.setText(_labels.getString("Clear"));
      clearButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            clearAuthKeySettings();
            repaint();
            revalidate();
         }
      });

      // Reusing the constraints object is fine because GridBagLayout copies the constraints on
      // add. Changing gridx here does not move the browse button.
      gridbagConstraints_2.gridx = 1;
      gridbagConstraints_2.gridy = 0;
      buttonPanel.add(clearButton, gridbagConstraints_2);

      // Add button panel
      gridbagConstraints_8.gridx = 1;
      gridbagConstraints_8.gridy = 0;
      _panel.add(buttonPanel, gridbagConstraints_8);

      _panel.repaint();
      _panel.revalidate();
   }

   // Recreates the button fields.
   public void clearAuthKeySettings()
   {
      // The stored key data is cleared and the buttons are rebuilt in place.
      setData("");
      createFields(null);
   }
   
   
   
   /**
    * Callback for browse button.
    *
    */
   private void onBrowse()
   {
      final  JFileChooser fc = new JFileChooser();
      
      fc.setDialogTitle(getMessage("ChooseFile", "InstallKeysLabel"));
      String AuthKeyData = "";
      if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
      {
         // A zero-length file is never read. File.length also returns 0 for a file that does not
         // exist.
         if(fc.getSelectedFile().length() > 0)
         {
            File f = fc.getSelectedFile();            
   
            try
            {
               StringBuffer buffer = new StringBuffer(1000);
               BufferedReader reader = new BufferedReader(new FileReader(f));
               // Only the first numRead chars of each 1024-char chunk are appended, so a short
               // final read adds no leftover chars. FileReader decodes with the platform default
               // charset.
               char[] chars = new char[1024];
               int numRead = 0;
               while( (numRead = reader.read(chars)) != -1)
               {
                  buffer.append(String.valueOf(chars, 0, numRead));
                  chars = new char[1024];
               }
               reader.close();
               AuthKeyData = buffer.toString();
            }
            catch(Exception e)
            {
               // AuthKeyData is assigned only after a full read. Any read error leaves it "", so
               // nothing is stored below.
               e.printStackTrace();
            }
         }
         // Cancelling, an empty file or a failed read leaves the previously stored data in place,
         // and no listener is notified.
         if( ! ("".equals(AuthKeyData)) )
         {
            setData(AuthKeyData);
            // Only the first registered listener is told. At least one must be registered, or
            // elementAt throws ArrayIndexOutOfBoundsException.
            _compositeListeners.elementAt(0).settingsChanged();
         }
      }
   }
   
   /**
    * Place the AuthKeyData received (file contents) to the AuthKeyData buffer
    * @param AuthKey the AuthKeyData (file contents) received
    */
   public void setData(String AuthKey)
   {
      _authKeyData = AuthKey;
   }
   
   /**
    * Returns the AuthKeyData
    * @return AuthKeyData
    */
   public String getData()
   {
      return _authKeyData;
   }

   private String getMessage(String msgKey, String prop)
   {
      // The msgKey label is a MessageFormat pattern, and the prop label fills its {0}. For
      // example, "ChooseFile" is formatted with the "InstallKeysLabel" text.
      return MessageFormat.format(_labels.getString(msgKey), _labels.getString(prop));      
   }
}
