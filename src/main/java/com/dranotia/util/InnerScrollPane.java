package com.dranotia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

/**
 * This class is used to scroll a JComponent that is nested inside an outer JScrollPane.
 * It can leave room for its own scrollbars when calculating its preferred size.
 *
 */
public class InnerScrollPane extends JScrollPane
{
	/**
	 * Constructors without a flag pass false, so by default no room is reserved and only super's
	 * preferred size is used.
	 */
	boolean _allowRoomForHorizontalScrollbar;
	boolean _allowRoomForVerticalScrollbar;


	/**
	 * Constructor.
	 */
	public InnerScrollPane ()
	{
		this (false);
	}


	/**
	 * Constructor.
	 */
	public InnerScrollPane (boolean allowRoomForBothScrollbars)
	{
		setAllowRoomForScrollbars (allowRoomForBothScrollbars);
	}

	
	/**
	 * Constructor.
	 */
	public InnerScrollPane (Component view)
	{
		this (view, false);
	}


	/**
	 * Constructor.
	 */
	public InnerScrollPane (Component view, boolean allowRoomForBothScrollbars)
	{
		super (view);
		setAllowRoomForScrollbars (allowRoomForBothScrollbars);
	}

	
	/**
	 * Constructor.
	 */
	public InnerScrollPane (int vsbPolicy, int hsbPolicy)
	{
		this (vsbPolicy, hsbPolicy, false);
	}


	/**
	 * Constructor.
	 */
	public InnerScrollPane (int vsbPolicy, int hsbPolicy, boolean allowRoomForBothScrollbars)
	{
		super (vsbPolicy, hsbPolicy);
		setAllowRoomForScrollbars (allowRoomForBothScrollbars);
	}

	
	/**
	 * Constructor.
	 */
	public InnerScrollPane (Component view, int vsbPolicy, int hsbPolicy)
	{
		this (view, vsbPolicy, hsbPolicy, false);
	}


	/**
	 * Constructor.
	 */
	public InnerScrollPane (Component view, int vsbPolicy, int hsbPolicy, boolean allowRoomForBothScrollbars)
	{
		super (view, vsbPolicy, hsbPolicy);
		setAllowRoomForScrollbars (allowRoomForBothScrollbars);
	}


	/**
	 * Overridden so that the minimum size equals the preferred size when this pane is
	 * nested inside another JScrollPane.
	 */
	public Dimension getMinimumSize ()
	{
		// Every ancestor is checked, not only the direct parent. A JScrollPane anywhere above pins
		// the minimum to the preferred size, so the outer pane scrolls instead of squeezing this
		// one.
		for (Container parent=getParent ();parent != null;parent=parent.getParent ())
		{
			if (parent instanceof JScrollPane)
			{
				return getPreferredSize ();
			}
		}

		return super.getMinimumSize ();
	}


	/**
	 * Overridden so that the preferred size accounts for the current scrollbar policy.
	 */
	public Dimension getPreferredSize ()
	{
		Dimension size = new Dimension ();
		Dimension defaultSize = new Dimension ();

		// When neither flag is set, size stays 0x0 and the result comes from super alone.
		if (_allowRoomForHorizontalScrollbar || _allowRoomForVerticalScrollbar)
		{
			// these are the scrollbar policies that we will honor to indicate whether we should
			// allocate space for the scrollbars.
			int vsbPolicy = getVerticalScrollBarPolicy ();
			int hsbPolicy = getHorizontalScrollBarPolicy ();

			// get the insets
			Insets insets = getInsets ();
			size.width = insets.left + insets.right;
			size.height = insets.top + insets.bottom;

			// get the size of the viewport
			JViewport vport = getViewport ();

			if (vport != null)
			{
				Dimension vportSize = vport.getPreferredSize ();
				size.width += vportSize.width;
				size.height += vportSize.height;
			}

			// get the size of the viewport border
			Border vportBorder = getViewportBorder ();

			if (vportBorder != null)
			{
				Insets vpInsets = vportBorder.getBorderInsets (this);
				size.width += vpInsets.left + vpInsets.right;
				size.height += vpInsets.top + vpInsets.bottom;
			}

			// get the size of the headers
			JViewport rowHeader = getRowHeader ();
			JViewport columnHeader = getColumnHeader ();

			// The row header sits beside the viewport, so widths add and height takes the larger.
			// The column header below sits above it, so heights add and width takes the larger.
			if ((rowHeader != null) && rowHeader.isVisible ())
			{
				Dimension rowSize = rowHeader.getPreferredSize ();
				size.width += rowSize.width;
				size.height = Math.max (size.height, rowSize.height);
			}

			if ((columnHeader != null) && columnHeader.isVisible ())
			{
				Dimension columnSize = columnHeader.getPreferredSize ();
				size.width = Math.max (size.width, columnSize.width);
				size.height += columnSize.height;
			}

			// get the size of the scrollbars
			JScrollBar vsb = getVerticalScrollBar ();
			JScrollBar hsb = getHorizontalScrollBar ();

			// Room is reserved only when the flag is set and the policy is not NEVER. Both
			// AS_NEEDED and ALWAYS reserve space.
			if (_allowRoomForVerticalScrollbar && (vsb != null) && (vsbPolicy != ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER))
			{
				Dimension scrollbarSize = vsb.getPreferredSize ();
				size.width += scrollbarSize.width;
				size.height = Math.max (size.height, scrollbarSize.height);
			}

			if (_allowRoomForHorizontalScrollbar && (hsb != null) && (hsbPolicy != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER))
			{
				Dimension scrollbarSize = hsb.getPreferredSize ();
				size.width = Math.max (size.width, scrollbarSize.width);
				size.height += scrollbarSize.height;
			}
		}

		// With only one flag set, the computed size is compared against super's. With both set,
		// super is not consulted and defaultSize stays 0x0.
		if (!_allowRoomForHorizontalScrollbar || !_allowRoomForVerticalScrollbar)
		{
			defaultSize = super.getPreferredSize ();
		}

		// Each dimension takes the larger value. For example, computed 120x80 against default
		// 100x90 gives 120x90.
		return new Dimension ((size.width > defaultSize.width ? size.width : defaultSize.width), (size.height > defaultSize.height ? size.height : defaultSize.height));
	}


	/**
	 * Overridden so that this pane is never a validate root.
	 */
	public boolean isValidateRoot ()
	{
		// Returning false makes revalidate pass beyond this pane to an ancestor, so size changes
		// here reach the outer pane's layout.
		return false;
	}


	/**
	 * Specifies whether to leave room for an optional horizontal scrollbar when calculating the preferred size of this JScrollPane.
	 */
	public void setAllowRoomForHorizontalScrollbar (boolean allowRoomForHorizontalScrollbar)
	{
		_allowRoomForHorizontalScrollbar = allowRoomForHorizontalScrollbar;
	}


	/**
	 * Specifies whether to leave room for an optional horizontal and vertical scrollbar when calculating the preferred size of this JScrollPane.
	 */
	public void setAllowRoomForScrollbars (boolean allowRoomForBothScrollbars)
	{
		_allowRoomForHorizontalScrollbar = allowRoomForBothScrollbars;
		_allowRoomForVerticalScrollbar = allowRoomForBothScrollbars;
	}


	/**
	 * Specifies whether to leave room for an optional vertical scrollbar when calculating the preferred size of this JScrollPane.
	 */
	public void setAllowRoomForVerticalScrollbar (boolean allowRoomForVerticalScrollbar)
	{
		_allowRoomForVerticalScrollbar = allowRoomForVerticalScrollbar;
	}
}
