/*
 * Lets the user view, add, edit and remove the legacy device passwords stored on the server
 * through the "adapterPassword" methods. The constructor builds a list with Add, Edit, Remove and
 * Remove All buttons. initialize loads the stored entries into _adapterPasswordList, but copies
 * them into the visible list only when params hold a "Frame" and the user accepts a warning. Each
 * handler calls the server first and changes the vector and list model only when the reply has no
 * "error" child, then reports either the success label or the label named by the error key. The
 * add and edit dialogs share the document listener, which reads _operation to decide which OK
 * button to enable while its field is non-empty.
 */
package com.dranotia.clientui.device.password;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.taskprovision.CheckedProxyTask;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;
import com.dranotia.util.VertListPanel;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p>Title: </p>The ManageDevicePassword
 *
 * <p>Description: </p>This MVPanel is used to manage legacy device password
 */
public class ManageDevicePassword extends MVPanel implements CheckedProxyTask, DocumentListener
{
   /**
    * Button indices used with enableButton follow the name order: 0 Add, 1 Edit, 2 Remove and 3
    * Remove All.
    */
   private VertListPanel _deviceList;
   private JList list;
   /**
    * Updated by the selection listener, and null when nothing is selected; it is the entry passed
    * to the server on remove and update.
    */
   private String _selectedDevice;
   private MVPDialog _addPasswordDialog;
   private MVPDialog _editPasswordDialog;
   private MVPButton _okButtonAdd;
   private MVPButton _cancelButtonAdd;
   private MVPButton _okButtonEdit;
   private MVPButton _cancelButtonEdit;
   /**
    * Set to "add" or "edit" when a dialog opens. While it is still empty, document events change
    * nothing.
    */
   private String _operation = "";
   /**
    * Local copy of the stored entries. After an add or edit the list model is rebuilt from this
    * vector, so the two must be changed together.
    */
   private Vector _adapterPasswordList = new Vector();
   /**
    * A single field object reused by every add dialog, which is why onAdd clears it each time.
    */
   private MDTextField _devicePassword = new MDTextField(17);
   private MDTextField _newPassword = new MDTextField(17);

   /** Constructs a ManageDevicePassword class
    * @param conduit OutputConduit
    */
   public ManageDevicePassword(OutputConduit conduit)
   {
      // With null params, initialize clears the loaded vector and the visible list stays empty.
      this(conduit, null);
   }

