/*
 * Combo box whose closed width follows the selected item instead of the widest entry, while its
 * dropdown still opens wide enough for the widest one. setUI discards the delegate it is given and
 * installs one of three nested UI classes that share the same sizing logic. JComboBox fires an
 * action event on selection, and each one revalidates the box. Layout then asks the UI for a
 * minimum size, which is recomputed every time from the current selection. On opening, the popup
 * takes its width from getPopupWidth, which measures the entries the superclass way.
 */
package com.dranotia.util;

import com.sun.java.swing.plaf.windows.WindowsComboBoxUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.MutableComboBoxModel;
import javax.swing.UIManager;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

public class LimitedWidthComboBox extends MVPComboBox
{
	public LimitedWidthComboBox(ComboBoxModel model)
	{
		// Any model that is not a MutableComboBoxModel fails this cast with a ClassCastException.
		super((MutableComboBoxModel)model);
		initialize();
	}
	
	public LimitedWidthComboBox(Object[] items)
	{
		super(items);
		initialize();
	}
	
	public LimitedWidthComboBox(Vector vector)
	{
		super(vector);
		initialize();
	}
	
	public LimitedWidthComboBox()
	{
		super();
		initialize();
	}
	
	/**
	 * The argument is ignored. A look and feel named "Metal" is checked first, then an os.name
	 * beginning with "Mac OS", and anything else gets the Windows variant.
	 */
	public void setUI(ComboBoxUI ui)
	{
		ComponentUI newUi;
		if(UIManager.getLookAndFeel().getName().equals("Metal"))
			newUi = new LimitedMetalComboBoxUI();
		else if(System.getProperty("os.name").startsWith("Mac OS"))
			newUi = new LimitedMacComboBoxUI();
		else
			newUi = new LimitedWindowsComboBoxUI();
			super.setUI((ComboBoxUI)newUi);
	}
	
