package com.dranotia.util;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A <code>TSLabel</code> is used when showing indeterminate information for a
 * single text label.  The indeterminate message is only set when the
 * underlying settings are in an indeterminate state and the underlying text
 * labels are shown using italicized fonts.  This rule allows users to see
 * explicitly that a label is indeterminate.  In non-indeterminate cases, the
 * font will be restored to its original format and the text will be set to the
 * underlying value.
 *
 * Using this class is simple.  Instead of calling
 * <code>setText()</code>, call the version with a parameter called
 * <code>id</code>.  The <code>id</code> parameter is used by the class to hold
 * information about a set of values.  This can be an <code>Object</code>
 * (probably a <code>String</code>) that uniquely identifies a particular
 * object to which the <code>TSLabel</code> is linked.
 *
 * For example, if a particular Label is linked to a list of data where
 * each row has an associated "account number" with it, an appropriate
 * <code>id</code> might be of the format
 * "<i>account number -
 * column number</i>"
 * (a <code>String</code>).  Suppose the third row of the list had an account
 * number where the Label is bound to a column which is at the index of 2
 * (starting at 0).  The account number is "CI00064".  The following
 * code might be used to set the label's value based on that account number:
 *
 * <pre>
 * TSLabel label;		// Predeclared
 * String displayedValue;		// Predeclared
 * ...
 * label.setText("CI00064 - 2", displayedValue);
 * </pre>
 *
 * <p>
 * @see javax.swing.JLabel
 * @see com.dranotia.util.TSCheckBox
 */
public class TSLabel extends JLabel {

	/**
	 * The "indeterminate" message to be displayed when this class is in an
	 * indeterminate state.
	 */
	static String INDETERMINATE_MESSAGE = LabelResourceManager.getLabelResource(
                                        "Label").getString("MultipleValues");

	/**
	 * The setting wrapper built for this object.
	 */
	TSSettings _settings = new TSSettings(INDETERMINATE_MESSAGE);

	/**
	 * The default font (used when this class is NOT in an indeterminate state).
	 */
	Font _font = UIManager.getFont("Label.font");

	/**
	 * Creates a <code>TSLabel</code> instance with the specified text,
	 * image, and horizontal alignment.  The label is centered vertically in
	 * its display area. The text is on the trailing edge of the image.
	 *
	 * @param text a <code>String</code> containing the text to be displayed
	 * @param icon an <code>Icon</code> to be
	 *             displayed in the label
	 * @param horizontalAlignment one of the following constants
	 *		defined in <code>SwingConstants</code>:
	 *		<code>LEFT</code>,
	 *      <code>CENTER</code>,
	 *      <code>RIGHT</code>,
	 */
	public TSLabel(
		String text,
		Icon icon,
		int horizontalAlignment) {

		super(text, icon, horizontalAlignment);
	}

	/**
	 * Creates a <code>TSLabel</code> instance with the specified
	 * text and horizontal alignment.
	 * The label is centered vertically in its display area.
	 *
	 * @param text  The text to be displayed by the label.
	 * @param horizontalAlignment One of the following constants
	 *			defined in <code>SwingConstants</code>:
	 *			<code>LEFT</code>,
 	 *                      <code>CENTER</code>,
	 *                      <code>RIGHT</code>
	 */
	public TSLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	/**
	 * Creates a <code>TSLabel</code> instance with the specified text.
	 * The label is aligned against the leading edge of its display area,
	 * and centered vertically.
	 *
	 * @param text The text to be displayed by the label.
	 */
	public TSLabel(String text) {
		super(text);
	}

	/**
	 * Creates a <code>TSLabel</code> instance with the
	 * specified image and
	 * horizontal alignment.
	 * The label is centered vertically in its display area.
	 *
	 * @param image The image to be displayed by the label.
 	 * @param horizontalAlignment One of the following constants
	 *			defined in <code>SwingConstants</code>:
	 *			<code>LEFT</code>,
	 *                      <code>CENTER</code>,
	 *                      <code>RIGHT</code>
	 */
	public TSLabel(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
	}

