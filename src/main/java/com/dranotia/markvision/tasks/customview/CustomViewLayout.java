package com.dranotia.markvision.tasks.customview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;

/**
 * Layout that leaves components where they are and sizes the container
 * to hold all of them.
 */

class CustomViewLayout implements LayoutManager
{
	public void addLayoutComponent(String name, Component c) { /* do nothing */ }

	/**
	 * Components keep the bounds set on them; this layout never moves them.
	 */
	public void layoutContainer(Container c) { /* do nothing */ }

	public Dimension minimumLayoutSize(Container c)
	{
		return preferredLayoutSize(c);
	}

	/**
	 * Furthest right and bottom edge of any child, measured from the container origin; an empty
	 * container gives 0 x 0.
	 */
	public Dimension preferredLayoutSize(Container c)
	{
		Dimension size = new Dimension();

		for (int i = 0; i < c.getComponentCount(); i++)
		{
			Component component = c.getComponent(i);
			Dimension componentSize = component.getSize();
			Point location = component.getLocation();
			size.width = (size.width > location.x + componentSize.width ? size.width : location.x + componentSize.width);
			size.height = (size.height > location.y + componentSize.height ? size.height : location.y + componentSize.height);
		}

		return size;
	}

	public void removeLayoutComponent(Component c) { /* do nothing */ }
}
