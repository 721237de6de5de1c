/*
 * Builds a printer operator-panel view from configuration data fetched over an OutputConduit and
 * keeps its LED icons in step with the printer's panel events. initialize fetches the "opPanel"
 * configuration, buildPanel lays out a real-panel grid of LEDs and buttons and a virtual panel
 * with an LCD proxy, one indicator LED and fixed-image menu buttons, then registers this object as
 * the "panelData" observer and replays the current panel data through event. Both the build step
 * and event share the string-keyed property hashtables, so buildPanel must run before any event
 * arrives. shutDown removes the observer registered in initialize.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OpPanelTx extends BaseOpPanel implements EventListener {

	// /////////////////////////////////////////////////////////////////
	// Image Resources

	static ImageIcon _ledOff, 
					_ledGreen,
					_ledYellow,
					_ledBlink,
					_ledSlowBlink,
					_ledGreenBlink,
					_button,
					_buttonOver;
	/**
	 * These three click images are public, unlike the other icons, so code outside this class can
	 * reference them.
	 */
	public static ImageIcon _buttonShortClick,
					_buttonLongClick,
					_buttonDoubleClick;
	static ImageIcon _powerOn,
					_powerBusy,
					_bulb,
					_menuGo,
					_goPressed,
					_goRollover,
					_menuStop,
					_stopPressed,
					_stopRollover,
					_menuLeft,
					_leftPressed,
					_leftRollover,
					_menuRight,
					_rightPressed,
					_rightRollover,
					_menuSelect,
					_selectPressed,		
					_selectRollover,
					_menuReturn,
					_returnPressed,
					_returnRollover;

	/**
	 * Static, so each virtualOpPanel call overwrites the LCD size for all instances.
	 */
	static int lcdLength, lcdHeight;
	final static String PATH = "/graphics/oppanel/goptx/";

	/**
	 * Configuration tree fetched in initialize; buildPanel reads it, so it must be set first.
	 */
	private Element opPanelData;
	
	/**
	 * Top-level child names that buildPanel compares against to route each section to its builder;
	 * other names are ignored.
	 */
	private String realPanelDataString = "Real Panel Data";
	private String virtualPanelDataString = "Virtual Panel Data";
	
	private String _printer;
	

	private OutputConduit _conduit;
	

	private JPanel actualOpPanel;
	
	private JPanel virtualOpPanel;	
	
	/**
	 * Each table maps a configuration child's name (the position key) to a Hashtable holding
	 * "height", "length", "upperLeftX", "upperLeftY", an optional "name", and either a "label"
	 * JLabel or a "button" PanelButton plus "selectableId".
	 */
	Hashtable buttonHashReal = new Hashtable();
	Hashtable buttonHashVirtual = new Hashtable();
	Hashtable ledHashReal = new Hashtable();
	Hashtable ledHashVirtual = new Hashtable();
	/**
	 * Parameters for the LCD proxy request: its size and the "Target" printer name.
	 */
	Hashtable lcdPanelHash = new Hashtable();

	JPanel panelReal;
	JPanel panelVirtual;
	/**
	 * The single LED shown on the virtual panel; event sets its icon for every active virtual LED.
	 */
	JLabel _indicator;
	
	PanelLabel panelLabel;
	PanelButton panelButton;
	
	VisualProxy _LCD;

	/////////////////////////////////////////////////////////////////////////
	// Static Initializers
	static {
		// On an IOException the images still to be assigned are not loaded, and the error is only
		// printed to standard error.
		try	{
			_ledOff = new ImageIcon(ImageLoader.getImage(PATH + "ledOff.gif"));
			_ledGreen = new ImageIcon(ImageLoader.getImage(PATH + "ledGreen.gif"));
			_ledGreenBlink = new ImageIcon(ImageLoader.getImage(PATH + "ledAniGreen.gif"));
			_ledBlink = new ImageIcon(ImageLoader.getImage(PATH + "ledAni.gif"));
			_ledSlowBlink = new ImageIcon(ImageLoader.getImage(PATH + "ledAniSlow.gif"));
			_ledYellow = new ImageIcon(ImageLoader.getImage(PATH + "ledYellow.gif"));
			_button = new ImageIcon(ImageLoader.getImage(PATH + "button.gif"));
			_buttonOver = new ImageIcon(ImageLoader.getImage(PATH + "buttonOver.gif"));
			_buttonShortClick = new ImageIcon(ImageLoader.getImage(PATH + "buttonShortClick.gif"));
			_buttonLongClick = new ImageIcon(ImageLoader.getImage(PATH + "buttonLongClick.gif"));
			_buttonDoubleClick = new ImageIcon(ImageLoader.getImage(PATH + "buttonDoubleClick.gif"));
			
			_powerOn = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/PowerOn.gif"));
			_powerBusy = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/PowerBusy.gif"));
			_bulb = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/Bulb.gif"));
			_menuGo = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/MenuGo.gif"));
			_goPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/GoPressed.gif"));
			_goRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/GoRollover.gif"));
			
			_menuStop = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/MenuStop.gif"));
			_stopPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/StopPressed.gif"));
			_stopRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/StopRollover.gif"));
			
			_menuLeft = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuLeft.gif"));
			_leftPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/LeftPressed.gif"));
			_leftRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/LeftRollover.gif"));
			
			_menuRight = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuRight.gif"));
			_rightPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/RightPressed.gif"));
			_rightRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/RightRollover.gif"));
			
			_menuSelect = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuSelect.gif"));
			_selectPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/SelectPressed.gif"));		
			_selectRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/SelectRollover.gif"));
			
			_menuReturn = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuReturn.gif"));
			_returnPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/ReturnPressed.gif"));
			_returnRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/ReturnRollover.gif"));
		}
		catch (IOException ioe) {
			System.err.println("Error loading Generic Op-Panel images: " + ioe.getMessage());
			ioe.printStackTrace(System.err);
		}
	}


	/////////////////////////////////////////////////////////////////////////
	// Constructors
	public OpPanelTx(OutputConduit conduit, String printer) {
		// The conduit and printer name are also kept here because initialize and shutDown use them
		// directly.
		super(conduit, printer);
		_printer = printer;
		_conduit = conduit;
	} // constructor


	/////////////////////////////////////////////////////////////////////////
	// Helper Methods
	void buildPanel() {
		// Left-aligned flow with a 20-pixel gap places the real and virtual panels side by side.
		setLayout(new FlowLayout(FlowLayout.LEFT, 20, 0));
		
		// Each top-level child is dispatched by its name, so the order of sections in the data
		// does not matter.
		ElementIterator it = opPanelData.iterator();

		while (it.hasNext()) {
			String name = it.nextName();
			Element element = it.next();
			
			if (name.equals(realPanelDataString)) {
				panelReal = (JPanel)realOpPanel(element);
			} else {
				if (name.equals(virtualPanelDataString)) {
					panelVirtual = (JPanel)virtualOpPanel(element); 
				}
			}
		}

		// The real panel is added first and so appears on the left.
		add(panelReal);
		add(panelVirtual);
	}

	public Component realOpPanel(Element element) {
		actualOpPanel = new JPanel (new GridBagLayout ());
		actualOpPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		// One constraints object is mutated and reused for every component, so each placement
		// depends on the values left by the one before.
		GridBagConstraints c = new GridBagConstraints();
		actualOpPanel.setBackground(BACKGROUND);
		c.fill = GridBagConstraints.NONE;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		c.gridheight= 1;
		c.gridy = 0;
		c.gridx = 0;

		int i, a;
		ElementIterator it, it2;
		Element el;
		String name;
		
		el = element.getChild("leds");
		it = el.iterator();

		while (it.hasNext()) {
			name = it.nextName();
			el = it.next();
			// A fresh property table per LED is stored under the LED's configuration name, which
			// later serves as the lookup key.
			Hashtable properties = new Hashtable();
			ledHashReal.put(name, properties);

			// add the objects for each led
			properties.put("height", new Integer(el.getChild("height").intValue()));
			properties.put("length", new Integer(el.getChild("length").intValue()));
			properties.put("upperLeftX", new Integer(el.getChild("upperLeftX").intValue()));
			properties.put("upperLeftY", new Integer(el.getChild("upperLeftY").intValue()));
			
			// The name is optional; when absent the key is left out and the LED's text label later
			// receives null.
			try {
				properties.put("name", el.getChild("name").stringValue());
			} catch (NoSuchElementException nsee) {
			}
			// The label starts without an icon; the placement loop below gives it one.
			properties.put("label", new JLabel());
		} // while

		// Counts down from the LED count and looks up key i-1, so LEDs must be named "0" to "n-1";
		// each goes two rows lower. With six LEDs, "5" lands at gridy 2 and "0" at gridy 12, icon
		// in column 1 and name in column 2.
		for (i = ledHashReal.size(); i > 0; i--) {
			c.gridx = 1;
			c.gridy +=2;

			String pos = new Integer(i - 1).toString();
			Hashtable prop = (Hashtable) ledHashReal.get(pos);
			JLabel portion = (JLabel)prop.get("label");
			actualOpPanel.add(portion, c);

			PanelLabel LEDLabel = new PanelLabel();
			LEDLabel.setTextLiteral((String)prop.get("name"));
			LEDLabel.setFont(FontFactory.getInstance().getFont("SansSerif", Font.PLAIN, 12));
			c.gridx = 2;
			actualOpPanel.add(LEDLabel, c);
			
			// LED "5" starts green and every other LED off, until event sets the reported states.
			if (pos.equals("5")) {
				((JLabel)((Hashtable)ledHashReal.get(pos)).get("label")).setIcon(_ledGreen);
			}  else {
				((JLabel)((Hashtable)ledHashReal.get(pos)).get("label")).setIcon(_ledOff);
			}
		}
		
		// Layout refresh is queued on the Swing event thread after the components and icons
		// change.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				revalidate();
				repaint();
			}
		});
		
		// Spacer two rows below the last LED; with six LEDs it sits at gridy 14 and the button row
		// at gridy 16.
		JLabel space = new JLabel(" ");
		c.gridy +=2;
		actualOpPanel.add(space, c);
		c.gridy +=2;
		c.gridx = 1;
		
		el = element.getChild("buttons");
		it = el.iterator();
		
		while (it.hasNext()) {
			// Stays 0 when the button has no "press" entries.
			int selectValue = 0;
			name = it.nextName();
			el = it.next();
			Hashtable properties = new Hashtable();
			buttonHashReal.put(name, properties);

			properties.put("height", new Integer(el.getChild("height").intValue()));
			properties.put("length", new Integer(el.getChild("length").intValue()));
			properties.put("upperLeftX", new Integer(el.getChild("upperLeftX").intValue()));
			properties.put("upperLeftY", new Integer(el.getChild("upperLeftY").intValue()));
			
			try {
				properties.put("name", el.getChild("name").stringValue());
			} catch (NoSuchElementException nsee) {}
			// Real buttons use the constructor that also takes the short-click image.
			properties.put("button", new PanelButton(_button, _buttonOver, _buttonShortClick, ""));
			
			it2 = el.getChild("press").iterator();
			
			// Each entry overwrites selectValue, so the last "press" entry's selectableId is the
			// one kept.
			while (it2.hasNext()) {
				el = it2.next();
				selectValue = el.getChild("selectableId").intValue();
			}
			
			properties.put("selectableId", new Integer(selectValue));
		} // while
		
		// Same countdown by key as the LEDs, but buttons run left to right along one row starting
		// at column 1; with three buttons, "2", "1" and "0" land in columns 1, 2 and 3.
		for (a = buttonHashReal.size(); a > 0; a--) {
			String pos = new Integer(a - 1).toString();
			Hashtable prop = (Hashtable) buttonHashReal.get(pos);
			PanelButton button = (PanelButton)prop.get("button");

			// The listener receives the button's position key and this panel.
			button.addMouseListener(new ListenToButtonPress(pos, this));
			actualOpPanel.add(button, c);
			
			// The row is saved so the text label can go two rows below and the next button returns
			// to the same row.
			int temp = c .gridy;

			PanelLabel textLabel = new PanelLabel();
			textLabel.setTextLiteral((String)prop.get("name"));
			textLabel.setFont(FontFactory.getInstance().getFont("SansSerif", Font.BOLD, 12));
			c.gridy +=2;
			actualOpPanel.add(textLabel, c);

			c.gridy = temp;
			c.gridx++;
		}
		
		actualOpPanel.setBounds(0, 0, 855, 603);
	  
		return actualOpPanel;
	}

	public Component virtualOpPanel(Element element) {
		ElementIterator it, it2;
		Element el;
		String name;
		
		// LCD size comes from the "lcd" child and feeds both the static fields and the proxy
		// request parameters.
		lcdLength = element.getChild("lcd").getChild("length").intValue();
		lcdHeight = element.getChild("lcd").getChild("height").intValue();
		lcdPanelHash.put("length", new Integer(lcdLength));
		lcdPanelHash.put("height", new Integer(lcdHeight));
		lcdPanelHash.put("Target", _printer);

		virtualOpPanel = new JPanel(new GridBagLayout());
        virtualOpPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
													.createLineBorder(Color.gray, 2), BorderFactory
														 .createEmptyBorder(10, 10, 10, 10)));
		virtualOpPanel.setBackground(BACKGROUND);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		
		// The conduit supplies the LCD component by class name; it spans six columns on row 1
		// above everything else.
		_LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", lcdPanelHash);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 6;
		c.gridheight = 1;
		virtualOpPanel.add((JComponent)_LCD, c);

		// Blank row 2 separates the LCD from the buttons.
		c.gridy = 2;
		c.gridwidth = 1;
		JLabel l = new JLabel(" ");
		virtualOpPanel.add(l, c);

		// Virtual LED properties are recorded for lookup, while the panel shows only _indicator
		// for LEDs.
		el = element.getChild("leds");
		it = el.iterator();

		while (it.hasNext()) {
			name = it.nextName();
			el = it.next();
			Hashtable properties = new Hashtable();
			ledHashVirtual.put(name, properties);

			// add the objects for each led
			properties.put("height", new Integer(el.getChild("height").intValue()));
			properties.put("length", new Integer(el.getChild("length").intValue()));
			properties.put("upperLeftX", new Integer(el.getChild("upperLeftX").intValue()));
			properties.put("upperLeftY", new Integer(el.getChild("upperLeftY").intValue()));
			
			try {
				properties.put("name", el.getChild("name").stringValue());
			} catch (NoSuchElementException nsee) {
			}

			properties.put("label", new JLabel());
		} // while

		// The indicator starts green and is placed at column 1 of row 6, beside Go and Stop.
		_indicator = new JLabel(_ledGreen);
		c.gridx = 1;
		c.gridy = 6;
		virtualOpPanel.add(_indicator, c);

		el = element.getChild("buttons");
		it = el.iterator();
		
		// Each button's selectableId picks its images, grid cell and caption: MenuPlus, MenuMinus,
		// Select and Return sit in columns 1 to 4 of row 4 with captions on row 3, while Go and
		// Stop sit in columns 3 and 4 of row 6 with captions on row 7. Any other id adds no
		// component.
		while (it.hasNext()) {
			int selectValue = 0;
			name = it.nextName();
			el = it.next();
			Hashtable properties = new Hashtable();
			buttonHashVirtual.put(name, properties);

			properties.put("height", new Integer(el.getChild("height").intValue()));
			properties.put("length", new Integer(el.getChild("length").intValue()));
			properties.put("upperLeftX", new Integer(el.getChild("upperLeftX").intValue()));
			properties.put("upperLeftY", new Integer(el.getChild("upperLeftY").intValue()));

			try {
				properties.put("name", el.getChild("name").stringValue());
			} catch (NoSuchElementException nsee) {
			}

			properties.put("button", new PanelButton(_button, _buttonOver, ""));
			
			it2 = el.getChild("press").iterator();
			
			while (it2.hasNext()) {
				el = it2.next();
				selectValue = el.getChild("selectableId").intValue();
			}
			
			properties.put("selectableId", new Integer(selectValue));
			
			// Each button's listener passes its selectable id, as a string, to onButtonPress.
			if (selectValue == 64) { //Stop Button
				panelButton = new PanelButton(_menuStop, _stopPressed, _stopRollover, "");
				panelButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onButtonPress("64");
						}
					}
				);
				
				c.gridwidth = 1;
				c.gridheight = 1;
				c.gridx = 4;
				c.gridy = 6;
				virtualOpPanel.add(panelButton, c);

				panelLabel = new PanelLabel("Stop");
				c.gridx = 4;
				c.gridy = 7;
				virtualOpPanel.add(panelLabel, c);

			} else if (selectValue == 2) { // Go button
				panelButton = new PanelButton(_menuGo, _goPressed, _goRollover, "");
				panelButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onButtonPress("2");
						}
					}
				);

				// The WEST anchor persists in the shared constraints, so every component added
				// after Go is also anchored west.
				c.anchor = GridBagConstraints.WEST;
				c.gridx = 3;
				c.gridy = 6;
				c.gridwidth = 1;
				c.gridheight = 1;
				virtualOpPanel.add(panelButton, c);

				panelLabel = new PanelLabel("Go");
				c.gridx = 3;
				c.gridy = 7;
				virtualOpPanel.add(panelLabel, c);

			} else if (selectValue == 32) { //Return button
				c.gridwidth = 1;
				c.gridy = 4;
				panelButton = new PanelButton(_menuReturn, _returnPressed, _returnRollover, "");
				panelButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onButtonPress("32");
						}
					}
				);

				c.gridx = 4;
				virtualOpPanel.add(panelButton, c);
				c.gridy = 3;
				
				panelLabel = new PanelLabel("Return");
				virtualOpPanel.add(panelLabel, c);

			} else if (selectValue == 16) { // Select Button
				c.gridwidth = 1;
				c.gridy = 4;
				panelButton = new PanelButton(_menuSelect, _selectPressed, _selectRollover, "");
				panelButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onButtonPress("16");
						}
					}
				);

				// A 4-pixel left margin shifts the Select image within its button.
				panelButton.setMargin(new Insets(0, 4, 0, 0));
				c.gridx = 3;
				virtualOpPanel.add(panelButton, c);
				c.gridy = 3;
				panelLabel = new PanelLabel("Select");
				virtualOpPanel.add(panelLabel, c);

			} else if (selectValue == 4) { // MenuMinus Button
				c.gridwidth = 1;
				c.gridy = 4;
				panelButton = new PanelButton(_menuRight, _rightPressed, _rightRollover, "");
				
				panelButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onButtonPress("4");
						}
					}
				);
				
				c.gridx = 2;
				virtualOpPanel.add(panelButton, c);
				c.gridy = 3;
				
				panelLabel = new PanelLabel("MenuMinus");
				virtualOpPanel.add(panelLabel, c);

			} else if (selectValue == 8) { //MenuPlus Button
				panelButton = new PanelButton(_menuLeft, _leftPressed, _leftRollover, "");
				
				panelButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onButtonPress("8");
						}
					}
				);
				
				c.gridwidth = 1;
				c.gridx = 1;
				c.gridy = 4;
				virtualOpPanel.add(panelButton, c);
				c.gridy = 3;
				
				panelLabel = new PanelLabel("MenuPlus");
				virtualOpPanel.add(panelLabel, c);
			}
		}
	  
		virtualOpPanel.setBounds(0, 0, 600, 400);
	  
		return virtualOpPanel;
	}

	/**
	 * Data children named "real" and "virtual" update LEDs; other names are skipped. A missing
	 * child throws NoSuchElementException, which ends that section's updates for the remaining
	 * LEDs.
	 */
	public void event(String printer, String event, Element data) {
		ElementIterator it;
		Element el;
		Object o;
		int duration = 0, onOff = 0;

		it = data.iterator();

		while (it.hasNext()) {
			String name = it.nextName();
			Element element = it.next();
			
			// Each real LED's child name is its key into ledHashReal, so it must match the names
			// used when building.
			if (name.equals("real")) {
				try {
					ElementIterator virtualIterator;
					virtualIterator = element.getChild("leds").iterator();
				
					while (virtualIterator.hasNext()) {
		                String position = virtualIterator.nextName();
		                el = virtualIterator.next();
		
		                ElementIterator stateIt;
		                stateIt = el.getChild("state").iterator();
		
		                // only the first state entry of each LED is used
		                if (stateIt.hasNext()) {
		                    el = stateIt.next();
		                    duration = el.getChild("duration").intValue();
		                    onOff = el.getChild("onOff").intValue();
		                    o = ((Hashtable)ledHashReal.get(position)).get("label");
		                    JLabel label = (JLabel)o;
		                    
		                    // LEDs "0" and "5" use green icons: off when onOff and duration are
		                    // both 0, blinking green when duration is positive, steady green when
		                    // onOff is 1 and duration is 0.
		                    if (position.equals("0") || position.equals("5")) {
		                        if (onOff==0 && duration == 0) {
		                            label.setIcon(_ledOff);
		                        } else if (onOff==1 || duration > 0) {
		                            if (duration > 0) {
		                                label.setIcon(_ledGreenBlink);
		                            } else {
		                                label.setIcon(_ledGreen);
		                            }
		                        }
		                    } else {
		                        // Other LEDs: off when both are 0, _ledSlowBlink for durations 1
		                        // to 1199, _ledBlink from 1200, and steady yellow when onOff is 1
		                        // with duration 0. For example onOff 1 with duration 600 gives
		                        // _ledSlowBlink. If neither branch matches, such as a negative
		                        // duration, the icon is left unchanged.
		                        if (onOff==0 && duration == 0) {
		                            label.setIcon(_ledOff);
		                        } else if (onOff==1 || duration > 0) {
		                            if (duration > 0 && duration < 1200) {
		                                label.setIcon(_ledSlowBlink);
		                            } else if (duration >= 1200) {
		                                label.setIcon(_ledBlink);
		                            } else {
										label.setIcon(_ledYellow);
		                            }
		                        }
		                    }
		                }
					}
				} catch (NoSuchElementException nsee) {}
            } else if (name.equals("virtual")) {
            	// Every virtual LED drives the single _indicator, so the last active LED in
            	// iteration order decides its icon.
            	try {
            		ElementIterator virtualIterator;
					virtualIterator = element.getChild("leds").iterator();
					
	                while (virtualIterator.hasNext()) {
	                    el = virtualIterator.next();
	                    // Reset per LED so an LED without a state entry counts as inactive rather
	                    // than reusing the previous LED's values.
	                    duration = 0;
	                    onOff = 0;
	
	                    ElementIterator stateIt;
	                    stateIt = el.getChild("state").iterator();
	
	                    if (stateIt.hasNext()) {
	                        el = stateIt.next();
	                        duration = el.getChild("duration").intValue();
	                        onOff = el.getChild("onOff").intValue();
	                    }
	                    
	                    // An inactive LED leaves the indicator as it is; this branch never
	                    // switches it off.
	                    if (onOff == 0 && duration == 0) {
	                    	// do nothing
	                    } else if (onOff == 1 || duration > 0) {
		    					if (duration > 0) {
										_indicator.setIcon(_ledGreenBlink);
		    					} else {
										_indicator.setIcon(_ledGreen);
		    					}
	                    }
	                } 
	            } catch (NoSuchElementException nsee) {}
	        } 
		} // while

		// The repaint is queued on the Swing event thread after the icons change.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				revalidate();
				repaint();
			}
		});
	} // event

	@Override
	public void initialize() {
		try {
			// Configuration is fetched and the panel built before registering as observer, since
			// event looks LEDs up in the hashtables that buildPanel fills. Any
			// OutputConduitException skips the remaining steps and is only printed.
			opPanelData = _conduit.callMethod(_printer + ".configuration", "opPanel", new ListElem());
			buildPanel();
			_conduit.addObserver(_printer, "panelData", this);
			// The current panel state is fetched and applied through event, so the display is
			// correct before the first notification arrives.
			Element params = _conduit.callMethod(_printer + ".remoteOpPanel", "panelData");
			event(_printer, "panelData", params);
		} catch (OutputConduitException e) {
			System.err.println("Error initializing Op-Panel for " + _printer + ": " + e.getMessage());
			e.printStackTrace(System.err);
		}
	} // initialize

	@Override
	public void shutDown() {
		super.shutDown();
		// Unregisters with the same printer and "panelData" key that initialize used.
		_conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
	} // shutDown
	

} // OpPanelTx
