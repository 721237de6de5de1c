/*
 * Renders label text as HTML in which the part between braces is an underlined link, and sends an
 * ActionEvent to every registered listener when that part is clicked or Enter is released while
 * the label has focus. The update override strips the braces, records where the link starts and
 * ends, builds the markup, and passes it through MVPLabel's update by swapping
 * _unformattedLabelText for that one call. The mouse adapter maps the pointer to a character index
 * through the accessible text and compares it with those indices to pick the cursor and to decide
 * a click.
 */
package com.dranotia.util;

import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.accessibility.AccessibleText;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class MVPLinkLabel extends MVPLabel {
    /**
     * Listeners are kept in add order and may repeat, so a listener added twice runs twice;
     * removal drops one occurrence.
     */
    private List _listeners = new LinkedList();

    private String _actionCommand;

    /**
     * Start is inclusive and end exclusive in the brace-free text, as substring uses them; update
     * sets both on each rebuild and the mouse handlers read them.
     */
    private int _linkStartIndex, _linkEndIndex;

    /**
     * _windows and _focusColor have no initializers because JLabel's constructor calls setUI
     * before this class's field initializers run, and an initializer would overwrite the values
     * set there.
     */
    private boolean _windows;

    private Color _focusColor;

    private boolean _paintFocus = true;

    private boolean _allowWrapping = true;

    public MVPLinkLabel(String text, Icon i, int horizontalAlignment) {
        super(text, i, horizontalAlignment);
        LinkMouseInputAdapter adapter = new LinkMouseInputAdapter();
        addMouseMotionListener(adapter);
        addMouseListener(adapter);
        addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // Enter only reaches this listener while the label has focus, and isFocusable
                // allows focus only when the label is enabled.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    doClick();
            }
        });
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                focusGained(e);
            }
        });
        // The base constructor built the markup before _allowWrapping was initialized.
        update();

    }

    public MVPLinkLabel(String text, Icon i, int horizontalAlignment,
            Component defaultField) {
        this(text, i, horizontalAlignment);
        if (defaultField != null) {
            setLabelFor(defaultField);
            AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(text, false, (JComponent) defaultField);
        }
    }

    public MVPLinkLabel(String text, int horizontalAlignment) {
        this(text, null, horizontalAlignment);
    }

    public MVPLinkLabel(String text, int horizontalAlignment,
            Component defaultField) {
        this(text, null, horizontalAlignment, defaultField);
    }

    public MVPLinkLabel(String text) {
        this(text, null, JLabel.LEADING);
    }

    public MVPLinkLabel(String text, Component defaultField) {
        this(text, null, JLabel.LEADING, defaultField);
    }

    public MVPLinkLabel() {
        this("", null, JLabel.LEADING);
    }

    public MVPLinkLabel(Component defaultField) {
        this("", null, JLabel.LEADING, defaultField);
    }

    public void addActionListener(ActionListener l) {
        _listeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        _listeners.remove(l);
    }

    public String getActionCommand() {
        return _actionCommand;
    }

    public void setActionCommand(String actionCommand) {
        _actionCommand = actionCommand;
    }

    public boolean isFocusPainted() {
        return _paintFocus;
    }

    public void setFocusPainted(boolean paintFocus) {
        _paintFocus = paintFocus;
    }

    public boolean isFocusable() {
        return isEnabled();
    }

    public void setUI(LabelUI ui) {
        super.setUI(ui);
        // Re-read on each look-and-feel change: the Windows look and feel gets a dashed focus
        // rectangle, others a solid one, both in the Button.focus colour.
        _windows = UIManager.getLookAndFeel().getName().equals("Windows");
        _focusColor = UIManager.getColor("Button.focus");
    }

    public boolean isWrappingAllowed() {
        return _allowWrapping;
    }

    public void setWrappingAllowed(boolean allowWrapping) {
        _allowWrapping = allowWrapping;
    }

    public void doClick() {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                _actionCommand);
        for (Iterator i = _listeners.iterator(); i.hasNext();)
            ((ActionListener) i.next()).actionPerformed(e);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (_paintFocus && hasFocus()) {
            Color c = g.getColor();
            g.setColor(_focusColor);
            Dimension size = getSize();
            // drawRect covers width+1 by height+1 pixels, hence the minus one in the solid case.
            if (_windows)
                BasicGraphicsUtils.drawDashedRect(g, 0, 0, size.width,
                        size.height);
            else
                g.drawRect(0, 0, size.width - 1, size.height - 1);
            g.setColor(c);
        }
    }

    class LinkMouseInputAdapter extends MouseInputAdapter {
        public void mouseDragged(MouseEvent e) {
            // The label has accessible text only while it shows HTML. Text that update leaves
            // unrendered, such as "*** key ***", has none and counts as off the link.
            AccessibleText at = MVPLinkLabel.this.getAccessibleContext()
                    .getAccessibleText();
            int a = at == null ? -1 : at.getIndexAtPoint(e.getPoint());
            MVPLinkLabel.this
                    .setCursor(a >= _linkStartIndex && a <= _linkEndIndex ? Cursor
                            .getPredefinedCursor(Cursor.HAND_CURSOR)
                            : Cursor.getDefaultCursor());
        }

        public void mouseMoved(MouseEvent e) {
            mouseDragged(e);
        }

        public void mousePressed(MouseEvent e) {
            MVPLinkLabel.this.requestFocus();
        }

        public void mouseReleased(MouseEvent e) {
            AccessibleText at = MVPLinkLabel.this.getAccessibleContext()
                    .getAccessibleText();
            int a = at == null ? -1 : at.getIndexAtPoint(e.getPoint());
            // Only a single, non-popup release on the link fires; the second release of a double
            // click has a count of 2, so it does not fire again.
            if (!e.isPopupTrigger()
                    && e.getClickCount() == 1
                    && a >= MVPLinkLabel.this._linkStartIndex
                    && a <= MVPLinkLabel.this._linkEndIndex) {
                MVPLinkLabel.this.doClick();
            }
        }
    }

    protected void update() {
        // Makes MVPLabel.update wrap the result in its html and font element, and makes MVPLabel's
        // setEnabled, setFont and setIcon rerun this method, so the blue or gray link colour
        // follows the enabled state.
        _containsHTML = true;
        _labelText = _unformattedLabelText;
        if (getFont() != null && _labelText != null && _labelText.length() > 0
                && !_labelText.startsWith("***") && !_labelText.endsWith("***")) {

            // the text between { and } is shown as the link; a backslash
            // before a brace keeps it as a literal brace
            String labelText = _labelText;
            // With no braces these defaults become 0 and the text length, so the whole text is the
            // link.
            _linkStartIndex = 0;
            _linkEndIndex = -1;

            int brace = -1;
            int searchFrom = 0;
            // Each unescaped brace is removed and overwrites the start, so with several the last
            // one wins; an escaped one only loses its backslash, and searchFrom = brace then
            // points past the kept brace, e.g. a\{b becomes a{b with the search resumed at 2.
            while ((brace = labelText.indexOf("{", searchFrom)) != -1) {
                if (brace == 0 || labelText.charAt(brace - 1) != '\\') {
                    _linkStartIndex = brace;
                    labelText = labelText.substring(0, brace)
                            + labelText.substring(brace + 1);
                    searchFrom = brace;
                    continue;
                }
                labelText = labelText.substring(0, brace - 1)
                        + labelText.substring(brace);
                searchFrom = brace;
            }

            searchFrom = 0;
            // Same pass for closing braces on the text already stripped of opening ones; e.g.
            // Click {here} now gives start 6, then Click here now with end 10.
            while ((brace = labelText.indexOf("}", searchFrom)) != -1) {
                if (brace == 0 || labelText.charAt(brace - 1) != '\\') {
                    _linkEndIndex = brace;
                    labelText = labelText.substring(0, brace)
                            + labelText.substring(brace + 1);
                    searchFrom = brace;
                    continue;
                }
                // A backslash removed before the link start shifts the start left by one; removals
                // at or after the start leave it correct.
                if (brace - 1 < _linkStartIndex)
                    _linkStartIndex--;
                labelText = labelText.substring(0, brace - 1)
                        + labelText.substring(brace);
                searchFrom = brace;
            }

            // An opening brace with no closing one links to the end of the text.
            if (_linkEndIndex == -1)
                _linkEndIndex = labelText.length();
            // For Click {here} now, substring(6, 10) is here, giving Click, the font element with
            // here underlined, then now; <nobr> surrounds it when wrapping is off, which
            // setWrappingAllowed only applies at the next update.
            _labelText = new StringBuffer().append(
                    _allowWrapping ? EMPTY_STRING : "<nobr>").append(
                    labelText.substring(0, _linkStartIndex)).append(
                    "<font face=\"").append(getFont().getName()).append(
                    "\" color=\"").append(isEnabled() ? "blue" : "gray")
                    .append("\">").append(getFont().isBold() ? "<b>" : "")
                    .append(getFont().isItalic() ? "<i>" : "").append("<u>")
                    .append(
                            labelText.substring(_linkStartIndex, _linkEndIndex))
                    .append("</u>").append(
                            getFont().isItalic() ? "</i>" : "").append(
                            getFont().isBold() ? "</b>" : "").append("</font>")
                    .append(labelText.substring(_linkEndIndex)).append(
                            _allowWrapping ? EMPTY_STRING : "</nobr>")
                    .toString();
        }

        // MVPLabel.update reads _unformattedLabelText, so the markup is swapped in for that call
        // only; restoring the brace text lets the next rebuild start from the source instead of
        // nesting markup.
        String saved = _unformattedLabelText;
        _unformattedLabelText = _labelText;
        super.update();
        _unformattedLabelText = saved;
    }
}
