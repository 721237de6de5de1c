/*
 * Builds a Swing operator panel for one printer: an LCD view requested from the conduit, text
 * labels, two indicator icons and six image buttons on a GridBagLayout, each button passing a
 * fixed name to onButtonPress. The button and indicator images are loaded once, when the class
 * loads, and every instance shares them. After construction, initialize registers the panel as an
 * observer of the printer's panelData and pushes the current data through event. event switches
 * the power icon between steady and busy on the Swing thread. shutDown releases the LCD proxy and
 * the observer.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPLabel;

import core.Element;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class OptraT2Metallic extends BaseOpPanel implements EventListener
{
	/**
	 * Directory shared by every image name below except the bulb, which is loaded from a different
	 * directory.
	 */
	static final String PATH = "/graphics/oppanel/metallic/";

	static ImageIcon	_powerOn;
	static ImageIcon	_powerBusy;
	static ImageIcon	_bulb;

	static ImageIcon	_menuLeft;
	static ImageIcon	_leftPressed;
	static ImageIcon	_leftRollover;
	static ImageIcon	_menuRight;
	static ImageIcon	_rightPressed;
	static ImageIcon	_rightRollover;
	static ImageIcon	_menuSelect;
	static ImageIcon	_selectPressed;
	static ImageIcon	_selectRollover;
	static ImageIcon	_menuReturn;
	static ImageIcon	_returnPressed;
	static ImageIcon	_returnRollover;

	static ImageIcon	_menuGo;
	static ImageIcon	_goPressed;
	static ImageIcon	_goRollover;
	static ImageIcon	_menuStop;
	static ImageIcon	_stopPressed;
	static ImageIcon	_stopRollover;

	/**
	 * Cast to JComponent when added, so the conduit must return a Swing component for this proxy
	 * name.
	 */
	VisualProxy		_LCD;
	/**
	 * Power icon whose image event swaps between _powerOn and _powerBusy.
	 */
	MVPLabel			_indicator;

	/**
	 * Runs once per class load. An IOException stops loading at the failing image, so that icon
	 * and all icons assigned after it stay null, and the message goes to the error stream.
	 */
	static
	{
		try
		{
			_powerOn = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "PowerOn.gif"));
			_powerBusy = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "PowerBusy.gif"));
			_bulb = new ImageIcon(com.dranotia.util.ImageLoader.getImage("/graphics/oppanel/optras/Bulb.gif"));

			_menuGo = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "MenuGo.gif"));
			_goPressed = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "GoPressed.gif"));
			_goRollover = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "GoRollover.gif"));
			_menuStop = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "MenuStop.gif"));
			_stopPressed = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "StopPressed.gif"));
			_stopRollover = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "StopRollover.gif"));

			_menuLeft = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "MenuLeft.gif"));
			_leftPressed = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "LeftPressed.gif"));
			_leftRollover = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "LeftRollover.gif"));
			_menuRight = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "MenuRight.gif"));
			_rightPressed = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "RightPressed.gif"));
			_rightRollover = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "RightRollover.gif"));
			_menuSelect = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "MenuSelect.gif"));
			_selectPressed = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "SelectPressed.gif"));
			_selectRollover = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "SelectRollover.gif"));
			_menuReturn = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "MenuReturn.gif"));
			_returnPressed = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "ReturnPressed.gif"));
			_returnRollover = new ImageIcon(com.dranotia.util.ImageLoader.getImage(PATH + "ReturnRollover.gif"));
		}
		catch (java.io.IOException e)
		{
			System.err.println("Error loading OptraT2Metallic images: " + e.getMessage());
		}
	}

	public OptraT2Metallic(OutputConduit conduit, String printer)
	{
		super(conduit, printer);

		setLayout(new GridBagLayout());

		/* set the mother panel to look like a recessed area with a gray border */

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2), BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		setBackground(com.dranotia.clientui.device.printer.oppanel.BaseOpPanel.BACKGROUND);

		// One constraints object is reused for every add, so each value set for an earlier
		// component carries over until changed. For example, the WEST anchor set for Go also
		// applies to Stop and both labels below.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.ipadx = c.ipady = 0;
		c.weightx = c.weighty = 0.0;

		_LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);

		// The LCD spans columns 1 to 6 of row 1.
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 6;
		c.gridheight = 1;
		add((JComponent) _LCD, c);

		// Row 2 holds a blank label as a spacer, and gridwidth goes back to 1 for it.
		c.gridy = 2;
		c.gridwidth = 1;
		add(new JLabel(" "), c);

		PanelLabel l;
		PanelButton b;

		l = new PanelLabel("1Menu2");

		c.gridx = 1;
		c.gridy = 3;
		// This label spans columns 1 and 2, above the left and right buttons placed in row 4.
		c.gridwidth = 2;
		add(l, c);

		l = new PanelLabel("Select3");

		c.gridx = 4;
		c.gridwidth = 1;
		add(l, c);

		l = new PanelLabel("Return4");

		c.gridx = 6;
		add(l, c);

		b = new PanelButton(_menuLeft, _leftPressed, _leftRollover, "OpPanelPrevious");

		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("MenuLeft");
			}
		});

		// gridwidth is still 1 from the Select label, so each arrow button takes one column.
		c.gridx = 1;
		c.gridy = 4;
		add(b, c);

		b = new PanelButton(_menuRight, _rightPressed, _rightRollover, "OpPanelNext");

		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("MenuRight");
			}
		});

		c.gridx = 2;
		add(b, c);

		b = new PanelButton(_menuSelect, _selectPressed, _selectRollover, "OpPanelSelect");

		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("Select");
			}
		});

		b.setMargin(new Insets(0, 4, 0, 0));

		c.gridx = 4;
		add(b, c);

		b = new PanelButton(_menuReturn, _returnPressed, _returnRollover, "OpPanelReturn");

		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("Return");
			}
		});

		c.gridx = 6;
		add(b, c);

		_indicator = new MVPLabel(_powerOn, "OpPanelPowerIcon");

		// The power indicator and the bulb share column 1, in rows 6 and 7, to the left of Go and
		// Stop.
		c.gridx = 1;
		c.gridy = 6;
		add(_indicator, c);

		MVPLabel bulb = new MVPLabel(_bulb, "OpPanelBulbIcon");

		c.gridy = 7;
		add(bulb, c);

		b = new PanelButton(_menuGo, _goPressed, _goRollover, "OpPanelGo");

		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("Go");
			}
		});

		// Go covers columns 3 to 4 and Stop covers 5 to 6, both anchored to the left of their
		// cells.
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 3;
		c.gridy = 6;
		c.gridwidth = 2;
		c.gridheight = 1;
		add(b, c);

		b = new PanelButton(_menuStop, _stopPressed, _stopRollover, "OpPanelStop");

		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("Stop");
			}
		});

		c.gridx = 5;
		c.gridy = 6;
		add(b, c);

		l = new PanelLabel("Go5");

		c.gridx = 3;
		c.gridy = 7;
		// Pads the label toward a width of about 39 pixels, taking 7 pixels per character. For
		// text of n characters ipadx is 39 - 7n: 3 characters give 18, and 6 or more are clamped
		// to 0.
		int i = 39 - (l.getText().length() * 7);

		c.ipadx = i > 0 ? i : 0;
		add(l, c);

		l = new PanelLabel("Stop6");

		c.gridx = 5;
		// Recomputed for this label's own text; otherwise the Go label's padding would carry over.
		i = 39 - (l.getText().length() * 7);
		c.ipadx = i > 0 ? i : 0;
		add(l, c);
	}

	/**
	 * Reads the state of the first child of "leds", and "Blink" means busy. The event names are
	 * not used. The flag is computed on the caller's thread and is final so that the Runnable can
	 * capture it.
	 */
	public void event(String event, String s1, Element e)
	{
		final boolean busy = e.getChild("leds").getChild(0).getChild("state").stringValue().equals("Blink");

		// The icon change is posted to the event-dispatch thread because event can be called from
		// initialize or from the conduit.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				_indicator.setIcon(busy ? _powerBusy : _powerOn);
				// Relays out the label in case the new icon differs in size, then redraws it.
				_indicator.invalidate();
				_indicator.revalidate();
				_indicator.repaint();
			}
		});
	}

	/**
	 * The observer is added before the current data is read, so a change after the read still
	 * arrives through event(). A conduit failure is reported on the error stream and leaves the
	 * power-on icon showing.
	 */
	public void initialize()
	{
		try
		{
			_conduit.addObserver(_printer, "panelData", this);

			// Passes the current data through event as if it had just arrived, so the icon matches
			// the printer's state without waiting for a change.
			event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));
		}
		catch (OutputConduitException e)
		{
			System.err.println("Error initializing OptraT2Metallic panel data: " + e.getMessage());
		}
	}

	/**
	 * Calls the base class shutdown, then releases the LCD proxy and removes the panelData
	 * observer that initialize registered.
	 */
	public void shutDown()
	{
		super.shutDown();
		_LCD.shutDown();
		_conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
	}
}
