package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ApplyFaxSettingsPanel extends FaxSettingsPanel {

  MVPButton  _applyButton;
  MVPButton  _undoButton;
  boolean    isFirstDirty = false;


  public ApplyFaxSettingsPanel(OutputConduit ac, Hashtable params) {
    super(ac, params);

    setBorder(BorderFactory.createEmptyBorder(5,0,8,0));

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
    // The superclass must have made a JPanel the first child. Undo goes first and Apply second in
    // it.
    buttonPanel.add(_undoButton, 0);
    buttonPanel.add(_applyButton, 1);
  }


  public boolean eventOccurred(Object src, Object val, int id) {

    // Buttons change only for events the superclass accepts. A false result is passed back
    // unchanged.
    if (super.eventOccurred(src, val, id)) {
      // if any of the fields are dirty
      if (id == MVEventListener.EVENT_DIRTY) {
        //
        // All light boxes are green.  Enable Apply.
        //
        if (IndicatorLightStatusCheck.areAllIndicatorLightsGreen (getComponent(1), IndicatorLightStatusCheck.FAX_SETTINGS_PAGE)) {
          _applyButton.setEnabled(true);
          _undoButton.setEnabled(true);
          if (!isFirstDirty) {
            isFirstDirty = true;
          }
        }
        //
        // All the light boxes are not green.  First disable
        // Apply then check if this is the first dirty state.
        // If so, then enable the undo button.
        //
        else  {
          _applyButton.setEnabled(false);
          if (!isFirstDirty) {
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

  /**
   * Tracking both viewport dimensions makes the panel fill the scroll pane, so it never scrolls.
   */
  public boolean getScrollableTracksViewportHeight()
  {
    return true;
  }

  public boolean getScrollableTracksViewportWidth()
  {
    return true;
  }

  public void refresh() {
    super.refresh();
    _applyButton.setEnabled(false);
    _undoButton.setEnabled(false);
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    // Enabling the panel re-enables the buttons only while edits are pending.
    _applyButton.setEnabled(b && _dirty);
    _undoButton.setEnabled(b && _dirty);
  }
}
