/*
 * Adds Apply and Undo buttons to the menu-lockout settings page. They are placed at the front of
 * the panel's first child. The buttons are created at construction only when the inherited flag is
 * already set; otherwise onOk adds them once the entered password matches. Dirty events enable
 * Apply only while _light2 is green, and Undo from the first dirty event on. A clean event
 * disables both. Undo calls refresh, which re-enables the page and builds a fresh button pair.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;

import core.MapElem;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JPanel;

public class ApplyMenuLockoutSettingsPanel extends MenuLockoutSettingsPanel {

  /**
   * Marks that the current dirty run has begun, so a red light enables Undo once; it is reset on
   * EVENT_CLEAN.
   */
  boolean isFirstDirty = false;


  public ApplyMenuLockoutSettingsPanel(OutputConduit ac, Hashtable params) {
    super(ac, params);

    if (flag) {
      addButtonPanel();
    }
  }

  public boolean eventOccurred(Object src, Object val, int id) {

    // Acts only on events the superclass accepted, and returns false for the others.
    if (super.eventOccurred(src, val, id)) {
      // if any of the fields are dirty
      if (id == MVEventListener.EVENT_DIRTY) {
        //
        // The light box is green.  Enable Apply.
        //
        if (_light2.getColor() == Color.GREEN) {
          _applyButton.setEnabled(true);
          _undoButton.setEnabled(true);
          if (!isFirstDirty) {
            isFirstDirty = true;
          }
        }
        //
        // The light box is not green.  First disable
        // Apply then check if this is the first dirty state.
        // If so, then enable the undo button.
        //
        else  {
          _applyButton.setEnabled(false);
          if (!isFirstDirty) {
            // While the light is not green, Undo is turned on only by the first dirty event and
            // later ones leave it unchanged.
            _undoButton.setEnabled(true);
            isFirstDirty = true;
          }
        }
      }
      //
      // Nothing is dirty any more, so disable the apply
      // and undo buttons.
      //
      else if (id == MVEventListener.EVENT_CLEAN) {
        _applyButton.setEnabled(false);
        _undoButton.setEnabled(false);
        isFirstDirty = false;
      }

      return true;
    }
    return false;
  }

  public boolean getScrollableTracksViewportHeight()
  {
    // Returning false lets the page grow taller than the viewport and scroll vertically, while the
    // width follows the viewport.
    return false;
  }

  public boolean getScrollableTracksViewportWidth()
  {
    return true;
  }

  public void refresh() {
    // Unlike a plain refresh, this re-enables the page and builds new Apply and Undo instances, so
    // the fields then refer to the new buttons.
    super.enableSettingPage();
    addButtonPanel();
    _applyButton.setEnabled(false);
    _undoButton.setEnabled(false);
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    _applyButton.setEnabled(b && _dirty);
    _undoButton.setEnabled(b && _dirty);
  }

  protected void onOk()
  {
    flag = true;

    MapElem tmpAuthDevMap = new MapElem();
    try {
      // The entered password is upper-cased before it is compared with _passwordString.
      String pwd = new String(_oldPassword.getPassword()).toUpperCase();

      // okay button was pressed
      if (_passwordString.equals(pwd)){
        String deviceId = _adapterName;

        // Fetches the device name so the session map can store id-to-name.
        String deviceName = _conduit.getData(deviceId + ".getName").stringValue();

        _localConduitDeviceList.put(deviceId, deviceName);

        tmpAuthDevMap.add("AuthorizedDeviceList", _localConduitDeviceList);
        Hashtable ht = new Hashtable(1);
        ht.put("SessionBased.AuthorizedDeviceList", tmpAuthDevMap);
        // Writes the updated device map, wrapped under "AuthorizedDeviceList", to the local
        // conduit as "SessionBased.AuthorizedDeviceList".
        _localConduit.setData(ht, this);

        _oldPassword.setText("");
        _okButton.setEnabled(false);

        eventOccurred(this, new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")), MVEventListener.EVENT_STATUSMESSAGE);
        enableSettingPage();
        addButtonPanel();
      }
      else {
        eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);
      }
    }
    catch (Exception x) {
      // Any failure in the read or the write ends here and is reported as an error message built
      // from the exception's toString.
      x.printStackTrace();
      eventOccurred(this, x.toString(), MVEventListener.EVENT_ERRORMESSAGE);
    }
  }

  private void addButtonPanel() {

    _applyButton = new MVPButton("Apply");
    _applyButton.setEnabled(false);
    _applyButton.addActionListener(
    new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
        synchronize();
      }
    });

    _undoButton = new MVPButton("Undo");
    _undoButton.setEnabled(false);
    _undoButton.addActionListener(
    new  ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
          refresh();
      }
    });

    // Add Apply and Undo buttons to the top panel.
    JPanel buttonPanel = (JPanel)getComponent(0);
    // Puts Undo at index 0 and Apply at index 1 of the first child component, which must be a
    // JPanel.
    buttonPanel.add(_undoButton, 0);
    buttonPanel.add(_applyButton, 1);
  }

}
