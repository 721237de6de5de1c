/*
 * Builds a settings row that lays supply notification settings out as a table: a header row of
 * level names, then one row per supply whose cells hold an editor component each, with the
 * early-warning behavior and percent stacked in one cell. The constructors only set the layout and
 * a white background; the table is built in onInitialize, which gets a map from setting id to
 * editor component from createComponents and then, on the event thread, walks _params in order to
 * fill a GridLayout panel. Until that panel is added, the size overrides report zero, so the row
 * takes no space. The enable and color setters reach direct children only.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class SettingsRowPanelForSupplyNotifications extends SettingsPanel
{
    /**
     * Creates the panel from a parameter table holding "Target", "Settings"
     * and an optional "ConfigResource".
     */
    public SettingsRowPanelForSupplyNotifications(OutputConduit conduit, Hashtable params)
    {
        // A missing "Target" or "Settings" key passes null on; only the config resource has a
        // fallback, _core, used when the key is absent.
        this(conduit, (String) params.get("Target"), (String) params.get("Settings"),
                params.containsKey("ConfigResource") ? 
                        (ConfigResource) params.get("ConfigResource") : _core);
    }

    /**
     * Creates the panel for the given target and settings.
     */
    protected SettingsRowPanelForSupplyNotifications(OutputConduit conduit, String target, String settings, 
                                                         ConfigResource config)
    {
        super(conduit, target, settings, config, false, false);
        
        setLayout(new GridBagLayout());
        // Runs the overridden setBackground, which at this point has no children to update.
        setBackground(Color.white);
    }

    /**
     * Same as super, but a JPanel with only discardable components has a
     * maximum size of zero.
     */
    public Dimension getMaximumSize()
    {
        // Any child that is not a JComponent makes the cast throw ClassCastException.
        for (int loop = 0; loop < getComponentCount(); loop++)
        {
            Boolean bool = (Boolean) ((JComponent) getComponent(loop)).getClientProperty("Discardable");
            // getClientProperty gives null when "Discardable" was never set, so such a child
            // counts as real content and the normal size is used.
            if (bool == null || !bool.booleanValue())
            {
                return super.getMaximumSize();
            }
        }
        // Also reached with no children at all, so an empty row, or one whose grid has not been
        // added yet, collapses to 0×0.
        return new Dimension();
    }

    /**
     * Same as super, but a JPanel with only discardable components has a
     * minimum size of zero.
     */
    public Dimension getMinimumSize()
    {
        for (int loop = 0; loop < getComponentCount(); loop++)
        {
            Boolean bool = (Boolean) ((JComponent) getComponent(loop)).getClientProperty("Discardable");
            if (bool == null || !bool.booleanValue())
            {
                return super.getMinimumSize();
            }
        }
        return new Dimension();
    }

    /**
     * Same as super, but a JPanel with only discardable components has a
     * preferred size of zero.
     */
    public Dimension getPreferredSize()
    {
        for (int loop = 0; loop < getComponentCount(); loop++)
        {
            Boolean bool = (Boolean) ((JComponent) getComponent(loop)).getClientProperty("Discardable");
            if (bool == null || !bool.booleanValue())
            {
                return super.getPreferredSize();
            }
        }
        return new Dimension();
    }

    /**
     * Set background color, all components.
     */
    public void setBackground(Color background)
    {
        super.setBackground(background);
        // Only direct children are updated; cells inside the grid set their own white background
        // and keep it.
        for (int loop = 0; loop < getComponentCount(); loop++)
            getComponent(loop).setBackground(background);
    }

    /**
     * Set enabled state, all components.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Enabling or disabling reaches only the grid panel itself, not the editors nested inside
        // it.
        for (int loop = 0; loop < getComponentCount(); loop++)
            getComponent(loop).setEnabled(enabled);
    }

    /**
     * Set foreground color, all components.
     */
    public void setForeground(Color foreground)
    {
        super.setForeground(foreground);
        for (int loop = 0; loop < getComponentCount(); loop++)
            getComponent(loop).setForeground(foreground);
    }

    /**
     * Add the components that should be in the panel, laid out as a grid of
     * supply notification settings built from {@link #_params _params}.
     */
    protected void onInitialize() throws OutputConduitException
    {
        // Create components
        
        final HashMap map = createComponents(_target, new MVEventListener() {
            
            //  /////////////////////////////////////////////////////////////
            // Methods Defined By MVEventListener
            //  /////////////////////////////////////////////////////////////

            /**
             * Settings have changed, re-validate
             */
            public boolean eventOccurred(Object caller, Object data, int which)
            {
                // A setting change can alter an editor's size, so layout is recomputed and the row
                // redrawn; the method then returns true.
                revalidate();
                repaint();
                return true;
            }
        });
        
        // With an empty map nothing is added, the panel keeps no children, and the size overrides
        // return 0×0.
        if (map.size() > 0)
        {
            // The grid is built later on the event thread; the map is final so the Runnable can
            // read it, and until run executes the panel has no children.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    GridBagConstraints constraints = new GridBagConstraints();
                    constraints.anchor = GridBagConstraints.NORTHWEST;
                    constraints.insets = new Insets(5, 5, 0, 20);
                    constraints.gridwidth = 1;
                    
                    // Because rows is non-zero, GridLayout ignores cols and derives the column
                    // count from the cell count. Example: 10 map entries give 10/5 + 1 = 3 rows;
                    // with 15 cells that makes 5 columns, matching the five headers only when each
                    // supply adds exactly five cells.
                    final int rows = map.size()/5 + 1; //rounding down
                    final int cols = 5;
                    
                    //Create panel for our grid
                    final JPanel grid = new JPanel(new GridLayout(rows, cols));
                    grid.setBackground(Color.white);
                    
                    //create border
                    final Border border = LineBorder.createGrayLineBorder();

                    //Dummy Label
                    final JLabel rowTitle = new JLabel("        ");
                    // One gray border instance is shared by every bordered cell.
                    rowTitle.setBorder(border);
                    // A blank first header cell sits above the column of supply titles.
                    grid.add(rowTitle);
                    
                    //Early Warning Label
                    final MVPLabel ewLabel = new MVPLabel("EarlyWarning");
                    ewLabel.setFont(new Font("Serif", Font.BOLD, 14));
                    ewLabel.setAlignmentX(0.5f); //Center horizontally
                    ewLabel.setBorder(border);
                    grid.add(ewLabel);
                    
                    //Low Label
                    final MVPLabel lowLabel = new MVPLabel("Low");
                    lowLabel.setFont(new Font("Serif", Font.BOLD, 14));
                    lowLabel.setAlignmentX(0.5f); //Center horizontally
                    lowLabel.setBorder(border);
                    grid.add(lowLabel);
                    
                    //NEOL Label
                    final MVPLabel neolLabel = new MVPLabel("NearEndofLife");
                    neolLabel.setFont(new Font("Serif", Font.BOLD, 14));
                    neolLabel.setAlignmentX(0.5f); //Center horizontally
                    neolLabel.setBorder(border);
                    grid.add(neolLabel);
                    
                    //EOL Label
                    JLabel eolLabel = new MVPLabel("EndofLife");
                    eolLabel.setFont(new Font("Serif", Font.BOLD, 14));
                    eolLabel.setAlignmentX(0.5f); //Center horizontally
                    eolLabel.setBorder(border);
                    grid.add(eolLabel);
                    
                    //panel for 2nd row (check boxes)
                    JPanel checkboxPanel = new JPanel();
                    
                    // Cells are placed strictly in _params order, and ids with no component in the
                    // map are skipped, so each supply's ids must come as EarlyWarningBehavior,
                    // then EarlyWarningLevel, then its remaining settings to land under the right
                    // headers.
                    for (String id : _params)
                    {
                        if (map.containsKey(id))
                        {
                            JLabel display = new JLabel(getParameterDisplay(id));
                            display.putClientProperty("Discardable", Boolean.TRUE);
                            
                            JComponent component = (JComponent) map.get(id);
                            if (component.getMinimumSize().getHeight() == 0)
                            {
                                display.setPreferredSize(new Dimension(0, 0));
                                remove(display);
                            }
                            
                            
                            //EarlyWarningBehavior
                            if(id.contains("EarlyWarningBehavior"))
                            {
                                // The title is the text between ".supplyNotifications" plus one
                                // following separator character (20 + 1 = 21) and
                                // ".EarlyWarningBehavior". Example:
                                // "a.supplyNotifications.Cyan.EarlyWarningBehavior" gives "Cyan".
                                // An id without ".supplyNotifications" makes the start index 20,
                                // which gives wrong text or throws
                                // StringIndexOutOfBoundsException.
                                String title = id.substring(id.indexOf(".supplyNotifications") + 21, id.indexOf(".EarlyWarningBehavior"));
                                MVPLabel supplyTitle = new MVPLabel(title);
                                supplyTitle.setFont(new Font("Serif", Font.PLAIN, 15));
                                supplyTitle.setAlignmentX(0.5f); //Center horizontally
                                supplyTitle.setBorder(border);
                                grid.add(supplyTitle);
                                
                              //panel for 2nd row (check boxes)
                                checkboxPanel  = new JPanel();
                                checkboxPanel.setBackground(Color.white);
                                checkboxPanel.setBorder(border);
                                // Y_AXIS stacks the behavior row above the percent row inside one
                                // grid cell.
                                checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));

                                JPanel panel = new JPanel();
                                panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                                panel.setBackground(Color.white);
                                // Empty-border insets are top 2, left 5, bottom 2, right 10,
                                // padding the label and editor inside the bordered cell.
                                panel.setBorder(BorderFactory.createEmptyBorder(2,5,2,10));
                                
                                panel.add(new MVPLabel("Behavior"));
                                panel.add(component);
                                checkboxPanel.add(panel);
                            }
                            else if(id.contains("EarlyWarningLevel")){
                               JPanel panel  = new JPanel();
                               panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

                               panel.setBorder(BorderFactory.createEmptyBorder(2,10,2,5));
                               panel.setBackground(Color.white);
                                                                                          
                               panel.add(new MVPLabel("Percent"));
                               panel.add(component);
                               checkboxPanel.add(panel);
                               // Adding here, rather than on the behavior id, places the combined
                               // cell right after the title; a supply with a behavior but no level
                               // id adds no such cell, and every later cell shifts left one
                               // column.
                               grid.add(checkboxPanel);
                            }
                            else//other columns
                            {
                                JPanel panel = new JPanel();
                                // Each remaining setting takes exactly one grid cell, with its
                                // label and editor side by side.
                                panel.setLayout(new FlowLayout());
                                panel.setBorder(border);
                                panel.setBackground(Color.white);
                                panel.add(new MVPLabel("Behavior"));
                                panel.add(component);
                                
                                grid.add(panel);
                            }
                        }
                    }// end of for loop            
                    
                    //Add grid to panel
                    add(grid);
                    
                    //To make it sure panel gets resize properly
                    revalidate();
                    // The grid is added after the panel may already have been laid out at 0×0, so
                    // layout must be redone for the new child to get its size.
                    repaint();
                }
            });
        }
    }

}
