package com.dranotia.util;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Base Panel class for supporting scrolling.
 *
 * By default, this panel will not attempt to grow as it is added to a ScrollPane.
 * This can be overridden, making the panel track the viewport horizontally and
 * vertically, by creating this class as ScrollablePanel(true, true).
 **/
public class ScrollablePanel extends JPanel implements Scrollable {

	boolean _trackWidth, _trackHeight;

	/**
	 * Same as ScrollablePanel(false, false).
	 **/
	public ScrollablePanel() {
		this(false, false);
	}

	/**
	 * @param trackViewportWidth If true, this panel will try to stretch to fill
	 * any available width when placed within a <i>JScrollPane</i> view.
	 * @param trackViewportHeight If true, this panel will try to stretch to fill
	 * any available height when placed within a <i>JScrollPane</i> view.
	 **/
	public ScrollablePanel(boolean trackViewportWidth, boolean trackViewportHeight) {
		_trackWidth = trackViewportWidth;
		_trackHeight = trackViewportHeight;
	}

	public Dimension getPreferredScrollableViewportSize(){
		return getPreferredSize();
	}

	// Move 80% of current view by moving a 'pageful' of blocks.
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction){
		return (orientation == SwingConstants.HORIZONTAL)
			? (visibleRect.width * 8)/10
			: (visibleRect.height * 8)/10;
	}

	public boolean getScrollableTracksViewportHeight() {
		return _trackHeight;
	}

	public boolean getScrollableTracksViewportWidth() {
		return _trackWidth;
	}

	// Move 10% of current view, by making a unit the size of 1/10th the current view
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return (orientation == SwingConstants.HORIZONTAL)
			? visibleRect.width/10
			: visibleRect.height/10;
	}
}
