/*
 * Lets the user browse for a certificate file and give it an alias, then imports the file's bytes
 * on the server under that alias. Field edits and the Browse button all lead to eventOccurred.
 * That method reports the panel complete or incomplete to the superclass, depending on whether a
 * file was browsed and both fields hold non-blank text. synchronize asks the accounts object for
 * its admin object, reads the file through getBytes and calls importCertificate. It then shows a
 * restart notice or an error dialog and tells the listener the outcome.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.ListElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddCertificatesPanel extends MVPanel implements DocumentListener
{
	private static final long serialVersionUID = 933893537425183725L;
/**
 * Constructor map; only its "accountsObject" entry is read, giving the object id on which
 * synchronize calls getAdmin.
 */
private Hashtable _hash;
   
   private JTextField _chooseCertificates = new JTextField( 25 );
   private JTextField _aliasName = new JTextField( 25 );
   
   private String _accountsObject;
   /**
    * Set only by the Browse dialog; typing into the certificate field changes the text but not
    * this file, so completeness still needs a browsed file.
    */
   private File _selectedFile;

/**
    * Constructor
    * 
    * @param conduit The conduit for interacting with the businesslogic.
    * 
    */
   public AddCertificatesPanel( OutputConduit conduit, Hashtable hash )
   {
      super( conduit );
      
      _hash = hash;
      _accountsObject = (String) _hash.get( "accountsObject" );
      
      // Create the bounding box for all the widgets on this panel
      setBorder( BorderFactory.createEmptyBorder( 5, 5, 10, 5 ) );
      setLayout( new GridBagLayout() );
      setBackground( Color.white );
      
      // Create the constraints
      GridBagConstraints c = new GridBagConstraints();
      
      c.anchor = GridBagConstraints.NORTHWEST;
      c.gridx = 0;
      c.gridy = 0;
      c.insets = new Insets( 5, 5, 5, 5 );
      c.gridwidth = 1;
      c.weightx = 1.0f;

      //Label for the certificate file field
      add( new MVPLabel( "ChooseCertificates" ), c );
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      // Both text fields share this panel as document listener, so every edit re-runs the
      // completeness check through insertUpdate or removeUpdate.
      _chooseCertificates.getDocument().addDocumentListener( this );
      add( _chooseCertificates, c );
      c.gridx++;
      
      //Browse button for the certificate file
      MVPButton findButton = new MVPButton( "Browse" );
      add(findButton, c );
      
      findButton.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle( VisualProxy._labels.getString( "ChooseACertificateFile" ) );
            // Cancelling the dialog leaves the previous file and field text untouched.
            if( fc.showOpenDialog( AddCertificatesPanel.this ) != JFileChooser.APPROVE_OPTION )
               return;
            _selectedFile = fc.getSelectedFile();
            // Only the file name is shown in the field while the full path stays in _selectedFile;
            // setText here also notifies this panel's document listener.
            if( _selectedFile != null )
               _chooseCertificates.setText( _selectedFile.getName() );
            if( (_selectedFile != null) && (_chooseCertificates.getText().trim().length() > 0 ) &&
                (_aliasName.getText().trim().length() > 0 ) )
            	eventOccurred( this, new String(), MVEventListener.EVENT_OPEN );
         }
      } );
      
      //Label for "alias name"
      c.gridx = 0;
      c.gridy++;
      c.fill = GridBagConstraints.NONE;
      add( new MVPLabel( "AliasName" ), c );
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      _aliasName.getDocument().addDocumentListener( this );
      add( _aliasName, c );
   }
   /**
    * @see javax.swing.event.DocumentListener#changedUpdate(DocumentEvent)
    */
   public void changedUpdate(DocumentEvent e)
   {
   }
   /**
    * Ignores its arguments and recomputes the status from the fields. With a browsed file and
    * non-blank file and alias text it sends EVENT_DIRTY then EVENT_COMPLETE, returning true only
    * if both report true (COMPLETE is skipped once DIRTY returns false); otherwise it sends
    * EVENT_INCOMPLETE. Example: an alias of "  " trims to empty, so the panel is reported
    * incomplete.
    */
   public boolean eventOccurred( Object source, Object eventData,
         int eventCode ) 
   {
	   boolean OK = false;
       
       if((_selectedFile != null) && (_chooseCertificates.getText().trim().length() > 0) &&
    		   (_aliasName.getText().trim().length() > 0))
       {	  
           OK = super.eventOccurred( this, new String(), MVEventListener.EVENT_DIRTY );
           OK = OK && super.eventOccurred( this, new String(), MVEventListener.EVENT_COMPLETE );
       }	
       else
       {
           OK = super.eventOccurred( this, new String(), MVEventListener.EVENT_INCOMPLETE );
       }   
      return OK;
   }
   
   /**
    * Return the panel title.
    * 
    * @return The panel title.
    */
   public String getTitle()
   {
      return _labels.getString( "AddNewCertificates" );
   }

   /**
    * @see javax.swing.event.DocumentListener#insertUpdate(DocumentEvent)
    */
   public void insertUpdate( DocumentEvent e )
   {
	   // After an insert the check runs only when at least one field is non-blank; the check
	   // itself decides completeness.
	   if((_chooseCertificates.getText().trim().length() > 0) ||
	   (_aliasName.getText().trim().length() > 0))	  
       eventOccurred( this, new String(), MVEventListener.EVENT_OPEN );
   }

   /**
    * @see javax.swing.event.DocumentListener#removeUpdate(DocumentEvent)
    */
   public void removeUpdate( DocumentEvent e )
   {
	  // After a removal the check runs only when a field has become blank, the case that can turn
	  // a complete panel incomplete.
	  if((_chooseCertificates.getText().trim().length() == 0) ||
	   (_aliasName.getText().trim().length() == 0))	  
       eventOccurred( this, new String(), MVEventListener.EVENT_OPEN );
   }

   /**
    * Import the selected certificate under the given alias.
    */
   public void synchronize( SynchronizationListener listener )
   {
	   // The admin object id is fetched from the accounts object on every call and is the target
	   // of importCertificate; a MethodException from any conduit call skips both dialogs and only
	   // reports failure.
	   try
	   {
		   // Add New Certificates
		   String adminObject = _conduit.callMethod( _accountsObject, "getAdmin" ).stringValue();
		   // A zero-length file imports nothing, shows no dialog and is reported to the listener
		   // as failed.
		   if( _selectedFile.length() > 0 )
		   {
			   byte[] certBytes = getBytes();
			   // Arguments are the trimmed alias followed by the raw file bytes; a null from
			   // getBytes short-circuits the call and lands in the error branch.
			   if( certBytes != null && _conduit.callMethod( adminObject, "importCertificate", 
					   new ListElem().add( new StringElem( _aliasName.getText().trim() ) ).add( new ObjectElem(certBytes) ) ).booleanValue() )
			   {
					JOptionPane.showMessageDialog( this, 
							_labels.getString("RestartTheServerToSeeTheEffectOfTheChanges"),
							_labels.getString("ReStartTheMarkVisionServer"), JOptionPane.INFORMATION_MESSAGE );

		         listener.synchronizationSucceeded( this );
			   }
			   else
			   {
		         JOptionPane.showMessageDialog( this, 
		               _labels.getString( "ErrorImportingCertificate" ), 
		               _labels.getString( "Error" ), 
		               JOptionPane.ERROR_MESSAGE );
		   		listener.synchronizationFailed( this );
			   }
		   }
		   else
		   {
			   listener.synchronizationFailed( this );
		   }
	   }
	    catch( MethodException e )
	    {
	   	   listener.synchronizationFailed( this );
	    }
   }
   /**
    * Method converts the selected file to an array of bytes.
    */
   byte[] getBytes()
   {
	   byte bytes[] = null;
	   // The array is sized from the file length narrowed to int and filled by a single read call.
	   Long fldLength = new Long(_selectedFile.length());
	   int fileLength = fldLength.intValue();
	   bytes = new byte[fileLength];

	   FileInputStream fis = null;
	   try {
	   fis = new FileInputStream(_selectedFile);
	   fis.read(bytes);
	   } catch (IOException e)
	   {
		   // A read error yields null, which synchronize treats as a failed import.
		   bytes = null;
	   }	
	   finally
	   {
		   try {
			   // Close failures are ignored so that bytes already read are still returned.
			   if (fis != null)
				   fis.close();
		   } 
		   catch (IOException ex) 
		   { 
		   }
	   }
   return bytes;
   }
}
