/*
 * Draws a printer picture into a cached image built from Series of PrinterImage pieces, which a
 * resource bundle configures and the printer's features and current status select. initialize()
 * must run first: it decodes the device's image bytes, builds the Series list, collects the
 * feature string from the configuration, subscribes to deviceStatus and passes the current status
 * through event(). event() turns status elements into a status string and a severity and hands
 * them to the Swing thread. There updateSeries() measures every Series, redraws the cached image
 * and frames it for errors or warnings, and paint() copies that image onto the panel.
 */
package com.dranotia.clientui.device.printer.graphic;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class PropFilePrinterGraphic extends MVPanel implements EventListener {

    /**
     * Severity values compared with each status element's severity child; event() reacts only to
     * Error and Warning, so _severity only ever holds Ready, Warning or Error.
     */
    static final String SEVERITY_ERROR = "Error";

    static final String SEVERITY_WARNING = "Warning";

    static final String SEVERITY_OTHER = "Other";

    static final String SEVERITY_READY = "Ready";

    String _printer;

    LinkedList _series = new LinkedList();

    /**
     * Feature tokens such as ';DUPLEXER;Tray.1.500;', built once by initialize(); the leading ';'
     * keeps every token enclosed by semicolons on both sides.
     */
    String _features = ";";

    /**
     * Status tokens from the latest event(), in the same semicolon-enclosed form; passed to
     * Series.check together with _features.
     */
    String _status = ";";

    String _severity = SEVERITY_READY;

    /**
     * Maps a dotted output name to the label event() writes for a status location.
     */
    HashMap _outputs = new HashMap(20);

    /**
     * Cached picture rebuilt by updateSeries() and drawn by paint(); null until the first update.
     */
    Image _image = null;

    public PropFilePrinterGraphic(OutputConduit conduit, String printer) {
        super(conduit);
        _printer = printer;
        setLayout(new BorderLayout());
        setBackground(Color.white);
    }

    /**
     * @see com.dranotia.clientui.EventListener#event(java.lang.String,
     *      java.lang.String, core.Element)
     */
    @Override
    public void event(String conduitId, String topic, Element payload) {
        // Starts again from Ready and a lone ';', so each notification replaces the previous
        // status instead of adding to it.
        String newSeverity = SEVERITY_READY;
        String newStatus = ";";
        String severity;
        ElementIterator it = payload.iterator();
        while ( it.hasNext() ) {
            Element element = it.next();
            try {
                // If messageId is missing, the location is skipped too, but the severity below is
                // still read.
                newStatus += element.getChild("messageId").stringValue().replace(' ', '.');
                try {
                    String outputLoc = element.getChild("locationId").stringValue().replace(' ', '.');
                    // A location found in _outputs is replaced by its label; for example messageId
                    // 'Paper Jam', unknown location 'Tray 2' and severity Error give
                    // ';Paper.Jam-Tray.2-1;'.
                    newStatus += '-' + (_outputs.containsKey(outputLoc) ? (String)_outputs.get(outputLoc) : outputLoc);
                } catch (ObjectStoreException ose) {

                }
            } catch (ObjectStoreException ose) {

            }
            try {
                severity = element.getChild("severity").stringValue();
                // Error always wins and marks each error element with -1; Warning only replaces
                // Ready, so only the first warning seen before any error gets -2.
                if ( severity.equals(SEVERITY_ERROR) ) {
                    newSeverity = SEVERITY_ERROR;
                    newStatus += "-1";
                } else if ( severity.equals(SEVERITY_WARNING) ) {
                    // == is enough here because newSeverity is only ever assigned one of the
                    // SEVERITY_ constants.
                    if ( newSeverity == SEVERITY_READY ) {
                        newSeverity = SEVERITY_WARNING;
                        newStatus += "-2";
                    }
                }
            } catch (ObjectStoreException ose) {
            }
            newStatus += ';';
        }

        // Final copies for the Runnable; _status and _severity are assigned only on the Swing
        // thread, just before updateSeries() reads them.
        final String status = newStatus;
        final String sev = newSeverity;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _status = status;
                _severity = sev;
                updateSeries();
            }
        });
    }

    public void initialize() {
        try {
            // Each ImageIds child holds encoded image bytes, decoded into an Image keyed by the
            // child name and tracked under id 0.
            Element graphicsData = _conduit.getData(_printer + ".graphics");
            Element imageIds = graphicsData.getChild("ImageIds");
            HashMap images = new HashMap(imageIds.getNumChildren());
            MediaTracker tracker = new MediaTracker(this);
            Image image;
            Enumeration en = imageIds.getChildNames();
            String name;
            while ( en.hasMoreElements() ) {
                name = (String)en.nextElement();
                image = Toolkit.getDefaultToolkit().createImage((byte[])imageIds.getChild(name).objectValue());
                tracker.addImage(image, 0);
                images.put(name, image);
            }
            try {
                // Waits until all id-0 images have loaded before the Series use them; an interrupt
                // just ends the wait early.
                tracker.waitForID(0);
            } catch (InterruptedException ie) {
            }
            Series series;
            try {
                // The bundle name is the value stored under 'PrinterGraphic.' plus the family id;
                // if getBundle finds no bundle, the single-image fallback below is used.
                ResourceBundle bundle = ResourceBundle.getBundle("prop/" + _core.getValue("PrinterGraphic." + graphicsData.getChild("FamilyId").stringValue()), Locale.getDefault());
                try {
                    // Builds series 1, 2, 3 and so on until the constructor throws for a missing
                    // series key, which is the normal end of the loop.
                    for (int i = 1; true; ++i) {
                        series = new Series(i, bundle, images);
                        _series.add(series);
                    }
                } catch (MissingResourceException mre) {
                }
            } catch (MissingResourceException mre) {
                // Without a bundle, one series covering index 1 shows an image taken from the map;
                // which one is unspecified, since HashMap has no order.
                series = new Series(1, 1, false);
                series.addPrinterImage(new PrinterImage((Image)images.values().iterator().next(), new Point(0, 0), "", new Point(0, 0), new int[] { 1, 1 }));
                _series.add(series);
            }
            try {
                if ( _conduit.getData(_printer + ".configuration.summary.duplexCapabilities.longEdge").booleanValue() )
                    _features += "DUPLEXER;";
            } catch (GetDataException gde) {

            }
            try {
                // Each input adds 'name.capacity;', e.g. 'Tray 1' with capacity 500 gives
                // 'Tray.1.500;'; a missing child still closes the token with ';'.
                ElementIterator it = _conduit.getData(_printer + ".configuration.inputs.id").iterator();
                Element element;
                while ( it.hasNext() ) {
                    try {
                        element = it.next();
                        _features += element.getChild("name").stringValue().replace(' ', '.');
                        _features += '.' + element.getChild("capacity").stringValue();
                    } catch (ObjectStoreException ose) {

                    }
                    _features += ';';
                }
            } catch (GetDataException gde) {

            }
            HashMap options = new HashMap(5);
            try {
                // Each option adds 'type.id;' and records id -> type, e.g. Stacker with id S1
                // gives 'Stacker.S1;' and S1 -> Stacker.
                ElementIterator it = _conduit.getData(_printer + ".configuration.outputs.options.id").iterator();
                Element element;
                String id;
                String optionName;
                while ( it.hasNext() ) {
                    element = it.next();
                    id = element.getChild("type").stringValue().replace(' ', '.');
                    optionName = element.getChild("id").stringValue().replace(' ', '.');
                    _features += id.replace(' ', '.') + '.' + optionName + ';';
                    options.put(optionName, id);
                }
            } catch (GetDataException gde) {

            }
            try {
                // An output whose optionId matches a recorded option maps its name to
                // 'type.id.location', e.g. 'Out.1' -> 'Stacker.S1.Top'.
                ElementIterator it = _conduit.getData(_printer + ".configuration.outputs.id").iterator();
                Element element;
                String id;
                Iterator opt;
                while ( it.hasNext() ) {
                    element = it.next();
                    try {
                        String optionId = element.getChild("optionId").stringValue();
                        opt = options.keySet().iterator();
                        while ( opt.hasNext() ) {
                            id = (String)opt.next();
                            if ( id.equals(optionId) ) {
                                _outputs.put(element.getChild("name").stringValue().replace(' ', '.'), (String)options.get(id) + '.' + id + '.' + element.getChild("optionLocation").stringValue());
                                break;
                            }
                        }
                    } catch (ObjectStoreException ose) {
                        // Without a readable optionId the output counts as a plain bin, mapped to
                        // its own name and added as 'name.capacity;'.
                        try {
                            id = element.getChild("name").stringValue().replace(' ', '.');
                            _features += id;
                            _outputs.put(id, id);
                            _features += '.' + element.getChild("capacity").stringValue();
                        } catch (ObjectStoreException ose2) {

                        }
                        _features += ';';
                    }
                }
            } catch (GetDataException gde) {

            }
            // Connected devices that report scanning add their dotted scanner names; devices whose
            // data can't be read are skipped.
            en = _conduit.getData(_printer + ".connectedDevices").getChildNames();
            String scanName;
            while ( en.hasMoreElements() ) {
                name = (String)en.nextElement();
                try {
                    if ( _conduit.getData("deviceFactory.devices." + name + ".capabilities.scanning").booleanValue() ) {
                        scanName = _conduit.getData("deviceFactory.devices." + name + ".scannerName").stringValue().replace(' ', '.');
                        _features += scanName + ';';
                    }
                } catch (GetDataException gde) {

                }
            }
            // Subscribing before reading the current status means a change arriving in between
            // still reaches event().
            _conduit.addObserver(_printer, "deviceStatus", this);
            // Family 500 reports its status as a plain string; wrap it in a
            // status list before handing it to event().
            try {
                if ( _conduit.getData(_printer + ".familyId").intValue() == 500 ) {
                    MapElem statusElem = new MapElem();
                    // None of these wrapped severities is Error or Warning, so the severity stays
                    // Ready; any other status string leaves the map empty.
                    if ( _conduit.getData(_printer + ".status.deviceStatus").stringValue().equals("Ready") ) {
                        statusElem.addChild("messageId", new StringElem("Ready"));
                        statusElem.addChild("severity", new StringElem("Ready"));
                    } else if ( _conduit.getData(_printer + ".status.deviceStatus").stringValue().equals("Not Ready") ) {
                        statusElem.addChild("messageId", new StringElem("Not Ready"));
                        statusElem.addChild("severity", new StringElem("Not Ready"));
                    } else if ( _conduit.getData(_printer + ".status.deviceStatus").stringValue().equals("Replace Print Head") ) {
                        statusElem.addChild("messageId", new StringElem("Replace Print Head"));
                        statusElem.addChild("severity", new StringElem("Replace Print Head"));
                    }
                    event(_printer, "deviceStatus", new ListElem().add(statusElem));
                } else
                    event(_printer, "deviceStatus", _conduit.getData(_printer + ".status.deviceStatus"));
            } catch (GetDataException e) {
                // Without a readable status the picture is still drawn once, with the initial ';'
                // status and Ready.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateSeries();
                    }
                });
            }
        } catch (OutputConduitException oce) {
            // A conduit failure during setup replaces the panel's content with the localized Error
            // label.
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
        _conduit.removeObserver(_printer, "deviceStatus", this, new RemoveObserverAdapter());
    }

    protected void updateSeries() {
        // Line up all printer images.
        Rectangle rect = new Rectangle();
        Iterator series = _series.iterator();
        Series currentSeries;
        while ( series.hasNext() ) {
            currentSeries = (Series)series.next();
            rect = rect.union(currentSeries.check(_features, _status));
        }

        // Create a new image to paint on.
        _image = new BufferedImage(rect.width + 60, rect.height + 60, BufferedImage.TYPE_INT_RGB);
        setPreferredSize(new Dimension(_image.getWidth(null), _image.getHeight(null)));
        setMinimumSize(getPreferredSize());

        Graphics g = _image.getGraphics();

        g.setColor(getBackground());
        g.fillRect(0, 0, rect.width + 60, rect.height + 60);

        series = _series.iterator();
        while ( series.hasNext() ) {
            currentSeries = (Series)series.next();
            // Every series paints with the same offset: the bounds' origin moved back by the
            // 30-pixel margin.
            currentSeries.paint(g, new Point(rect.x - 30, rect.y - 30));
        }

        if ( _severity.equals(SEVERITY_ERROR) || _severity.equals(SEVERITY_WARNING) ) {
            if ( _severity.equals(SEVERITY_ERROR) )
                g.setColor(Color.red);
            else
                g.setColor(Color.yellow);
            // Four nested one-pixel rectangles at insets 8 to 11 form a four-pixel frame inside
            // the margin; for 200x100 bounds the outer one spans 8..254 by 8..154.
            g.drawRect(11, 11, rect.width + 40, rect.height + 40);
            g.drawRect(10, 10, rect.width + 42, rect.height + 42);
            g.drawRect(9, 9, rect.width + 44, rect.height + 44);
            g.drawRect(8, 8, rect.width + 46, rect.height + 46);
        }
        revalidate();
        repaint();
    }
}
