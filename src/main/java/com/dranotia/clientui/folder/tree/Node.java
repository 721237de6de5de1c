/*
 * Base node for the folder tree, keeping two strings apart: an internal name used for lookups, and
 * a display text that toString hands to the Swing tree. The display text starts as the localized
 * loading label until a subclass replaces it. Subclasses supply capability, filter and shutdown
 * handling.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.util.LabelResourceManager;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

abstract class Node
       extends DefaultMutableTreeNode
{
  /**
   * Icons taken from a default renderer; getIcon uses them for nodes that do not supply their own.
   */
  static Icon _collapsedIcon = new DefaultTreeCellRenderer().getDefaultClosedIcon();
  static Icon _expandedIcon = new DefaultTreeCellRenderer().getDefaultOpenIcon();
  static Icon _leafIcon = new DefaultTreeCellRenderer().getDefaultLeafIcon();


  static String LOADING_DISPLAY = LabelResourceManager.getLabelResource("Label").getString("Loading...");

  String _name;
  String _display;

  protected Node(String description)
  {
    this(description,LOADING_DISPLAY);
  }

  protected Node(String description,
                 String display)
  {
    _name = description;
    _display = display;
  }

  public String toString()
  {
    return _display;
  }

  protected Icon getIcon(boolean expanded)
  {
    // Nodes that allow children get the open or closed folder icon according to expanded; the rest
    // get the leaf icon.
    return getAllowsChildren()
    ? (expanded
    ? _expandedIcon
    : _collapsedIcon)
    : _leafIcon;
  }

  protected String getName()
  {
    return _name;
  }

  protected void getSelectedPaths(TreePath parentPath, String name, Vector selectedPaths)
  {
    TreePath path = parentPath.pathByAddingChild(this);

    // Depth-first search that gathers every path whose node name matches; it does not descend
    // below a match, so a match nested inside a matching folder is not collected.
    if (_name.equals(name))
    {
      selectedPaths.addElement(path);
    }
    else
    {
      for (Enumeration e = children(); e.hasMoreElements();)
      {
        ((Node)e.nextElement()).getSelectedPaths(path, name, selectedPaths);
      }
    }
  }

  /**
   * Base nodes count as accessible; RootNode overrides this with the server's answer.
   */
  protected boolean isAccessible()
  {
    return true;
  }

  protected abstract void setCapability(String capability);
  protected abstract void setFilter(String filter);
  protected abstract void shutDown();
}
