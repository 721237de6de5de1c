/*
 * A check box whose label is looked up by resource id in the "Label" resource rather than given as
 * text. Constructors that take an id run through the three-argument constructor, which stores the
 * id and resolves it through setText. update then pushes the resolved text to the button and
 * registers accessibility info under the id. While _relatedToAction is true, setText hands its
 * argument straight to the button, so labels that come from an Action are shown as given.
 */
package com.dranotia.util;

import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MVPCheckBox extends JCheckBox {
    private static final Log LOG = LogFactory.getLog(MVPCheckBox.class);

    /**
     * Shared by all instances; every id passed to setText outside action configuration is resolved
     * through it.
     */
    private static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");

    private String _labelLookUpId;

    private String _labelText;

    /**
     * Resolved label text that update copies back into _labelText before display; setText changes
     * it only for a non-empty id, setTextLiteral always.
     */
    private String _unformattedLabelText;

    /** Value used to determine if this is originating from setAction */
    private boolean _relatedToAction;

    public MVPCheckBox() {
        this(null, null, false);

        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox() - start/end");
        }
    }

    public MVPCheckBox(Icon icon) {
        this(null, icon, false);

        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox(icon = " + icon + ") - start/end");
        }
    }

    public MVPCheckBox(Icon icon, boolean isSelected) {
        this(null, icon, isSelected);

        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox(icon = " + icon + ", selected = " + isSelected + ") - start/end");
        }
    }

    public MVPCheckBox(String resourceId) {
        this(resourceId, null, false);

        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox(labelLookUpId = " + resourceId + ") - start/end");
        }
    }

    public MVPCheckBox(Action a) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox(a = " + a + ") - start");
        }

        // Setting the flag before setAction makes the action's name reach the button unchanged
        // through setText, instead of being taken as a lookup id; _labelLookUpId stays null for
        // this constructor.
        _relatedToAction = true;
        setAction(a); // if related to action getText should take place when setAction called

        _relatedToAction = false;

        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox() - end");
        }
    }

    public MVPCheckBox(String resourceId, boolean isSelected) {
        this(resourceId, null, isSelected);

        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox(labelLookUpId = " + resourceId + ", selected = " + isSelected
                    + ") - start/end");
        }
    }

    public MVPCheckBox(String resourceId, Icon icon) {
        this(resourceId, icon, false);

        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox(labelLookUpId = " + resourceId + ", icon = " + icon
                    + ") - start/end");
        }
    }

    public MVPCheckBox(String resourceId, Icon icon, boolean isSelected) {
        // The id is not passed up as text; setText below resolves it.
        super((String) null, icon, isSelected);

        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox(labelLookUpId = " + resourceId + ", icon = " + icon
                    + ", selected = " + isSelected + ") - start/end");
        }

        _labelLookUpId = resourceId;
        setText(resourceId);
        update();

        if (LOG.isTraceEnabled()) {
            LOG.trace("MVPCheckBox() - end");
        }
    }

    // bypasses update.
    public void superSetText(String text) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("superSetText(text = " + text + ") - start");
        }

        // Text set here is not stored in the label fields, so the next setText or setTextLiteral
        // call replaces it with _unformattedLabelText.
        super.setText(text);

        if (LOG.isTraceEnabled()) {
            LOG.trace("superSetText() - end");
        }
    }

    /**
     * Sets the value of this component's label to text and used
     * as is (ie no resource reference lookup).
     *
     * @param text String to set the labels text string to.
     */
    public void setTextLiteral(String text) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("setTextLiteral(text = " + text + ") - start");
        }

        // _labelLookUpId is left as it was, so update still registers accessibility info under the
        // previous id, or null if none was set.
        _labelText = text;
        _unformattedLabelText = text;
        update();

        if (LOG.isTraceEnabled()) {
            LOG.trace("setTextLiteral() - end");
        }
    }

    /**
     * @param labelId if a key to a resource reference then
     * resource looked up and corresponding label set.
     */
    public void setText(String labelId) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("setText(labelId = " + labelId + ") - start");
        }

        // Outside action configuration the argument is a lookup id; during it, the argument is
        // already display text.
        if (!_relatedToAction) {
            _labelText = "";
            _labelLookUpId = labelId;

            // An empty id skips the lookup and leaves _unformattedLabelText unchanged, so update
            // shows the text that was resolved before.
            if (!"".equals(_labelLookUpId)) {
                _labelText = LABELS.getString(_labelLookUpId);
                _unformattedLabelText = _labelText;
            }

            update();
        } else {
            super.setText(labelId);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("setText() - end");
        }
    }

    /**
     * Causes button label/mnemonic to be reset.
     */
    private void update() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("update() - start");
        }

        _labelText = _unformattedLabelText;

        // When no text has been resolved yet, neither the button text nor the accessibility info
        // is touched.
        if (_labelText != null) {
            super.setText(_labelText);

            AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(_labelLookUpId,
                    true, this);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("update() - end");
        }
    }

    /**
     * Text set from the action, now or when it changes, is used as is.
     */
    protected void configurePropertiesFromAction(Action a) {
        boolean relatedToAction = _relatedToAction;
        // The previous flag value is saved and restored, so a call nested in the Action
        // constructor, where the flag is already true, leaves it true for that constructor to
        // clear.
        _relatedToAction = true;
        super.configurePropertiesFromAction(a);
        _relatedToAction = relatedToAction;
    }

    protected void actionPropertyChanged(Action action, String propertyName) {
        // Later changes to the action's properties, such as its name, also reach setText as
        // literal text.
        boolean relatedToAction = _relatedToAction;
        _relatedToAction = true;
        super.actionPropertyChanged(action, propertyName);
        _relatedToAction = relatedToAction;
    }

    /**
     * Get the labels resource bundle key
     *
     * @return fully qualified resource reference to <code>this</code>
     * component's label.
     */
    public String getLabelLookUpId() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("getLabelLookUpId() - start/end - return value = " + _labelLookUpId);
        }

        return _labelLookUpId;
    }
}
