package com.dranotia.clientui.device.policies;

import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.MapElem;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Base tree node for the policy tree, sharing one plain and one bold tree font and a single label
 * resource across all nodes. Each subclass keeps an id and its tree model, and implements methods
 * to load, read, clear and default its settings, to check completeness and to render itself.
 */
abstract class Node extends DefaultMutableTreeNode
{
  static final Font NORMAL_FONT = UIManager.getFont("Tree.font");
  /**
   * Bold variant is derived from the look-and-feel tree font, so both fonts match the current
   * theme.
   */
  static final Font BOLD_FONT   = FontFactory.getInstance().deriveFont(NORMAL_FONT, Font.BOLD);
  
  static final LabelResource _labels = LabelResourceManager.getLabelResource("Label");
     
  String _id;
  JComponent _renderer;
  /**
   * Kept so that subclasses can notify the tree of changes to their nodes.
   */
  DefaultTreeModel _model;
  
  protected Node(String id, DefaultTreeModel model)
  {
    _id = id;
    _model = model;
  }
  
  protected abstract void updateSettings(Element settings);
  protected abstract void getSettings(MapElem settings); 
  protected abstract void clearSettings();
  
  protected abstract void setDefaults();
  protected abstract boolean checkSelections();
  protected abstract boolean isComplete();
  protected abstract JComponent getRenderer(boolean expanded, boolean hasFocus);
  
  public abstract void cleanUpTreeNodes();
}
