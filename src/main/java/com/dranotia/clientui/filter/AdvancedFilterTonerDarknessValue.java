/*
 * Presents a filter value as a combo box of darkness levels, each row showing a gray swatch and
 * the level number. The constructor swaps the superclass's component for this combo box. It fills
 * the box from the option keys stored under the parameter name, translating each option value
 * through the labels where a translation exists. User selections raise a dirty event, while
 * setValue changes the selection silently. Swatch shades come from getBackgroundColor, which
 * spreads the levels over the item count.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.border.Border;

public class AdvancedFilterTonerDarknessValue extends AdvancedFilterStandardValue implements ActionListener
{
    public AdvancedFilterTonerDarknessValue(OutputConduit conduit, String parameter)
    {
        super(conduit, parameter);

        // The superclass has already added its own component, so it must be removed while
        // _component still refers to it; after the reassignment below it could no longer be
        // reached.
        remove(_component);

        _options.clear();

        _component = new MVPComboBox();
        ((JComboBox)_component).setRenderer(new DarknessRenderer());

        ((JComboBox)_component).addActionListener(this);

              String name;
        Enumeration operations;
        Vector options = new Vector(5,5);

        for (operations = _charac.getKeys(parameter + "-Options") ; operations.hasMoreElements();)
        {
            name = (String)operations.nextElement();

            String optionImage = _charac.getValue(parameter + "-Options" + "." + name);

            //check to see if there is a mapping to a string value for the optionImage
            String optionName;
            // A missing label is not an error: the raw option value becomes the item text.
            try
            {
                optionName = _labels.getStringWithException(optionImage);
            }
            catch (MissingResourceException mre)
            {
                optionName = optionImage;
            }

            ((JComboBox)_component).addItem(optionName);
            options.addElement(optionName);
        }

        ((JComboBox)_component).setSelectedIndex(-1);

        add(_component, BorderLayout.CENTER);
    }

    /**
     * Any selection made through the box marks the filter dirty; setValue detaches this listener
     * so that loading a value does not.
     */
    public void actionPerformed(ActionEvent e) { eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY); }

    public String getValue() {
        return (((JComboBox)_component).getSelectedIndex() != -1) ? (String)((JComboBox)_component).getSelectedItem() : "";
    }

    public LinkedList getOperations() {
        LinkedList list = new LinkedList();
        list.add("EqualTo");
        list.add("NotEqualTo");
        return list;
    }

    protected void setValue(String value)
    {
        // The listener is removed around the change and added back afterwards, so programmatic
        // selection raises no dirty event.
        JComboBox box = (JComboBox)_component;
        box.removeActionListener(this);
        box.setSelectedItem(value);
        box.addActionListener(this);
    }

    /**
     * One renderer and one shared icon serve every row, so each call must recolor the icon before
     * returning this component.
     */
    class DarknessRenderer extends DefaultListCellRenderer {
        private final DarknessIcon _icon = new DarknessIcon();
        private Border _whiteBorder = BorderFactory.createLineBorder(Color.white, 2);
        private Border _blueBorder = BorderFactory.createLineBorder(Color.blue, 2);

        public DarknessRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setBackground(Color.white);

            // Index -1 is the closed display area, not a list row; its shade uses the selected
            // position plus one, so the first item counts as level 1.
            if (index == -1) {
                setBorder(_whiteBorder);
                if (((JComboBox)_component).getSelectedIndex() == -1) {
                    setIcon(null);
                    setText("");
                    return this;
                }
                else {
                    _icon.setColor(getBackgroundColor(((JComboBox)_component).getSelectedIndex()+1));
                }
            }
            else {
                // List rows take their level from the text before the first hyphen, so each item
                // must start with an integer and contain a hyphen; for "3 - Medium" the level is
                // 3.
                int darkness = Integer.parseInt(((String)value).substring(0, ((String)value).indexOf("-")).trim());
                setBorder(isSelected ? _blueBorder : _whiteBorder);
                _icon.setColor(getBackgroundColor(darkness));
            }
            setIcon(_icon);

            // Only the level number is shown beside the swatch, e.g. " 3" for "3 - Medium".
            if (value != null)
                setText(" " + ((String)value).substring(0, ((String)value).indexOf("-")).trim());
            else
                setText("");

            return this;
        }
    }

    /**
     * Draws a one-pixel black frame around a solid fill of the current color, 60 by 15 pixels by
     * default.
     */
    class DarknessIcon implements Icon {
        private Color color;
        private int w;
        private int h;

        public DarknessIcon() {
            this(Color.gray, 60, 15);
        }

        public DarknessIcon(Color c, int w, int h) {
            color = c;
            this.w = w;
            this.h = h;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(Color.black);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(color);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color c) {
            color = c;
        }

        public int getIconWidth() {
            return w;
        }

        public int getIconHeight() {
            return h;
        }

    }

    /**
     * Maps level i to a gray using integer division by the item count m. With 5 items, level 1
     * gives 195/5-1=38 and gray 187, and level 5 gives 194 and gray 31; the same value is used for
     * red, green and blue.
     */
    protected Color getBackgroundColor(int i)
    {
        //shades of gray will be used, the lowest amount of darkness
        //corresponds to a gray value of about 225(light), the highest
        //amount of darkness to a value of about 30(dark)
        int k = 225 - 30;

        // this is the number of different shades that will appear in list
        int m = ((JComboBox)_component).getItemCount();

        int grayLevel = i * k / m - 1;
        grayLevel = 225 - grayLevel;
        Color gray = new Color(grayLevel, grayLevel, grayLevel);
        return gray;
    }
}
