/*
 * Draws an operator panel with two buttons and two indicator lights on the shared operator-panel
 * background. The images are loaded once for the class in a static block. The constructor places
 * Go and Reset buttons on either side of a green and an unlit light in one row, and each button
 * passes its name to onButtonPress.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

public class Optra2Button extends BaseOpPanel
{
	/**
	 * Classpath folder for all five images.
	 */
	static final String PATH = "/graphics/oppanel/optrac40/";

	static ImageIcon _ledGreen;
	static ImageIcon _ledOff;
	static ImageIcon _menuButton;
	static ImageIcon _buttonPushed;
	static ImageIcon _buttonRollover;

	static
	{
		// An IOException stops loading at the failing image, so it and the later icons stay null;
		// the error is only printed.
		try
		{
			_ledGreen       = new ImageIcon( ImageLoader.getImage( PATH + "lightgreen.gif" ) );
			_ledOff         = new ImageIcon( ImageLoader.getImage( PATH + "lightoff.gif" ) );
			_menuButton     = new ImageIcon( ImageLoader.getImage( PATH + "MenuButton.gif" ) );
			_buttonPushed   = new ImageIcon( ImageLoader.getImage( PATH + "ButtonPushed.gif" ) );
			_buttonRollover = new ImageIcon( ImageLoader.getImage( PATH + "ButtonRollover.gif" ) );
		}
		catch (IOException ioe)
		{
			System.err.println( "Error loading Optra2Button images: " + ioe.getMessage() );
		}
	}

	public Optra2Button( OutputConduit c, String targetPrinter )
	{
		super( c, targetPrinter );

		setLayout( new GridBagLayout() );
		setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( Color.gray, 2 ), BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
		setBackground( BACKGROUND );

		// With no fill and no weight, each component keeps its natural size. These settings are
		// reused for every add below.
		GridBagConstraints gcon = new GridBagConstraints();
		gcon.fill   = GridBagConstraints.NONE;
		gcon.ipadx  = 0;
		gcon.ipady  = 0;
		gcon.weightx = 0;
		gcon.weighty = 0;
		gcon.gridwidth = 1;
		gcon.gridheight = 1;

		PanelButton go = new PanelButton( _menuButton, _buttonPushed, _buttonRollover, "OpPanelGo" );
		go.addActionListener( new ActionListener()
		{ public void actionPerformed( ActionEvent ev )
		{ onButtonPress( "Go" ); } } );
		gcon.gridx = 1;
		// gridy is set only once, so all four components share row 2. Only the order of the odd
		// columns matters, since empty columns take no width.
		gcon.gridy = 2;
		add( go, gcon );

		// The lights use fixed icons: the first shows green, the second unlit.
		MVPLabel led1 = new MVPLabel( _ledGreen );
		gcon.gridx = 3;
		add( led1, gcon );

		MVPLabel led2 = new MVPLabel( _ledOff );
		gcon.gridx = 5;
		add( led2, gcon );

		PanelButton reset = new PanelButton( _menuButton, _buttonPushed, _buttonRollover, "OpPanelReset" );
		reset.addActionListener( new ActionListener()
		{ public void actionPerformed( ActionEvent ev )
		{ onButtonPress( "Reset" ); } } );
		gcon.gridx = 7;
		add( reset, gcon );
	}
}