	/**
	 * Creates a <code>TSLabel</code> instance with the specified image.
	 * The label is centered vertically and horizontally
	 * in its display area.
	 *
	 * @param image  The image to be displayed by the label.
	 */
	public TSLabel(Icon image) {
		super(image);
	}

	/**
	 * Creates a <code>TSLabel</code> instance with
	 * no image and with an empty string for the title.
	 * The label is centered vertically
	 * in its display area.
	 * The default alignment is to leading edge of the label.
	 */
	public TSLabel() {
		super();
	}

	/**
	 * Clears all the states for this <code>TSLabel</code>.
	 * 
	 * Use this method in place of <code>setText("")</code>, if the user
	 * should decide to use this <code>TSLabel</code> class.
	 */
	public void clearState() {
		// With no settings left, the label shows an empty string in the
		// non-indeterminate font.
		_settings.removeAllSettings();
		setFont(_font);
		super.setText("");				
	}

	/**
	 * Whether this TSLabel is in an indeterminate state.
	 * @return                true if the TSLabel is indeterminate.
	 */
	public boolean isIndeterminate() {
		// True only when at least two ids hold different texts.
		return _settings.isIndeterminate();		
	}

	/**
	 * Removes a particular <code>id</code> as an object that will cause this
	 * TSLabel to behave in an indeterminate fashion.
	 *
	 * @param id the object to be removed from the TSLabel.
	 */
	public void removeObject(Object id) {
		// Check if indeterminate before altering settings
		boolean wasIndeterminate = _settings.isIndeterminate();
		// A null id makes Hashtable throw NullPointerException; removing an id that is not stored
		// changes nothing.
		_settings.removeSetting(id);
		
		// Check if no longer indeterminate after altering settings.
		if (wasIndeterminate && !_settings.isIndeterminate()) {
			
			// Restore the font and the text
			setFont(UIManager.getFont("Label.font"));
			// Leaving the indeterminate state leaves at least one id, so this is the text they all
			// share, or null if that text was null. The font comes from UIManager rather than
			// _font.
			super.setText((String) _settings.getCurrentSetting());
		}
	}

	/**
	 * Shouldn't call this directly.
	 *
	 * @param f the font object.
	 */
	public void setFont(Font f) {
		// _font records the last font passed in, and the italic variant is derived from it.
		_font = f;
		try {
			// While indeterminate, the displayed font is an italic copy with the stored font's
			// name and size.
			if (_settings.isIndeterminate()) {
				super.setFont(
					new Font(_font.getName(), Font.ITALIC, _font.getSize()));
			} else {
				super.setFont(_font);
			}
		} catch (NullPointerException e) {
			
			// Thrown when this is called before _settings is initialized
			// (from the superclass constructor) or when the font is null;
			// just set the input font.
			super.setFont(_font);
		}
	}

	/**
	 * Shouldn't call this directly.
	 *
	 * @param text the String to use for the label.
	 */
	public void setText(String text) {
		// Shows the text as is, as the constructors do; the stored id settings are left as they
		// are.
		super.setText(text);
	}

	/**
	 * Sets the text of this <code>TSLabel</code> from the specified
	 * underlying setting (<code>id</code>).
	 * 
	 * @param id the underlying object being used for text retrieval.
	 * @param text the text being applied to the <code>id</code>.
	 */
	public void setText(Object id, String text) {
		// A null text is stored as a marker equal to other null texts, so two null texts do not
		// make the label indeterminate.
		_settings.addSetting(id, text);
		// setFont shows the italic variant of _font while indeterminate.
		setFont(_font);
		if (_settings.isIndeterminate()) {
			// While indeterminate, getCurrentSetting returns INDETERMINATE_MESSAGE.
			super.setText((String) _settings.getCurrentSetting());
		} else {
			// Not indeterminate means every stored text equals this one.
			super.setText(text);
		}
	}
}
