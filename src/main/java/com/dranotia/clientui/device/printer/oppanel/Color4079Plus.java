/*
 * Builds a fixed model-specific op panel on a GridBagLayout: the LCD proxy across the top, a row
 * of captions, four blue menu buttons, the power and bulb icons, and green and black buttons with
 * their own captions. Each button forwards one fixed key string through onButtonPress. As an
 * EventListener, it keeps only the power indicator live. initialize registers for panelData and
 * reads the current value once, event swaps the indicator icon, and shutDown releases the LCD
 * proxy and drops the observer.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.Element;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class Color4079Plus extends BaseOpPanel implements EventListener {

	/**
	   Resource directories holding the op panel images.
	   */
	static final String PATH_4079 = "/graphics/oppanel/4079/";
	/**
	 * The power, busy and bulb icons load from this directory; every menu button image comes from
	 * PATH_4079.
	 */
	static final String PATH_OPTRAS = "/graphics/oppanel/optras/";
	
	static ImageIcon _menuBlue;
	static ImageIcon _bluePressed;
	static ImageIcon _blueRollover;
	
	static ImageIcon _powerOn;
	static ImageIcon _powerBusy;
	static ImageIcon _bulb;
	
	static ImageIcon _menuGreen;
	static ImageIcon _greenPressed;
	static ImageIcon _greenRollover;
	
	static ImageIcon _menuBlack;
	static ImageIcon _blackPressed;
	static ImageIcon _blackRollover;
	
	/**
	 * Requested and placed in the constructor, and released again in shutDown.
	 */
	VisualProxy _LCD;
	/**
	 * The only component that changes after construction; event swaps its icon between _powerOn
	 * and _powerBusy.
	 */
	MVPLabel _indicator;

	static {
		// Loading stops at the first image that throws, so that icon and every one after it in
		// this block stay null.
		try {
			_menuBlue			= new ImageIcon(ImageLoader.getImage(PATH_4079 + "MenuBlue.gif"));
			_bluePressed		= new ImageIcon(ImageLoader.getImage(PATH_4079 + "BluePressed.gif"));
			_blueRollover		= new ImageIcon(ImageLoader.getImage(PATH_4079 + "BlueRollover.gif"));
		
			_powerOn			= new ImageIcon(ImageLoader.getImage(PATH_OPTRAS + "PowerOn.gif"));
			_powerBusy			= new ImageIcon(ImageLoader.getImage(PATH_OPTRAS + "PowerBusy.gif"));

			_bulb				= new ImageIcon(ImageLoader.getImage(PATH_OPTRAS + "Bulb.gif"));

			_menuGreen			= new ImageIcon(ImageLoader.getImage(PATH_4079 + "MenuGreen.gif"));
			_greenPressed		= new ImageIcon(ImageLoader.getImage(PATH_4079 + "GreenPressed.gif"));
			_greenRollover		= new ImageIcon(ImageLoader.getImage(PATH_4079 + "GreenRollover.gif"));
		
			_menuBlack			= new ImageIcon(ImageLoader.getImage(PATH_4079 + "MenuBlack.gif"));
			_blackPressed		= new ImageIcon(ImageLoader.getImage(PATH_4079 + "BlackPressed.gif"));
			_blackRollover		= new ImageIcon(ImageLoader.getImage(PATH_4079 + "BlackRollover.gif"));
		
		
		} catch(IOException ex) {
			System.err.println("Error loading Color4079Plus images: " + ex.getMessage());
		}
	}
	
	public Color4079Plus(OutputConduit conduit, String printer) {
		super(conduit, printer);
		
		// One constraints object is reused for every add, so any value not reset carries over to
		// the next component. For example, menuPlus inherits gridwidth 1 from the selectText
		// caption.
		GridBagConstraints c = new GridBagConstraints();
		setLayout(new GridBagLayout());
		
		setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.gray, 2),
			BorderFactory.createEmptyBorder(10, 10, 10, 10)
			));
			
		setBackground(BACKGROUND);
		
		c.fill = GridBagConstraints.NONE;
		// With zero padding and weights, each component keeps its preferred size and the grid does
		// not stretch to fill the panel.
		c.ipadx = c.ipady = 0;
		c.weightx = c.weighty = 0;

		/*
		  LCD
		*/
		
		_LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 6;
		c.gridheight = 1;
		// The proxy must be a JComponent; otherwise this cast throws before anything else is laid
		// out.
		add((JComponent) _LCD, c);	
		
		/*
		  Text Panel
		*/
		
		PanelLabel menuText = new PanelLabel("Menu");
		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 2;
		add(menuText, c);

		PanelLabel selectText = new PanelLabel("Select");
		c.gridx = 4;
		c.gridwidth = 1;
		add(selectText, c);
		
		PanelLabel returnText = new PanelLabel("Return");
		c.gridx = 6;
		add(returnText, c);
		
		/*
		  Blue Panel
		*/
		
		PanelButton menuPlus = new PanelButton(_menuBlue, _bluePressed, _blueRollover, "OpPanelPrevious");
		// Each button sends only its fixed key string. Pressing the green start button, for
		// instance, sends "Ready" to the printer's remote op panel.
		menuPlus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onButtonPress("MenuPlus");
			}
		});
		c.gridx = 1;
		c.gridy = 4;
		add(menuPlus, c);
		
		PanelButton menuMinus = new PanelButton(_menuBlue, _bluePressed, _blueRollover, "OpPanelRight");
		menuMinus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onButtonPress("MenuMinus");
			}
		});
		c.gridx = 2;
		add(menuMinus, c);
		
		PanelButton select = new PanelButton(_menuBlue, _bluePressed, _blueRollover, "OpPanelSelect");
		select.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onButtonPress("Select");
			}
		});
		// This replaces the zero margin set by PanelButton, giving this one button a 4 pixel left
		// inset.
		select.setMargin(new Insets(0, 4, 0, 0));
		c.gridx = 4;
		add(select, c);

		PanelButton ret = new PanelButton(_menuBlue, _bluePressed, _blueRollover, "OpPanelReturn");
		ret.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onButtonPress("Return");
			}
		});
		c.gridx = 6;
		add(ret, c);
		
		/*
		  Indicator panel
		*/
		
		_indicator = new MVPLabel(_powerOn, "OpPanelPowerIcon");
		c.gridx = 1;
		c.gridy = 6;
		add(_indicator, c);
		
		MVPLabel _bulbLabel = new MVPLabel(_bulb, "OpPanelBulbIcon");
		_bulbLabel.setBorder(null);
		c.gridy = 7;
		add(_bulbLabel, c);
		
		/*
		  Green Panel
		*/
		
		PanelButton start = new PanelButton(_menuGreen, _greenPressed, _greenRollover, "OpPanelStart");
		start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onButtonPress("Ready");
			}
		});
		// WEST stays in effect for every later add, including pBuffer and both bottom captions.
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 3;
		c.gridy = 6;
		c.gridwidth = 2;
		c.gridheight = 1;
		add(start, c);
		
		/*
		  Black Panel
		*/
		
		PanelButton pBuffer = new PanelButton(_menuBlack, _blackPressed, _blackRollover, "OpPanelPrintBuffer");
		pBuffer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onButtonPress("StartStop");
			}
		});
		c.gridx = 5;
		c.gridy = 6;
		add(pBuffer, c);
		
				
		/*
		  Black Text
		*/
		
		PanelLabel startText = new PanelLabel("Start");
		c.gridx = 3;
		c.gridy = 7;
		add(startText, c);
		
		PanelLabel pBufferText = new PanelLabel("PrintBuffer");
		c.gridx = 5;
		add(pBufferText, c);
		
	}
	
	/**
	   Implementation for EventListener interface. Not used.
	   */
	public void dataUpdate(Hashtable data) {}
	
	public void dataRequestFailed(Vector failedRequests) {}
	
	/**
	   Updates the power indicator from the panel data: a blinking first
	   LED shows the busy icon, anything else the power-on icon.
	 */
	public void event(String source, String returnMethod, Element data) {
	
		// The state is compared case-sensitively on the calling thread, and only the resulting
		// boolean is passed to the Swing thread. For example, "Blink" picks _powerBusy, while
		// "blink" or "On" picks _powerOn.
		final boolean blinking = data.getChild("leds").getChild(0).getChild("state").
			stringValue().equals("Blink");
	
		// Queuing the change keeps the label's icon and repaint on the event dispatch thread,
		// whichever thread delivers the event.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_indicator.setIcon(blinking ? _powerBusy : _powerOn);
				_indicator.revalidate();
				_indicator.repaint();
			}
		});
	}
	
	public void initialize() {
		try {
			// The observer is added before the initial read, so a change arriving after that read
			// still reaches event.
			_conduit.addObserver(_printer, "panelData", this);
			// Reads the current data once so the indicator is right before the first event
			// arrives. If either call throws, the error is logged and the power-on icon from
			// the constructor stays.
			event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));
				
		} catch(OutputConduitException ex) {
			System.err.println("Error initializing Color4079Plus op panel: " + ex.getMessage());
		}
	}
	
	/**
	 * Undoes initialize by removing the panelData observer, after the base shutdown and releasing
	 * the LCD proxy.
	 */
	public void shutDown() {
		super.shutDown();
		
		_LCD.shutDown();
		_conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
	}
}