	/**
	 * Called by every constructor once super has returned. revalidate lets the parent lay the box
	 * out again at the new selection's width, and repaint redraws it.
	 */
	private void initialize()
	{
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				revalidate();
				repaint();
			}
		});
	}
	
	/**
	 * Its popup extends the inner class WindowsComboBoxUI.WindowsComboPopup, so this UI must
	 * itself be a WindowsComboBoxUI to act as that popup's enclosing instance.
	 */
	class LimitedMacComboBoxUI extends MacComboBoxUI
	{
		public Dimension getMinimumSize(JComponent component)
		{
			// BasicComboBoxUI returns its cached minimum size while this flag is false; forcing it
			// true makes every call recompute through getDisplaySize.
			isMinimumSizeDirty = true;
			return super.getMinimumSize(component);
		}
		
		protected ComboPopup createPopup()
		{
			return new LimitedWindowsComboPopup(comboBox);
		}
		
		/**
		 * With a renderer and a selection, measures only the selected item. The item is rendered
		 * at index -1 without selection or focus, and is briefly parented in currentValuePane so
		 * its font applies before its preferred size is read.
		 */
		protected Dimension getDisplaySize()
		{
			Dimension result = new Dimension();
			ListCellRenderer renderer = comboBox.getRenderer();
			if(renderer != null && comboBox.getSelectedItem() != null)
			{
				Component c = renderer.getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false);
				currentValuePane.add(c);
				c.setFont(comboBox.getFont());
				Dimension d = c.getPreferredSize();
				currentValuePane.remove(c);
				return d;
			}
			else
			{
				// With nothing selected, keeps the superclass size but caps its width at
				// getDefaultSize's width, so 180 against a default of 60 gives 60; the height is
				// untouched.
				result = super.getDisplaySize();
				int defaultWidth = getDefaultSize().width;
				
				if(result.width > defaultWidth)
					result.width = defaultWidth;
			}
			return result;
		}
		
		/**
		 * Uses the superclass getDisplaySize rather than the selection-based override. It then
		 * adds the side insets, a button as wide as the display height, and 4: a 150 by 20 display
		 * with insets of 2 gives 150 + 2 + 2 + 20 + 4 = 178.
		 */
		protected int getPopupWidth(JComboBox box)
		{
			Insets insets = getInsets();
			Dimension size = super.getDisplaySize();
			size.height += insets.top + insets.bottom;
			int buttonSize = size.height - (insets.top + insets.bottom);
			size.width += insets.left + insets.right + buttonSize + 4;
			return size.width;
		}
		
		class LimitedWindowsComboPopup extends WindowsComboBoxUI.WindowsComboPopup
		{
			public LimitedWindowsComboPopup(JComboBox box)
			{
				// Supplies this UI as the enclosing instance that the inner popup class requires.
				LimitedMacComboBoxUI.this.super(box);
			}
			
			public void show()
			{
				// Width comes from the enclosing UI's getPopupWidth, so the list may be wider than
				// the box; the next line replaces the height with that of maximumRowCount rows.
				Dimension popupSize = new Dimension(getPopupWidth(comboBox), getPreferredSize().height);
				popupSize.setSize(popupSize.width, getPopupHeightForRowCount(comboBox.getMaximumRowCount()));
				// Asks for bounds starting at x 0 and y equal to the box height, which is below
				// the box in its own coordinates.
				Rectangle popupBounds = computePopupBounds(0, comboBox.getBounds().height, popupSize.width, popupSize.height);
				// Pinning minimum, preferred and maximum to one size keeps the scroller at exactly
				// the computed popup size.
				scroller.setMaximumSize(popupSize);
				scroller.setPreferredSize(popupSize);
				scroller.setMinimumSize(popupSize);
				list.invalidate();
				int selectedIndex = comboBox.getSelectedIndex();
				// -1 means the box has no selection, so the list is cleared rather than set.
				if(selectedIndex == -1)
				{
					list.clearSelection();
				}
				else
				{
					list.setSelectedIndex(selectedIndex);
				}
				list.ensureIndexIsVisible(list.getSelectedIndex());
				setLightWeightPopupEnabled(comboBox.isLightWeightPopupEnabled());
				// This is the JPopupMenu overload taking the invoker and coordinates, not a
				// recursive call to this method.
				show(comboBox, popupBounds.x, popupBounds.y);
			}
		}
	}
	
	/**
	 * Windows variant, with the same sizing and popup logic as the Mac variant.
	 */
	class LimitedWindowsComboBoxUI extends WindowsComboBoxUI
	{
		public Dimension getMinimumSize(JComponent component)
		{
			isMinimumSizeDirty = true;
			return super.getMinimumSize(component);
		}
		
		protected ComboPopup createPopup()
		{
			return new LimitedWindowsComboPopup(comboBox);
		}
		
		protected Dimension getDisplaySize()
		{
			Dimension result = new Dimension();
			ListCellRenderer renderer = comboBox.getRenderer();
			if(renderer != null && comboBox.getSelectedItem() != null)
			{
				Component c = renderer.getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false);
				currentValuePane.add(c);
				c.setFont(comboBox.getFont());
				Dimension d = c.getPreferredSize();
				currentValuePane.remove(c);
				return d;
			}
			else
			{
				result = super.getDisplaySize();
				int defaultWidth = getDefaultSize().width;
				
				if(result.width > defaultWidth)
					result.width = defaultWidth;
			}
			return result;
		}
		
		protected int getPopupWidth(JComboBox box)
		{
			Insets insets = getInsets();
			Dimension size = super.getDisplaySize();
			size.height += insets.top + insets.bottom;
			int buttonSize = size.height - (insets.top + insets.bottom);
			size.width += insets.left + insets.right + buttonSize + 4;
			return size.width;
		}
		
		class LimitedWindowsComboPopup extends WindowsComboBoxUI.WindowsComboPopup
		{
			public LimitedWindowsComboPopup(JComboBox box)
			{
				LimitedWindowsComboBoxUI.this.super(box);
			}
			
			public void show()
			{
				Dimension popupSize = new Dimension(getPopupWidth(comboBox), getPreferredSize().height);
				popupSize.setSize(popupSize.width, getPopupHeightForRowCount(comboBox.getMaximumRowCount()));
				Rectangle popupBounds = computePopupBounds(0, comboBox.getBounds().height, popupSize.width, popupSize.height);
				scroller.setMaximumSize(popupSize);
				scroller.setPreferredSize(popupSize);
				scroller.setMinimumSize(popupSize);
				list.invalidate();
				int selectedIndex = comboBox.getSelectedIndex();
				if(selectedIndex == -1)
				{
					list.clearSelection();
				}
				else
				{
					list.setSelectedIndex(selectedIndex);
				}
				list.ensureIndexIsVisible(list.getSelectedIndex());
				setLightWeightPopupEnabled(comboBox.isLightWeightPopupEnabled());
				show(comboBox, popupBounds.x, popupBounds.y);
			}
		}
	}
	
	/**
	 * Metal variant of the same logic. This UI is implicitly the enclosing MetalComboBoxUI of
	 * MetalComboPopup, so its popup calls plain super(box).
	 */
	class LimitedMetalComboBoxUI extends MetalComboBoxUI
	{
		LimitedMetalComboBoxUI()
		{
			super();
		}
		
		public Dimension getMinimumSize(JComponent component)
		{
			isMinimumSizeDirty = true;
			return super.getMinimumSize(component);
		}
		
		protected ComboPopup createPopup()
		{
			return new LimitedMetalComboPopup(comboBox);
		}
		
		protected Dimension getDisplaySize()
		{
			Dimension result = new Dimension();
			ListCellRenderer renderer = comboBox.getRenderer();
			if(renderer != null && comboBox.getSelectedItem() != null)
			{
				Component c = renderer.getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false);
				currentValuePane.add(c);
				c.setFont(comboBox.getFont());
				Dimension d = c.getPreferredSize();
				currentValuePane.remove(c);
				return d;
			}
			else
			{
				result = super.getDisplaySize();
				int defaultWidth = getDefaultSize().width;
				
				if(result.width > defaultWidth)
					result.width = defaultWidth;
			}
			return result;
		}
		
		protected int getPopupWidth(JComboBox box)
		{
			Insets insets = getInsets();
			Dimension size = super.getDisplaySize();
			size.height += insets.top + insets.bottom;
			int buttonSize = size.height - (insets.top + insets.bottom);
			size.width += insets.left + insets.right + buttonSize + 4;
			return size.width;
		}
		
		class LimitedMetalComboPopup extends MetalComboBoxUI.MetalComboPopup
		{
			public LimitedMetalComboPopup(JComboBox box)
			{
				super(box);
			}
			
			public void show()
			{
				Dimension popupSize = new Dimension(getPopupWidth(comboBox), getPreferredSize().height);
				popupSize.setSize(popupSize.width, getPopupHeightForRowCount(comboBox.getMaximumRowCount()));
				Rectangle popupBounds = computePopupBounds(0, comboBox.getBounds().height, popupSize.width, popupSize.height);
				scroller.setMaximumSize(popupSize);
				scroller.setPreferredSize(popupSize);
				scroller.setMinimumSize(popupSize);
				list.invalidate();
				int selectedIndex = comboBox.getSelectedIndex();
				if(selectedIndex == -1)
				{
					list.clearSelection();
				}
				else
				{
					list.setSelectedIndex(selectedIndex);
				}
				list.ensureIndexIsVisible(list.getSelectedIndex());
				setLightWeightPopupEnabled(comboBox.isLightWeightPopupEnabled());
				show(comboBox, popupBounds.x, popupBounds.y);
			}
		}
	}
}
