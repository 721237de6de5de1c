package com.dranotia.util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Sizes are computed against the parent's current width, not the container's own, so the reported
 * size changes as the parent is resized.
 */
public class WrappedFlowLayout extends FlowLayout
{
    /**
     * A FlowLayout that wraps into multiple rows when the parent
     * container is narrower than the components.
     *
     * When the parent is smaller horizontally, the components will not
     * fit on one row; this layout reports a size that makes the
     * FlowLayout wrap to multiple rows (ie, 3 buttons on row #1, then
     * 2 buttons on row 2, then 1 button on the 3rd row...)
     *
     */

    public WrappedFlowLayout()
    {
        super();
    }

    public WrappedFlowLayout(int align)
    {
        super(align);
    }

    public WrappedFlowLayout(int align, int hgap, int vgap)
    {
        super(align, hgap, vgap);
    }

    /** 
     * Minimum size with the components wrapped to the parent's width.
     */    
    @Override
    public Dimension minimumLayoutSize( Container container ) {
        int rowWidth       = 0;
        int rowHeight      = 0;
        int hgap           = getHgap();
        int vgap           = getVgap();
        Insets insets      = container.getInsets();
        // Needs the container to already have a parent. Before the parent is laid out its width is
        // 0, and every component after the first then starts a new row.
        int targetWidth    = container.getParent().getSize().width
                             - insets.left - insets.right;
        // Starts at hgap by vgap to leave room for the leading gaps.
        Dimension dim      = new Dimension( hgap, vgap );

        for ( int i = 0; i < container.getComponentCount(); i += 1 ) {
            Dimension d    = container.getComponent(i).getMinimumSize();
            // wrap to next row
            if ( rowWidth > 0 && rowWidth + d.width + 2 * hgap > targetWidth ) {
                dim.height += rowHeight + vgap;
                dim.width = rowWidth + hgap > dim.width ? rowWidth + hgap : dim.width;
                rowHeight = 0;
                rowWidth = 0;
                }
            rowHeight = d.height > rowHeight ? d.height : rowHeight;
            rowWidth += d.width + hgap;
            } // eif next component

        dim.height += rowHeight + vgap;
        dim.width = rowWidth + hgap > dim.width ? rowWidth + hgap : dim.width;
        dim.height += insets.top + insets.bottom;
        dim.width += insets.left + insets.right;
        return dim;
        } // end minimumLayoutSize()


    /** 
     * Preferred size with the components wrapped to the parent's width.
     */    
    @Override
    public Dimension preferredLayoutSize( Container container ) {
        int rowWidth       = 0;
        int rowHeight      = 0;
        int hgap           = getHgap();
        int vgap           = getVgap();
        Insets insets      = container.getInsets();
        // Same pass as minimumLayoutSize but using preferred sizes; keep the two in step.
        int targetWidth    = container.getParent().getSize().width
               - insets.left - insets.right;
        Dimension dim      = new Dimension( hgap, vgap );

        for ( int i = 0; i < container.getComponentCount(); i += 1 ) {
         Dimension         d = container.getComponent(i).getPreferredSize();
         // wrap to next row
         if ( rowWidth > 0 && rowWidth + d.width + 2 * hgap > targetWidth ) {
          dim.height += rowHeight + vgap;
          dim.width = rowWidth + hgap > dim.width ? rowWidth + hgap : dim.width;
          rowHeight = 0;
          rowWidth = 0;
          }
         rowHeight = d.height > rowHeight ? d.height : rowHeight;
         rowWidth += d.width + hgap;
         } // eif next component

        dim.height += rowHeight + vgap;
        dim.width = rowWidth + hgap > dim.width ? rowWidth + hgap : dim.width;
        dim.height += insets.top + insets.bottom;
        dim.width += insets.left + insets.right;
        return dim;
        } // end preferredLayoutSize()    

}
