package com.dranotia.clientui.device.printer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer for nodes whose user object is an IconAndTipCarrier: such a node shows its
 * own icon, when it has one, and its tip as the tooltip. Other nodes get the open, closed or leaf
 * icon and no tooltip.
 */
class IconAndTipRenderer extends DefaultTreeCellRenderer
{
	public IconAndTipRenderer(Icon open, Icon closed, Icon leaf)
	{
		setOpenIcon(open);
		setClosedIcon(closed);
		setLeafIcon(leaf);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		Object userObject = (value instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		// The renderer is shared by all rows, so the tooltip is set (or cleared) every time
		String tip = null;
		if (userObject instanceof IconAndTipCarrier)
		{
			IconAndTipCarrier carrier = (IconAndTipCarrier) userObject;
			if (carrier.getIcon() != null)
				setIcon(carrier.getIcon());
			tip = carrier.getToolTipText();
		}
		setToolTipText(tip);
		return this;
	}
}
