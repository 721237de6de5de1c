/*
 * Base panel for one filter value editor, whose defaults contribute nothing: the filter text is
 * "false;", no operations are offered and setFilter consumes no list entries. The no-argument
 * constructor builds a disabled, empty combo box as a placeholder. The other constructor only
 * records the conduit and parameter for subclasses to build on.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPComboBox;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.LinkedList;

public class AdvancedFilterValue extends MVPanel
{
    protected String _parameter;
    protected String _operation = "EqualTo";

    protected AdvancedFilterValue(OutputConduit conduit, String parameter)
    {
        super(conduit);
        _parameter = parameter;
    }

    protected AdvancedFilterValue()
    {
        super(null);

        setLayout(new BorderLayout());
        MVPComboBox box = new MVPComboBox();
        box.setEnabled(false);
        add(box, BorderLayout.CENTER);
    }

    public String getFilter() { return "false;"; }
    public String getOperation() { return _operation; }
    public LinkedList getOperations() { return new LinkedList(); }
    public void setAccessibleIndex(int index) {}
    /** Enables/Disables the panel and all components in it */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0 ; i < getComponentCount() ; i++) {
            getComponent(i).setEnabled(enabled);
        }
    }
    /**
     * Returns list_entry unchanged, so a caller that advances by the returned index skips no
     * entries.
     */
    public int setFilter(LinkedList list, int list_entry) { return list_entry; }
    /** Sets the font of the panel and all components in it */
    public void setFont(Font font) {
        super.setFont(font);
        for (int i = 0 ; i < getComponentCount() ; i++)
            getComponent(i).setFont(font);
    }
    public void setOperation(String operation) { _operation = operation; }
}
