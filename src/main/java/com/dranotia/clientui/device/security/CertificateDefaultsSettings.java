/*
 * Shows the certificate defaults (subject CN, organization, unit, country, province, city,
 * alternate name) for the selected device and sends edited values back through the conduit's
 * "certificateManagement" service. When authenticated, initialize reads the stored defaults (only
 * for a single selection), turns each field into a metadata map, lays out a label and editable
 * control per field, and adds disabled Apply and Reset buttons; otherwise it shows only a notice.
 * Any control event enables both buttons. Apply posts a task that gathers values from the panel
 * and calls setCertDefaults for every ';'-separated target, while Reset reruns initialize through
 * refresh.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CertificateDefaultsSettings extends AbstractSecuritySettings
{

  private static final long serialVersionUID = 1218929664189200923L;

  private ControlFactory  _factory;

  protected MVPButton     _resetButton;

  protected MVPButton     _applyButton;

  protected MVPLabel      _label;

  protected JPanel        _certDefaultPanel;

  /**
   * Stored values keyed by x509 id; stays an empty map when several targets are selected or the
   * read fails, so every field falls back to its built-in default.
   */
  private MapElem         _certDefaults;

  /**
   * One single-entry map per field, field name to {variableInformation, current, id}, in display
   * order; buildPanel iterates it.
   */
  private ListElem        _settingsList;
  
  /**
   * Overwritten for each field by variableInfo, so after generateParametersForUI it holds the last
   * field's value.
   */
  StringElem currentValue;

  public CertificateDefaultsSettings(OutputConduit conduit,
      Hashtable<Object, Object> bundle)
  {
    super(conduit, bundle);
  }

  public void initialize()
  {
    super.initialize();
    if (_authenticationFlag == true)
    {

      _targetList = new ListElem();
      _factory = new ControlFactory();
      createTargetList(_target);

      // Must run before generateParametersForUI, because variableInfo picks each field's current
      // value from _certDefaults, and _settingsList must be set before buildGUI walks it.
      readCertDefaults();

      _settingsList = generateParametersForUI();

      buildGUI();

      // Registration is undone in shutDown, and it only happens on the authenticated path.
      CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(
          this);
      revalidate();
      repaint();
    }
    else
    {
      JPanel _panel = new JPanel(new GridBagLayout());
      _panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      _panel.setBackground(Color.white);
      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;

      _panel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gbc);
      add(_panel, BorderLayout.NORTH);

      // Revalidation is deferred to the Swing event thread with invokeLater.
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

  protected void buildGUI()
  {
    // Clearing first keeps a rebuild from refresh from stacking a second copy of the panels.
    removeAll();
    setLayout(new BorderLayout());
    setBackground(Color.WHITE);
    add(buildPanel(), BorderLayout.NORTH);

    // The argument is not read; the result is only the Apply/Reset row.
    add(drawPanel(new ListElem()), BorderLayout.SOUTH);

    revalidate();
    repaint();
  }

  protected JPanel drawPanel(ListElem profileDetails)
  {
    /************* Buttons ***************************************/

    JPanel buttons = new JPanel(new FlowLayout());
    buttons.setBackground(Color.WHITE);

    _applyButton = new MVPButton("Apply");
    _applyButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        applyAction();
      }
    });
    // Both buttons stay disabled until CertDefComponents.actionPerformed sees an edit.
    _applyButton.setEnabled(false);
    buttons.add(_applyButton);

    _resetButton = new MVPButton("Reset");
    _resetButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Reset goes through refresh, which rereads the defaults and drops unapplied edits.
        refresh();
      }
    });
    _resetButton.setEnabled(false);
    buttons.add(_resetButton);

    return buttons;
  }

  private void readCertDefaults()
  {
    _certDefaults = new MapElem();
    // With several targets nothing is read; any exception is swallowed and leaves the map empty.
    if (_singleSelection == true)
    {
      try
      {
        Element returnElement = _conduit.callMethod("certificateManagement",
            "readCertDefaults", new ListElem().add(_target));
        _certDefaults = (MapElem) returnElement.getChild("data");
      }
      catch (Exception e)
      {
      }
    }
  }

  private ListElem generateParametersForUI()
  {
    ListElem _vmList = new ListElem();

    // Only the CN field gets a nonempty default (the hostNameMessage hint) and requires
    // validation; the numbers are maximum lengths, e.g. 2 for the country code.
    _vmList.add(variableInfo("subjectCN", "x509_CN", 255, _labels
        .getString("hostNameMessage"), BooleanElem.TRUE));
    _vmList.add(variableInfo("organizationName", "x509_O", 64, "",
        BooleanElem.FALSE));
    _vmList.add(variableInfo("unitName", "x509_OU", 64, "", BooleanElem.FALSE));
    _vmList.add(variableInfo("countryName", "x509_C", 2, "", BooleanElem.FALSE));
    _vmList.add(variableInfo("provinceName", "x509_ST", 64, "",
        BooleanElem.FALSE));
    _vmList.add(variableInfo("cityName", "x509_L", 64, "", BooleanElem.FALSE));
    _vmList.add(variableInfo("subjectAlternateName", "x509_AN", 255, "",
        BooleanElem.FALSE));

    return _vmList;
  }

  /**
   * For example, variableInfo("countryName", "x509_C", 2, "", FALSE) with a stored x509_C of "US"
   * yields {countryName: {variableInformation: {..., maxLength: 2, validationRequired: false},
   * current: "US", id: "x509_C"}}; with no stored value, current is "".
   */
  private MapElem variableInfo(String VName, String defaultName, int MaxSize,
      String defaultValue, BooleanElem validationReq)
  {
    MapElem var = new MapElem();

    MapElem varMeta = new MapElem();

    MapElem childVar = new MapElem();

    varMeta.addChild("variableFlags.isBoolean", new StringElem("No"));

    varMeta.addChild("variableFlags.noInfoReturned", new StringElem("No"));

    varMeta.addChild("variableFlags.readOnly", new StringElem("No"));

    varMeta.addChild("commandType", new StringElem("String"));

    varMeta.addChild("maxLength", new IntegerElem(MaxSize));

    varMeta.addChild("validationRequired", validationReq);
    childVar.addChild("variableInformation", varMeta);

    // A stored empty string counts as absent, so the default value is used instead.
    if ((_certDefaults.hasChild(defaultName) == true)
        && (!"".equals(_certDefaults.getChild(defaultName).stringValue())))
    {
      currentValue = (StringElem) _certDefaults.getChild(defaultName);
    }
    else
    {
      currentValue = new StringElem(defaultValue);
    }
    childVar.addChild("current", currentValue);
    childVar.addChild("id", new StringElem(defaultName));
    var.addChild(VName, childVar);

    return var;
  }

  protected JPanel buildPanel()
  {
    _certDefaultPanel = new JPanel();
    _certDefaultPanel.setLayout(new GridBagLayout());
    _certDefaultPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
    _certDefaultPanel.setBackground(Color.white);

    _label = new MVPLabel("SetCertDefaults");
    _label.setFont(_label.getFont().deriveFont(Font.BOLD,
        _label.getFont().getSize()));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    // Row 0 holds the bold heading; field rows start at gridy 1.
    gbc.gridy = 0;
    gbc.insets = new Insets(2, 2, 15, 2);

    _certDefaultPanel.add(_label, gbc);

    gbc.gridy = 1;
    gbc.weighty = 1.0;
    // Each list entry has exactly one child, so the inner loop adds one label/control pair and
    // gridy then moves to the next row.
    for (int i = 0; i < _settingsList.getNumChildren(); i++)
    {
      Enumeration enm = ((MapElem) _settingsList.getChild(i)).getChildren();
      while (enm.hasMoreElements())
      {
        String id = ((Element) enm.nextElement()).getName();
        _label = new MVPLabel(id);
        // gridx is reset because the previous pair left it at 1.
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(2, 2, 2, 2);
        _certDefaultPanel.add(_label, gbc);

        // The control row is built from the field name, while getId later returns the x509 id
        // stored in the field's data.
        CertDefComponents _globCertComp = new CertDefComponents(id, _settingsList
            .getChild(i).getChild(id), _factory, _target);

        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 2, 2, 2);

        _certDefaultPanel.add(_globCertComp, gbc);
      }
      gbc.weightx = 1.0;
      gbc.gridy++;
    }
    return _certDefaultPanel;
  }

  protected void applyAction()
  {

    // The work runs as a task posted to the conduit; inside run, this is the Runnable, which is
    // passed as the event source.
    _conduit.post(new Runnable()
    {
      public void run()
      {
        eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);

        eventOccurred(this, new String(
                VisualProxy._labels.getString("StartedToSetCertificateDefaults")),
                MVEventListener.EVENT_STATUSMESSAGE);

        ListElem listElem = new ListElem();
        // E.g. a _target of "a;b" becomes the list ["a", "b"], and every target gets the same
        // parameter map.
        StringTokenizer tempTargetList = new StringTokenizer(_target, ";");
        while (tempTargetList.hasMoreTokens())
          listElem.add(new StringElem(tempTargetList.nextToken()));
  
        ListElem _parameters = new ListElem();
  
        _parameters.add(getSettingList());
        MapElem errorResponseMap = new MapElem();
  
        try
        {
          Element response = _conduit.callMethod("certificateManagement",
              "setCertDefaults", new ListElem().add(listElem).add(_parameters));
  
          showMessage(response, listElem);
        }
        catch (Exception e)
        {
          // After the catch, NOTBUSY and REFRESH_RESOURCES still fire below, so NOTBUSY is sent
          // twice on failure.
          eventOccurred(
                  this,
                  new String(
                      VisualProxy._labels
                          .getString("ErrorSettingCertificateDefaults")),
                  MVEventListener.EVENT_ERRORMESSAGE);
          eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
        }
  
        eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
        eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
      }
    });

  }

  /**
   * Reports one message per target, labeled with the name the target returns from getName (empty
   * if that call fails). Targets missing from the response get no message; a status_mesg of "good"
   * gives a completion status, and any other value or missing data gives an error.
   */
  private void showMessage(Element response, ListElem listElem)
  {
    Enumeration enumeration = listElem.getChildren();
    while (enumeration.hasMoreElements())
    {
      String target = ((Element) enumeration.nextElement()).stringValue();
      String name = "";
      try
      {
        Element getNameRespond = _conduit.callMethod(target, "getName",
            new ListElem());
        name = getNameRespond.stringValue();
      }
      catch (Exception e)
      {
      }
      if (response.hasChild(target))
      {
        Element targetResponseMap = response.getChild(target);
        if (targetResponseMap.hasChild("data")
            && targetResponseMap.getChild("data").hasChild("status_mesg"))
        {
          String y = targetResponseMap.getChild("data").getChild(
              "status_mesg").stringValue();
          if ("good".equals(y))
          {
            eventOccurred(
                    this,
                    new String(
                        _labels.getString("CompeletdSettingCertificateDefaults")
                            + ":" + name), MVEventListener.EVENT_STATUSMESSAGE);
          }
          else
          {
            eventOccurred(this, new String(
                _labels.getString("ErrorSettingCertificateDefaults") + ":"
                    + name), MVEventListener.EVENT_ERRORMESSAGE);

          }

        }
        else
        {
          eventOccurred(
                  this,
                  new String(
                      _labels.getString("ErrorSettingCertificateDefaults")
                          + ":" + name), MVEventListener.EVENT_ERRORMESSAGE);
        }

      }
    }
  }

  /**
   * Walks the panel's direct children and takes only CertDefComponents, skipping labels, to build
   * e.g. {x509_CN: "...", x509_C: "US", ...}. A value that is null or throws becomes an empty
   * string, so each field's key is always sent.
   */
  private Element getSettingList()
  {
    MapElem parameter = new MapElem();
    Component[] components = _certDefaultPanel.getComponents();
    CertDefComponents certComp = null;
    for (int i = 0; i < components.length; i++)
    {

      Component component = components[i];
      certComp = null;

      try
      {
        if (component instanceof CertDefComponents)
        {
          Element value=null;
          try
          {
            value = ((CertDefComponents) component).getCurrentValue();
          }
          catch (Exception e)
          {
            e.printStackTrace();
            value=new StringElem("");
          }
          if(value==null)
            value=new StringElem("");
          parameter.addChild(((CertDefComponents)component).getId(), value);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

    }
    return parameter;
  }

  public void refresh()
  {
    super.refresh();
    _targetList = new ListElem();
    // initialize recreates _targetList and calls createTargetList again, so this happens twice per
    // refresh.
    createTargetList(_target);
    initialize();
  }

  public void shutDown()
  {
    CursorManager.getCursorManager(_conduit.getConduitName())
        .removeComponent(this);
    super.shutDown();
  }

  /**
   * One field row: a control from the ControlFactory, plus a help button for the country and
   * alternate-name fields.
   */
  class CertDefComponents extends JPanel implements ActionListener
  {

    /**
     * Generated due to this class extends JPanel
     */
    private static final long serialVersionUID = 3474288836885407159L;

    private Control           _control;

    String                    id;

    public CertDefComponents(String id, Element varData,
        ControlFactory controlFactory, String printer)
    {
      super(new FlowLayout());
      // The stored id is the x509 key from the field data, not the field-name parameter used for
      // the control and help lookup.
      this.id = varData.getChild("id").stringValue();

      setBackground(Color.white);

      _control = controlFactory.createVariableManagerControl(id, printer,
          varData, true);
      _control.addListener(this);

      add(_control);

      if (("countryName").equals(id))
      {
        MVPHelpButton _infoButton = new MVPHelpButton(_control,
            "CertMgmtCountryName");
        _infoButton.setBackground(Color.white);
        add(_infoButton);
      }
      else if (("subjectAlternateName").equals(id))
      {
        MVPHelpButton _infoButton = new MVPHelpButton(_control,
            "CertMgmtSubjectAlternateName");
        _infoButton.setBackground(Color.white);
        add(_infoButton);
      }
    }

    public void actionPerformed(ActionEvent ae)
    {
      _resetButton.setEnabled(true);

      _applyButton.setEnabled(true);
      // _complete is an inherited flag, set on any edit.
      _complete = true;
    }

    Element getCurrentValue()
    {
      // The placeholder hostNameMessage text is treated as unset and sent as an empty string.
      if (VisualProxy._labels.getString("hostNameMessage").equals(
          _control.getCurrentValue().stringValue()))
        return new StringElem("");
      else
        return _control.getCurrentValue();
    }

    String getId()
    {
      return id;
    }

  }

}
