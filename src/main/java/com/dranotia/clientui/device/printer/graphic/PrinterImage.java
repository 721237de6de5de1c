/*
 * One printer overlay image placed from resource-bundle entries. It may be limited to an index
 * range and to conditions on job and media id strings. check decides whether the image shows for
 * an index, records where it goes and advances the caller's start point by the image's incremental
 * offset. paint draws only the indices recorded by check since the last clear, so check must run
 * before paint for each index.
 */
package com.dranotia.clientui.device.printer.graphic;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

class PrinterImage {

    Image _image;
    Point _upperLeft;
    String _condition;
    /**
     * Maps each index accepted by check to a copy of the start point it received; emptied by
     * clear.
     */
    HashMap _offsets = new HashMap( 2 );
    Point _incrementalOffset;
    int [] _indexRange;
    
    /**
     * The image, point.x and point.y keys are required, so MissingResourceException propagates if
     * any is absent. If either start or end is missing, both defaults are used; if either offset
     * key is missing, the offset is (0,0). An empty condition imposes no filter.
     */
    protected PrinterImage( String prefix, int defaultStartIndex, int defaultEndIndex, HashMap graphicsMap, ResourceBundle resources ) throws MissingResourceException
    {
        // Get the image:
        _image = (Image) graphicsMap.get( resources.getString( prefix + "image" ) );
        
        // Get the image placement:
        _upperLeft = new Point( (new Integer( resources.getString( prefix + "point.x" ) ) ).intValue(),
                                ( new Integer( resources.getString( prefix + "point.y" ) ) ).intValue() );

        // Get the condition string:
        try{
            _condition = resources.getString( prefix + "condition" );
        } catch ( MissingResourceException e ) {
            _condition = "";
        }
        
        // Get the index range to display this image over:
        _indexRange = new int[2];
        try{
            _indexRange[0] = ( new Integer( resources.getString( prefix + "start" ) ) ).intValue();
            _indexRange[1] = ( new Integer( resources.getString( prefix + "end" ) ) ).intValue();
        } catch ( MissingResourceException e ) {
            _indexRange[0] = defaultStartIndex;
            _indexRange[1] = defaultEndIndex;
        }
        
        // Get the incremental offset from the image placement:
        try{
            _incrementalOffset = new Point( ( new Integer( resources.getString( prefix + "offset.x" ) ) ).intValue(),
                                            ( new Integer( resources.getString( prefix + "offset.y" ) ) ).intValue() );
        } catch ( MissingResourceException e ) {
            _incrementalOffset = new Point( 0, 0 );
        }
    }
    
    protected PrinterImage( Image image, Point upperLeft, String condition, Point offset, int[] indexRange )
    {
        _image = image;
        _upperLeft = upperLeft;
        _condition = condition;
        _incrementalOffset = offset;
        _indexRange = indexRange;
    }
    
    protected Rectangle check( int toCheckIndex, Point startPoint,
                               String jobIds, String mediaIds )
    {
        // Outside the index range the image is not shown:
        if ( toCheckIndex < _indexRange[0] || toCheckIndex > _indexRange[1] )
            return new Rectangle();
        
        boolean showImage = true;
        // Each '?' becomes the first character of the index's decimal text; for example, index 3
        // turns "F:J?" into "F:J3". Conditions are key:value pairs separated by ';', and all of
        // them must hold.
        StringTokenizer conditions = new StringTokenizer( _condition.replace('?', (new Integer( toCheckIndex ).toString() ).charAt(0)) , ";:");
        while ( showImage && conditions.hasMoreTokens() )
        {
            String key = conditions.nextToken();
            String value = conditions.nextToken();
            
            //negating show:
            boolean negated = ( value.charAt(0) == '!' );
            if ( negated )
                value = value.substring(1);
            
            // Possibly add in wildcards:
            value = ( value.charAt(0) == '*' ) ? value.substring(1) : ";" + value;
            value = ( value.charAt( value.length() - 1) == '*' ) ? value.substring(0, value.length() - 1) : value + ";";
            
            // Check if we match:
            if ( key.equals("F") )
            {
                showImage &= ( negated ? ( jobIds.indexOf( value ) == -1 )
                                       : ( jobIds.indexOf( value ) != -1 ) );
            }
            else
            {
                showImage &= ( negated ? ( mediaIds.indexOf( value ) == -1 )
                                       : ( mediaIds.indexOf( value ) != -1 ) );
            }
        }

        // Should the image show?
        if ( showImage ) {
            // Save the offset point:
            _offsets.put( new Integer( toCheckIndex ), new Point( startPoint ) );
            
            // Add the offset point:
            startPoint.translate( _incrementalOffset.x, _incrementalOffset.y );
            
            // Return the image displacement rectangle:
            return new Rectangle( _upperLeft.x + startPoint.x, _upperLeft.y + startPoint.y,
                                  _image.getWidth( null ), _image.getHeight( null ));
        }
        else
            return new Rectangle();
    }
    
    protected void clear()
    {
        _offsets.clear();
    }
    
    /**
     * For example, upper-left (5,5), recorded offset (10,0) and upperLeftOffset (2,2) draw the
     * image at (13,3).
     */
    protected void paint( Graphics g, Integer checkedIndex, Point upperLeftOffset )
    {
        //If the index has been checked, draw the image:
        if ( _offsets.containsKey( checkedIndex ))
        {
            Point offset = (Point) _offsets.get( checkedIndex );
            g.drawImage( _image, 
                         _upperLeft.x + offset.x - upperLeftOffset.x, _upperLeft.y + offset.y - upperLeftOffset.y,
                         null );
        }
    }
    
}
