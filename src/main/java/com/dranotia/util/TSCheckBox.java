package com.dranotia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The TSCheckbox (Three State Checkbox) is a class that extends JCheckBox to
 * provide an additional state of "indeterminate".  This class should be used to
 * display, in check box form, the selected state of an object when multiple
 * objects can be selected and are not in the same state.
 * 
 * Using this class is simple.  Instead of calling
 * <code>setSelected()</code>, call the version with a parameter called
 * <code>id</code>.  The <code>id</code> parameter is used by the class to hold
 * information about a set of values.  This can be an <code>Object</code>
 * (probably a <code>String</code>) that uniquely identifies a particular
 * object to which the <code>TSCheckBox</code> is linked.
 * 
 * For example, if a particular checkbox is linked to a list of data where
 * each row has an associated "account number" with it, an appropriate
 * <code>id</code> might be of the format
 * "<i>account number -
 * column number</i>"
 * (a <code>String</code>).  Suppose the third row of the list had an account
 * number where the checkbox is bound to a column which is at the index of 2
 * (starting at 0).  The account number is "CI00064".  The following
 * code might be used to set the check box's state based on that account number:
 * 
 * <pre>
 * TSCheckBox box;		// Predeclared
 * boolean value;		// Predeclared
 * ...
 * box.setSelected("CI00064 - 2", value);
 * </pre>
 * 
 * <p>
 * @see javax.swing.JCheckBox
 * @see com.dranotia.util.TSLabel
 */
public class TSCheckBox extends JCheckBox {

	/**
	 * The "unselected" state of this check box.
	 */
	public static final int STATE_UNSELECTED = 0;

	/**
	 * The "selected" state of this check box.
	 */
	public static final int STATE_SELECTED = 1;

	/**
	 * The "indeterminate" state of this check box.
	 */
	public static final int STATE_INDETERMINATE = 2;

	/**
	 * The current state of this object.
	 */
	int _state = STATE_UNSELECTED;

	/**
	 * The setting wrapper built for this object where the default
	 * (non-indeterminate) setting is <code>false</code>.
	 */
	TSSettings _settings = new TSSettings(new Boolean(false));

	/**
	 * Constructs an empty <code>TSCheckBox</code> with no text.
	 */
	public TSCheckBox() {
		this("");
	}

	/**
	 * Constructs a <code>TSCheckBox</code> with the specified text.
	 */
	public TSCheckBox(String text) {
		super(text);

		// Setup our own image based on the look and feel
		String type = UIManager.getLookAndFeel().getID();
		// The icon is picked once from the look-and-feel ID at construction. Any ID other than
		// "Windows" or "Motif" gets the Metal drawing, and a later look-and-feel switch keeps this
		// icon.
		if (type.equals("Windows"))
			setIcon(new WindowsIcon());
		else if (type.equals("Motif"))
			setIcon(new MotifIcon());
		else
			setIcon(new MetalIcon());

		// Add a listener that moves the check box to its next state
		// whenever it is toggled.
		addItemListener(new ItemListener() {
			// Each toggle advances _state. Unselected goes to selected, selected goes to
			// indeterminate only while the stored settings still differ (otherwise to unselected),
			// and indeterminate goes to unselected. The model's own selected flag is not read.
			public void itemStateChanged(ItemEvent e) {
				switch (_state) {
					case STATE_UNSELECTED :
						_state = STATE_SELECTED;
						break;
					case STATE_SELECTED :
						// Indeterminate is re-entered only while settings disagree, so a box with
						// no differing id settings cycles between just two states.
						_state =
							(_settings.isIndeterminate()
								? STATE_INDETERMINATE
								: STATE_UNSELECTED);
						break;
					case STATE_INDETERMINATE :
						_state = STATE_UNSELECTED;
						break;
					default :
						break;
				}
			}
		});
	}

	/**
	 * Clears all the states for this check box and readies the list (if any)
	 * to be repopulated.
	 * 
	 * Use this method in place of <code>setSelected(false)</code>, if the user
	 * should decide to use this <code>TSCheckBox</code> class.
	 */
	public void clearState() {
		// Settings are cleared as well, so the next setSelected(id, value) is not compared against
		// ids from the previous population.
		_state = STATE_UNSELECTED;
		_settings.removeAllSettings();
		invalidate();
		revalidate();
		repaint();
	}

	/**
	 * Returns the state of this check box.  Valid values include
	 * <ul>
	 * 	<li>STATE_UNSELECTED</li>
	 * <li>STATE_SELECTED</li>
	 * <li>STATE_INDETERMINATE</li>
	 * </ul>
	 */
	public int getState() {
		return _state;
	}

