/*
 * Draws one task as a bordered, centred label on a custom view that the user can select and then
 * drag on a 10-pixel grid. The size comes from the configuration properties
 * "Tasks.<task>.customview.dx" and "dy", and the map constructor then overrides the bounds with
 * saved values. save writes the same keys (task, x, y, width, height) that the map constructor
 * reads, so a saved component can be rebuilt. Selection sets the background colour and is required
 * before a drag moves the component.
 */
package com.dranotia.markvision.tasks.customview;

import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPFocusableLabel;

import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;

class ViewComponent extends MVPFocusableLabel {

	/**
	 * One border instance is shared by every component.
	 */
	static Border BORDER = BorderFactory.createEtchedBorder();
	
	String _task;
	boolean _selected = false;			// View items are initialized not selected
	
	protected ViewComponent(String task) {
		_task = task;
		setRequestFocusEnabled(true);
		setBackground(Color.white);
		setBorder(BORDER);
		setOpaque(true);
		setHorizontalAlignment(SwingConstants.CENTER);
		setText(_task);
		setToolTipText(_labelText);
		setDisplayedMnemonic(-1);
		ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
		// Determine actual width and height of component based on properties and font.
		int desiredWidth = new Integer(config.getValue("Tasks." + _task + ".customview.dx")).intValue();
		// The width is the configured dx when it exceeds the label's preferred width, otherwise
		// the preferred width plus 10; for example, dx 80 with text needing 95 gives 105. A
		// missing or non-numeric dx or dy throws NumberFormatException.
		int fontWidth = getPreferredSize().width;
		int finalWidth = (desiredWidth > fontWidth) ? new Integer(config.getValue("Tasks." + _task + ".customview.dx")).intValue() : getPreferredSize().width + 10;
		
		setSize(
			new Dimension(
				finalWidth,
				new Integer(config.getValue("Tasks." + _task + ".customview.dy")).intValue()
			)
		);
		// Now add listeners to allow moving task around
		MouseInputAdapter listener = new MouseInputAdapter() {
			
			// The press point in component coordinates, snapped to the grid; it is set by
			// mousePressed and read by every drag.
			Point _start;
			boolean _dragging;
			
			public void mouseDragged(MouseEvent me) {
				if (isEnabled() && _selected) {
					// A drag starts only after the pointer moves more than 5 pixels from the
					// snapped press point on either axis, and _dragging keeps it going until
					// release.
					if (_dragging ||
						_start.x - me.getX() > 5 ||
						me.getX() - _start.x > 5 ||
						_start.y - me.getY() > 5 ||
						me.getY() - _start.y > 5) {
						_dragging = true;
						Rectangle r = getBounds();
						// Rounds to the nearest multiple of 10 (14 becomes 10, 15 becomes 20).
						// Subtracting _start keeps the grabbed spot under the pointer: with the
						// component at parent x 100 and a press snapped to 20, a pointer at local
						// 57 becomes 60, which is parent 160, giving a new x of 140.
						Point p = new Point((me.getX() + 5) / 10 * 10, (me.getY() + 5) / 10 * 10);
						p = SwingUtilities.convertPoint(ViewComponent.this, p, getParent());
						r.x = p.x - _start.x;
						r.y = p.y - _start.y;
						// Moves that would push the left or top edge below zero are dropped.
						if (r.x >= 0 && r.y >= 0 && r.width > 0 && r.height > 0) {
							setBounds(r);
							invalidate();
							revalidate();
							repaint();
						}
					}
				}
			}
			
			public void mousePressed(MouseEvent me) {
				if (isEnabled()) {
					requestFocus();
					_start = new Point((me.getX() + 5) / 10 * 10, (me.getY() + 5) / 10 * 10);
					Container parent = getParent();
					// Re-adding at index 0 brings the pressed component to the front of its
					// parent's z-order, so it paints above overlapping views.
					parent.remove(ViewComponent.this);
					parent.add(ViewComponent.this, 0);
				}
			}
			
			public void mouseReleased(MouseEvent me) {
				_dragging = false;
			}
		};
		addMouseListener(listener);
		addMouseMotionListener(listener);
	}
	
	protected ViewComponent(MapElem settings) {
		this(settings.getChild("task").stringValue());
		setBounds(
			settings.getChild("x").intValue(),
			settings.getChild("y").intValue(),
			settings.getChild("width").intValue(),
			settings.getChild("height").intValue()
		);
	}
	
	protected boolean isSelected() {
		return _selected;
	}
	
	protected void save(ListElem settings) {
		MapElem setting = new MapElem();
		setting.addChild("task", new StringElem(_task));
		Rectangle r = getBounds();
		setting.addChild("x", new IntegerElem(r.x));
		setting.addChild("y", new IntegerElem(r.y));
		setting.addChild("width", new IntegerElem(r.width));
		setting.addChild("height", new IntegerElem(r.height));
		settings.add(setting);
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// Re-enabling restores the selection colour, because disabling painted the background
			// grey without clearing _selected.
			setSelected(_selected);
		} else {
			setBackground(Color.lightGray);
			repaint();
		}
	}
	
	protected void setSelected(boolean selected) {
		_selected = selected;
		setBackground(_selected ? Color.cyan : Color.white);
		revalidate();
		repaint();
	}
}
