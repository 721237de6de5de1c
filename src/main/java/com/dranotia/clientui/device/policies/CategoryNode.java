/*
 * A tree node for a category of policy settings, drawn as a folder icon next to a label.
 * addChildren builds its subtree from a nested HashMap: Element values become PolicyNode leaves
 * registered with the PolicyTree, and HashMap values become nested CategoryNodes filled
 * recursively. Children go in through the shared DefaultTreeModel so that tree listeners are told,
 * with subcategories ahead of policies and each group in sorted order. Settings operations such as
 * clearing, defaults, gathering, updating and cleanup are passed down to every child.
 * checkSelections bolds the label when any descendant is selected, and isComplete shows a warning
 * icon when any descendant is incomplete.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.MapElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

class CategoryNode extends Node {
    static Icon _collapsedIcon = (new DefaultTreeCellRenderer()).getDefaultClosedIcon();
    static Icon _expandedIcon = (new DefaultTreeCellRenderer()).getDefaultOpenIcon();
    /**
     * Loaded once per class; if loading fails, an error line is printed and the field stays null.
     */
    public static ImageIcon WARNING_ICON;

    static {
        try {
            WARNING_ICON = new ImageIcon(ImageLoader.getImage("/graphics/yellow.gif"));
        } catch (IOException ex) {
            System.out.println("Error loading warning icon");
        }
    }

    // Set once an out of memory error has been reported while adding children, so the
    // error dialog is shown only once.
    static boolean _outOfMemory = false;
    
    /**
     * The label is the "XPolicy" pattern filled with the category's label, and the accessible name
     * is set again because the delegated constructor set it from an empty label.
     */
    protected CategoryNode(DefaultTreeModel model, String category, OutputConduit conduit) {
        this("", model, conduit);
        _textLabel.setText(MessageFormat.format(_labels.getString("XPolicy"), _labels.getString(category)));
        _renderer.getAccessibleContext().setAccessibleName(_textLabel.getText());
    }

    /**
     * category is a label key unless it ends with ":embeddedDyna", in which case the text before
     * the suffix is shown literally; for example "Foo:embeddedDyna" shows "Foo". An empty category
     * gives an empty label.
     */
    protected CategoryNode(String category, DefaultTreeModel model, OutputConduit conduit) {
        super(category, model);
        _conduit = conduit;

        // Overriding setEnabled passes the state on to the icon and text labels, so the whole row
        // looks enabled or disabled together.
        _renderer = new JPanel() {
                public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                    for (int i = 0; i < getComponentCount(); i++) {
                        getComponent(i).setEnabled(enabled);
                    }
                }
            };
        _renderer.setLayout(new GridBagLayout());
        _renderer.setBackground(Color.white);

        // The icon sits in column 0 with no extra width, and the text sits in column 1, taking the
        // spare width after a 5-pixel gap.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.gridx = 0;
        gbc.weightx = 0;
        _renderer.add(_iconLabel, gbc);

        String categoryID = category;
        
        if(categoryID.endsWith(":embeddedDyna")) {
           // the presence of ":embeddedDyna" means that category is the literal name of this node
           String categoryName = categoryID.substring(0,categoryID.indexOf(":embeddedDyna"));
           _textLabel = new JLabel();
           _textLabel.setText(categoryName);
        } else {
           _textLabel = new JLabel(categoryID.length() > 0 ? _labels.getString(categoryID) : "");
        }
        _textLabel.setOpaque(true);
        _textLabel.setFont(NORMAL_FONT);

        gbc.gridx++;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 5, 0, 0);
        _renderer.add(_textLabel, gbc);

        // Set the name on the current (this) AccessibleContext
        _renderer.getAccessibleContext().setAccessibleName(_textLabel.getText());
    }

    public String toString() {
        return _textLabel.getText();
    }

    /**
     * The HashMap gives keys in no fixed order, so positions come from the sorted lists.
     * Subcategories take indices 0 to cNodes.size()-1 and policies follow them; for example, with
     * 2 subcategories, a policy that sorts second among the policies is inserted at 2+1=3.
     */
    protected void addChildren(HashMap children, String type, ControlFactory controlFactory,
                               PolicyTree tree, ActionListener helpAction) {

        // Starts at the warning icon's size (height plus 2) and grows to the widest and tallest
        // policy label at this level only.
        Dimension category = new Dimension(WARNING_ICON.getIconWidth(), WARNING_ICON.getIconHeight() + 2);
        SortedLinkedList cNodes = new SortedLinkedList();
        SortedLinkedList pNodes = new SortedLinkedList();

        for (Iterator i = children.keySet().iterator(); i.hasNext();) {
            try{
               String title = (String)i.next();
               Object nodeInfo = children.get(title);
               if (nodeInfo instanceof Element) {
                   PolicyNode child = new PolicyNode(title, _model, (Element)nodeInfo, type, controlFactory,
                                                     helpAction, _conduit);
                   tree.addEntry(title, child);

                   pNodes.add(child);
                   int index = cNodes.size() + pNodes.indexOf(child);
                   _model.insertNodeInto(child, CategoryNode.this, index);

                   Dimension node = child.getLabelPreferredSize();
                   category.width = Math.max(node.width, category.width);
                   category.height = Math.max(node.height, category.height);
               } else {
                   CategoryNode child = new CategoryNode(title, _model, _conduit);
                   cNodes.add(child);
                   _model.insertNodeInto(child, CategoryNode.this, cNodes.indexOf(child));

                   // Nested categories are filled recursively, and they size their own policy
                   // labels separately.
                   child.addChildren((HashMap)nodeInfo, type, controlFactory, tree, helpAction);
               }
            }catch (Throwable t){
               // Any Throwable for one child is swallowed, so only that child is skipped. An
               // OutOfMemoryError also shows a dialog, at most once per class because of the
               // static flag, and if showing the dialog fails the flag is cleared so that a later
               // error can try again.
               if (t instanceof OutOfMemoryError) {
                     try {
                        if (!_outOfMemory) {
                           _outOfMemory = true;
                           LabelResource sl = LabelResourceManager.getLabelResource("Label");
                           JOptionPane.showMessageDialog(null, sl.getString("OutOfMemoryMessage"), sl.getString("Error"),
                                                         JOptionPane.ERROR_MESSAGE);
                        }
                     } catch (Throwable t2) {
                        _outOfMemory = false;
                     }
                  }
               }         
        }
        // Widened by one icon width and applied to every policy label at this level, so that their
        // labels line up.
        category.setSize(category.getWidth() + WARNING_ICON.getIconWidth(), category.getHeight());
        for (Iterator i = pNodes.iterator(); i.hasNext();) {
            PolicyNode p = (PolicyNode)i.next();
            p.setLabelPreferredSize(category);
            _model.nodeChanged(p);
        }
    }

    /**
     * Prepare this node, and all children, to be destroyed
     */
    public void cleanUpTreeNodes() {
        for (Enumeration e = children(); e.hasMoreElements();) {
            ((Node)e.nextElement()).cleanUpTreeNodes();
        }
    }

    protected boolean checkSelections() {
        boolean selected = false;
        for (int i = 0; i < getChildCount(); i++) {
            // |= does not short-circuit, so every child updates its own state even after one is
            // found selected.
            selected |= ((Node)getChildAt(i)).checkSelections();
        }

        boolean sb = _textLabel.getFont().isBold();

        // The font changes, and nodeChanged fires, only when the bold state differs from the
        // selection result.
        if ((selected && !sb) || (!selected && sb)) {
            _textLabel.setFont(selected ? BOLD_FONT : NORMAL_FONT);
            _model.nodeChanged(this);
        }
        return selected;
    }

    protected void clearSettings() {
        for (int i = 0; i < getChildCount(); i++) {
            ((Node)getChildAt(i)).clearSettings();
        }
    }

    /**
     * Colors come from the look-and-feel tree keys and the icon from the expanded state; the same
     * panel is reused for every call.
     */
    protected JComponent getRenderer(boolean selected, boolean expanded) {
        _textLabel.setBackground(UIManager.getColor(selected ? "Tree.selectionBackground" : "Tree.textBackground"));
        _textLabel.setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
        _iconLabel.setIcon(expanded ? _expandedIcon : _collapsedIcon);
        return _renderer;
    }

    protected void getSettings(MapElem root) {
        for (int i = 0; i < getChildCount(); i++) {
            ((Node)getChildAt(i)).getSettings(root);
        }
    }

    protected boolean isComplete() {
        boolean isComplete = true;
        int i = 0;
        // Every child is checked, so each one re-marks itself on this pass.
        while (i < getChildCount()) {
            isComplete &= ((Node)getChildAt(i)).isComplete();
            i++;
        }

        if (!isComplete) {
            _textLabel.setIcon(CategoryNode.WARNING_ICON);
        } else {
            _textLabel.setIcon(null);
        }

        // nodeChanged fires on every call, whether or not the icon changed.
        _model.nodeChanged(this);
        return isComplete;
    }

    protected void setDefaults() {
        for (int i = 0; i < getChildCount(); i++) {
            ((Node)getChildAt(i)).setDefaults();
        }
    }

    protected void updateSettings(Element src) {
        for (int i = 0; i < getChildCount(); i++) {
            ((Node)getChildAt(i)).updateSettings(src);
        }
    }

    /**
     * Holds the folder icon that getRenderer chooses.
     */
    JLabel _iconLabel = new JLabel();
    JLabel _textLabel;
    OutputConduit _conduit;
}
