/*
 * Holds one group of PrinterImage pieces read from a resource bundle, together with the index
 * range start..end the group is drawn over. check() clears every image and then offers each index
 * to each image to get the combined bounds. paint() draws the same images index by index, running
 * the indices backwards when the order is reverse.
 */
package com.dranotia.clientui.device.printer.graphic;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Series {

    int _start;

    int _end;

    LinkedList _images = new LinkedList();

    boolean _reverse;

    protected Series(int series, ResourceBundle bundle, HashMap images) throws MissingResourceException {
        // A missing 'config.graphic.series.N' key throws out of the constructor, which ends the
        // caller's series loop.
        String root = "config.graphic." + bundle.getString("config.graphic.series." + series) + ".";
        try {
            _start = (new Integer(bundle.getString(root + "start"))).intValue();
            _end = (new Integer(bundle.getString(root + "end"))).intValue();
        } catch (MissingResourceException mre) {
            // If start or end is missing, both fall back to 1, so the series covers a single
            // index.
            _start = 1;
            _end = 1;
        }
        try {
            _reverse = bundle.getString(root + "order").equals("reverse");
        } catch (MissingResourceException mre) {
            _reverse = false;
        }
        // Add images until the bundle has no more entries for this series.
        try {
            // Image i reads its keys under root + i + '.'; the first missing key ends the list.
            for (int i = 1; true; ++i) {
                addPrinterImage(new PrinterImage(root + i + ".", _start, _end, images, bundle));
            }
        } catch (MissingResourceException mre) {
            return;
        }
    }

    protected Series(int start, int end, boolean reverse) {
        _start = start;
        _end = end;
        _reverse = reverse;
    }

    protected void addPrinterImage(PrinterImage image) {
        _images.add(image);
    }

    protected Rectangle check(String features, String status) {
        Iterator images;
        images = _images.iterator();
        while ( images.hasNext() )
            ((PrinterImage)images.next()).clear();
        PrinterImage currentImage;
        Point p = new Point(0, 0);
        Rectangle rect = new Rectangle();
        // Every image is checked once per index, so start 1, end 3 and two images give six checks,
        // all sharing one Point.
        for (int i = _start; i <= _end; ++i) {
            images = _images.iterator();
            while ( images.hasNext() ) {
                currentImage = (PrinterImage)images.next();
                rect = rect.union(currentImage.check(i, p, features, status));
            }
        }
        return rect;
    }

    protected void paint(Graphics g, Point offset) {
        Iterator images;
        PrinterImage image;
        Integer index;
        // Reverse changes only the index order (3, 2, 1 for 1..3); within each index the images
        // keep their insertion order.
        if ( _reverse ) {
            for (int i = _end; i >= _start; --i) {
                index = new Integer(i);
                images = _images.iterator();
                while ( images.hasNext() ) {
                    image = (PrinterImage)images.next();
                    image.paint(g, index, offset);
                }
            }
        } else {
            for (int i = _start; i <= _end; ++i) {
                index = new Integer(i);
                images = _images.iterator();
                while ( images.hasNext() ) {
                    image = (PrinterImage)images.next();
                    image.paint(g, index, offset);
                }
            }
        }
    }
}
