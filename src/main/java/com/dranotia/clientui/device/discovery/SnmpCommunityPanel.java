/*
 * A white panel with a title and help button over two text fields for the SNMP read and write
 * community names, both starting as "public". Labels and fields are disabled until
 * setEnabled(true). One DocumentListener can watch both fields, and toString joins the two names
 * with ";".
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.PlainDocument;

public class SnmpCommunityPanel extends JPanel
{
   MVPLabel                        _title;
   MVPLabel                        _readLabel;
   MVPLabel                        _writeLabel;

   /**
    * Both fields start with "public" and are 12 columns wide.
    */
   JTextField                      _readCommunityName = new JTextField("public", 12);
   JTextField                      _writeCommunityName = new JTextField("public", 12);

   public SnmpCommunityPanel()
   {
      setLayout(new GridBagLayout());

      setBackground(Color.white);

      GridBagConstraints      gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(0, 0, 0, 0);

      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weighty = 0;
      // The title row spans both columns; the later rows split into a label column and a field
      // column.
      gbc.gridwidth = 2;

      _title = new MVPLabel("SNMPCommunityNames");
      // Every label and field starts disabled; setEnabled switches them together.
      _title.setEnabled(false);

      MVPHelpButton helpButton = new MVPHelpButton(_title, "CommunityName");
      helpButton.setBackground(Color.white);

      JPanel          panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

      panel.setBackground(Color.white);
      panel.add(_title);
      panel.add(helpButton);

      add(panel, gbc);

      gbc.gridy = 1;
      gbc.gridwidth = 1;
      gbc.weightx = 1;
      gbc.insets = new Insets(0, 20, 5, 0);

      _readLabel = new MVPLabel("Read", _readCommunityName);
      _readLabel.setEnabled(false);
      add(_readLabel, gbc);

      gbc.gridx = 1;
      gbc.weightx = 0;
      gbc.insets = new Insets(0, 5, 5, 0);

      _readCommunityName.setEnabled(false);
      add(_readCommunityName, gbc);

      gbc.gridy = 2;
      gbc.gridx = 0;
      gbc.gridwidth = 1;
      gbc.weightx = 1;
      // The last row takes all extra vertical space, keeping the rows packed at the top.
      gbc.weighty = 1;
      gbc.insets = new Insets(0, 20, 5, 0);

      _writeLabel = new MVPLabel("Write", _writeCommunityName);
      _writeLabel.setEnabled(false);
      add(_writeLabel, gbc);

      gbc.gridx = 1;
      gbc.weightx = 0;
      gbc.insets = new Insets(0, 5, 5, 0);

      _writeCommunityName.setEnabled(false);
      add(_writeCommunityName, gbc);
   }

   /**
    * The same listener is added to both documents, so it sees edits in either field;
    * removeDocumentListener must be given that same instance to detach it.
    */
   public void setDocumentListener(DocumentListener dl)
   {
      ((PlainDocument) _readCommunityName.getDocument()).addDocumentListener(dl);
      ((PlainDocument) _writeCommunityName.getDocument()).addDocumentListener(dl);
   }

   public void removeDocumentListener(DocumentListener dl)
   {
      ((PlainDocument) _readCommunityName.getDocument()).removeDocumentListener(dl);
      ((PlainDocument) _writeCommunityName.getDocument()).removeDocumentListener(dl);
   }

   public String getReadCommunityName()
   {
      return (_readCommunityName.getText());
   }

   public void setWriteCommunityName(String str)
   {
      _writeCommunityName.setText(str);
   }

   public void setReadCommunityName(String str)
   {
      _readCommunityName.setText(str);
   }

   public String getWriteCommunityName()
   {
      return (_writeCommunityName.getText());
   }

   /**
    * Any NullPointerException from the child updates is caught and ignored, leaving the panel's
    * own state already set by super.setEnabled.
    */
   public void setEnabled(boolean enable)
   {
      super.setEnabled(enable);

      try
      {
         _title.setEnabled(enable);
         _readLabel.setEnabled(enable);
         _readCommunityName.setEnabled(enable);
         _writeLabel.setEnabled(enable);
         _writeCommunityName.setEnabled(enable);
      }
      catch(NullPointerException npe)
      {
      }
   }

   /**
    * For example, read "public" and write "private" give "public;private".
    */
   public String toString()
   {
      return (_readCommunityName.getText() + ";" + _writeCommunityName.getText());
   }
}
