/*
 * A Swing panel that puts a Kerberos file onto one or more print servers, shows what they hold,
 * removes it, and then resets the printers attached to them. The constructor builds the controls
 * and splits the semicolon-separated Target into one device or several. initialize() asks the
 * settingManager for the stored content to enable View and Delete, and seeds _confirmReset from a
 * personal setting it observes. A successful Apply or Delete posts resetDevices(), which locks the
 * controls and starts one reset per printer. The methodSucceeded/methodFailed callbacks count down
 * _outstandingCalls and, when it reaches zero, restore controls according to _mode.
 */
package com.dranotia.clientui.device.printserver.mfp.security;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import util.Base64;

/**
 * Acts as an EventListener so event() receives changes to the observed personal setting, and as a
 * MethodListener so the asynchronous printer resets report back to methodSucceeded and
 * methodFailed.
 */
public class KerberosSetup extends MVPanel implements EventListener, MethodListener {
   /**
    * Starts true and is overwritten by event() with the observed ConfirmDeviceReset value; a
    * failed read in initialize leaves it true.
    */
   boolean _confirmReset;
   /**
    * Reset calls not yet answered. resetDevices sets it to the printer count, and each callback
    * lowers it by one. The pass that reaches zero restores the controls.
    */
   int _outstandingCalls = 0;
   /**
    * Object name returned by the GetPersistentData rule, used both to register the observer and to
    * remove it in shutDown.
    */
   String _persistentData;
   /**
    * Printer id mapped to the display name from its getName call, used to fill the ResetingX,
    * FinishedResetingX and ErrorResetingX messages.
    */
   Hashtable _names;
   /**
    * Printer ids keyed to themselves, so a printer reported by two servers gets only one reset
    * call.
    */
   Hashtable _printers;
   /**
    * "apply" or "delete" after the last operation that reported success; it decides which controls
    * come back once all resets have answered. Empty means neither.
    */
   String _mode;
   JPanel _setupPanel;
   JPanel _buttonPanel;
   private LocalConduit _localConduit;
   MVPButton _applyButton;
   MVPButton _viewButton;
   MVPButton _deleteButton;
   MVPButton _browseButton;
   private JTextField _import;
   /**
    * Device ids joined by ';' from the "Target" parameter, e.g. "A;B" for two devices or "A" for
    * one.
    */
   String _target;
   boolean _singleDevice;
   String _title;