   public ManageDevicePassword(OutputConduit conduit, Map params)
   {
      super(conduit);
      // initialize looks up "Frame" in this map.
      _params = params;

      setLayout(new BorderLayout());
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      //this panel will control the layout and help button
      JPanel fullPanel = new JPanel();
      fullPanel.setLayout(new BorderLayout(5, 5));
      fullPanel.setPreferredSize(new Dimension(450, 500));

      JPanel topPanel = new JPanel();
      topPanel.setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;

      // The top row holds the bold heading with its help button beside it.
      JLabel l = new JLabel(_labels.getString("LegacyPasswords") + ":");
      l.setFont( FontFactory.getInstance().deriveFont( l.getFont(), Font.BOLD ) );
      topPanel.add(l, gbc);
      MVPHelpButton b = new MVPHelpButton(l, "ManageDevicePassword");
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx++;
      topPanel.add(b, gbc);
      fullPanel.add(topPanel, BorderLayout.NORTH);

      // Setup all the action button arguments
      String[] deviceListButtonNames =
              {
              "Add...", "Edit...", "Remove", "RemoveAll"
      };
      // The order must match deviceListButtonNames, because entry i in each array becomes button
      // i.
      ActionListener[] deviceListCommands =
              {
              new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            onAdd();
         }
      }
      ,
      new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            onEdit();
         }
      }
      ,
      new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            onRemove();
         }
      }
      ,
      new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            onRemoveAll();
         }
      }
      ,};

      _deviceList = new VertListPanel(null, deviceListButtonNames, deviceListCommands, new int[0], -1, -1, 0);

      // Only Add starts enabled: Edit and Remove need a selection, and Remove All needs at least
      // one item.
      _deviceList.enableButton(0, true);
      _deviceList.enableButton(1, false);
      _deviceList.enableButton(2, false);
      _deviceList.enableButton(3, false);

      JList list = _deviceList.getList();
      // Returns the default renderer unchanged, so each entry is shown as its string.
      list.setCellRenderer(new DefaultListCellRenderer()
                           {
                              public Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean hasFocus)
                              {
                                 DefaultListCellRenderer r = (DefaultListCellRenderer)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
                                 return r;
                              }
                           }
                          );
      list.addListSelectionListener(new ListSelectionListener()
                                    {
                                       public void valueChanged(ListSelectionEvent e)
                                       {
                                          // getSelectedValue returns null once the selection is
                                          // cleared, so _selectedDevice follows that too.
                                          _selectedDevice = (String)_deviceList.getList().getSelectedValue();
                                          _deviceList.enableButton(1, !_deviceList.getList().isSelectionEmpty());
                                          // The cast requires the list's model to be a
                                          // SortedListModel, as every other handler here also
                                          // assumes.
                                          _deviceList.enableButton(3, ((SortedListModel)_deviceList.getList().getModel()).getSize() > 0);
                                          _deviceList.enableButton(2, !_deviceList.getList().isSelectionEmpty());
                                       }
                                    });
      // Single selection ensures Edit and Remove act on exactly one entry.
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      fullPanel.add(_deviceList, BorderLayout.CENTER);

      //add double click action to the list
      ((MVPList)_deviceList.getList()).setDoubleClickAction(new AbstractAction()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // A double-click opens the same edit dialog as the Edit button.
                  onEdit();
               }
            });
      add(fullPanel);
   }
   /**
    * Field initializers run after super(conduit) but before the constructor body, so this null
    * does not overwrite the map stored there.
    */
   private Map _params = null;

   public void initialize()
   {
      //Get all the password from the adapterPassword manager
      try
      {
         // The reply is cast to ListElem, and each child's string value is appended. If a
         // MethodException occurs, the trace is printed and the vector keeps whatever was added
         // before it.
         ListElem passwordList = (ListElem)_conduit.callMethod("adapterPassword", "getPasswordList");
         Enumeration list = passwordList.getChildren();
         while(list.hasMoreElements())
         {
            String password = ((Element)list.nextElement()).stringValue();
            _adapterPasswordList.add(password);
         }
      }
      catch(MethodException methodEx)
      {
         methodEx.printStackTrace();
      }

      //when opened in its own frame, confirm before showing stored passwords; closes the frame otherwise
      if(_params != null && _params.containsKey("Frame"))
      {
         // No confirmation appears when nothing is stored. Without a "Frame" entry the vector is
         // cleared, and nothing is put into the list model.
         if(_adapterPasswordList.size() > 0)
         {
            // The dialog returns 0 for OK. Cancel or closing the dialog disposes the "Frame"
            // window instead, so the entries are never shown.
            int id = JOptionPane.showConfirmDialog(this, _labels.getString("AccessDevicePasswordList")
                                                   , _labels.getString("Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (0 == id ) {
	            SortedListModel m = (SortedListModel)_deviceList.getList().getModel();
	            // Only Remove All is enabled here, because Edit and Remove still wait for a
	            // selection.
	            m.addItems(_adapterPasswordList);
	            _deviceList.enableButton(3, m.getSize() > 0);
            }
            else
         	   ((JFrame)_params.get("Frame")).dispose();
         }
      }
      else
         _adapterPasswordList.clear();
   }

   /**
    * This method is a callback for the Add operation
    */
   private void onAdd()
   {
      // The cast requires the panel to be inside a Window. For example, a window at (100, 50) with
      // a 450×500 panel puts the dialog at (122, 260) with a size of 410×166.
      Window w = (Window)getTopLevelAncestor();
      Dimension size = this.getSize();

      Point l = w.getLocationOnScreen();

      // Set before setText below, so any document events it fires are routed to the add branch of
      // changedUpdate.
      _operation = "add";
      _addPasswordDialog = new MVPDialog()
                           {
                              protected void onDialogClose()
                              {
                                 _addPasswordDialog.dispose();
                              }
                           };

      _addPasswordDialog.setBounds( (int)l.getX() + 22, (int)l.getY() + (size.height / 2) - 40, size.width - 40,
                                    size.height / 3);

      _addPasswordDialog.setResizable(false);
      _addPasswordDialog.setTitle(_labels.getString("EnterDevicePassword"));
      // Because the dialog is modal, show() blocks until it is disposed.
      _addPasswordDialog.setModal(true);

      JPanel dashBoard = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.anchor = GridBagConstraints.NORTHWEST;

      gbc.gridwidth = 4;
      gbc.gridx = 0;
      gbc.gridy = 0;

      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      dashBoard.add(new MVPLabel("DevicePassword", _devicePassword), gbc);
      gbc.gridx++;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      _devicePassword.addDocumentListener(this);
      // Clears text left over from the previous add, since the field object is reused.
      _devicePassword.setText("");
      dashBoard.add(_devicePassword, gbc);

      gbc.gridx = 0;
      gbc.gridy += 1;

      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      // A blank placeholder in column 0 puts the button row under the field column.
      dashBoard.add(new JLabel("   "), gbc);
      gbc.gridx++;

      JPanel space1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      _okButtonAdd = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
      // Starts disabled and is enabled by changedUpdate once the field holds at least one
      // character.
      _okButtonAdd.setEnabled(false);

      _okButtonAdd.addActionListener(new ActionListener()
                                     {
                                        public void actionPerformed(ActionEvent ae)
                                        {
                                           onOkAdd();
                                        }
                                     });

      _cancelButtonAdd = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);

      _cancelButtonAdd.addActionListener(new ActionListener()
                                         {
                                            public void actionPerformed(ActionEvent ae)
                                            {
                                               onCancelAdd();
                                            }
                                         });

      space1.add(_okButtonAdd);
      space1.add(_cancelButtonAdd);
      dashBoard.add(space1, gbc);

      _addPasswordDialog.getContentPane().add(dashBoard);
      _addPasswordDialog.show();
   }

   /**
    * This method is a callback for the Remove operation
    *
    */
   private void onRemove()
   {
      // Captured before the confirmation dialog, so the entry being removed is the one selected
      // when Remove was pressed.
      String deviceName = _selectedDevice;
      int i = JOptionPane.showConfirmDialog(this, _labels.getString("SecurityDeleteMessage"), _labels.getString("Remove"),
                                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

      // Only YES goes ahead; NO or closing the dialog leaves everything unchanged.
      if (i == JOptionPane.YES_OPTION)
      {
         try
         {
            Element result = _conduit.callMethod("adapterPassword", "removePassword", new ListElem().add(deviceName));
            if (result.hasChild("error"))
            {
               // The error child's string is used as a label key for the message shown.
               String key = result.getChild("error").stringValue();
               // Something went wrong
               eventOccurred(this, new String(_labels.getString(key)),   MVEventListener.EVENT_ERRORMESSAGE);
            }
            else
            {
               eventOccurred(this, new String(_labels.getString("SUCCESS")),   MVEventListener.EVENT_STATUSMESSAGE);
               // Vector.remove(Object) removes only the first matching entry.
               if(_adapterPasswordList.contains(deviceName))
                  _adapterPasswordList.remove(deviceName);
               ((SortedListModel)_deviceList.getList().getModel()).removeItem(deviceName);
               // Remove All is disabled once the model is empty.
               _deviceList.enableButton(3, ((SortedListModel)_deviceList.getList().getModel()).getSize() > 0);
            }
         }
         catch(MethodException methodEx)
         {
            methodEx.printStackTrace();
            // Failures of the call itself are reported as error messages, and the list is left
            // unchanged.
            eventOccurred(this, methodEx.toString(), MVEventListener.EVENT_ERRORMESSAGE);
         }
      }
   }

   /**
    * This method is a callback for the Remove All operation
    *
    */
   private void onRemoveAll()
   {
      int i = JOptionPane.showConfirmDialog(this, _labels.getString("SecurityDeleteAllMessage"),
                                            _labels.getString("RemoveAll"), JOptionPane.YES_NO_OPTION,
                                            JOptionPane.QUESTION_MESSAGE);

      if (i == JOptionPane.YES_OPTION)
      {
         try
         {
            // The call takes an empty argument list.
            Element result = _conduit.callMethod("adapterPassword", "removeAllPasswords", new ListElem());
            if (result.hasChild("error"))
            {
               String key = result.getChild("error").stringValue();

               // Something went wrong
               eventOccurred(this, new String(_labels.getString(key)),
                             MVEventListener.EVENT_ERRORMESSAGE);

            }
            else
            {

               eventOccurred(this, new String(_labels.getString("SUCCESS")),
                             MVEventListener.EVENT_STATUSMESSAGE);
               ((SortedListModel)_deviceList.getList().getModel()).removeAllItems();
               _adapterPasswordList.clear();
               // Disabled directly, because the list was just emptied.
               _deviceList.enableButton(3, false);
            }
         }
         catch(MethodException methodEx)
         {
            methodEx.printStackTrace();
            eventOccurred(this, methodEx.toString(), MVEventListener.EVENT_ERRORMESSAGE);
         }
      }
   }

   /**
    * This method is a callback for the Edit operation
    *
    */
   private void onEdit()
   {
      // Placed and sized the same way as the add dialog, relative to the top-level window.
      Window w = (Window)getTopLevelAncestor();
      Dimension size = this.getSize();

      Point l = w.getLocationOnScreen();

      // Set before setText below so that document events reach the edit branch.
      _operation = "edit";
      _editPasswordDialog = new MVPDialog()
                            {
                               protected void onDialogClose()
                               {
                                  _editPasswordDialog.dispose();
                               }
                            };

      _editPasswordDialog.setBounds( (int)l.getX() + 22, (int)l.getY() + (size.height / 2) - 40, size.width - 40,
                                     size.height / 3);

      _editPasswordDialog.setResizable(false);
      _editPasswordDialog.setTitle(_labels.getString("EditDevicePassword"));
      _editPasswordDialog.setModal(true);

      JPanel dashBoard = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.anchor = GridBagConstraints.NORTHWEST;

      gbc.gridwidth = 4;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.gridy += 1;

      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      dashBoard.add(new MVPLabel("NewPassword", _newPassword), gbc);
      gbc.gridx++;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      _newPassword.addDocumentListener(this);
      _newPassword.setText("");
      dashBoard.add(_newPassword, gbc);

      gbc.gridx = 0;
      gbc.gridy += 1;

      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      dashBoard.add(new JLabel("   "), gbc);
      gbc.gridx++;

      JPanel space1 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
      _okButtonEdit = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
      // Starts disabled until the new value is non-empty.
      _okButtonEdit.setEnabled(false);

      _okButtonEdit.addActionListener(new ActionListener()
                                      {
                                         public void actionPerformed(ActionEvent ae)
                                         {
                                            onOkEdit();
                                         }
                                      });

      _cancelButtonEdit = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);

      _cancelButtonEdit.addActionListener(new ActionListener()
                                          {
                                             public void actionPerformed(ActionEvent ae)
                                             {
                                                onCancelEdit();
                                             }
                                          });
      space1.add(_okButtonEdit);
      space1.add(_cancelButtonEdit);
      dashBoard.add(space1, gbc);

      _editPasswordDialog.getContentPane().add(dashBoard);
      _editPasswordDialog.show();
   }

   /**
    * Callback for the OK button on the add dialog
    */
   private void onOkAdd()
   {
      try
      {
         // The value is upper-cased before it is sent, so typing "abc1" stores "ABC1" both on the
         // server and in the list.
         Element result = _conduit.callMethod("adapterPassword", "addPassword", new ListElem().add(new String(_devicePassword.getText()).toUpperCase()));
         if (result.hasChild("error"))
         {
            String key = result.getChild("error").stringValue();
            // Something went wrong
            eventOccurred(this, new String(_labels.getString(key)),   MVEventListener.EVENT_ERRORMESSAGE);
            // Clearing the field fires a removal that makes changedUpdate disable OK again, and
            // the dialog stays open.
            _devicePassword.setText("");
         }
         else
         {
            eventOccurred(this, new String(_labels.getString("SUCCESS")),   MVEventListener.EVENT_STATUSMESSAGE);

            // After appending, the whole model is rebuilt from the vector so that both hold the
            // same entries.
            _adapterPasswordList.addElement(new String(_devicePassword.getText()).toUpperCase());
            ((SortedListModel)_deviceList.getList().getModel()).removeAllItems();
            ((SortedListModel)_deviceList.getList().getModel()).addItems(_adapterPasswordList);
            _deviceList.enableButton(3, ((SortedListModel)_deviceList.getList().getModel()).getSize() > 0);
            // The dialog closes only on success.
            _addPasswordDialog.dispose();
         }
      }
      catch(MethodException methodEx)
      {
         // On a failed call the dialog stays open with the typed text kept.
         methodEx.printStackTrace();
         eventOccurred(this, methodEx.toString(), MVEventListener.EVENT_ERRORMESSAGE);
      }
   }

   /**
    * Callback for the Cancel button on the add dialog
    */
   private void onCancelAdd()
   {
      _addPasswordDialog.dispose();
   }

   /**
    * Callback for the OK button on the edit dialog
    */
   private void onOkEdit()
   {
      String deviceName = _selectedDevice;
      try
      {
         // Sends the selected entry followed by the upper-cased new value.
         Element result = _conduit.callMethod("adapterPassword", "updatePassword", new ListElem().add(deviceName).add(new String(_newPassword.getText()).toUpperCase()));
         if (result.hasChild("error"))
         {
            String key = result.getChild("error").stringValue();

            // Something went wrong
            eventOccurred(this, new String(_labels.getString(key)),   MVEventListener.EVENT_ERRORMESSAGE);
            _newPassword.setText("");
         }
         else
         {
            eventOccurred(this, new String(_labels.getString("SUCCESS")),   MVEventListener.EVENT_STATUSMESSAGE);
            // The old entry is replaced by the new one. If the old one is not in the vector, the
            // new value is simply appended.
            if(_adapterPasswordList.contains(deviceName))
               _adapterPasswordList.remove(deviceName);
            _adapterPasswordList.addElement(new String(_newPassword.getText()).toUpperCase());
            ((SortedListModel)_deviceList.getList().getModel()).removeAllItems();
            ((SortedListModel)_deviceList.getList().getModel()).addItems(_adapterPasswordList);
            // Remove All is not re-evaluated here, because a successful edit replaces one entry
            // and leaves the list non-empty.
            _editPasswordDialog.dispose();
         }
      }
      catch(MethodException methodEx)
      {
         methodEx.printStackTrace();
         eventOccurred(this, methodEx.toString(), MVEventListener.EVENT_ERRORMESSAGE);
      }
   }

   /**
    * Callback for the Cancel button on the edit dialog
    */
   private void onCancelEdit()
   {
      _editPasswordDialog.dispose();
   }

   /**
    * Insertions and removals both go through changedUpdate, so every text change re-evaluates the
    * OK button.
    */
   public void insertUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   public void removeUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   public void changedUpdate(DocumentEvent e)
   {
      // _operation picks which field and button to check. The null checks cover events that arrive
      // before that dialog's OK button has been created.
      if(_operation.equals("add"))
      {
         // Typing "a" gives length 1 and enables OK; deleting it gives length 0 and disables OK
         // again.
         if(_devicePassword.getText().length() > 0 && _okButtonAdd != null)
            _okButtonAdd.setEnabled(true);
         else if(_devicePassword.getText().length() <= 0 && _okButtonAdd != null)
            _okButtonAdd.setEnabled(false);
      }
      else if(_operation.equals("edit"))
      {
         if(_newPassword.getText().length() > 0 && _okButtonEdit != null)
            _okButtonEdit.setEnabled(true);
         else if(_newPassword.getText().length() <= 0 && _okButtonEdit != null)
            _okButtonEdit.setEnabled(false);
      }
   }
}
