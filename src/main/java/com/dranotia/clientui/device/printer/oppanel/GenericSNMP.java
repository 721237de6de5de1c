/*
 * Shows the printer's LCD proxy at the top and, below it, a vertical list of labels with one LED's
 * icon and function text per label. initialize reads the LED list once, builds the labels on the
 * calling thread, and then replaces the panel contents on the event dispatch thread. No observer
 * is registered, so the list changes only when initialize runs again. shutDown releases the LCD
 * proxy.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.ElementIterator;
import core.MapElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
	Op panel showing the printer's LCD above a list of its LEDs, each with
	its state icon and function text.
 */

public class GenericSNMP extends BaseOpPanel	{

	static final String PATH = "/graphics/oppanel/genericSNMP/";
	static ImageIcon _ledYellow;
	static ImageIcon _ledGreen;
	static ImageIcon _ledOff;
	static ImageIcon _ledYellowBlink;
	static ImageIcon _ledGreenBlink;
	
	VisualProxy _LCD;
	JPanel _ledPanel = new JPanel();
	
	static {
		// Loading stops at the first image that throws, leaving that icon and the ones after it
		// null.
		try {
			_ledYellow		= new ImageIcon(ImageLoader.getImage(PATH + "lightYellow.gif"));
			_ledGreen		= new ImageIcon(ImageLoader.getImage(PATH + "lightGreen.gif"));
		
			_ledOff 		= new ImageIcon(ImageLoader.getImage(PATH + "lightOff.gif"));

			_ledYellowBlink	= new ImageIcon(ImageLoader.getImage(PATH + "lightYellowBlink.gif"));
			_ledGreenBlink	= new ImageIcon(ImageLoader.getImage(PATH + "lightGreenBlink.gif"));
			
		} catch(IOException ex) {
			System.err.println("Error loading GenericSNMP oppanel icons: " + ex.getMessage());
		}
	}
	
	public GenericSNMP(OutputConduit conduit, String printer)	{
		super(conduit, printer);
		
		setLayout(new BorderLayout());
		
		_LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", printer);
		_ledPanel.setLayout(new BoxLayout(_ledPanel, BoxLayout.Y_AXIS));
		
		add((JComponent) _LCD, BorderLayout.NORTH);
		add(_ledPanel, BorderLayout.CENTER);
	}
	
	public void initialize() {
		try {
			// The list is final so the queued Runnable can read it once this method returns.
			final Vector leds = new Vector(2, 2);
			// If getData throws GetDataException, nothing is queued and the panel keeps its
			// earlier contents, which are empty on the first call.
			ElementIterator i = _conduit.getData(_printer + ".OppanelLEDs").iterator();
			
			while(i.hasNext()) {
				MapElem led = (MapElem) i.next();
				JLabel l = new JLabel();
				
				try {
					// The state match is case-sensitive, but the color is lowercased first. State
					// "blink" with color "YELLOW" gives _ledYellowBlink, any other color gives
					// green, and a state of "ON" gives _ledOff.
					String state = led.getChild("state").stringValue();
					
					if(state.equals("on"))
						l.setIcon((led.getChild("color").stringValue().toLowerCase().equals("yellow") ? _ledYellow : _ledGreen));
					else if(state.equals("blink"))
						l.setIcon((led.getChild("color").stringValue().toLowerCase().equals("yellow") ? _ledYellowBlink : _ledGreenBlink));
					else
						l.setIcon(_ledOff);

					// If any lookup here throws, the label keeps whatever was set before the
					// failure and is still added below.
					l.setText(led.getChild("function").stringValue());
				} catch(ObjectStoreException ex) {}
				
				leds.addElement(l);
			}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Clearing first means a repeated initialize replaces the LED labels instead
					// of appending to them.
					_ledPanel.removeAll();
					
					Enumeration e = leds.elements();
					
					while(e.hasMoreElements()) {
						_ledPanel.add(Box.createHorizontalStrut(5));
						_ledPanel.add((JLabel) e.nextElement());
					}
					
					_ledPanel.revalidate();
					_ledPanel.repaint();
				}
			});
		
		} catch(GetDataException ex) {}
	}

	public void shutDown() {
		super.shutDown();
		
		_LCD.shutDown();
	}
}