	/**
	 * Returns whether the state is <code>STATE_SELECTED</code>.
	 */
	public boolean isSelected() {
		// An indeterminate box reports false here; use getState() to tell it apart from
		// unselected.
		return (_state == STATE_SELECTED);
	}

	/**
	 * Removes a particular <code>id</code> as an object that will cause this
	 * check box to behave in an indeterminate fashion.  If the check box was
	 * indeterminate and the removal of the <code>id</code> ends that, the
	 * state is taken from the remaining settings and the box is repainted.
	 */
	public void removeObject(Object id) {
		// A null id makes Hashtable throw NullPointerException. Removing an id that is not stored
		// changes nothing.
		_settings.removeSetting(id);
		// Only leaving the indeterminate state recomputes _state; a selected or unselected box
		// keeps its value even when its last id is removed.
		if ((_state == STATE_INDETERMINATE)
			&& (!_settings.isIndeterminate())) {

			// Once the settings agree, getCurrentSetting returns their common Boolean, or the
			// false default when none remain.
			_state =
				(((Boolean) _settings.getCurrentSetting()).booleanValue()
					? STATE_SELECTED
					: STATE_UNSELECTED);
			invalidate();
			revalidate();
			repaint();
		}
	}

	/**
	 * Sets the image for an object to be the standardized image.
	 */
	public void setIcon(Icon icon) {
		// Every button-state icon slot gets the same icon, because the icon paints from _state
		// itself. Otherwise Swing would swap in its own pressed, rollover or selected images.
		super.setIcon(icon);
		// Always ensure the disabled icon looks the same
		setDisabledIcon(icon);
		setDisabledSelectedIcon(icon);
		setPressedIcon(icon);
		setRolloverIcon(icon);
		setRolloverSelectedIcon(icon);
		setSelectedIcon(icon);
	}

	/**
	 * Sets the selected state (without the <code>id</code>) to the specified
	 * value.
	 */
	public void setSelected(boolean value) {
		// Stored id settings are left as they are and still count in the next setSelected(id,
		// value).
		_state = (value ? STATE_SELECTED : STATE_UNSELECTED);

		invalidate();
		revalidate();
		repaint();
	}

	/**
	 * Sets the selected state for a particular <code>id</code> to the
	 * specified value.
	 */
	public void setSelected(Object id, boolean value) {
		// A repeated id replaces its earlier value; a null id makes Hashtable throw
		// NullPointerException.
		_settings.addSetting(id, new Boolean(value));

		// When the settings agree they all equal the value just stored, so value is the shared
		// state.
		if (_settings.isIndeterminate())
			_state = STATE_INDETERMINATE;
		else
			_state = (value ? STATE_SELECTED : STATE_UNSELECTED);

		invalidate();
		revalidate();
		repaint();
	}

	/**
	 * The <code>Metal</code> interpretation of the <code>TSCheckBox</code> icon
	 */
	class MetalIcon implements javax.swing.Icon {
		/**
		 * All three icons are 13 pixels square, and the drawing offsets below assume that size.
		 */
		int csize = 13;

		public void paintIcon(
			Component c,
			Graphics g,
			int x,
			int y) {

			// Reads the model of the component being painted, so c must be an AbstractButton.
			ButtonModel bm = ((AbstractButton) c).getModel();

			if (bm.isEnabled()) {
				if (bm.isPressed() && bm.isArmed()) {
					g.setColor(MetalLookAndFeel.getControlShadow());
					g.fillRect(x, y, csize - 1, csize - 1);
					drawPressed3DBorder(g, x, y);
				}
				else {
					drawFlush3DBorder(g, x, y);
				}
				// Selected draws the mark in the control-info colour; indeterminate draws the same
				// mark in the shadow colour.
				g.setColor(
					_state == STATE_SELECTED
						? MetalLookAndFeel.getControlInfo()
						: MetalLookAndFeel.getControlShadow());
			} else {
				// A disabled box gets only an outline, and any mark keeps this shadow colour.
				g.setColor(MetalLookAndFeel.getControlShadow());
				g.drawRect(x, y, csize - 1, csize - 1);
			}

			// With csize 13 the mark is a 2x5 bar at (3,5) plus two diagonals, from (9,3) to (5,7)
			// and from (9,4) to (5,8).
			if (_state != STATE_UNSELECTED) {
				g.fillRect(x + 3, y + 5, 2, csize - 8);
				g.drawLine(
					x + (csize - 4),
					y + 3,
					x + 5,
					y + (csize - 6));
				g.drawLine(
					x + (csize - 4),
					y + 4,
					x + 5,
					y + (csize - 5));
			}
		}

