/*
 * Shows the solution descriptors held by a table proxy from the conduit, the install details of
 * the selected row, and controls to install a descriptor file or remove selected entries. The
 * constructor builds the title and the button row, and initialize() must run afterwards to obtain
 * the table, wire selection events both ways and fill the middle grid rows. A selection arrives
 * through eventOccurred and is kept in _selectedDescriptor. Numeric entries are treated as plugin
 * ids handled by the plugin manager, and other entries as embedded solution names. Installs and
 * removals run as Runnables posted to the conduit, and their outcomes come back through
 * eventOccurred as status or error messages.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class ManageSolutionDescriptors extends MVPanel
{
   private static final long serialVersionUID = -4334985201893677379L;
   /**
    * Same object name that removeDescriptor(int, String) passes to callMethod as a literal.
    */
   public static final String SOLUTION_MANAGER = "pluginManager";
   static final String MVP_SOLUTION_COMPONENT = "mvp_client";
   static final String SERVER_SOLUTION_COMPONENT = "server";
   /**
    * Matches the "state" value that removeDescriptor(int, String) treats as a failed plugin
    * removal.
    */
   static final String SOLUTION_ERROR_STATE = "ERROR";
   /**
    * Same extension that the file chooser filter and installDescriptor(File) test for,
    * case-insensitively.
    */
   static final String LEAP_SOLUTIONS = ".xml";
   VisualProxy _table;
   MVPButton _addButton;
   MVPButton _removeButton;
   /**
    * Holds the String data of the last selection event, empty when nothing is selected; onRemove
    * splits it on ";", so it may name several entries.
    */
   String _selectedDescriptor;
   String _persistentData;
   JPanel detailPanel;
   JPanel tablePanel;
   JTextArea detailArea;
   /**
    * One constraints object is reused for every add call, so fill and weights set for one
    * component stay in effect for the components added after it.
    */
   GridBagConstraints gbc;

   public ManageSolutionDescriptors(OutputConduit conduit) {
      super(conduit);
      // Starting from "" rather than null lets the length checks in eventOccurred run before the
      // first selection event.
      this._selectedDescriptor = "";
      // From here on, every conduit call in this panel goes through this adapter.
      this._conduit = new OutputConduitAdapter(this._conduit);
      this.setLayout(new GridBagLayout());
      this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      MVPLabel titleLabel = new MVPLabel("DescriptorOnServer");
      titleLabel.setFont(FontFactory.getInstance().getFont(titleLabel.getFont().getName(), Font.BOLD, titleLabel.getFont().getSize()));
      JPanel titlePanel = new JPanel(new WrappedFlowLayout(FlowLayout.LEFT, 0, 0));
      titlePanel.setBorder(BorderFactory.createEmptyBorder());
      titlePanel.setOpaque(false);
      titlePanel.add(titleLabel);
      titlePanel.add(Box.createHorizontalStrut(25));
      titleLabel.setFocusable(true);
      this.gbc = new GridBagConstraints();
      this.gbc.gridx = 0;
      this.gbc.gridy = 0;
      this.add(titlePanel, this.gbc);
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      this._addButton = new MVPButton("Add");
      // The add button starts disabled and hidden, and the remove button hidden; nothing in this
      // class shows them again.
      this._addButton.setEnabled(false);
      this._addButton.hide();
      this._addButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            ManageSolutionDescriptors.this.onAdd();
         }
      });
      buttonPanel.add(this._addButton);
      this._removeButton = new MVPButton("Remove");
      this._removeButton.hide();
      this._removeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            ManageSolutionDescriptors.this.onRemove();
         }
      });
      buttonPanel.add(this._removeButton);
      this.gbc.gridx = 0;
      // Row 4 sits below rows 1 to 3, which initialize() fills later with the table, the detail
      // label and the detail area.
      this.gbc.gridy = 4;
      this.add(buttonPanel, this.gbc);
      this.setPreferredSize(new Dimension(470, 350));
   }

   public void initialize() {
      // The proxy is later cast to both SolutionDescriptorTable and JComponent, so whatever the
      // conduit returns for this name must be both.
      this._table = this._conduit.requestVisualProxy("clientui.device.printserver.embedded.SolutionDescriptorTable");
      // Registration runs both ways: the table's selections reach this panel, and this panel's
      // selection events reach the table.
      this._table.registerForEvent(MVEventListener.EVENT_SELECTION, this);
      this.registerForEvent(MVEventListener.EVENT_SELECTION, this._table);
      MVPLabel detailLabel = new MVPLabel("DescriptorDetail");
      detailLabel.setFont(FontFactory.getInstance().getFont(detailLabel.getFont().getName(), Font.BOLD, detailLabel.getFont().getSize()));
      this.detailPanel = new JPanel(new BorderLayout());
      this.gbc.gridx = 0;
      this.gbc.gridy = 2;
      // The label gets fill BOTH but keeps the zero weights left from the constructor, so it takes
      // no extra space.
      this.gbc.fill = GridBagConstraints.BOTH;
      this.add(detailLabel, this.gbc);
      this.detailArea = new JTextArea();
      this.detailArea.setEditable(false);
      this.detailArea.setFocusable(false);
      this.detailArea.setLineWrap(true);
      this.detailArea.setWrapStyleWord(true);
      this.detailPanel.add(new JScrollPane(this.detailArea));
      this.detailPanel.setPreferredSize(new Dimension(450, 90));
      this.gbc.gridx = 0;
      this.gbc.gridy = 3;
      this.gbc.fill = GridBagConstraints.BOTH;
      // The detail area (row 3) and the table (row 1) both carry weight 1.0, so extra space is
      // split between them.
      this.gbc.weightx = 1.0D;
      this.gbc.weighty = 1.0D;
      this.add(this.detailPanel, this.gbc);
      JComponent tableComponent = (JComponent)this._table;
      tableComponent.setPreferredSize(new Dimension(450, 200));
      this.gbc.gridx = 0;
      this.gbc.gridy = 1;
      this.gbc.weightx = 1.0D;
      this.gbc.weighty = 1.0D;
      this.gbc.fill = GridBagConstraints.BOTH;
      this.add(tableComponent, this.gbc);
   }

   public boolean eventOccurred(Object source, Object data, int eventType) {
      // Only events that the superclass accepts are handled here; everything it rejects returns
      // false.
      if (super.eventOccurred(source, data, eventType)) {
         switch(eventType) {
         case MVEventListener.EVENT_SELECTION:
            // Selection data is expected to be a String; any other type fails this cast.
            this._selectedDescriptor = (String)data;
            // The detail update is deferred to the event dispatch thread and reads the field when
            // it runs, so it uses the newest selection at that moment.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  // Remove is enabled only while something is selected; an empty selection leaves
                  // the detail text as it was.
                  ManageSolutionDescriptorDialog.setRemoveButtonEnabled(ManageSolutionDescriptors.this._selectedDescriptor.length() > 0);
                  if (ManageSolutionDescriptors.this._selectedDescriptor.length() > 0) {
                     String installDate = "";
                     String installedBy = "";
                     String description = "";
                     // A pluginId of 0 sends the entry to the name lookup. For example, "12" goes
                     // to getPluginInfo(12), while "abc" (unparseable) and "0" both go to
                     // getPluginInfo(String).
                     int pluginId = 0;

                     // A non-numeric selection names an embedded solution instead of a plugin id
                     try {
                        pluginId = Integer.parseInt(ManageSolutionDescriptors.this._selectedDescriptor);
                     } catch (NumberFormatException e) {
                     }

                     Element pluginInfo;
                     if (pluginId != 0) {
                        pluginInfo = ((SolutionDescriptorTable)ManageSolutionDescriptors.this._table).getPluginInfo(pluginId);
                        if (pluginInfo.hasChild("date")) {
                           // The "date" text is read as epoch milliseconds and formatted in the
                           // default locale; text that is not numeric throws here, inside the
                           // Runnable.
                           Long dateMillis = new Long(((StringElem)pluginInfo.getChild("date")).stringValue());
                           Date date = new Date(dateMillis);
                           installDate = DateFormat.getDateTimeInstance().format(date);
                        }

                        if (pluginInfo.hasChild("userId")) {
                           installedBy = ((StringElem)pluginInfo.getChild("userId")).stringValue();
                        }

                        // "description" is preferred, with "displayName" as the fallback; with
                        // neither, the description line stays empty.
                        if (pluginInfo.hasChild("description")) {
                           description = ((StringElem)pluginInfo.getChild("description")).stringValue();
                        } else if (pluginInfo.hasChild("displayName")) {
                           description = ((StringElem)pluginInfo.getChild("displayName")).stringValue();
                        }
                     } else {
                        pluginInfo = ((SolutionDescriptorTable)ManageSolutionDescriptors.this._table).getPluginInfo(ManageSolutionDescriptors.this._selectedDescriptor);
                        if (pluginInfo.hasChild("date")) {
                           Long dateMillis = new Long(((StringElem)pluginInfo.getChild("date")).stringValue());
                           Date date = new Date(dateMillis);
                           installDate = DateFormat.getDateTimeInstance().format(date);
                        }

                        if (pluginInfo.hasChild("userId")) {
                           installedBy = ((StringElem)pluginInfo.getChild("userId")).stringValue();
                        }

                        if (pluginInfo.hasChild("description")) {
                           description = ((StringElem)pluginInfo.getChild("description")).stringValue();
                        } else if (pluginInfo.hasChild("displayName")) {
                           description = ((StringElem)pluginInfo.getChild("displayName")).stringValue();
                        }
                     }

                     // "Unknown", in any letter case, is shown as "Administrator", the same name
                     // installDescriptor(File) falls back to.
                     if (installedBy.equalsIgnoreCase("Unknown")) {
                        installedBy = "Administrator";
                     }

                     ManageSolutionDescriptors.this.detailArea.setText("");
                     // The text has three lines: date, installer and description, each preceded by
                     // its label; any child that is missing leaves an empty value after the label.
                     String detailText = ManageSolutionDescriptors._labels.getString("InstallationDate") + installDate + "\n" + ManageSolutionDescriptors._labels.getString("InstalledBy") + installedBy + "\n" + ManageSolutionDescriptors._labels.getString("PluginDescription") + description;
                     ManageSolutionDescriptors.this.detailArea.setText(detailText);
                  }

               }
            });
         // EVENT_SELECTION falls through to here, so every accepted event type returns true.
         default:
            return true;
         }
      } else {
         return false;
      }
   }

   public void refresh() {
      // Refreshing is delegated entirely to the table.
      this._table.refresh();
   }

   public void shutDown() {
      super.shutDown();
      // The superclass shuts down first, then the table this panel requested in initialize().
      this._table.shutDown();
   }

   protected void onAdd() {
      this.installDescriptor();
   }

   protected void installDescriptor() {
      final JFileChooser chooser = new JFileChooser();
      String directory = "";

      try {
         // The chooser opens in the last saved plugin directory; if that setting cannot be read,
         // it opens in the user's home directory.
         directory = this._conduit.getData("LocalSettings.PluginDirectory").stringValue();
      } catch (GetDataException e) {
         directory = System.getProperty("user.home");
      }

      chooser.setDialogTitle(this._labels.getString("InstallDescriptorFile"));
      chooser.setApproveButtonText(this._labels.getString("Open"));
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setMultiSelectionEnabled(false);
      chooser.setCurrentDirectory(new File(directory));
      // Directories are accepted so the user can navigate; among files, only names ending in
      // ".xml" in any case are listed.
      chooser.addChoosableFileFilter(new FileFilter() {
         public boolean accept(File file) {
            return file.isDirectory() || file.getName().toLowerCase().endsWith(".xml");
         }

         public String getDescription() {
            return VisualProxy._labels.getString("SolutionDescriptorFiles");
         }
      });
      // Cancel leaves the saved directory unchanged.
      if (chooser.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), this._labels.getString("Open")) == JFileChooser.APPROVE_OPTION) {
         chooser.getCurrentDirectory().getPath();
         final File selectedFile = chooser.getSelectedFile();
         // The install is posted through the conduit rather than run inline, and the wait cursor is
         // shown while it runs.
         this._conduit.post(new Runnable() {
            public void run() {
               ManageSolutionDescriptors.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               ManageSolutionDescriptors.this.installDescriptor(selectedFile);
               ManageSolutionDescriptors.this.setCursor(Cursor.getDefaultCursor());
               ((SolutionDescriptorTable)ManageSolutionDescriptors.this._table).refresh();
            }
         });
         // The parent directory of the chosen file is saved right after posting, without waiting
         // for the install, so the next chooser starts there.
         Hashtable settings = new Hashtable(1);
         settings.put("LocalSettings.PluginDirectory", new StringElem(selectedFile.getParent()));
         this._conduit.setData(settings, new SetDataAdapter());
      }

   }

   protected void installDescriptor(File file) {
      String fileName = file.getName();
      // Only the presence of ".xml", in any letter case, somewhere in the name is checked. A name
      // without it is skipped with no message.
      int extensionIndex = fileName.toLowerCase().indexOf(".xml");
      Element result = null;

      String userName;
      try {
         // The current user's name comes from a rule and then a method call on its result; a
         // failure of either gives "Administrator". This lookup runs even when the name check
         // below fails.
         String currentUser = this._conduit.callRule("GetCurrentUser").stringValue();
         userName = this._conduit.callMethod(currentUser, "getName").stringValue();
      } catch (MethodException e) {
         userName = "Administrator";
      } catch (RuleException e) {
         userName = "Administrator";
      }

      if (extensionIndex != -1) {
         try {
            // The entire file content is sent as one string, followed by the user name, as the
            // argument list of installSolution.
            result = this._conduit.callMethod("embeddedSolutions", "installSolution", (new ListElem()).add(new StringElem(this.readFileAsString(file))).add(new StringElem(userName)));
         } catch (MethodException e) {
            // A failed call reports the same invalid-file message as an INVALID_FILE result, and
            // result stays null, so the checks below add nothing.
            this.eventOccurred(this, MessageFormat.format(this._labels.getString("SolutionInvalid"), "\"" + fileName + "\""), MVEventListener.EVENT_ERRORMESSAGE);
         } catch (IOException e) {
            e.printStackTrace();
            this.eventOccurred(this, MessageFormat.format(this._labels.getString("SolutionXmlIoProblem"), e.toString()), MVEventListener.EVENT_ERRORMESSAGE);
         }

         // Only SUCCESS, ALREADY_INSTALLED and INVALID_FILE produce a message; any other result
         // string passes silently.
         if (result != null) {
            if (result.stringValue().equals("SUCCESS")) {
               this.eventOccurred(this, MessageFormat.format(this._labels.getString("SolutionInstallSuccessful"), "\"" + fileName + "\""), MVEventListener.EVENT_STATUSMESSAGE);
            } else if (result.stringValue().equals("ALREADY_INSTALLED")) {
               this.eventOccurred(this, MessageFormat.format(this._labels.getString("SolutionAlreadyInstall"), "\"" + fileName + "\""), MVEventListener.EVENT_STATUSMESSAGE);
            } else if (result.stringValue().equals("INVALID_FILE")) {
               this.eventOccurred(this, MessageFormat.format(this._labels.getString("SolutionInvalid"), "\"" + fileName + "\""), MVEventListener.EVENT_ERRORMESSAGE);
            }
         }
      }

   }

   private String readFileAsString(File file) throws IOException {
      // The file is read in 1024-character chunks through FileReader, which decodes with the
      // platform default charset.
      StringBuffer buffer = new StringBuffer(1000);
      BufferedReader reader = new BufferedReader(new FileReader(file));
      char[] chars = new char[1024];

      int read;
      while((read = reader.read(chars)) != -1) {
         buffer.append(String.valueOf(chars, 0, read));
         chars = new char[1024];
      }

      reader.close();
      return buffer.toString();
   }

   protected void onRemove() {
      int answer = JOptionPane.showConfirmDialog(this, this._labels.getString("ConfirmDescriptorRemoval"), this._labels.getString("Remove"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (answer == JOptionPane.YES_OPTION) {
         // Each ";"-separated entry is removed on its own. For example, "3;7;abc" posts plugin
         // removals for ids 3 and 7, and a name removal for "abc".
         StringTokenizer tokenizer = new StringTokenizer(this._selectedDescriptor, ";");

         while(tokenizer.hasMoreElements()) {
            final String token = (String)tokenizer.nextElement();
            try {
               // An entry that does not parse as an int lands in the catch below and is treated as
               // a solution name.
               final int refId = Integer.parseInt(token);
               this._conduit.post(new Runnable() {
                  public void run() {
                     ManageSolutionDescriptors.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                     // The table name for the id is used only in the messages; this branch does
                     // not refresh the table, unlike the name branch.
                     ManageSolutionDescriptors.this.removeDescriptor(refId, ((SolutionDescriptorTable)ManageSolutionDescriptors.this._table).getName(refId));
                     ManageSolutionDescriptors.this.setCursor(Cursor.getDefaultCursor());
                  }
               });
            } catch (Exception e) {
               // Not a plugin id: treat this entry as an embedded solution name
               final String solutionName = token;

               this._conduit.post(new Runnable() {
                  public void run() {
                     // The version is looked up from the table and passed with the name to
                     // unInstallSolution.
                     ManageSolutionDescriptors.this.removeDescriptor(solutionName, ((SolutionDescriptorTable)ManageSolutionDescriptors.this._table).getVersion(solutionName));
                     ((SolutionDescriptorTable)ManageSolutionDescriptors.this._table).refresh();
                  }
               });
            }
         }

         // The details are cleared as soon as the removals are posted, before the posted Runnables
         // run.
         this.detailArea.setText("");
      }

   }

   protected boolean removeDescriptor(int refId, String name) {
      try {
         Element result = this._conduit.callMethod("pluginManager", "remove", (new ListElem()).add(new IntegerElem(refId)));
         // With state "ERROR", each child name under "results" is an error key, and each is
         // reported as a separate error message.
         if (((StringElem)result.getChild("state")).stringValue().equals("ERROR")) {
            Element results = result.getChild("results");
            Enumeration errorNames = results.getChildNames();

            while(errorNames.hasMoreElements()) {
               String errorName = (String)errorNames.nextElement();
               this.eventOccurred(this, this.formatPluginError(name, errorName, ((MapElem)results).getChild(errorName)), MVEventListener.EVENT_ERRORMESSAGE);
            }
         } else {
            this.eventOccurred(this, MessageFormat.format(this._labels.getString("DescriptorRemoveSuccessful"), "\"" + name + "\""), MVEventListener.EVENT_STATUSMESSAGE);
         }

         // True means the call itself returned, even if its state was ERROR; only a
         // MethodException gives false.
         return true;
      } catch (MethodException e) {
         this.eventOccurred(this, MessageFormat.format(this._labels.getString("DescriptorRemoveFailed"), e.toString()), MVEventListener.EVENT_ERRORMESSAGE);
         return false;
      }
   }

   protected boolean removeDescriptor(String solutionName, String version) {
      try {
         // The call's result is not examined, and true is returned even after a failure has been
         // reported.
         this._conduit.callMethod("embeddedSolutions", "unInstallSolution", (new ListElem()).add(new StringElem(solutionName)).add(new StringElem(version)));
      } catch (MethodException e) {
         e.printStackTrace();
         this.eventOccurred(this, MessageFormat.format(this._labels.getString("DescriptorRemoveFailed"), e.toString()), MVEventListener.EVENT_ERRORMESSAGE);
      }

      return true;
   }

   private String formatPluginError(String name, String errorKey, Element details) {
      // The error key is used as the label key, and the quoted name fills its first placeholder.
      String message = MessageFormat.format(this._labels.getString(errorKey), "\"" + name + "\"");
      // For these two keys, each child of details is added on its own line. For example, children
      // "A" and "B" give message + "\nA\nB".
      if (errorKey.equals("PLUGIN_REQUIRED") || errorKey.equals("PLUGIN_UNINSTALL_REQUIRED")) {
         int count = details.getNumChildren();

         for(int i = 0; i < count; ++i) {
            message = message + "\n" + ((StringElem)details.getChild(i)).stringValue();
         }
      }

      return message;
   }
}