   /**
    * The "Target" entry must be a String; without it _target is null and the indexOf check at the
    * end of the constructor throws a NullPointerException.
    */
   public KerberosSetup(OutputConduit conduit, Hashtable params) {
      super(conduit);
      this._confirmReset = true;
      this._names = new Hashtable(20);
      this._printers = new Hashtable(20);
      this._mode = "";
      this._setupPanel = null;
      this._buttonPanel = null;
      this._localConduit = LocalConduit.getInstance();
      this._import = new JTextField(17);
      this._singleDevice = false;
      this._target = (String)params.get("Target");
      this.setLayout(new GridBagLayout());
      this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.setBackground(Color.white);
      // Shared constraints for the outer grid: setup panel in row 0, buttons in row 1, reset note
      // in row 2.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = 1;
      constraints.weightx = 1.0D;
      constraints.weighty = 0.0D;
      constraints.insets = new Insets(3, 3, 3, 3);
      this._setupPanel = new JPanel(new BorderLayout());
      JPanel importPanel = new JPanel(new GridBagLayout());
      importPanel.setBackground(Color.white);
      GridBagConstraints importConstraints = new GridBagConstraints();
      importConstraints.anchor = GridBagConstraints.NORTHWEST;
      importConstraints.gridx = 0;
      importConstraints.gridy = 0;
      importConstraints.gridwidth = 1;
      importConstraints.weightx = 1.0D;
      importConstraints.weighty = 0.0D;
      importConstraints.insets = new Insets(3, 3, 3, 3);
      // A non-editable JTextArea in bold blue serves as the section title.
      JTextArea titleArea = new JTextArea();
      titleArea.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 12));
      titleArea.setText(_labels.getString("Macon.6.0.ImportKerberos"));
      titleArea.setForeground(Color.BLUE);
      titleArea.setLineWrap(false);
      titleArea.setWrapStyleWord(false);
      titleArea.setEditable(false);
      importPanel.add(titleArea, importConstraints);
      importConstraints.weightx = 1.0D;
      importConstraints.gridx = 0;
      // Row 2 leaves row 1 of the import grid empty, so a gap separates the title from the path
      // field.
      importConstraints.gridy = 2;
      importPanel.add(new MVPLabel("Macon.6.0.ImportKerberos", this._import), importConstraints);
      ++importConstraints.gridx;
      importConstraints.weightx = 1.0D;
      importPanel.add(this._import, importConstraints);
      // Every insert, removal or attribute change in the path field re-runs setEnabled(), so Apply
      // follows the typed path as it changes.
      this._import.getDocument().addDocumentListener(new DocumentListener() {
         public void changedUpdate(DocumentEvent event) {
            KerberosSetup.this.setEnabled();
         }

         public void insertUpdate(DocumentEvent event) {
            this.changedUpdate(event);
         }

         public void removeUpdate(DocumentEvent event) {
            this.changedUpdate(event);
         }
      });
      // Browse fills the path field from a file chooser.
      this._browseButton = new MVPButton("Browse...");
      this._browseButton.setEnabled(true);
      ++importConstraints.gridx;
      importConstraints.weightx = 1.0D;
      importPanel.add(this._browseButton, importConstraints);
      this._browseButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            KerberosSetup.this.browseAction();
         }
      });
      // The buttons sit at the right edge.
      this._buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
      this._buttonPanel.setBackground(Color.white);
      this._viewButton = new MVPButton("Macon.6.0.View");
      this._viewButton.setEnabled(true);
      this._viewButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            KerberosSetup.this.onView();
         }
      });
      this._buttonPanel.add(this._viewButton);
      this._deleteButton = new MVPButton("Macon.6.0.Delete");
      this._deleteButton.setEnabled(true);
      this._deleteButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            KerberosSetup.this.onDelete();
         }
      });
      this._buttonPanel.add(this._deleteButton);
      this._applyButton = new MVPButton("Apply");
      if (this._import.getText() != null) {
         this._applyButton.setEnabled(true);
      }

      this._applyButton.setEnabled(false);
      this._applyButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            KerberosSetup.this.onApply();
         }
      });
      this._buttonPanel.add(this._applyButton);
      // The import row is pinned to the west side of the setup panel.
      this._setupPanel.add(importPanel, "West");
      JPanel notePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      notePanel.setBackground(Color.white);
      // The note is prefixed with "** " and rendered in a bold copy of the label's own font.
      JLabel noteLabel = new JLabel("** " + _labels.getString("DevicesWillBeReset"));
      noteLabel.setFont(FontFactory.getInstance().deriveFont(noteLabel.getFont(), Font.BOLD));
      notePanel.add(noteLabel);
      this.add(this._setupPanel, constraints);
      constraints.anchor = GridBagConstraints.SOUTH;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      ++constraints.gridy;
      constraints.weightx = 1.0D;
      constraints.weighty = 0.0D;
      constraints.gridwidth = 1;
      constraints.gridx = 0;
      this.add(this._buttonPanel, constraints);
      // The reset note goes below the buttons, at the left.
      constraints.anchor = GridBagConstraints.WEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      ++constraints.gridy;
      constraints.weightx = 1.0D;
      constraints.weighty = 0.0D;
      constraints.gridwidth = 1;
      constraints.gridx = 0;
      this.add(notePanel, constraints);
      // Any ';' marks several devices. "A" sets _singleDevice, while "A;B" and even "A;" do not;
      // for "A;" the tokenizer later yields just "A".
      if (this._target.indexOf(";") == -1) {
         this._singleDevice = true;
      } else {
         this._singleDevice = false;
      }

   }

   /**
    * Reads the current Kerberos content from every target device to decide whether View and Delete
    * make sense, then loads and observes the ConfirmDeviceReset personal setting.
    */
   public void initialize() {
      String allContent = "";
      String content = "";
      Element result = new MapElem();
      MapElem deviceSpec = new MapElem();
      ListElem settingNames = new ListElem();
      ListElem deviceIds = new ListElem();
      if (this._singleDevice) {
         deviceIds.add(new StringElem(this._target));
         deviceSpec.addChild("typeData", deviceIds);
         deviceSpec.addChild("typeName", new StringElem("deviceIdList"));
         deviceSpec.addChild("settingType", new StringElem("PrintServer"));
         settingNames.add(new StringElem("mfp.destinations.Kerberos"));

         try {
            // The request is a list of the device spec and the setting names. If it throws, result
            // stays an empty MapElem, so the hasChild test fails and content stays "".
            result = this._conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(deviceSpec).add(settingNames));
         } catch (MethodException e) {
            e.printStackTrace();
         }

         if (result instanceof MapElem && result.hasChild("mfp.destinations.Kerberos")) {
            MapElem setting = (MapElem)result.getChild("mfp.destinations.Kerberos");
            if (setting.hasChild("current")) {
               // Only the "content" of the first entry in the "current" list is read.
               content = ((StringElem)((ListElem)setting.getChild("current")).getChild(0).getChild("content")).stringValue();
            }
         }

         allContent = content;
      } else {
         // Devices are queried one at a time and their contents appended. Only the emptiness of
         // the total matters: "" from one device plus "abc" from another still enables View and
         // Delete.
         StringTokenizer tokenizer = new StringTokenizer(this._target, ";");

         while(tokenizer.hasMoreTokens()) {
            String deviceId = (String)tokenizer.nextElement();
            deviceIds = new ListElem();
            settingNames = new ListElem();
            content = "";
            result = new MapElem();
            deviceIds.add(new StringElem(deviceId));
            deviceSpec.addChild("typeData", deviceIds);
            deviceSpec.addChild("typeName", new StringElem("deviceIdList"));
            deviceSpec.addChild("settingType", new StringElem("PrintServer"));
            settingNames.add(new StringElem("mfp.destinations.Kerberos"));

            try {
               result = this._conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(deviceSpec).add(settingNames));
            } catch (MethodException e) {
               e.printStackTrace();
            }

            if (result instanceof MapElem && result.hasChild("mfp.destinations.Kerberos")) {
               MapElem setting = (MapElem)result.getChild("mfp.destinations.Kerberos");
               if (setting.hasChild("current")) {
                  content = ((StringElem)((ListElem)setting.getChild("current")).getChild(0).getChild("content")).stringValue();
               }
            }

            allContent = allContent + content;
         }
      }

      // An empty total disables both buttons and posts a status message saying that nothing was
      // found.
      if (!allContent.equals("")) {
         this._viewButton.setEnabled(true);
         this._deleteButton.setEnabled(true);
      } else {
         this._viewButton.setEnabled(false);
         this._deleteButton.setEnabled(false);
         this.eventOccurred(this, new String(_labels.getString("Macon.6.0.NoCertificatesFound")), MVEventListener.EVENT_STATUSMESSAGE);
      }

      try {
         // The observer is registered before the current value is read. The direct event() call
         // seeds _confirmReset, and later changes arrive through the observer. Both failures are
         // swallowed.
         this._persistentData = this._conduit.callRule("GetPersistentData", (new ListElem()).add("user")).stringValue();
         this._conduit.addObserver(this._persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this);

         try {
            this.event(this._persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this._conduit.callMethod(this._persistentData, "getData", (new ListElem()).add("MarkVision").add("PersonalSettings.ConfirmDeviceReset")));
         } catch (MethodException e) {
         }
      } catch (OutputConduitException e) {
      }

   }

   /**
    * Apply is enabled only when the trimmed path is non-empty and names something that exists on
    * disk; e.g. "  " or a missing path disables it.
    */
   public void setEnabled() {
      if (this._import.getText().trim().length() <= 0 || !new File(this._import.getText().trim()).exists()) {
         this._applyButton.setEnabled(false);
      } else {
         this._applyButton.setEnabled(true);
      }

   }

   /**
    * Reads the whole chosen file, Base64-encodes it and sends one "add" of
    * mfp.destinations.Kerberos to all target devices in a single SetSetting call. An empty file
    * is reported and nothing is sent.
    */
   public void onApply() {
      // The path is read as typed; setEnabled checks a trimmed copy.
      String path = this._import.getText();

      try {
         FileInputStream stream = new FileInputStream(path);
         new File(path);
         int bufferSize = 2048;
         byte[] buffer = new byte[bufferSize];
         int total = 0;
         byte[] unused = new byte[bufferSize];
         byte[] fileBytes = new byte[bufferSize];
         byte[] previous = new byte[bufferSize];
         int chunks = 0;
         Base64 base64 = new Base64();

         // Accumulate the whole file, growing the array with every chunk read
         int read;
         while((read = stream.read(buffer)) != -1) {
            byte[] chunk = new byte[read];
            System.arraycopy(buffer, 0, chunk, 0, read);
            total += read;
            // Example: a 5000-byte file read as 2048, 2048 and 904 bytes. The first chunk becomes
            // fileBytes. The second grows it to 4096 with the chunk at offset 2048. The third
            // grows it to 5000 with the chunk at offset 4096.
            if (chunks == 0) {
               chunks++;
               fileBytes = new byte[read];
               System.arraycopy(chunk, 0, fileBytes, 0, read);
            } else {
               previous = new byte[fileBytes.length];
               System.arraycopy(fileBytes, 0, previous, 0, fileBytes.length);
               fileBytes = new byte[total];
               System.arraycopy(previous, 0, fileBytes, 0, previous.length);
               // total already includes this chunk, so total - read is where the chunk starts.
               System.arraycopy(chunk, 0, fileBytes, total - read, read);
            }
         }
         stream.close();
         // With no bytes read, fileBytes is still the initial zero-filled 2048-byte buffer, so the
         // check has to come before encoding.
         if (total == 0) {
            this.eventOccurred(this, new String(_labels.getString("BlankKerberosFileNotImported")), MVEventListener.EVENT_ERRORMESSAGE);
            return;
         }

         // The encoded text is stored under "content", the same key that initialize and viewMethod
         // read back.
         String encoded = base64.encode(fileBytes);
         MapElem deviceSpec = new MapElem();
         ListElem deviceIds = new ListElem();
         // The device list is built as in onDelete: one id, or each ';'-separated token in order.
         if (this._singleDevice) {
            deviceIds.add(new StringElem(this._target));
         } else {
            StringTokenizer tokenizer = new StringTokenizer(this._target, ";");

            while(tokenizer.hasMoreTokens()) {
               String deviceId = (String)tokenizer.nextElement();
               deviceIds.add(new StringElem(deviceId));
            }
         }

         deviceSpec.addChild("typeData", deviceIds);
         deviceSpec.addChild("typeName", new StringElem("deviceIdList"));
         deviceSpec.addChild("settingType", new StringElem("PrintServer"));
         ListElem operations = new ListElem();
         MapElem operation = new MapElem();
         operation.addChild("operation", new StringElem("add"));
         MapElem value = new MapElem();
         value.addChild("content", new StringElem(encoded));
         operation.addChild("value", value);
         operation.addChild("setting", new StringElem("mfp.destinations.Kerberos"));
         operations.add(operation);

         try {
            // Two round trips: a fresh id from GetUniqueId, then SetSetting with that id, the
            // device spec, the single add operation and a NullElem. A failure in either call lands
            // in the MethodException handler.
            Element result = this._conduit.callMethod("settingManager", "SetSetting", new ListElem().add(this._conduit.callMethod("settingManager", "GetUniqueId")).add(deviceSpec).add(operations).add(NullElem.getInstance()));
            // Apply stays disabled after any answer, even an error, until the path field is edited
            // again.
            this._applyButton.setEnabled(false);
            // Each child of the result carries a "state", and one message is posted per child.
            Enumeration childNames = result.getChildNames();
            boolean succeeded = false;

            while(childNames.hasMoreElements()) {
               // ERROR and WARNING post their messages; every other state, not only SUCCESS,
               // counts as success and sets _mode to "apply".
               String state = result.getChild((String)childNames.nextElement()).getChild("state").stringValue();
               if (state.equals("ERROR")) {
                  this.eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToImport")), MVEventListener.EVENT_ERRORMESSAGE);
               } else if (state.equals("WARNING")) {
                  this.eventOccurred(this, new String(_labels.getString("Macon.6.0.WarningInImporting")), MVEventListener.EVENT_WARNINGMESSAGE);
               } else {
                  this.eventOccurred(this, new String(_labels.getString("Macon.6.0.SuccessfullyImported")), MVEventListener.EVENT_STATUSMESSAGE);
                  this._mode = "apply";
                  succeeded = true;
               }
            }

            // One reset pass is posted when any device reports success.
            if (succeeded) {
               this.postResetDevices();
            }
         } catch (MethodException e) {
            e.printStackTrace();
            this.eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToImport")), MVEventListener.EVENT_ERRORMESSAGE);
         }
      } catch (IOException e) {
         e.printStackTrace();
         this.eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToImport")), MVEventListener.EVENT_ERRORMESSAGE);
      }

   }

   /**
    * Lets the user pick a non-empty file and puts its absolute path into the import field.
    */
   public void browseAction() {
      // The chooser opens at the typed path, or at its default directory when the field is empty.
      JFileChooser chooser = new JFileChooser(!this._import.getText().equals("") ? this._import.getText() : null);
      chooser.setDialogTitle(_labels.getString("Macon.6.0.ImportKerberos"));
      chooser.setApproveButtonText(_labels.getString("Import"));
      // Directories cannot be chosen.
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      int choice = chooser.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), _labels.getString("Import"));
      // Cancel leaves the path unchanged.
      if (choice == JFileChooser.APPROVE_OPTION) {
         // A zero-length file is rejected with a message dialog and the field is left as it was.
         if (chooser.getSelectedFile().length() > 0L) {
            this._import.setText(chooser.getSelectedFile().getAbsolutePath());
            // setText also fires the document listener; Apply is then enabled directly, without
            // the existence check.
            this._applyButton.setEnabled(true);
         } else {
            JOptionPane.showMessageDialog(this, _labels.getString("BlankKerberosFileNotImported"));
         }
      }

   }

   /**
    * Gathers each device's text from viewMethod and shows it in a modal ViewDialog.
    */
   public void onView() {
      String text = "";
      String deviceText = "";
      if (this._singleDevice) {
         text = this.viewMethod(this._target);
      } else {
         StringTokenizer tokenizer = new StringTokenizer(this._target, ";");

         while(tokenizer.hasMoreTokens()) {
            String deviceId = (String)tokenizer.nextElement();
            deviceText = this.viewMethod(deviceId);
            // Texts are joined with no separator, so "X" and "Y" display as "XY".
            text = text + deviceText;
         }
      }

      // The dialog's owner is the top-level JFrame when there is one, otherwise null.
      ViewDialog dialog = new ViewDialog(this.getTopLevelAncestor() instanceof JFrame ? (JFrame)this.getTopLevelAncestor() : null, _labels.getString("Macon.6.0.View"), text);
      dialog.show();
   }

   /**
    * Fetches one device's stored Kerberos entry and returns its exceptionText when that is
    * non-empty, else its content. For example, content "abc" with exceptionText "" gives "abc". A
    * failed call gives "".
    */
   public String viewMethod(String deviceId) {
      String content = "";
      String exceptionText = "";
      MapElem deviceSpec = new MapElem();
      ListElem deviceIds = new ListElem();
      ListElem settingNames = new ListElem();
      deviceIds.add(new StringElem(deviceId));
      deviceSpec.addChild("typeData", deviceIds);
      deviceSpec.addChild("typeName", new StringElem("deviceIdList"));
      deviceSpec.addChild("settingType", new StringElem("PrintServer"));
      settingNames.add(new StringElem("mfp.destinations.Kerberos"));

      try {
         Element result = this._conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(deviceSpec).add(settingNames));
         if (result instanceof MapElem && result.hasChild("mfp.destinations.Kerberos")) {
            MapElem setting = (MapElem)result.getChild("mfp.destinations.Kerberos");
            if (setting.hasChild("current")) {
               ListElem current = (ListElem)setting.getChild("current");
               content = ((StringElem)current.getChild(0).getChild("content")).stringValue();
               String state = ((StringElem)current.getChild(0).getChild("state")).stringValue();
               // A state other than SUCCESS posts a message: ERROR as an error, anything else as a
               // "no certificates" warning. The text is still returned.
               if (!state.equals("SUCCESS")) {
                  if (state.equals("ERROR")) {
                     this.eventOccurred(this, new String(_labels.getString("Macon.6.0.ErrorInViewing")), MVEventListener.EVENT_ERRORMESSAGE);
                  } else {
                     this.eventOccurred(this, new String(_labels.getString("Macon.6.0.NoCertificatesFound")), MVEventListener.EVENT_WARNINGMESSAGE);
                  }
               }

               // Read after the state check, so the messages are posted even when exceptionText
               // replaces the content.
               exceptionText = ((StringElem)current.getChild(0).getChild("exceptionText")).stringValue();
            }
         }
      } catch (MethodException e) {
         e.printStackTrace();
      }

      return !exceptionText.equals("") ? exceptionText : content;
   }

   /**
    * Posts one reset pass, which runs through the conduit, not inside the calling handler.
    */
   private void postResetDevices() {
      this._conduit.post(new Runnable() {
         public void run() {
            KerberosSetup.this.resetDevices();
         }
      });
   }

   /**
    * The setting is removed from all target devices only after the user answers Yes. One reset
    * pass is posted when any device succeeds.
    */
   public void onDelete() {
      // Only YES_OPTION proceeds; No or closing the dialog does nothing.
      if (JOptionPane.showConfirmDialog(this, _labels.getString("Macon.6.0.DeleteConfirmation"), _labels.getString("Macon.6.0.Delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
         MapElem deviceSpec = new MapElem();
         ListElem deviceIds = new ListElem();
         if (this._singleDevice) {
            deviceIds.add(new StringElem(this._target));
         } else {
            StringTokenizer tokenizer = new StringTokenizer(this._target, ";");

            while(tokenizer.hasMoreTokens()) {
               String deviceId = (String)tokenizer.nextElement();
               deviceIds.add(new StringElem(deviceId));
            }
         }

         deviceSpec.addChild("typeData", deviceIds);
         deviceSpec.addChild("typeName", new StringElem("deviceIdList"));
         deviceSpec.addChild("settingType", new StringElem("PrintServer"));
         ListElem operations = new ListElem();
         MapElem operation = new MapElem();
         operation.addChild("operation", new StringElem("remove"));
         // A remove operation carries an empty value map.
         operation.addChild("value", new MapElem());
         operation.addChild("setting", new StringElem("mfp.destinations.Kerberos"));
         operations.add(operation);

         try {
            Element result = this._conduit.callMethod("settingManager", "SetSetting", (new ListElem()).add(this._conduit.callMethod("settingManager", "GetUniqueId")).add(deviceSpec).add(operations).add(NullElem.getInstance()));
            // Unlike onApply, only SUCCESS counts here. An unknown state is treated as a warning
            // rather than a success.
            Enumeration children = result.getChildren();
            boolean succeeded = false;

            while(children.hasMoreElements()) {
               Element child = (Element)children.nextElement();
               String state = child.getChild("state").stringValue();
               if (state.equals("SUCCESS")) {
                  this.eventOccurred(this, new String(_labels.getString("Macon.6.0.DeletedSuccessfully")), MVEventListener.EVENT_STATUSMESSAGE);
                  this._mode = "delete";
                  succeeded = true;
               } else if (state.equals("ERROR")) {
                  this.eventOccurred(this, new String(_labels.getString("Macon.6.0.FailedToDelete")), MVEventListener.EVENT_ERRORMESSAGE);
               } else {
                  this.eventOccurred(this, new String(_labels.getString("Macon.6.0.WarningInDeleting")), MVEventListener.EVENT_WARNINGMESSAGE);
               }
            }

            if (succeeded) {
               this.postResetDevices();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Every observed value is read as a boolean, whatever the object name or key.
    */
   public void event(String objName, String key, Element value) {
      this._confirmReset = value.booleanValue();
   }

   /**
    * Unregisters the ConfirmDeviceReset observer that initialize registered.
    */
   public void shutDown() {
      try {
         // A NullPointerException from the removal is ignored, so shutDown does not throw it.
         this._conduit.removeObserver(this._persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this, new RemoveObserverAdapter());
      } catch (NullPointerException e) {
      }

   }

   /**
    * Counts a reset call as answered. The call that brings the counter to zero restores the
    * controls for _mode on the event thread, then revalidates, repaints and refreshes.
    */
   public void methodFailed(MethodException exception) {
      --this._outstandingCalls;
      // Testing for exactly zero means the restore runs once per reset pass, on the transition.
      if (this._outstandingCalls == 0) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               if (KerberosSetup.this._mode.equalsIgnoreCase("delete")) {
                  KerberosSetup.this.setGUIState("delete");
               } else if (KerberosSetup.this._mode.equalsIgnoreCase("apply")) {
                  KerberosSetup.this.setGUIState("apply");
               }

               KerberosSetup.this.revalidate();
               KerberosSetup.this.repaint();
               KerberosSetup.this.refresh();
            }
         });
      }

      // The failing printer's display name comes from _names, keyed by the exception's object
      // name.
      this.eventOccurred(this, MessageFormat.format(_labels.getString("ErrorResetingX"), this._names.get(exception.getObjName())), MVEventListener.EVENT_ERRORMESSAGE);
   }

   /**
    * A reset that answers true counts as finished. Any other answer goes through methodFailed, so
    * each call lowers the counter exactly once.
    */
   public void methodSucceeded(String objName, String methodName, ListElem args, Element result) {
      if (result.booleanValue()) {
         --this._outstandingCalls;
         if (this._outstandingCalls == 0) {
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  if (KerberosSetup.this._mode.equalsIgnoreCase("delete")) {
                     KerberosSetup.this.setGUIState("delete");
                  } else if (KerberosSetup.this._mode.equalsIgnoreCase("apply")) {
                     KerberosSetup.this.setGUIState("apply");
                  }

                  KerberosSetup.this.revalidate();
                  KerberosSetup.this.repaint();
                  KerberosSetup.this.refresh();
               }
            });
         }

         this.eventOccurred(this, MessageFormat.format(_labels.getString("FinishedResetingX"), this._names.get(objName)), MVEventListener.EVENT_STATUSMESSAGE);
      } else {
         // The MethodException has a null cause; it exists only to carry objName to the error
         // message lookup.
         this.methodFailed(new MethodException(objName, methodName, args, (Exception)null));
      }

   }

   /**
    * For each server in the target, fetches "<id>.connectedDevices" and records each child's
    * "name" plus its getName result. For example, "S1;S2" fetches "S1.connectedDevices" and
    * "S2.connectedDevices". An error stops the collection, but the reset pass goes on with the
    * printers already found.
    */
   protected void resetDevices() {
      try {
         StringTokenizer tokenizer = new StringTokenizer(this._target, ";");

         while(tokenizer.hasMoreTokens()) {
            String serverId = tokenizer.nextToken();
            Vector keys = new Vector(1);
            keys.addElement(serverId + ".connectedDevices");
            Hashtable data = this._conduit.getData(keys);
            Element devices = (Element)data.get(serverId + ".connectedDevices");
            ElementIterator iterator = devices.iterator();

            while(iterator.hasNext()) {
               String printer = iterator.next().getChild("name").stringValue();
               this._printers.put(printer, printer);
               this._names.put(printer, this._conduit.callMethod(printer, "getName").stringValue());
            }
         }
      } catch (MethodException e) {
      } catch (GetDataException e) {
         System.out.println("Error:" + e);
      }

      // The controls are locked through invokeLater so that the Swing changes happen on the event
      // thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            KerberosSetup.this.setGUIState("reset");
            KerberosSetup.this.revalidate();
            KerberosSetup.this.repaint();
         }
      });
      // The counter is set to the full count before any reset is issued, so each callback counts
      // down from the total.
      this._outstandingCalls = this._printers.size();
      Enumeration printers = this._printers.elements();

      while(printers.hasMoreElements()) {
         String printer = (String)printers.nextElement();
         this.eventOccurred(this, MessageFormat.format(_labels.getString("ResetingX"), this._names.get(printer)), MVEventListener.EVENT_STATUSMESSAGE);
         // The answer comes back through this object's methodSucceeded or methodFailed.
         this._conduit.callMethod(printer, "reset", this);
      }

   }

   /**
    * "reset" disables every input. "apply" re-enables all but Apply, which waits for a path edit.
    * "delete" re-enables only the path field and Browse. Other strings change nothing.
    */
   private void setGUIState(String state) {
      if (state.equals("delete")) {
         this._browseButton.setEnabled(true);
         this._import.setEnabled(true);
      } else if (state.equals("apply")) {
         this._deleteButton.setEnabled(true);
         this._viewButton.setEnabled(true);
         this._browseButton.setEnabled(true);
         this._import.setEnabled(true);
      } else if (state.equals("reset")) {
         this._applyButton.setEnabled(false);
         this._deleteButton.setEnabled(false);
         this._viewButton.setEnabled(false);
         this._browseButton.setEnabled(false);
         this._import.setEnabled(false);
      }

   }

   /**
    * A modal, resizable, read-only text viewer sized and centred over the panel's window.
    */
   class ViewDialog extends MVPDialog {
      JTextArea _name = new JTextArea(20, 80);
      MVPButton _cancelButton;

      public ViewDialog(JFrame frame, String title, String text) {
         super(frame, title, true);
         this.getContentPane().setLayout(new BorderLayout());
         ((JComponent)this.getContentPane()).setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50));
         this._name.append(text);
         // Both scroll bars are always shown, so long lines scroll instead of wrapping.
         JScrollPane scrollPane = new JScrollPane(this._name, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
         this._name.setEditable(false);
         this.getContentPane().add(scrollPane, "Center");
         JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
         // Cancel, like closing the window, only disposes the dialog.
         this._cancelButton = new MVPButton("Cancel", MVPButton.DEFAULT_BUTTON);
         this._cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               ViewDialog.this.dispose();
            }
         });
         buttonPanel.add(this._cancelButton, 0);
         this.getContentPane().add(buttonPanel, "South");
         this.setModal(true);
         this.setResizable(true);
         this.pack();
         this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      }

      protected void onDialogClose() {
         this.dispose();
      }

      /**
       * Clamps the packed size to 90% of screen width and 97% of its height. On a 1920x1080 screen
       * the limit is 1728x1047, so a 2000x600 dialog becomes 1728x600.
       */
      public void pack() {
         super.pack();
         Dimension size = this.getSize();
         Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
         screenSize.width = (int)((double)screenSize.width * 0.9D);
         screenSize.height = (int)((double)screenSize.height * 0.97D);
         if (size.width > screenSize.width || size.height > screenSize.height) {
            this.setSize(size.width > screenSize.width ? screenSize.width : size.width, size.height > screenSize.height ? screenSize.height : size.height);
         }

         // Centres the dialog over the panel's top-level window. getLocationOnScreen needs that
         // window to be showing, and pack runs from the constructor.
         Window owner = (Window)KerberosSetup.this.getTopLevelAncestor();
         Dimension ownerSize = owner.getSize();
         size = this.getSize();
         Point ownerLocation = owner.getLocationOnScreen();
         int x = ownerLocation.x + (ownerSize.width - size.width) / 2;
         int y = ownerLocation.y + (ownerSize.height - size.height) / 2;
         // Coordinates at or below zero become 1. For example, an owner at x 100 and 800 wide with
         // a 1728-wide dialog gives 100 + (800 - 1728) / 2 = -364, which becomes 1.
         this.setLocation(x > 0 ? x : 1, y > 0 ? y : 1);
      }
   }
}