		public int getIconWidth() {
			return csize;
		}

		public int getIconHeight() {
			return csize;
		}

		protected void drawFlush3DBorder(Graphics g, int x, int y) {
			// Translating lets the border use coordinates relative to the icon corner; the
			// translate back restores the caller's origin.
			g.translate(x, y);
			g.setColor(MetalLookAndFeel.getControlDarkShadow());
			g.drawRect(0, 0, csize - 2, csize - 2);
			g.setColor(MetalLookAndFeel.getControlHighlight());
			g.drawRect(1, 1, csize - 2, csize - 2);
			g.setColor(MetalLookAndFeel.getControl());
			g.drawLine(0, csize - 1, 1, csize - 2);
			g.drawLine(csize - 1, 0, csize - 2, 1);
			g.translate(-x, -y);
		}

		protected void drawPressed3DBorder(Graphics g, int x, int y) {
			g.translate(x, y);
			// The pressed border is the flush border plus a shadow line along the inner top and
			// left edges. The origin is already moved, hence 0,0.
			drawFlush3DBorder(g, 0, 0);
			g.setColor(MetalLookAndFeel.getControlShadow());
			g.drawLine(1, 1, 1, csize - 2);
			g.drawLine(1, 1, csize - 2, 1);
			g.translate(-x, -y);
		}
	}

	/**
	 * The <code>Motif</code> interpretation of the <code>TSCheckBox</code>
	 * icon
	 */
	class MotifIcon implements javax.swing.Icon {
		int csize = 13;

		/** 
		 * Local varible to speed up look/feel calls 
		 */
		Color control =
			UIManager.getColor("control");
		Color foreground =
			UIManager.getColor("CheckBox.foreground");
		Color shadow =
			UIManager.getColor("controlShadow");
		Color highlight =
			UIManager.getColor("controlHighlight");
		Color lightShadow =
			UIManager.getColor("controlLightShadow");

		public void paintIcon(
			Component c,
			Graphics g,
			int x,
			int y) {

			// Uses the enclosing TSCheckBox's model rather than c, so this icon reflects only the
			// box that created it.
			ButtonModel bm = getModel();

			boolean isPressed = bm.isPressed();
			boolean isArmed = bm.isArmed();

			// Indeterminate counts as selected when choosing the bezel; only the mark colour tells
			// the two apart.
			boolean isSelected = (_state != STATE_UNSELECTED);

			// Shifts the drawing 2 pixels right of the x passed in.
			x += 2; // not including the icon

			// While pressed, the two combinations that end up selected on release share one bezel
			// and the two that end up unselected share the other. No mark is drawn while pressed.
			if ((isPressed && !isArmed && isSelected)
				|| (isPressed && isArmed && !isSelected))
				drawCheckBezel(g, x, y, csize, true, false, false);

			else if (
				isPressed && !isArmed && !isSelected
					|| isPressed && isArmed && isSelected)
				drawCheckBezel(g, x, y, csize, true, true, false);

			else if (
				!isPressed && isArmed && isSelected
					|| !isPressed && !isArmed && isSelected)
				drawCheckBezel(g, x, y, csize, false, false, true);

			else
				drawCheckBezelOut(g, x, y, csize);
		}

		public int getIconWidth() {
			return csize;
		}

		public int getIconHeight() {
			return csize;
		}

		protected void drawCheckBezelOut(
			Graphics g,
			int x,
			int y,
			int size) {

			int h = size;
			int w = size;
			Color saveColor = g.getColor();

			g.translate(x, y);

			g.setColor(highlight);
			g.drawLine(0, 0, 0, h - 1);
			g.drawLine(1, 0, w - 1, 0);

			g.setColor(shadow);
			g.drawLine(1, h - 1, w - 1, h - 1);
			g.drawLine(w - 1, h - 1, w - 1, 1);

			g.translate(-x, -y);
			g.setColor(saveColor);
		}

