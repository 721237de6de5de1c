/*
 * Shows the accounts reported by the accounts object as a sorted checkbox list, where a checked
 * row means the account is, or is to become, a member of the target group. initialize finds the
 * accounts object, subscribes to its group and user events, and replays existing groups and users
 * through event, which also handles live notifications. Conduit calls run in runnables handed to
 * _conduit.post, and list changes run through SwingUtilities.invokeLater. When an account's group
 * changes, its selection is adjusted with the selection listener detached, so no dirty event
 * fires. synchronize compares the selection with current membership and stores add and remove
 * lists for getMemberPanelData, and shutDown drops every observer.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.util.CheckBoxList;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MemberPanel extends MVPanel implements ListSelectionListener, EventListener
{
  /**
   * Placeholder shown as an account's name, and stored as a group's display name, until the name
   * fetched through the conduit arrives.
   */
  private static String LOADING_DISPLAY = _labels.getString("Loading...");
  /**
   * MessageFormat pattern taking one argument, the display name of the other group an account
   * belongs to.
   */
  private static String MEMBEROF_PATTERN = _labels.getString("MemberOfX");

  private String _accountsObjectName;
  /**
   * Group whose membership this panel edits; a target starting with "CopyOf" is replaced by
   * "NewGroup".
   */
  private String _target;
  private CheckBoxList _list = new CheckBoxList(new SortedListModel());
  /**
   * Built by synchronize and null until it first runs.
   */
  private HashMap _memberPanelHash;
  /**
   * Account name to Account; synchronized because it is written in event and read inside runnables
   * queued on the Swing thread.
   */
  private Map _accounts = Collections.synchronizedMap(new HashMap(20));
  /**
   * Group name to display name, read by Account.toString to label accounts that belong to another
   * group.
   */
  private Map _groups = new HashMap(20);

  public MemberPanel(OutputConduit conduit, Map args)
  {
    super(conduit);

    _target = (String)args.get("Target");
    if (_target.startsWith("CopyOf")) _target = "NewGroup";

    setLayout(new FlowLayout());

    // One checkbox is reused for every row; it is checked only when the row is selected and the
    // account could belong to the target, and drawn disabled for accounts held by another group.
    _list.setCellRenderer(new ListCellRenderer()
      {
        JCheckBox _checkBox = new JCheckBox();
        Border _noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);

        public Component getListCellRendererComponent(
          JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
          if (value != null)
          {
            Account account = (Account)value;
            _checkBox.setText(account.toString());
            _checkBox.setComponentOrientation(list.getComponentOrientation());
            _checkBox.setSelected(isSelected && account.isPotentialMemberOfTarget());

            _checkBox.setBackground(list.getBackground());
            _checkBox.setForeground(list.getForeground());
            _checkBox.setEnabled(list.isEnabled() && account.isPotentialMemberOfTarget());
            _checkBox.setFont(list.getFont());

            _checkBox.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") :
              _noFocusBorder);
          }

          return _checkBox;
        }
      });

    // The SortedListModel is cast to ListSelectionModel and installed as the selection model, so
    // one object holds both the items and the selection.
    _list.setSelectionModel((ListSelectionModel)_list.getModel());
    _list.addListSelectionListener(this);
    // Stays disabled until initialize has loaded everything.
    _list.setEnabled(false);
    _list.getAccessibleContext().setAccessibleName("MemberList");

    JScrollPane scrollPane = new JScrollPane(_list);
    scrollPane.setPreferredSize(new Dimension(375, 175));

    add(scrollPane, 0);
  }

  /**
   * Handles both observer notifications and calls replayed from initialize and posted runnables.
   * The accounts-object removeGroup is told apart from the per-account removeGroup by the object
   * name, and it is tested first.
   */
  public void event(final String object, final String event, final Element value)
  {
    if (event.equals("newUser"))
    {
      final String acct = value.stringValue();
      // A new account starts with the placeholder name and no group, so it counts as a potential
      // member until getGroups reports otherwise.
      final Account account = new Account(acct);
      _accounts.put(acct, account);

      SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            ((SortedListModel)_list.getModel()).addItem(account);
          }
        });

      // The lookups run in a posted runnable, and their results are fed back through the
      // renameUser and addGroup branches so that handling stays in one place.
      _conduit.post(new Runnable()
        {
          public void run()
          {
            try
            {
              _conduit.addObserver(acct, "addGroup", MemberPanel.this);
              _conduit.addObserver(acct, "removeGroup", MemberPanel.this);

              event(_accountsObjectName, "renameUser", new ListElem()
                .add(acct)
                .add(_conduit.callMethod(acct, "getName")));

              ElementIterator it = _conduit.callMethod(acct, "getGroups").iterator();
              while (it.hasNext()) event(acct, "addGroup", it.next());
            }
            catch (OutputConduitException oce)
            {
              // Any conduit failure disables the panel and its list.
              SwingUtilities.invokeLater(new Runnable() { public void run() { setEnabled(false); } });
            }
          }
        });
    }
    else if (event.equals("removeUser"))
    {
      String accountName = value.stringValue();
      final Account account = (Account)_accounts.get(accountName);
      _accounts.remove(accountName);

      SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            ((SortedListModel)_list.getModel()).removeItem(account);
          }
        });

      RemoveObserverAdapter roa = new RemoveObserverAdapter();
      _conduit.removeObserver(accountName, "addGroup", this, roa);
      _conduit.removeObserver(accountName, "removeGroup", this, roa);
    }
    else if (event.equals("renameUser"))
    {
      SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // value is a two-item list of account name and new name; the lookup happens on the
            // Swing thread.
            Account account = (Account)_accounts.get(value.getChild(0).stringValue());
            account.setName(value.getChild(1).stringValue());
            ((SortedListModel)_list.getModel()).setItemChanged(account);
          }
        });
    }
    else if (event.equals("newGroup"))
    {
      final String group = value.stringValue();
      // The placeholder keeps toString working until getName returns and renameGroup replaces it.
      _groups.put(group, LOADING_DISPLAY);

      _conduit.post(new Runnable()
        {
          public void run()
          {
            try { 
              event(_accountsObjectName, "renameGroup", new ListElem()
                .add(group)
                .add(_conduit.callMethod(group, "getName")));
            }
            catch (MethodException me) {
              // Only MethodException is caught here; the failure disables the panel.
              SwingUtilities.invokeLater(new Runnable() { public void run() { setEnabled(false); } });
            }
          }
        });
    }
    else if (object.equals(_accountsObjectName) && event.equals("removeGroup"))
    {
      // Forgets the display name of a deleted group.
      _groups.remove(value.stringValue());
    }
    else if (event.equals("renameGroup"))
    {
      // value is a two-item list of group name and display name; a repaint lets the "member of"
      // suffixes show the new name.
      _groups.put(value.getChild(0).stringValue(), value.getChild(1).stringValue());

      _list.revalidate();
      _list.repaint();
    }
    else if (event.equals("addGroup"))
    {
      String groupName = value.stringValue();

      final Account account = (Account)_accounts.get(object);
      // The group is recorded even when it is the target, because isMemberOfTarget reads it.
      account.setGroup(groupName);

      // Joining the target selects the row; joining any other group changes only the row's label,
      // so a repaint is enough.
      if (groupName.equals(_target))
      {
        SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              int indexOf = ((SortedListModel)_list.getModel()).getIndexOf(account);

              if (!_list.isSelectedIndex(indexOf))
              {
                // This prevents recursive notification of ListSelectionEvents.
                _list.removeListSelectionListener(MemberPanel.this);

                // Add the index to the current selection.
                int[] indices = _list.getSelectedIndices();
                // Example: rows {1, 4} selected and indexOf 6 gives {1, 4, 6}.
                int[] newIndices = new int[indices.length + 1];
                System.arraycopy(indices, 0, newIndices, 0, indices.length);
                newIndices[indices.length] = indexOf;
                _list.setSelectedIndices(newIndices);

                // Reinstall the sync listener.
                _list.addListSelectionListener(MemberPanel.this);
              }
            }
          });
      }
      else
      {
        _list.revalidate();
        _list.repaint();
      }
    }

    else if (event.equals("removeGroup"))
    {
      final Account account = (Account)_accounts.get(object);
      // With no group, the account becomes a potential member again.
      account.setGroup(null);

      if (value.stringValue().equals(_target))
      {
        SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              int indexOf = ((SortedListModel)_list.getModel()).getIndexOf(account);

              if (_list.isSelectedIndex(indexOf))
              {
                // This prevents recursive notification of ListSelectionEvents.
                _list.removeListSelectionListener(MemberPanel.this);

                // Have to unselect the index.
                int[] indices = _list.getSelectedIndices();
                // isSelectedIndex guarantees indexOf appears once in indices, so the array is
                // exactly one shorter; for example {1, 4, 6} without 4 gives {1, 6}.
                int[] newIndices = new int[indices.length - 1];
                for (int i = 0, j = 0; i < indices.length; i++)
                  if (indices[i] != indexOf)
                    newIndices[j++] = indices[i];
                _list.setSelectedIndices(newIndices);

                // Reinstall the sync listener.
                _list.addListSelectionListener(MemberPanel.this);
              }
            }
          });
      }
      else
      {
        _list.revalidate();
        _list.repaint();
      }
    }
  }

  /**
   * Groups are loaded before users, so each group already has an entry in _groups (at least the
   * placeholder) when the users' posted addGroup calls arrive.
   */
  public void initialize()
  {
    try
    {
      // The GetAccounts rule yields the name of the object that sends the group and user events.
      _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();

      // Load and register for groups (only need groups to display name of account's
      // current group for accounts that are NOT affected by the dialog).
      _conduit.addObserver(_accountsObjectName, "newGroup", this);
      _conduit.addObserver(_accountsObjectName, "removeGroup", this);
      _conduit.addObserver(_accountsObjectName, "renameGroup", this);
      {
        ElementIterator ei = _conduit.callMethod(_accountsObjectName, "getGroups").iterator();
        while (ei.hasNext())
          event(_accountsObjectName, "newGroup", ei.next());
      }

      // Load and register for account's name, first and last and assigned group.
      _conduit.addObserver(_accountsObjectName, "newUser", this);
      _conduit.addObserver(_accountsObjectName, "removeUser", this);
      _conduit.addObserver(_accountsObjectName, "renameUser", this);
      {
        ElementIterator ei = _conduit.callMethod(_accountsObjectName, "getUsers").iterator();
        while (ei.hasNext())
          event(_accountsObjectName, "newUser", ei.next());
      }

      // All done.
      SwingUtilities.invokeLater(new Runnable() { public void run() { setEnabled(true); } });
    }
    catch (OutputConduitException me)
    {
      SwingUtilities.invokeLater(new Runnable() { public void run() { setEnabled(false); } });
    }
  }

  /**
   * Resets the selection to current membership, dropping unsaved ticks. The first pass counts
   * members and the second fills the index array; members at rows 0 and 3 of 5 give {0, 3}.
   */
  public void refresh()
  {
    setEnabled(false);

    ListModel model = _list.getModel();

    int total = 0;
    for (int i = 0; i < model.getSize(); i++)
      if (((Account)model.getElementAt(i)).isMemberOfTarget()) total++;

    int[] indices = new int[total];
    for (int i = 0, j = 0; i < model.getSize(); i++)
      if (((Account)model.getElementAt(i)).isMemberOfTarget()) indices[j++] = i;

    // Select the current members without notifying the listener.
    _list.removeListSelectionListener(this);
    _list.setSelectedIndices(indices);
    _list.addListSelectionListener(this);

    setEnabled(true);
  }

    /**
     * Does nothing.
     */
    public void refresh(Object o)
    {
    }

    /**
     * Keeps the list's enabled state matched to the panel's.
     */
    public void setEnabled(boolean flag)
  {
    super.setEnabled(flag);
    _list.setEnabled(flag);
  }

  /**
   * The account keys are copied first, so the iteration does not run over the live synchronized
   * map. Any NullPointerException raised during removal is ignored.
   */
  public void shutDown()
  {
    super.shutDown();

    try
    {
      RemoveObserverAdapter roa = new RemoveObserverAdapter();
      Iterator keys = new ArrayList(_accounts.keySet()).iterator();
      while (keys.hasNext())
      {
        String name = (String)keys.next();
        _conduit.removeObserver(name, "addGroup", this, roa);
        _conduit.removeObserver(name, "removeGroup", this, roa);
      }
      _conduit.removeObserver(_accountsObjectName, "newGroup", this, roa);
      _conduit.removeObserver(_accountsObjectName, "removeGroup", this, roa);
      _conduit.removeObserver(_accountsObjectName, "renameGroup", this, roa);
      _conduit.removeObserver(_accountsObjectName, "newUser", this, roa);
      _conduit.removeObserver(_accountsObjectName, "removeUser", this, roa);
      _conduit.removeObserver(_accountsObjectName, "renameUser", this, roa);
    }
    catch (NullPointerException npe) {}
  }
      /**
       * An account goes on the add list when it is selected, not yet a member, and free of other
       * groups; it goes on the remove list when it is a member but unselected. Each key is stored
       * only if its list is non-empty, so an unchanged panel yields an empty map.
       */
      public void synchronize(SynchronizationListener list)
      {
          _memberPanelHash = new HashMap();
          ArrayList<String> tmpAddLDAPAcc=new ArrayList<String>();
          ArrayList<String> tmpRemLDAPAcc=new ArrayList<String>();
          
          ListModel model = _list.getModel();
          for (int i = 0; i < model.getSize(); i++)
          {
              Account LDAPaccount = (Account)model.getElementAt(i);
              if (!LDAPaccount.isMemberOfTarget() && LDAPaccount.isPotentialMemberOfTarget() && _list.isSelectedIndex(i))
              {
                  tmpAddLDAPAcc.add(LDAPaccount.getAccount());
              }
              else if (LDAPaccount.isMemberOfTarget() && !_list.isSelectedIndex(i))
              {
                  tmpRemLDAPAcc.add(LDAPaccount.getAccount());
              }
          }
          
          if(tmpAddLDAPAcc.size()>0)
          {
              _memberPanelHash.put("addAccount", tmpAddLDAPAcc);
          }
          if(tmpRemLDAPAcc.size()>0)
          {
              _memberPanelHash.put("removeAccount", tmpRemLDAPAcc);
          }

      }

  /**
   * The panel is marked dirty once if any row in the changed range could belong to the target;
   * rows of accounts held by another group never mark it dirty.
   */
  public void valueChanged(ListSelectionEvent ev)
  {
    ListModel model = _list.getModel();

    for (int i = ev.getFirstIndex(); i <= ev.getLastIndex(); i++)
      if (((Account)model.getElementAt(i)).isPotentialMemberOfTarget())
      {
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        break;
      }
  }

  /**
   * Return the HashMap of accounts to be added to and removed from the target group.
   *
   * @return The HashMap of accounts to be added and removed
   */

  protected HashMap getMemberPanelData()
  {
      // Null until synchronize has run.
      return _memberPanelHash;
  }
  
  /* package */ class Account
  {
    String _account, _group = null, _name = LOADING_DISPLAY;

    protected Account(String account)
    {
      _account = account;
    }

    public String toString()
    {
      // Example: name "Ann" in group "Sales", which is not the target, shows as "Ann" plus
      // MEMBEROF_PATTERN filled with the stored display name of "Sales"; members of the target and
      // accounts with no group show the bare name.
      return _name + (_group == null || _group.equals(MemberPanel.this._target) ?
        "" : " (" + MessageFormat.format(MEMBEROF_PATTERN, _groups.get(_group)) + ")");
    }


    protected String getAccount(){
        return _account;
    }
    protected boolean isMemberOfTarget()
    {
      return _group != null && _group.equals(MemberPanel.this._target);
    }

    protected boolean isPotentialMemberOfTarget()
    {
      // Only accounts with no group, or already in the target, can be ticked.
      return _group == null || isMemberOfTarget();
    }

    protected void setGroup(String group)
    {
      _group = group;
    }

    protected void setName(String name)
    {
      _name = name;
    }
  }
}
