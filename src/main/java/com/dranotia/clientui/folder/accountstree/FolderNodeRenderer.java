/*
 * Draws every RootNode row as one shared panel holding a check box and this renderer's icon and
 * text. The tree calls getTreeCellRendererComponent, which hands control to the node's
 * getRenderer. The node packs its expanded, text, selected, display and enabled state into a
 * Hashtable and passes it back to getRenderer(Hashtable), which loads that state into the same
 * panel and returns it. Because a JTree only stamps the returned component when painting, the one
 * panel is reused for each row in turn.
 */
package com.dranotia.clientui.folder.accountstree;

import com.dranotia.util.LabelResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Hashtable;

import javax.accessibility.AccessibleContext;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * FolderNodeRenderer class holds the data for the renderer of the node in the tree.
 * 
 * @see RootNode
 *
 */
class FolderNodeRenderer extends DefaultTreeCellRenderer
{
    Icon _collapsedIcon;
    Icon _expandedIcon;
    String LOADING_DISPLAY;
    JPanel _rendererPanel;
    JCheckBox _rendererCheckBox;
    JLabel _rendererLabel;
    RootNode _root;
    
    protected FolderNodeRenderer()
    {
        LOADING_DISPLAY = LabelResourceManager.getLabelResource("Label").getString("Loading...");
        _rendererCheckBox = new JCheckBox("");
        _rendererLabel = new JLabel();
	    DefaultTreeCellRenderer dftr = new DefaultTreeCellRenderer();
    _collapsedIcon = dftr.getDefaultClosedIcon();
    _expandedIcon = dftr.getDefaultOpenIcon();
           
        _rendererCheckBox.setBackground(UIManager.getColor("Tree.textBackground"));
        _rendererCheckBox.setForeground(UIManager.getColor("Tree.textForeground"));
        _rendererLabel.setForeground(UIManager.getColor("Tree.textForeground"));
        _rendererLabel.setFont(UIManager.getFont("Tree.font"));
        // The panel reports the check box's accessible context, so assistive tools read the folder
        // name set on the check box. Its setEnabled cascades to each child, so a disabled node
        // greys out both the box and the text.
        _rendererPanel = new JPanel()
        {
	    	public AccessibleContext getAccessibleContext() {
	    		return _rendererCheckBox.getAccessibleContext();
	        }
	    	
	        public void setEnabled(boolean enabled)
	        {
	            super.setEnabled(enabled);
	            for (int i = 0; i < this.getComponentCount(); i++)
	            {
	                this.getComponent(i).setEnabled(enabled);
	            }
	        }
        };
        _rendererPanel.setLayout(new BorderLayout());
        _rendererPanel.setBackground(UIManager.getColor("Tree.textBackground"));
        _rendererPanel.add(_rendererCheckBox, BorderLayout.WEST);
        _rendererPanel.add(Box.createHorizontalStrut(2));
        _rendererPanel.add(this);
    }
    
    /**
     * Override of the tree cell renderer method called by the tree.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // The super call applies the tree's selection and focus styling to this renderer before it
        // is shown inside the panel.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Nodes that are not RootNode instances, such as the model's hidden placeholder root, get
        // a plain label of their string form.
        if(!(value instanceof RootNode))
            return new JLabel(value.toString());
        return ((RootNode)value).getRenderer(expanded, this);
    }
    
    /**
     * Called from the object that contains data relative to the rendered object.
     * @param renderData Hashtable containing data to use in rendering.
     * @return Component that has been constructed.
     */
    protected Component getRenderer(Hashtable renderData)
    {
        // A null table returns the panel still showing the previous row's state. Otherwise all
        // five keys must be present, since each Boolean is unboxed without a check.
        if(renderData != null)
        {
            setIcon(((Boolean)renderData.get("expanded")).booleanValue() ? _expandedIcon : _collapsedIcon);
            // Setting the disabled icon to the same icon keeps the normal folder icon on disabled
            // rows.
            setDisabledIcon(getIcon());
            setText((String)renderData.get("text"));
            _rendererCheckBox.setSelected(((Boolean)renderData.get("selected")).booleanValue());
	        _rendererCheckBox.getAccessibleContext().setAccessibleName((String)renderData.get("display"));
            _rendererPanel.setEnabled(((Boolean)renderData.get("enabled")).booleanValue());
        }
        return _rendererPanel;
    }
}
