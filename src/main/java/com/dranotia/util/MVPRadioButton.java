package com.dranotia.util;

import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import java.awt.Font;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * 
 * Radio button whose text is looked up in the label resources.
 *
 * Multi-line text, or text containing bold or line break tags, is
 * wrapped in HTML using the button's font.
 * 
 */
public class MVPRadioButton extends JRadioButton {

   private static final String EMPTY_STRING = "";

   /**
    * One label resource is shared by every button.
    */
   private static final LabelResource LABELS =
      LabelResourceManager.getLabelResource("Label");

   private String _labelLookUpId;

   private String _labelText;

   private String _unformattedLabelText;

   private boolean _containsHTML;

   /**
    * True only while text is being set from an Action. It lets text coming from the action bypass
    * the label lookup.
    */
   private boolean _relatedToAction;

   /**
    * MVPRadioButton constructor.
    */
   public MVPRadioButton() {
      this(null, null, false);
   }
   /**
    * MVPRadioButton constructor.
    * 
    * @param icon Icon of this button.
    */
   public MVPRadioButton(Icon icon) {
      this(null, icon, false);
   }
   /**
    * MVPRadioButton constructor.
    * 
    * @param action button action.
    */
   public MVPRadioButton(Action action) {

      // This must be set before setAction, which sets the text from the action.
      _relatedToAction = true;

      setAction(action);

      _relatedToAction = false;
   }
   /**
    * MVPRadioButton constructor.
    * 
    * @param icon Icon of the button.
    * @param selected Selected
    */
   public MVPRadioButton(Icon icon, boolean selected) {
      this(null, icon, selected);
   }
   /**
    * MVPRadioButton constructor.
    * 
    * @param text Text for this radio button.
    */
   public MVPRadioButton(String text) {
      this(text, null, false);
   }
   /**
    * MVPRadioButton constructor.
    * 
    * @param text text of the button
    * @param selected selected.
    */
   public MVPRadioButton(String text, boolean selected) {
      this(text, null, selected);

   }
   /**
    * MVPRadioButton constructor.
    * 
    * @param text Text for the button
    * @param icon Icon for the button
    */
   public MVPRadioButton(String text, Icon icon) {
      this(text, icon, false);

   }
   /**
    * MVPRadioButton constructor. 
    * 
    * @param text text of the button.
    * @param icon icon for the button.
    * @param selected selected true or false
    */
   public MVPRadioButton(String text, Icon icon, boolean selected) {
      super(null, icon, selected);
      setBorderPainted(false);
      setHorizontalAlignment(SwingConstants.LEADING);
      // Here the text is a lookup id, not display text.
      setText(text);

   }

   /**
    * Sets the enabled state of the button.
    *
    * @param enable The new enable state.
    *
    * @see javax.swing.AbstractButton#setEnabled
    *
    */
   public void setEnabled(boolean enable) {

      super.setEnabled(enable);

      // The HTML wrapper embeds the enabled state as a gray color, so it is rebuilt.
      if (_containsHTML) {

         update();
      }
   }

   /**
    * Sets the font for this radio button.
    * 
    * @param newFont new font
    */
   public void setFont(Font newFont) {

      super.setFont(newFont);

      // The HTML wrapper embeds the font name, bold and italic, so it is rebuilt.
      if (_containsHTML) {

         update();
      }
   }

   /**
    * set text for radio button
    * 
    * @param text the text
    */
   public void superSetText(String text) {
      // Sets the text directly, with no lookup and no HTML wrapping.
      super.setText(text);
   }

   /**
    * Sets a literal string (non-localizable) for the text
    * displayed by the button.
    *
    * @param text The text to display on the button.
    *
    */
   public void setTextLiteral(String text) {

      // The text is kept as both raw and display text, with no lookup. The previous lookup id
      // stays in use for the accessible info.
      _labelText = text;

      _unformattedLabelText = text;

      update();
   }

   /**
    * Uses the given id to look up the text of the button
    * in the label resources.
    *
    * If the _relatedToAction flag is set, then this method
    * will simply call the super method, and not try to update
    * the label based on the properties file.
    *
    * @param text The lookup id of the label text.
    *
    */
   public void setText(String text) {

      if (!_relatedToAction) {

         _labelText = EMPTY_STRING;

         _labelLookUpId = text;

         // An empty id leaves the label empty, and update then leaves the displayed text
         // unchanged.
         if (!EMPTY_STRING.equals(_labelLookUpId)) {

            _unformattedLabelText = LABELS.getString(_labelLookUpId);

            _labelText = _unformattedLabelText;
         }

         update();
      }
      else {

         super.setText(text);
      }
   }

   /**
    * Rebuilds from the unformatted text each time, so the HTML is never wrapped twice.
    */
   protected void update() {

      // reset the label text
      _labelText = _unformattedLabelText;

      // Nothing is applied until a font exists, because the HTML wrapper needs the font name.
      if (getFont() != null) {

         // Empty text, and text starting or ending with "***", is not applied, so the previous
         // displayed text stays.
         if ((_labelText != null)
            && (_labelText.length() > 0)
            && (!_labelText.startsWith("***"))
            && (!_labelText.endsWith("***"))) {

            checkForHTML();

            if (_containsHTML) {

               // For example, bold Dialog text "A<br>B" becomes <html><font
               // face="Dialog"><b>A<br>B</b></font></html>. When disabled, color="gray" is added
               // to the font tag.
               _labelText = "<html>"
                  + "<font face=\""
                  + getFont().getName()
                  + "\""
                  + (isEnabled() ? "" : " color=\"gray\"")
                  + ">"
                  + (getFont().isBold() ? "<b>" : "")
                  + (getFont().isItalic() ? "<i>" : "")
                  + _labelText
                  + (getFont().isItalic() ? "</i>" : "")
                  + (getFont().isBold() ? "</b>" : "")
                  + "</font>"
                  + "</html>";
            }

            super.setText(_labelText);

            // The accessible info is keyed by the lookup id, not by the displayed text.
            AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(
               _labelLookUpId,
               true,
               this);
         }
      }
   }

   /**
    * Text set from the action, now or when it changes, is used as is.
    */
   protected void configurePropertiesFromAction(Action a) {
      boolean relatedToAction = _relatedToAction;
      _relatedToAction = true;
      super.configurePropertiesFromAction(a);
      _relatedToAction = relatedToAction;
   }

   protected void actionPropertyChanged(Action action, String propertyName) {
      boolean relatedToAction = _relatedToAction;
      _relatedToAction = true;
      super.actionPropertyChanged(action, propertyName);
      _relatedToAction = relatedToAction;
   }

   private void checkForHTML() {

      _containsHTML = false;

      StringBuffer buffer = new StringBuffer();

      if (_labelText.indexOf('\n') != -1) {

         // Newlines become <br>. StringTokenizer drops empty tokens, so "A\n\nB" gives "A<br>B"
         // and a trailing newline adds no <br>.
         StringTokenizer tokenizer = new StringTokenizer(_labelText, "\n");

         while (tokenizer.hasMoreTokens()) {

            buffer.append(tokenizer.nextToken());

            buffer.append(tokenizer.hasMoreTokens() ? "<br>" : "");
         }

         _labelText = buffer.toString();
      }

      // Only <b> or <br> mark the text as HTML. Other tags are left to the plain-text path.
      if ((_labelText.indexOf("<b>") != -1)
         || (_labelText.indexOf("<br>") != -1)) {
         _containsHTML = true;
      }
   }
}
