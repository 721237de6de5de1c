/*
 * Lets the user pick servers, by domain or by typed name, and gather them into a list of selected
 * servers, fetching domains and servers through the conduit's "winPrintQueueMgmt" methods. The
 * constructor reads the operation, builds the widgets with buildGUI and then calls initialize,
 * which fills the domain list. Selecting a domain in valueChanged fetches that domain's servers
 * into the server list. The server list selection and the typed-name field decide whether the add
 * button is enabled. The add and remove buttons and the double-click actions call onAdd, onRemove
 * and onRemoveAll, which subclasses supply, and these share the three sorted list models.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;
import com.dranotia.util.SortedListModel;

import core.ElementIterator;
import core.ListElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractServerPanel extends MVPanel implements DocumentListener,ListSelectionListener {
  private static final Log _log = LogFactory.getLog(AbstractServerPanel.class);
  /**
   * Taken from the "operation" key of the constructor's map; buildGUI calls equals on it, so the
   * map must hold a non-null string there.
   */
  private String _operation;
  JTextField _oneServer = new JTextField(20);
  /**
   * getLoginHash returns this same instance, so entries put through the returned map are seen
   * here.
   */
  HashMap _loginHash = new HashMap();
  MVPButton _addButton, _removeButton, _removeAllButton;
  /**
   * Created, disabled and grouped only when the operation is "Create"; for any other operation
   * they stay null.
   */
  MVPRadioButton _pclpsObject, _pclObject, _psObject;
  MVPRadioButtonGroup _radioButtonGroup;
  /**
   * Each list gets its own SortedListModel here; initialize later reads these models back through
   * getModel.
   */
  MVPList _listDomain = new MVPList(new SortedListModel(),"ListDomain", null);
  MVPList _listServer = new MVPList(new SortedListModel(),"ListServer", null);
  MVPList _listSelectedComputer = new MVPList(new SortedListModel(),"ListComputer", null);
  String _selectedDomain;
  SortedListModel _domainModel, _serverModel;
  /**
   * Replaced in initialize by the model of _listSelectedComputer once at least one domain is
   * returned.
   */
  SortedListModel _computerModel = new SortedListModel();
  VisualProxy _passwordProxy;
  Timer _timer;
  final static int REFRESH_DELAY = 5000;

  /**
   * _operation must be set before buildGUI, which branches on it, and the widgets must exist
   * before initialize fills the domain model.
   */
  public AbstractServerPanel(OutputConduit inConduit, HashMap inServerInfo) {
     super(inConduit);

    // get the operation
    _operation = (String)inServerInfo.get("operation");

    buildGUI();
    initialize();
  }

  /**
   * Asks the conduit for every domain, with an empty argument list, and adds each new name to the
   * domain model. On a null or empty result it returns without setting _serverModel and
   * _computerModel. valueChanged still works then, because an empty domain list cannot be
   * selected. Both checked exceptions are only logged, so the panel still shows with an empty
   * domain list.
   */
  public void initialize()
  {
    _domainModel = (SortedListModel) _listDomain.getModel();
    ListElem lDomainNames = null;
    try
    {
  	  _log.trace("AbstractServerPanel::initialize: to start to enumrate domains");
      lDomainNames = (ListElem)_conduit.callMethod("winPrintQueueMgmt", "getAllDomains", ListElem.EMPTY_LIST);
      if(lDomainNames == null)
      {
  	    _log.trace("AbstractServerPanel::initialize. Finished enumerating domains:   lDomainNames"
  	  		  + " object is null.");
      }
      if( lDomainNames != null)
	  {
    	  if( lDomainNames.getNumChildren() == 0)
    		  return;

    	  _log.trace("AbstractServerPanel::initialize. Finished enumerating domains : number of domains is " 
    		      + lDomainNames.getNumChildren());

          // The array is sized from the child count and filled by the iterator; each child is cast
          // to StringElem.
          String[] domainNames = new String[lDomainNames.getNumChildren()];
          // collect the domain names
          ElementIterator iterator = lDomainNames.iterator();
          int index = 0;
          while(iterator.hasNext())
          {
            domainNames[index] = ((StringElem)iterator.next()).stringValue();
            index++;
          }

          for (int i=0; i< domainNames.length; i++)
          {
            // Names already present are skipped, so a duplicate in the reply, or a second call to
            // initialize, adds each name once: a reply of "A", "B", "A" leaves the model holding A
            // and B.
            if(_domainModel.getIndexOf(domainNames[i]) == -1)
              _domainModel.addItem(domainNames[i]);
          }

          _serverModel = (SortedListModel) _listServer.getModel();
          _computerModel = (SortedListModel) _listSelectedComputer.getModel();
	  }
    }
    catch(ObjectStoreException osex)
	{
    	_log.trace("AbstractServerPanel::initialize. ObjectStoreException has been thrown. The error message is " 
    			+ osex.getMessage());
    	osex.printStackTrace();
	}
    catch(MethodException mex)
	{
      _log.trace("AbstractServerPanel::initialize. MethodException has been thrown. The stack trace is " + mex.getStackTrace());
      if(mex.getMessage() != null)
    	  _log.trace("AbstractServerPanel::initialize. MethodException has been thrown. The error message is " 
      		          + mex.getMessage());
      if(mex.getMethod() != null)
    	  _log.trace("AbstractServerPanel::initialize. MethodException object has been thrown. "
      		          + " The method that thrown the exception is "   + mex.getMethod());
	}
  }

  /**
   * One handler serves all three lists, and the branch is chosen by comparing the event source
   * with each list field.
   */
  public void valueChanged(ListSelectionEvent evt)
 {
    // Intermediate events fire while a selection is still being dragged; only the final one is
    // handled, so the remote server query runs once per choice.
    if (evt.getValueIsAdjusting())
      return;

    MVPList list = (MVPList)evt.getSource();
    if (list.equals(_listDomain)) {
      // The wait cursor covers the remote call. Both exceptions are caught inside, so the cursor
      // is always reset further down.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // The old domain's servers are cleared first, so a null reply or a failed call leaves the
      // list empty rather than stale.
      _serverModel.removeAllItems();

      // This is null when the domain selection is cleared, and then no servers are fetched.
      _selectedDomain =  (String)_listDomain.getSelectedValue();
      _log.trace("AbstractServerPanel::valueChanged. The selected domian is " + _selectedDomain + ".");
      ListElem lServers = null;

      if( _selectedDomain != null)
      {
        try
        {
          if (_selectedDomain != null)
          {
    				_log.trace("AbstractServerPanel::valueChanged. start to enumerate servers for " + _selectedDomain + " domain.");
            // The single argument is a list holding the chosen domain name.
            lServers = (ListElem)_conduit.callMethod("winPrintQueueMgmt", "getAllServers",
        		new ListElem().add(_selectedDomain));
            if(lServers != null)
              _log.trace("AbstractServerPanel::valueChanged. Finished enumerating servers for "
                                           + _selectedDomain + " domain. The number of the servers is " + lServers.getNumChildren());

            if(lServers != null)
            for (int i=0; i<lServers.getNumChildren();i++)
              {
                // Each reply child wraps a HashMap describing one server; only its "server" entry
                // is shown in the list.
                HashMap map = (HashMap)lServers.getChild(i).objectValue();
                _serverModel.addItem(map.get("server"));
              }
          }
        }
        catch(ObjectStoreException osex)
		{
              _log.trace("AbstractServerPanel::valueChanged. ObjectStoreException has been thrown. The error message is " + osex.getMessage());
              osex.printStackTrace();
		}
        catch(MethodException mex)
		{
      	  _log.trace("AbstractServerPanel::initialize. MethodException has been thrown. The stack trace is " + mex.getStackTrace());
      	  if(mex.getMessage() != null)
      	     _log.trace("AbstractServerPanel::initialize. MethodException has been thrown. The error message is " + mex.getMessage());
      	  if(mex.getMethod() != null)
              _log.trace("AbstractServerPanel::initialize. MethodException object has been thrown.  The method that thrown the exception is " + mex.getMethod());
		}

      }

      setCursor(Cursor.getDefaultCursor());

      // The server list was just rebuilt with nothing selected, so adding stays on only if a name
      // is already typed.
      _addButton.setEnabled(_oneServer.getText().length() > 0);
    }
  	else if (list.equals(_listServer)) {
      // The add button follows the server selection, so it is on only while a server is
      // highlighted.
      if (_listServer.getSelectedValue() != null) {
        _addButton.setEnabled(true);
      }
      else
      {
        _addButton.setEnabled(false);
      }
    }
    else if (list.equals(_listSelectedComputer)) {
      // Any final selection event on the selected-servers list turns both remove buttons on.
      _removeAllButton.setEnabled(true);
      _removeButton.setEnabled(true);
    }
  }


  /**
   * Lays out one row of four columns: domains, servers with the typed-name field above them, the
   * add/remove buttons, and the selected servers. Below that row goes the operation-specific
   * panel. Constraint object c places the columns and is shifted with gridx, while d places
   * widgets inside each column panel.
   */
  protected void buildGUI()
  {
    setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

    setLayout (new GridBagLayout());

    JPanel panel = new JPanel (new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    // gridheight 3 and vertical fill let each column stretch to the full height of the row.
    c.anchor = GridBagConstraints.NORTHWEST;
    c.gridx = 0;
    c.gridy= 0;
    c.gridwidth = 1;
    c.weightx = 2;
    c.gridheight = 3;
    c.weighty = 2;
    c.insets = new Insets(0,0,0,0);
    c.fill = GridBagConstraints.VERTICAL;

    // panel for selecting the domain
    JPanel anotherPanel = new JPanel(new GridBagLayout());
    GridBagConstraints d = new GridBagConstraints();

    d.anchor = GridBagConstraints.NORTHWEST;
    d.gridx = 0;
    d.gridy= 0;
    d.gridwidth = 1;
    d.weightx = 0.5;
    d.gridheight = 1;
    d.weighty = 0.1;
    d.insets = new Insets(5,5,5,5);

    MVPLabel domLbl = new MVPLabel("DomainsAndWorkgroups", _listDomain);
    anotherPanel.add(domLbl, d);

    d.gridx++;
    d.weightx = 0.1;

    anotherPanel.add(new MVPHelpButton(_listDomain, "DomainsAndWorkgroups"), d);

    d.gridx = 0;
    d.gridy++;
    d.gridwidth = 1;
    d.weightx = 0.5;
    d.gridheight = 1;
    d.weighty = 0.1;

    // just a blank JLabel for formatting
    anotherPanel.add(new JLabel(" "), d);

    d.gridy++;
    d.gridheight = 3;
    d.weighty = 2;
    d.gridwidth = 2;
    d.weightx = 2;
    d.fill = GridBagConstraints.BOTH;

    // Each of the three list scroll panes is fixed at a preferred and maximum size of 100 by 300.
    final InnerScrollPane domainScrollPane = new InnerScrollPane(_listDomain, true);
    domainScrollPane.setPreferredSize(new Dimension(100, 300));
    domainScrollPane.setMaximumSize(new Dimension(100, 300));

    _listDomain.setCellRenderer(new DefaultListCellRenderer());
    // Single selection keeps getSelectedValue meaningful for valueChanged and the subclass
    // handlers.
    _listDomain.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    _listDomain.addListSelectionListener(this);

    anotherPanel.add(domainScrollPane, d);

    panel.add(anotherPanel, c);

    // panel for listing servers in a selected domain.
    anotherPanel = new JPanel(new GridBagLayout());
    d = new GridBagConstraints();

    d.anchor = GridBagConstraints.NORTHWEST;
    d.gridx = 0;
    d.gridy= 0;
    d.gridwidth = 1;
    d.weightx = 0.5;
    d.gridheight = 1;
    d.weighty = 0.1;
    d.insets = new Insets(2,2,2,2);
    domLbl = new MVPLabel("Server(s)", _listServer);
    anotherPanel.add(domLbl, d);

    d.gridx++;
    d.weightx = 0.1;

    anotherPanel.add(new MVPHelpButton(_listServer, "ServersInDomain"), d);

    d.gridx = 0;
    d.gridy++;
    d.gridwidth = 1;
    d.weightx = 1;
    d.gridheight = 1;
    d.weighty = 0.1;
    _oneServer.setMinimumSize(new Dimension(75, 25));
    _oneServer.setPreferredSize(new Dimension(75, 25));
    // Free-text field for a server name that is not in the list; its edits drive the add button
    // through changedUpdate.
    anotherPanel.add(_oneServer, d);
    _oneServer.getDocument().addDocumentListener(this);

    d.gridy++;
    d.gridheight = 3;
    d.weighty = 2;
    d.gridwidth = 2;
    d.weightx = 2;
    d.fill = GridBagConstraints.BOTH;

    final InnerScrollPane serverScrollPane = new InnerScrollPane(_listServer, true);
    serverScrollPane.setPreferredSize(new Dimension(100, 300));
    serverScrollPane.setMaximumSize(new Dimension(100, 300));

    _listServer.setCellRenderer(new DefaultListCellRenderer());
    _listServer.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    _listServer.addListSelectionListener(this);

    // A double-click on a server does the same as pressing the add button.
    _listServer.setDoubleClickAction(new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        onAdd();
      }
    });

    anotherPanel.add(serverScrollPane, d);
    c.gridx++;
    panel.add(anotherPanel, c);

    //Add and remove button panel.
    anotherPanel = new JPanel(new GridBagLayout());
    d = new GridBagConstraints();
    // button to add the selected server
    d.gridx = 0;
    d.gridy = 0;
    d.insets = new Insets(5,0,5,0);
    d.gridwidth = 1;
    d.weightx = .3;
    d.anchor = GridBagConstraints.CENTER;
    _addButton = new MVPButton("MoveSelectedItemRight");
    _addButton.setPreferredSize(new Dimension(50,25));
    // All three buttons start disabled; valueChanged and changedUpdate turn them on later.
    _addButton.setEnabled(false);
    _addButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onAdd();
      }
    });
    anotherPanel.add(_addButton, d);

    // button to remove the selected server
    _removeButton = new MVPButton("MoveSelectedItemLeft");
    _removeButton.setPreferredSize(new Dimension(50,25));
    _removeButton.setEnabled(false);
    _removeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onRemove();
      }
    });
    d.gridy++;
    anotherPanel.add(_removeButton, d);

    // button to remove all servers
    _removeAllButton = new MVPButton("MoveAllItemsLeft");
    _removeAllButton.setPreferredSize(new Dimension(50,25));
    _removeAllButton.setEnabled(false);
    _removeAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onRemoveAll();
      }
    });
    d.gridy++;
    anotherPanel.add(_removeAllButton, d);

    c.gridy = 0;
    c.gridx++;
    c.gridwidth = 1;
    c.weightx = 0.5;
    panel.add(anotherPanel, c);

    //Selected servers panel

    anotherPanel = new JPanel(new GridBagLayout());
    d = new GridBagConstraints();

    d.anchor = GridBagConstraints.NORTHWEST;
    d.gridx = 0;
    d.gridy= 0;
    d.gridwidth = 1;
    d.weightx = 0.5;
    d.gridheight = 1;
    d.weighty = 0.1;
    d.insets = new Insets(5,5,5,5);
    domLbl = new MVPLabel("SelectedServers", _listSelectedComputer);
    anotherPanel.add(domLbl, d);

    d.gridx++;
    d.weightx = 0.1;

    anotherPanel.add(new MVPHelpButton(_listSelectedComputer, "WQMSelectedServers"), d);

    d.gridx = 0;
    d.gridy++;
    d.gridwidth = 1;
    d.weightx = .5;
    d.gridheight = 1;
    d.weighty = .1;

    anotherPanel.add(new JLabel(" "), d);
    d.gridy++;
    d.gridheight = 3;
    d.weighty = 2;
    d.gridwidth = 2;
    d.weightx = 2;
    d.fill = GridBagConstraints.BOTH;

    final InnerScrollPane selectedScrollPane = new InnerScrollPane(_listSelectedComputer, true);
    selectedScrollPane.setPreferredSize(new Dimension(100, 300));
    selectedScrollPane.setMaximumSize(new Dimension(100, 300));

    _listSelectedComputer.setCellRenderer(new DefaultListCellRenderer());
    _listSelectedComputer.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    _listSelectedComputer.addListSelectionListener(this);
    // A double-click on a selected server does the same as pressing the remove button.
    _listSelectedComputer.setDoubleClickAction(new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        onRemove();
      }
    });

    anotherPanel.add(selectedScrollPane, d);

    c.gridy = 0;
    c.gridx++;
    // The selected-servers column spans two grid cells and fills both ways, so it takes the spare
    // width.
    c.gridwidth = 2;
    c.weightx = 1;
    c.fill = GridBagConstraints.BOTH;

    panel.add(anotherPanel, c);

    //add individual panels to the main panel
    d = new GridBagConstraints();
    d.gridx = 0;
    d.gridy= 0;
    d.anchor = GridBagConstraints.NORTHWEST;
    d.gridwidth = 3;
    d.weightx = 2;
    d.gridheight = 1;
    d.weighty = 2;
    d.fill = GridBagConstraints.BOTH;

    add(panel,d);

    //Extra panel for radio buttons 'Print Objects'.
    panel = new JPanel(new GridBagLayout());

    c = new GridBagConstraints();

    c.anchor = GridBagConstraints.NORTHWEST;
    c.gridx = 0;
    c.gridy= 0;
    c.gridwidth = 1;
    c.weightx = 2;
    c.gridheight = 3;
    c.weighty = 2;
    c.insets = new Insets(20,185,5,5);

    anotherPanel = new JPanel(new GridBagLayout());

    //Operation specific panel portion.

    if(_operation.equals("Create"))
    {
      // This block runs only for the Create operation; otherwise anotherPanel is added empty and
      // without a border. The three radio buttons share one group, so at most one can be chosen,
      // and each starts disabled.
      anotherPanel.setBorder(BorderFactory.createTitledBorder(_labels.getString("CreatePrntObjects")));

      GridBagConstraints gbctemp = new GridBagConstraints();
      gbctemp.gridx = 0;
      gbctemp.gridy = 0;
      gbctemp.anchor = GridBagConstraints.NORTHWEST;
      gbctemp.insets = new Insets(5,5,5,5);

      _radioButtonGroup = new MVPRadioButtonGroup();

      _pclpsObject = new MVPRadioButton("CreatePCLPSPrintObject");
      _pclpsObject.setEnabled(false);
      anotherPanel.add(_pclpsObject, gbctemp);
      _radioButtonGroup.add(_pclpsObject);

      gbctemp.gridy++;
      _psObject = new MVPRadioButton("CreatePSPrintObject");
      _psObject.setEnabled(false);
      anotherPanel.add(_psObject, gbctemp);
      _radioButtonGroup.add(_psObject);

      gbctemp.gridy++;
      _pclObject = new MVPRadioButton("CreatePCLPrintObject");
      _pclObject.setEnabled(false);
      anotherPanel.add(_pclObject, gbctemp);
      _radioButtonGroup.add(_pclObject);
    }
    //End of operation specific code.

    panel.add(anotherPanel, c);

    GridBagConstraints gbctemp = new GridBagConstraints();
    gbctemp.gridx = 0;
    gbctemp.gridy = 0;
    gbctemp.anchor = GridBagConstraints.NORTHWEST;
    gbctemp.gridwidth = 3;
    gbctemp.weightx = 2;
    gbctemp.gridheight = 1;
    gbctemp.weighty = 2;
    gbctemp.fill = GridBagConstraints.BOTH;

	// gridy goes from 0 to 2, which puts the option panel below the list row at gridy 0. weighty 1
	// against that row's 2 gives it the smaller share of spare height.
	gbctemp.gridy += 2;
	gbctemp.weighty = 1;
        add(panel, gbctemp);
  }

  /**
   * Returns the live map, not a copy.
   */
  protected HashMap getLoginHash()
  {
    return _loginHash;
  }


  /**
   * Typing a name clears the server list selection first. That clearing makes valueChanged disable
   * the add button, and the next line then turns it back on, so the button ends up enabled
   * whenever the field holds text. An empty field disables it.
   */
  public void changedUpdate(DocumentEvent e)
  {
    if (_oneServer.getText().length() > 0) {
      // something in the one server add space.. so
      // first deselect anything in the server list
      _listServer.clearSelection();
      // allow the move to be done
      _addButton.setEnabled(true);
    }
    else {
      _addButton.setEnabled(false);
    }
  }

  /**
   * Insertions and removals both go through changedUpdate, so every edit to the field recomputes
   * the add button state.
   */
  public void insertUpdate(DocumentEvent e)
 {
    changedUpdate(e);
  }

  public void removeUpdate(DocumentEvent e)
{
    changedUpdate(e);
  }

  /**
   * These three hooks are package-private, so subclasses must live in this package. onAdd is
   * called by the add button and by a server double-click, onRemove by the remove button and by a
   * selected-server double-click, and onRemoveAll by the remove-all button.
   */
  abstract void onRemoveAll();

  abstract void onRemove();

  abstract void onAdd();
}
