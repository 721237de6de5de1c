/*
 * Shows a printer's operator panel display as a text area with an icon strip. When panel data
 * carries "PanelContents", it swaps in a separate shaft-panel proxy instead. initialize()
 * registers this object as an observer of "panelData" and "deviceStatus" and pushes each current
 * value through event(); shutDown() removes both observers. event() colors the display by status
 * severity and builds the text from one of four panel data layouts: virtual LCD, single real LCD,
 * multiple real LCDs with LEDs, or generic lines and icons. Most Swing changes are queued with
 * invokeLater.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPFocusableLabel;

import core.Element;
import core.ElementIterator;
import core.MapElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Displays the printer's operator panel LCD and associated icons.
 */
public class OpPanelLCD extends MVPanel implements EventListener {
  /** The imager icon path. */
  static final String PATH = "/graphics/oppanel/";

  /** The operator panel text font. */
  static final Font TEXT_FONT = FontFactory.getInstance().getFont("Monospaced", Font.PLAIN, 18);

  /**
   * Holds the text area and icon strip; event() removes it when the shaft panel takes over.
   */
  JPanel     _panel       = new JPanel();
  JPanel     _shaftPanel  = new JPanel();
  /**
   * Built in the constructor but shown only after a "PanelContents" event.
   */
  VisualProxy _shaftLCD;

  /**
   * After normal painting, draws a focus outline when focused: dashed under the Windows look and
   * feel, solid otherwise.
   */
  JTextArea  _textArea   =  new JTextArea(2, 18) {
  	public void paint(Graphics g) {
      super.paint(g);
      if (hasFocus()) {
        Color c = g.getColor();
        g.setColor(UIManager.getColor("Button.focus"));
        // Uses the text area's own size, so the rectangle fits its visible bounds.
        Dimension size = getSize();
        if (UIManager.getLookAndFeel().getName().equals("Windows"))
	        BasicGraphicsUtils.drawDashedRect(g, 0, 0, size.width, size.height);
        else
					g.drawRect(0, 0, size.width - 1, size.height - 1);
        // Restores the caller's color so later painting is not drawn in the focus color.
        g.setColor(c);
      }
    }
  };

  JPanel     _iconArea   = new JPanel();

  /** Message severities. */
  static final String SEVERITY_ERROR = "Error";
  static final String SEVERITY_WARNING = "Warning";
  static final String SEVERITY_OTHER = "Other";
  static final String SEVERITY_READY = "Ready";

  /**
   * An Error-severity message with this id is colored as a warning, not as an error.
   */
  static final String OFFLINE_MESSAGE_ID = "Offline";

  String  _printer;
  int _height;
  /**
   * Line width used to wrap LCD text; set to 16 by each LCD layout.
   */
  int _length ;

  /**
   * Stored only by the Hashtable constructor.
   */
  Hashtable _params;

	public OpPanelLCD(OutputConduit c, String path) {
		super(c);

		// Observer registration and data paths are built from this value.
		_printer = path;

		setLayout(new GridBagLayout());
		// The proxy is created and wrapped now, but _shaftPanel is not added until event() sees
		// "PanelContents".
		_shaftLCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.ShaftOpPanel", _printer);
		_shaftPanel.setLayout(new BorderLayout());
		_shaftPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		_shaftPanel.add((JComponent)_shaftLCD, BorderLayout.CENTER);

		_textArea.setFont(TEXT_FONT);
		_textArea.setEditable(false);
		_textArea.setBackground(Color.lightGray);

		_iconArea.setBackground(Color.lightGray);

		_panel.setLayout(new BorderLayout());
		_panel.setBorder(BorderFactory.createLoweredBevelBorder());
		_panel.add(_textArea, BorderLayout.CENTER);
		_panel.add(_iconArea, BorderLayout.EAST);

		add(_panel);
			}

  public OpPanelLCD(OutputConduit c, Hashtable params) {
    // Builds both panels through the path constructor, then swaps its GridBagLayout for a
    // left-aligned FlowLayout around the already added _panel.
    this(c, (String)params.get("Target"));

    _params = params;

    setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    setBackground(Color.white);
  }

