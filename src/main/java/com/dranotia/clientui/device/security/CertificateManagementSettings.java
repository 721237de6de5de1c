package com.dranotia.clientui.device.security;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Certificate management page: lists the certificates of the selected devices by friendly name,
 * and New opens CreateNewCertificate, which generates a new certificate on every selected device.
 * The list is read with "readCertificates" of "certificateManagement", one call per device, whose
 * reply holds under "data" one map per certificate with its "cert_friendly_name".
 */
public class CertificateManagementSettings extends AbstractSecuritySettings
{
  /** Opens CreateNewCertificate. */
  MVPButton _newBtn;

  /** The button panel; drawPanel refills it on every row selection, so it is reused. */
  JPanel _buttonPanel = new JPanel();

  /**
   * Each device's name mapped to a ListElem of the friendly names of its certificates.
   * CreateNewCertificate reads it to tell a duplicate friendly name from another error.
   */
  MapElem _deviceToFriendlyNameMap;

  public CertificateManagementSettings(OutputConduit conduit,
      Hashtable<Object, Object> bundle)
  {
    super(conduit, bundle);
  }

  public void initialize()
  {
    super.initialize();
    if (_authenticationFlag)
    {
      _targetList = new ListElem();
      createTargetList(_target);

      removeAll();
      setLayout(new BorderLayout());
      setBackground(Color.WHITE);
      add(buildTablePanel(), BorderLayout.NORTH);
      add(drawPanel(new ListElem()), BorderLayout.SOUTH);

      CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(
          this);
      revalidate();
      repaint();
    }
  }

  /**
   * Reads the certificates of every target into the table, _valueMap and
   * _deviceToFriendlyNameMap. A device whose name or certificates cannot be read lists none.
   */
  private JPanel buildTablePanel()
  {
    _deviceToFriendlyNameMap = new MapElem();
    _valueMap = new MapElem();
    Vector rows = new Vector();

    for (Enumeration e = _targetList.getChildren(); e.hasMoreElements();)
    {
      String target = ((Element) e.nextElement()).stringValue();
      String name = "";
      ListElem friendlyNames = new ListElem();

      try
      {
        name = _conduit.callMethod(target, "getName", new ListElem())
            .stringValue();
        Element certificates = _conduit.callMethod("certificateManagement",
            "readCertificates", new ListElem().add(target)).getChild("data");

        for (int i = 0; i < certificates.getNumChildren(); i++)
        {
          String friendlyName = certificates.getChild(i).getChild(
              "cert_friendly_name").stringValue();

          friendlyNames.add(friendlyName);
          // Row n is keyed "n" in _valueMap, as the table's selection listener expects.
          _valueMap.add(String.valueOf(rows.size()), new ListElem().add(
              friendlyName).add(target));
          rows.addElement(new Object[] { name, friendlyName });
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      _deviceToFriendlyNameMap.addChild(name, friendlyNames);
    }

    paintTable((Object[][]) rows.toArray(new Object[rows.size()][]),
        new String[] { _labels.getString("Device"),
            _labels.getString("certFriendlyName") });

    JPanel tablePanel = new JPanel(new BorderLayout());
    tablePanel.setBackground(Color.WHITE);
    tablePanel.setBorder(BorderFactory.createTitledBorder(_labels
        .getString("Certificates")));
    tablePanel.add(new JScrollPane(table), BorderLayout.CENTER);
    return tablePanel;
  }

  protected JPanel drawPanel(ListElem selectedValue)
  {
    _buttonPanel.removeAll();
    _buttonPanel.setBackground(Color.WHITE);
    _buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

    _newBtn = new MVPButton("New");
    _newBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        createNewCertificate();
      }
    });
    _buttonPanel.add(_newBtn);

    _buttonPanel.revalidate();
    _buttonPanel.repaint();
    return _buttonPanel;
  }

  /**
   * Opens the modal CreateNewCertificate dialog. A generated certificate is listed when the page
   * is opened again (the event 14 the dialog sends has no listener on a device page).
   */
  private void createNewCertificate()
  {
    CreateNewCertificate dialog = new CreateNewCertificate(_frame, _conduit,
        this, new Dimension(500, 450), _deviceToFriendlyNameMap);
    dialog.setModal(true);
    dialog.setResizable(false);
    dialog.setVisible(true);
  }

  /**
   * Nothing is applied from this page; CreateNewCertificate sends its own request.
   */
  protected void applyAction()
  {
  }
}
