/*
 * Builds the same LCD, six-button, caption, indicator and bulb grid as OptraS2Line, and tracks
 * panelData the same way to switch the power indicator between busy and ready icons. It differs in
 * its captions, which carry extra digits, and in its images. Power, bulb, Go and Stop images come
 * from OptraS2Line's folder, while the four menu-button images come from this class's own folder,
 * all loaded once per class into static fields. The call order is the same: construct, initialize,
 * then shutDown.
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

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class OptraT2Line extends BaseOpPanel implements EventListener
{
	/**
	 * Folder prefix for the Left, Right, Select and Return button images only.
	 */
	static final String PATH = "/graphics/oppanel/optrat/";

	//	Indicator Lights
	static ImageIcon _powerOn;		// Ready
	static ImageIcon _powerBusy;	// Blink
	static ImageIcon _bulb;

	//	Buttons
	static ImageIcon _menuLeft;		// Normal
	static ImageIcon _leftPressed;
	static ImageIcon _leftRollover;

	static ImageIcon _menuRight;
	static ImageIcon _rightPressed;
	static ImageIcon _rightRollover;

	static ImageIcon _menuSelect;	// Enter
	static ImageIcon _selectPressed;
	static ImageIcon _selectRollover;

	static ImageIcon _menuReturn;
	static ImageIcon _returnPressed;
	static ImageIcon _returnRollover;

	static ImageIcon _menuGo;
	static ImageIcon _goPressed;
	static ImageIcon _goRollover;

	static ImageIcon _menuStop;
	static ImageIcon _stopPressed;
	static ImageIcon _stopRollover;

	VisualProxy 		_LCD;
	MVPLabel 			_indicator;

	static
	{
		// The shared-folder images load first, so an IOException among them stops loading and also
		// leaves every menu-button icon null.
		try
		{                
			// OptraS2Line.PATH is a compile-time constant, so reading it copies the string and
			// does not run OptraS2Line's static loader.
			_powerOn = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "PowerOn.gif"));
			_powerBusy = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "PowerBusy.gif"));
			_bulb = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "Bulb.gif"));
			_menuGo = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "MenuGo.gif"));
			_goPressed = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "GoPressed.gif"));
			_goRollover = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "GoRollover.gif"));
			_menuStop = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "MenuStop.gif"));
			_stopPressed = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "StopPressed.gif"));
			_stopRollover = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "StopRollover.gif"));
			_menuLeft = new ImageIcon(ImageLoader.getImage(PATH + "MenuLeft.gif"));
			_leftPressed = new ImageIcon(ImageLoader.getImage(PATH + "LeftPressed.gif"));
			_leftRollover = new ImageIcon(ImageLoader.getImage(PATH + "LeftRollover.gif"));
			_menuRight = new ImageIcon(ImageLoader.getImage(PATH + "MenuRight.gif"));
			_rightPressed = new ImageIcon(ImageLoader.getImage(PATH + "RightPressed.gif"));
			_rightRollover = new ImageIcon(ImageLoader.getImage(PATH + "RightRollover.gif"));
			_menuSelect = new ImageIcon(ImageLoader.getImage(PATH + "MenuSelect.gif"));
			_selectPressed = new ImageIcon(ImageLoader.getImage(PATH + "SelectPressed.gif"));
			_selectRollover = new ImageIcon(ImageLoader.getImage(PATH + "SelectRollover.gif"));
			_menuReturn = new ImageIcon(ImageLoader.getImage(PATH + "MenuReturn.gif"));
			_returnPressed = new ImageIcon(ImageLoader.getImage(PATH + "ReturnPressed.gif"));
			_returnRollover = new ImageIcon(ImageLoader.getImage(PATH + "ReturnRollover.gif"));
		}
		catch (IOException e)
		{
			//	OK, we're not going to get icons, but we'll try to keep on running.
			System.err.println("Error loading OptraT2Line images: " + e.getMessage());
		}
	}


	//************************************************************************
	public OptraT2Line(OutputConduit conduit, String printerName)
	{
		super(conduit, printerName);

		setLayout(new GridBagLayout());

		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.gray, 2),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		setBackground(BACKGROUND);

		// A single constraints object is reused; each add keeps a copy, so each component inherits
		// whatever fields were set last.
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.fill = GridBagConstraints.NONE;
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;

		// The conduit supplies the LCD view by class name; if the result is not a JComponent, the
		// cast below throws ClassCastException.
		_LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);

		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 6;
		constraints.gridheight = 1;

		add((JComponent) _LCD, constraints);
		
		constraints.gridy = 2;
		constraints.gridwidth = 1;

		add(new JLabel(" "), constraints);
		
		// The caption text is used as written; length matters only for the Go and Stop captions,
		// whose ipadx is derived from it.
		PanelLabel label = new PanelLabel("1Menu2");

		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.gridwidth = 2;
			
		add(label, constraints);

		label = new PanelLabel("Select3");

		constraints.gridx = 4;
		constraints.gridwidth = 1;

		add(label, constraints);

		label = new PanelLabel("Return4");

		constraints.gridx = 6;

		add(label, constraints);

		// Each button passes a fixed command name to the inherited onButtonPress, the same names
		// OptraS2Line uses.
		PanelButton button = new PanelButton(_menuLeft, _leftPressed, _leftRollover, "OpPanelPrevious");

		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("MenuLeft");
			}
		});

		constraints.gridx = 1;
		// Row 4 buttons inherit gridwidth 1 and sit in columns 1, 2, 4 and 6 under their captions.
		constraints.gridy = 4;

		add(button, constraints);

		button = new PanelButton(_menuRight, _rightPressed, _rightRollover, "OpPanelNext");

		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("MenuRight");
			}
		});

		constraints.gridx = 2;

		add(button, constraints);

		button = new PanelButton(_menuSelect, _selectPressed, _selectRollover, "OpPanelSelect");

		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("Select");
			}
		});

		// Only the Select button gets this extra 4-pixel left margin.
		button.setMargin(new Insets(0,4,0,0));

		constraints.gridx = 4;

		add(button, constraints);

		button = new PanelButton(_menuReturn, _returnPressed, _returnRollover, "OpPanelReturn");

		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("Return");
			}
		});

		constraints.gridx = 6;

		add(button, constraints);
		
		_indicator = new MVPLabel(_powerOn, "OpPanelPowerIcon");

		constraints.gridx = 1;
		// Row 5 holds nothing, so GridBagLayout gives it no height and row 6 follows row 4
		// directly.
		constraints.gridy = 6;

		add(_indicator, constraints);

		MVPLabel icon = new MVPLabel(_bulb, "OpPanelBulbIcon");

		constraints.gridy = 7;

		add(icon, constraints);

		button = new PanelButton(_menuGo, _goPressed, _goRollover, "OpPanelGo");

		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("Go");
			}
		});

		// The WEST anchor set here stays in force for the Stop button and both lower captions.
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 3;
		constraints.gridy = 6;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;

		add(button, constraints);
			
		button = new PanelButton(_menuStop, _stopPressed, _stopRollover, "OpPanelStop");

		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonPress("Stop");
			}
		});

		constraints.gridx = 5;
		constraints.gridy = 6;

		add(button, constraints);

		label = new PanelLabel("Go5");

		constraints.gridx = 3;
		constraints.gridy = 7;

		//	Because all the menu labels have 7-pixel-wide chars, we can bury the icon
		//	and make the menu button widths scale to the appropriate label size.
		int size = 4 * 7 +11;	//	Nominal icon width 39 pixels.

		// For Go5, 39 - 3 * 7 = 18 pixels of ipadx; a longer caption shrinks the padding.
		size -= label.getText().length() * 7;
		constraints.ipadx = (size > 0)? size : 0;
			
		add(label, constraints);

		label = new PanelLabel("Stop6");

		constraints.gridx = 5;
		// For Stop6, 39 - 5 * 7 = 4, just above the clamp; a sixth character would give 0.
		size = 4 * 7 +11;		//	Nominal icon width 39 pixels.
		size -= label.getText().length() * 7;
		constraints.ipadx = (size > 0)? size : 0;
			
		add(label, constraints);
	}

	//************************************************************************
	public void event(String arrayName, String alertName, Element alertData)
	{
		// Only the exact string Blink on the first LED counts as busy; any other state shows
		// _powerOn.
		boolean powerBusy = alertData.getChild("leds").getChild(0).getChild("state").stringValue().equals("Blink");

		// The icon change is queued on the Swing event dispatch thread whichever thread called
		// event.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				_indicator.setIcon(powerBusy?	_powerBusy : _powerOn);
				// The icons may differ in size, so the label is laid out again and repainted.
				_indicator.invalidate();
				_indicator.revalidate();
				_indicator.repaint();
			}
		});
	}

	//************************************************************************
	public void initialize()
	{
		// Subscribes before reading the current data, so no change between the two steps is lost.
		// An OutputConduitException from either call is reported on the error stream.
		try
		{
			_conduit.addObserver(_printer, "panelData", this);
			// The current panelData goes straight into event, so the indicator shows the present
			// state at once.
			event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));
		}
		catch (OutputConduitException e)
		{
			System.err.println("Error initializing OptraT2Line panel data: " + e.getMessage());
		}
	}

	public void shutDown()
	{
		// Base cleanup runs first; then the LCD proxy from the constructor is shut down and the
		// observer from initialize is removed.
		super.shutDown();

		_LCD.shutDown();

		_conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
	}
}
