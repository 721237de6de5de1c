/*
 * Shows a printer picture that the showImg library composes from the graphic object ids the
 * printer reports. initialize() picks an image source, either classpath files or image bytes held
 * in the device's graphics data, and builds GraphicsInput and PaintImg on it. It then subscribes
 * to deviceGraphics and renders the current ids. Each event() re-renders on the Swing thread: the
 * ids go into GraphicsInput, GetBitmapPlacement sizes the layout, and PaintImg paints into a
 * cached image that paint() copies onto the panel.
 */
package com.dranotia.clientui.device.printer.graphic;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.showImg.ClasspathImageDataLoader;
import com.dranotia.showImg.ColorScheme;
import com.dranotia.showImg.FamilyId;
import com.dranotia.showImg.GetBitmapPlacement;
import com.dranotia.showImg.GraphicsInput;
import com.dranotia.showImg.ImageDataLoader;
import com.dranotia.showImg.ImageInfo;
import com.dranotia.showImg.PaintImg;

import core.Element;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ShowPrtPrinterGraphic extends MVPanel implements EventListener {

    String _printer;

    /**
     * Set from the LocalFiles property; initialize() turns it off for some device families, which
     * switches to images sent by the device.
     */
    boolean _localFiles;

    PaintImg _paintImg;

    GraphicsInput _gi;

    GetBitmapPlacement _getBmPlace = new GetBitmapPlacement();

    Image _image = null;

    public ShowPrtPrinterGraphic(OutputConduit conduit, Hashtable props) {
        super(conduit);
        _printer = (String)props.get("Target");
        // Target and LocalFiles must both be present in props, and LocalFiles must be a Boolean.
        _localFiles = ((Boolean)props.get("LocalFiles")).booleanValue();
        setLayout(new BorderLayout());
        setBackground(Color.white);
    }

    /**
     * @see com.dranotia.clientui.EventListener#event(java.lang.String,
     *      java.lang.String, core.Element)
     */
    @Override
    public void event(String conduitId, String topic, final Element data) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Each child of the payload is read as an int object id, in child order.
                int[] objectIds = new int[data.getNumChildren()];
                for (int i = 0; i < objectIds.length; ++i)
                    objectIds[i] = data.getChild(i).intValue();
                _gi.setObjectIds(objectIds);

                // The placement fixes the picture size, which the panel, the new cached image and
                // PaintImg's area all share.
                ImageInfo imageInfo = _getBmPlace.getBitmapPlacement(_gi);
                Dimension size = new Dimension(imageInfo.getImageWidth(), imageInfo.getImageHeight());
                setMinimumSize(size);
                setPreferredSize(size);
                _image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);

                _paintImg.setImageInfo(imageInfo);
                _paintImg.setImageAreaWidth(size.width);
                _paintImg.setImageAreaHeight(size.height);
                _paintImg.paint(_image.getGraphics());
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Serves images and layout data from the ImageIds children of the device's graphics element,
     * each holding raw bytes; any failure prints the stack trace and returns null.
     */
    class GraniteImageDataLoader extends ImageDataLoader {

        Element _imageIds;

        protected GraniteImageDataLoader(Element graphicsElement) throws ObjectStoreException {
            super(graphicsElement.getChild("FamilyId").stringValue());
            _imageIds = graphicsElement.getChild("ImageIds");
        }

        @Override
        public Image getCommonImage(String imageName) {
            try {
                byte[] bytes = (byte[])_imageIds.getChild(imageName).objectValue();

                return Toolkit.getDefaultToolkit().createImage(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        public InputStream getData() {
            try {
                // The layout data comes from the child named BINARY_DATA.
                byte[] bytes = (byte[])_imageIds.getChild("BINARY_DATA").objectValue();
                return new ByteArrayInputStream(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public Image getImage(int size, String imageName) {
            try {
                // A positive size selects a sized variant, e.g. size 2 and 'tray' give
                // 'size2/tray'; zero or a negative size uses the bare name.
                String key = (size > 0) ? "size" + size + "/" + imageName : imageName;
                byte[] bytes = (byte[])_imageIds.getChild(key).objectValue();

                return Toolkit.getDefaultToolkit().createImage(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public void initialize() {
        try {
            // Turn off local file processing for these device families
            if ((_conduit.getData(_printer + ".familyId").intValue() == 51) || (_conduit.getData(_printer + ".familyId").intValue() == 68) || (_conduit.getData(_printer + ".familyId").intValue() == 65) || (_conduit.getData(_printer + ".familyId").intValue() == 82) || (_conduit.getData(_printer + ".familyId").intValue() == 84)) {
                // Families 51, 68, 65, 82 and 84 always use device-supplied images.
                if (_localFiles) {
                    _localFiles = false;
                }
            }

            // Turn off local file processing if a family 60 device reports
            // graphic id 601
            if (_conduit.getData(_printer + ".familyId").intValue() == 60) {
                if (_localFiles) {
                    boolean foundColor = false;
                    // Family 60 falls back to device images only when its graphic ids include 601.
                    Element supported = _conduit.getData(_printer + ".graphicIds");
                    for (int i = 0; i < supported.getNumChildren(); ++i)
                        if (supported.getChild(i).intValue() == 601)
                            foundColor = true;
                    if (foundColor) {
                        _localFiles = false;
                    }
                }
            }

            ImageDataLoader imageLoader;
            // Local images come from classpath folders chosen by family and color scheme;
            // otherwise the device's own graphics data is wrapped.
            if (_localFiles)
                imageLoader = new ClasspathImageDataLoader(FamilyId.map(_conduit.getData(_printer + ".familyId").intValue()), ColorScheme.map(_conduit.getData(_printer + ".configuration.summary.colorScheme").intValue()), "/graphics/bin/", "/graphics/", "/graphics/COM/");
            else
                imageLoader = new GraniteImageDataLoader(_conduit.getData(_printer + ".graphics"));

            // _gi and _paintImg must exist before the observer is added, since event() uses both.
            _gi = new GraphicsInput(imageLoader);
            _paintImg = new PaintImg(this, imageLoader, "FFFFFF");

            _conduit.addObserver(_printer, "deviceGraphics", this);
            // Renders the current ids once, so the panel isn't blank until the first notification.
            event(_printer, "deviceGraphics", _conduit.getData(_printer + ".graphicIds"));

        } catch (OutputConduitException oce) {
            // Any conduit failure here leaves only the localized Error label on the panel.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    removeAll();
                    add(new JLabel(VisualProxy._labels.getString("Error")), BorderLayout.NORTH);
                    revalidate();
                    repaint();
                }
            });
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        if ( _image != null )
            g.drawImage(_image, 0, 0, this);
    }

    public void shutDown() {
        super.shutDown();
        // Ends the deviceGraphics subscription made in initialize().
        _conduit.removeObserver(_printer, "deviceGraphics", this, new RemoveObserverAdapter());
    }
}