	public void event(String target, String id, Element value) {
		// A "PanelContents" value only swaps the shaft panel in; none of the other branches run
		// for it.
		if(value.hasChild("PanelContents")) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					remove(_panel);
					add(_shaftPanel);
					revalidate();
					repaint();

				}
			});
		}
		else {
			if (id.equals("deviceStatus")) {
        	ElementIterator iterator = value.iterator();

        		final ElementIterator finalIterator = iterator;
        		String message = "";
        		String subMessage = "";
        		String severity = "";
        		boolean foundErrorSeverity = false;
        		boolean foundWarningSeverity = false;
        		// Any exception, such as a missing child, ends the scan and keeps the colors set
        		// so far.
        		try
        		{
					while (finalIterator.hasNext()) {
						Element m = finalIterator.next();
						severity = m.getChild("severity").stringValue();

						String messageID = m.getChild("messageId").stringValue();

						if(severity.startsWith(SEVERITY_ERROR) && messageID.equals(OFFLINE_MESSAGE_ID))
						{
							foundWarningSeverity = true;
						}
						else if (severity.startsWith(SEVERITY_ERROR))
						{
							foundErrorSeverity = true;
						}
						else if (severity.startsWith(SEVERITY_WARNING))
						{
							foundWarningSeverity = true;
						}

						// The flags only ever turn true, so the final color shows the worst
						// severity seen. Any non-Offline Error gives red, otherwise a Warning or
						// Offline error gives yellow, otherwise green. An empty status list leaves
						// the colors unchanged.
						if (foundErrorSeverity)
						{
							_textArea.setBackground(Color.red);
							_iconArea.setBackground(Color.red);
						}
						else if (foundWarningSeverity)
						{
							_textArea.setBackground(Color.yellow);
							_iconArea.setBackground(Color.yellow);
						}
						else
						{
							_textArea.setBackground(Color.green);
							_iconArea.setBackground(Color.green);
						}
					}//while
					}//try
					catch (Exception e) {
				}

			}

		if (id.equals("panelData")) {


    if (value.hasChild("virtual")) {
      _length = 16;
      _height = 2;
		  String tString = "";
		  Enumeration e = value.getChild("virtual").getChild("lcd").getChildren();
		  String textString = "";
		  while(e.hasMoreElements()){
			  // Each child's representation loses its first and last characters and is trimmed,
			  // and the pieces are joined with no separator.
			  tString = ((Element)(e.nextElement())).getRepresentation();
			  System.out.println("textString : " +  tString);
			  textString += tString.substring(1,tString.length()-1).trim();
      }

      String displayString = "";
      String deviceString = "";

      // Splits into 16-character lines. Example: 40 characters gives 16, 16 and 8 on three lines.
      // Exactly 32 gives two lines of 16 with no trailing newline.
      while ( textString.length() > _length) {
       		deviceString = textString.substring(0,_length);
           	textString = textString.substring(_length);
           	displayString += deviceString;
           	if ( textString.length() > 0 ) {
               	displayString += "\n";
            }
      }
      deviceString = textString;
      displayString += deviceString;

      System.out.println(".event()displayString >>" + displayString);

			final String finalDeviceString = displayString;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
	  				_textArea.setText(finalDeviceString);
	  				//Change parent panel size
	    			_panel.setBounds(0,0,600, 300);
					//Revalidate so that the parent can resize its height based on the redefined
					//child's size
				    _panel.revalidate();
					_panel.repaint();
				}
			});


    }else if (value.hasChild("real") && value.getChild("real").hasChild("lcd")){
      _length = 16;
      _height = 2;
		  String text = "";
		  text = value.getChild("real").getChild("lcd").getChild("text").stringValue();
      String displayString = "";
      String deviceString = "";

      int nPos;
      // Found again on each pass, after the first character, and used as the split point.
      while ( text.length() > _length) {
       		// Searching from index 1 means a marker at index 0 cannot produce an empty split, so
       		// each pass shortens the text. Example: a 20-character text with the marker at index 5
       		// gives a first line of 5 characters, and the remaining 15 start with the marker.
       		nPos = text.indexOf((char)0x2190, 1);
       		if (nPos < 0)       {
           		deviceString = text.substring(0,_length);
           		text = text.substring(_length);
       		} else        {
           		deviceString = text.substring(0,nPos);
           		text = text.substring(nPos,text.length());
       		}
           displayString += deviceString;
           if ( text.length() > 0 ) {
               displayString += "\n";
           }
       }
       displayString += text;


      	final String finalDisplayString = displayString;

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
	  				_textArea.setText(finalDisplayString);
	  				//Change parent panel size
	    			_panel.setBounds(0,0,600, 300);
						//Revalidate so that the parent can resize its height based on the redefined
						//child's size
	    			_panel.revalidate();
						_panel.repaint();
					}
				});


    }
    else if (value.hasChild("real") && value.getChild("real").hasChild("lcds")){

      boolean      error = false;
      _length = 16;
      _height = 5;
      String textlines = "";
      String text2 = "";
			String text1 ="";
      // Each pass overwrites text1 and text2, so only the pair read on the final pass (children
      // n-1 and n) reaches the display. With fewer than two children both stay empty.
      for ( int i = 1 ;i < value.getChild("real").getChild("lcds").getNumChildren() ; ) {
        text1 = value.getChild("real").getChild("lcds").getChild(i).getChild("text").stringValue();
        text2 = value.getChild("real").getChild("lcds").getChild(i+1).getChild("text").stringValue();
        i += 1;
      }
      textlines = text1 + "\n"+ text2;
   		// Any LED whose color is "Red" and state "On" (case ignored) turns the display red,
   		// otherwise it is green, replacing any color set from device status.
   		ElementIterator iterator = value.getChild("real").getChild("leds").iterator();
       while (iterator.hasNext()) {
			   	Element m = iterator.next();
          MapElem mapLED = (MapElem)m;
        if (mapLED.hasChild("color")&& mapLED.hasChild("state")) {
          String strColor = mapLED.getChild("color").stringValue();
          String strState = mapLED.getChild("state").stringValue();
          if (strColor.equalsIgnoreCase("Red") && strState.equalsIgnoreCase("On")) {
            error= true;
          }
        }
      }
      final String finalTextLines = textlines;
      final boolean finalError =error;

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
            if (finalError) {
              _textArea.setBackground(Color.red);
              _iconArea.setBackground(Color.red);
            }
            else {
              _textArea.setBackground(Color.green);
              _iconArea.setBackground(Color.green);
            }
		  			  _textArea.setText(finalTextLines);
	  				  //Change parent panel size
	  			  	_panel.setBounds(0,0,600, 300);
	  			  	//Revalidate so that the parent can resize its height based on the redefined
	  			  	//child's size
	  			  	_panel.revalidate();
		  			  _panel.repaint();
					}
				});
    }
   else {
     						try {
								// A missing width, height or lines child raises
								// ObjectStoreException and skips only this text update; icons are
								// still handled below.
								int width = value.getChild("panelWidth").intValue();
								int height = value.getChild("panelHeight").intValue();

								String textLines = "";

								// For each line
								ElementIterator iterator = value.getChild("lines").iterator();
								while (iterator.hasNext()) {
									// Add to text array
									textLines += iterator.next().stringValue() + (iterator.hasNext() ? "\n" : "");
								}
								// Set text
								final int finalWidth = width;
								final int finalHeight = height;
								final String finalTextLines = textLines;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										_textArea.setColumns(finalWidth);
										_textArea.setRows(finalHeight);
										_textArea.setText(finalTextLines);
										//Change parent panel size
										_panel.setMinimumSize(_panel.getPreferredSize());
										_panel.setMaximumSize(_panel.getPreferredSize());
										//Revalidate so that the parent can resize its height based on the redefined
										//child's size
										_panel.revalidate();
										_panel.repaint();
									}
								});
							} catch (ObjectStoreException ose) { }

							try {
								// Replace icons
								final Vector labels = new Vector(2, 2);
								ElementIterator iterator = value.getChild("icons").iterator();
								while (iterator.hasNext()) {
									// Each icon name maps to PATH + name + ".gif". One failed load
									// aborts the whole replacement, keeping the old icons.
									String icon = iterator.next().stringValue();
									labels.addElement(new MVPFocusableLabel(new ImageIcon(ImageLoader.getImage(PATH + icon + ".gif")), icon + "Icon"));
								}
								// An empty icon list leaves the current icons in place rather than
								// clearing them.
								if (labels.size() > 0) {
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											_iconArea.removeAll();
											Enumeration e = labels.elements();
											while (e.hasMoreElements()) {
												_iconArea.add((MVPFocusableLabel)e.nextElement());
											}
											//Change parent panel size
											_panel.setMinimumSize(_panel.getPreferredSize());
											_panel.setMaximumSize(_panel.getPreferredSize());
											//Revalidate so that the parent can resize its height based on the redefined
											//child's size
											_panel.revalidate();
											_panel.repaint();
										}
									});
								}
							} catch (IOException ioe) {
								System.err.println("Error loading OpPanelLCD icons: " + ioe.getMessage());
							} catch (ObjectStoreException ose) { }

     }

		}
	}

	}

	public void initialize() {
		// Repainting on both focus changes makes the outline drawn by the overridden paint appear
		// and disappear.
		_textArea.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                _textArea.repaint();
			}
            public void focusLost(FocusEvent e) {
                _textArea.repaint();
			}
        });
		// Binding Tab to transferFocus lets keyboard users move focus out of the text area with
		// Tab.
		_textArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabOutForward");
		_textArea.getActionMap().put("tabOutForward", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				_textArea.transferFocus();
			}
		});
		try {
			// Each observer is registered before its current value is fetched and fed through
			// event(). A failure in the first pair also skips the "deviceStatus" registration.
			_conduit.addObserver(_printer, "panelData", this);
			event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));

			_conduit.addObserver(_printer, "deviceStatus", this);
			event(_printer, "deviceStatus", _conduit.getData(_printer + ".status.deviceStatus"));
		} catch (OutputConduitException e) {
			System.err.println("Error initializing OpPanelLCD for " + _printer + ": " + e.getMessage());
      }
	}

	public void shutDown() {
		super.shutDown();
		// Removes exactly the two observers that initialize() registered.
		_conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
		_conduit.removeObserver(_printer, "deviceStatus", this, new RemoveObserverAdapter());
	}
}