		protected void drawCheckBezel(
			Graphics g,
			int x,
			int y,
			int size,
			boolean phase1,
			boolean phase2,
			boolean phase3) {

			// The colour is saved and restored so the caller's Graphics colour is unchanged.
			Color saveColor = g.getColor();

			g.translate(x, y);

			if (phase2) { // draw triggered
				g.setColor(control);
				g.fillRect(0, 0, size, size);
			} else { // no fill
				g.setColor(lightShadow);
				g.fillRect(0, 0, size, size);
			}
			// phase2 swaps highlight and shadow so the bezel appears sunken.
			g.setColor(phase2 ? shadow : highlight);
			g.drawLine(1, size - 1, size - 2, size - 1);
			if (phase1) {
				g.drawLine(2, size - 2, size - 3, size - 2);
				g.drawLine(size - 2, 2, size - 2, size - 1);

				g.setColor(phase2 ? highlight : shadow);
				g.drawLine(1, 2, 1, size - 2);
				g.drawLine(1, 1, size - 3, 1);
				g.setColor(phase2 ? shadow : highlight);
			}
			g.drawLine(size - 1, 1, size - 1, size - 1);
			//--------------------------
			//phase3 draw the check mark
			//also draw the indeterminant
			//--------------------------
			g.setColor(phase2 ? highlight : shadow);
			g.drawLine(0, 1, 0, size - 1);
			g.drawLine(0, 0, size - 1, 0);
			// With size 13 the mark spans columns 1 to 11 and rows 1 to 10 from the translated
			// origin.
			if (phase3) {
				g.setColor(
					_state == STATE_SELECTED ? foreground : shadow);

				g.drawLine(size - 2, 1, size - 2, 2);
				g.drawLine(size - 3, 2, size - 3, 3);
				g.drawLine(size - 4, 3, size - 4, 4);
				g.drawLine(size - 5, 4, size - 5, 6);
				g.drawLine(size - 6, 5, size - 6, 8);
				g.drawLine(size - 7, 6, size - 7, 10);
				g.drawLine(size - 8, 7, size - 8, 10);
				g.drawLine(size - 9, 6, size - 9, 9);
				g.drawLine(size - 10, 5, size - 10, 8);
				g.drawLine(size - 11, 5, size - 11, 7);
				g.drawLine(size - 12, 6, size - 12, 6);
			}

			g.translate(-x, -y);
			g.setColor(saveColor);
		}
	}

	/**
	 * The <code>Windows</code> interpretation of the <code>TSCheckBox</code>
	 * icon
	 */
	class WindowsIcon implements javax.swing.Icon {
		int csize = 13;

		public void paintIcon(
			Component c,
			Graphics g,
			int x,
			int y) {
				
			ButtonModel bm = getModel();

			// The outer and inner 3D rectangles form the sunken frame; the centre fill follows.
			g.setColor(UIManager.getColor("CheckBox.background"));
			g.fill3DRect(x, y, csize, csize, false);

			g.setColor(UIManager.getColor("CheckBox.shadow"));
			g.fill3DRect(x + 1, y + 1, csize - 2, csize - 2, false);

			// Indeterminate shares the grey centre used for pressed and disabled boxes, which sets
			// it apart from selected, since both draw the same mark.
			if ((bm.isPressed() && bm.isArmed())
				|| !bm.isEnabled()
				|| _state == STATE_INDETERMINATE)
				
				g.setColor(
					UIManager.getColor("CheckBox.background"));
			else
				g.setColor(
					UIManager.getColor("CheckBox.highlight"));

			g.fillRect(x + 2, y + 2, csize - 4, csize - 4);

			// Only a disabled indeterminate box dims the mark to the shadow colour; a disabled
			// selected box keeps darkShadow.
			if (!bm.isEnabled() && _state == STATE_INDETERMINATE)
				g.setColor(UIManager.getColor("CheckBox.shadow"));

			else
				g.setColor(
					UIManager.getColor("CheckBox.darkShadow"));

			// paint check icon
			if (_state == STATE_SELECTED
				|| _state == STATE_INDETERMINATE) { 
					
				// For a 13-pixel box the mark spans x+3 to x+9 and y+3 to y+9.
				g.drawLine(x + 9, y + 3, x + 9, y + 3);
				g.drawLine(x + 8, y + 4, x + 9, y + 4);
				g.drawLine(x + 7, y + 5, x + 9, y + 5);
				g.drawLine(x + 6, y + 6, x + 8, y + 6);
				g.drawLine(x + 3, y + 7, x + 7, y + 7);
				g.drawLine(x + 4, y + 8, x + 6, y + 8);
				g.drawLine(x + 5, y + 9, x + 5, y + 9);
				g.drawLine(x + 3, y + 5, x + 3, y + 5);
				g.drawLine(x + 3, y + 6, x + 4, y + 6);
			}
		}

		public int getIconWidth() {
			return csize;
		}

		public int getIconHeight() {
			return csize;
		}
	}

}
