/*
 * Dialog that adds a ConfigureGroups button when its proxy's title matches one of two LDAP titles,
 * ignoring case. Clicking the button passes the operation string, the dialog itself and the group
 * data to the parent proxy's configureGroups. The operation and group data come from the params
 * table, and setGroupData can replace the group data later.
 */
package com.dranotia.clientui;

import com.dranotia.clientui.device.security.SecurityTemplatePolicyTable;
import com.dranotia.util.MVPButton;

import core.Element;
import core.MapElem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JPanel;

public class SecurityMVDialog extends MVDialog {
    private static final long serialVersionUID = 3350840133341933535L;
    protected MVPButton _setupGroupButton;
    private MapElem _groupDataElement;
    protected Element _groupElem;
    private String _operation;

    public SecurityMVDialog(VisualProxy proxy, OutputConduit conduit, VisualProxy parentProxy, int buttons, boolean cancelButton, Hashtable params, Dimension defaultSize) {
	super(proxy, conduit, parentProxy, buttons, cancelButton, params, defaultSize);

	_groupDataElement = new MapElem();
	_operation = "";

	// This runs before params are read, but the click handler reads _operation and
	// _groupDataElement only when clicked, so it sees the values assigned below.
	initialize();

	if (params != null) {
	    Object operation = params.get("operation");
	    _operation = (String) operation;

	    Object groupData = params.get("groupData");
	    // A params table without "groupData" leaves this field null, and getGroupData then returns
	    // a new empty MapElem.
	    _groupDataElement = (MapElem) groupData;
	}
    }

    private void initialize() {
	Component[] temp = (((JPanel) getContentPane()).getComponents());
	// Requires the content pane to hold at least two components, with a JPanel second; the button
	// is added to that panel.
	JPanel southPanel = (JPanel) temp[1];

	if (_proxy.getTitle().equalsIgnoreCase("LDAP Configuration") || (_proxy.getTitle().equalsIgnoreCase("LDAP + GSSAPI"))) {
	    _setupGroupButton = new MVPButton("ConfigureGroups");
	}
	if (_setupGroupButton == null) {
	    return;
	}

	_setupGroupButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		if (_proxy.getTitle().equalsIgnoreCase("LDAP Configuration") || (_proxy.getTitle().equalsIgnoreCase("LDAP + GSSAPI"))) {
		    // launch the group configuration for this dialog
		    ((SecurityTemplatePolicyTable) _parentProxy).configureGroups(_operation, SecurityMVDialog.this, _groupDataElement);
		}
	    }
	});

	southPanel.add(_setupGroupButton);
    }

    public void setGroupData(MapElem dataElement) {
	_groupDataElement = dataElement;
    }

    public Element getGroupData() {

	if (_groupDataElement != null) {
	    return _groupDataElement;
	} else {
	    // return empty MapElem
	    return new MapElem();
	}
    }

    public void enableOKButton() {
	_okButton.setEnabled(true);
    }
}
