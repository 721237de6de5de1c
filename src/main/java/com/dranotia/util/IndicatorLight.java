package com.dranotia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * This class implements a simple status indicator. The status is either on or off.
 * It also implements a flashing mode in which the indicator alternates between on and off.
 * The color of the indicator is specified at creation time and can be changed at any time.
 *
 */
public class IndicatorLight extends JPanel
{
	/**
	 * Shared by every indicator: it sets both the fixed panel size and the extent of the drawn
	 * oval.
	 */
	static int SIZE = 10;
	Color _color;
	volatile boolean _flashing = false;
	volatile boolean _on = true;
	volatile boolean _active = true;
	Thread _flashThread = null;
	Object _sync = new Object();


	/**
	 * Constructor
	 */
	public IndicatorLight (Color color)
	{
		_color = color;
		// Preferred, minimum and maximum are all equal, so layouts keep the light at SIZE by SIZE.
		setPreferredSize (new Dimension (SIZE, SIZE));
		setMaximumSize (getPreferredSize ());
		setMinimumSize (getPreferredSize ());
	}


	/**
	 * Returns the base color of the indicator.
	 */
	public Color getColor ()
	{
		return _color;
	}


	/**
	 * Returns true if the indicator is flashing.
	 */
	public boolean isFlashing ()
	{
		return _flashing;
	}


	/**
	 * Returns true if the indicator is in the "on" state, either when it is constantly on
	 * or while it is flashing.
	 */
	public boolean isOn ()
	{
		return _on;
	}


	/**
	 * This method is called by the AWT.
	 */
	public void paint (Graphics g)
	{
		super.paint (g);

		Color oldColor = g.getColor ();
		g.setColor (_on ? _color.brighter () : _color.darker ());
		// An extent of SIZE - 1 keeps the right and bottom edge of the outline inside the panel.
		// With SIZE 10 the oval covers pixels 0 to 9.
		g.fillOval (0, 0, SIZE - 1, SIZE - 1);
		g.setColor (Color.black);
		g.drawOval (0, 0, SIZE - 1, SIZE - 1);
		g.setColor (oldColor);
	}


	/**
	 * Changes the base color of the indicator.
	 */
	public void setColor (Color color)
	{
		_color = color;
		invalidate ();
		revalidate ();
		repaint ();
	}


	/**
	 * Set the indicator state to flashing.
	 */
	public void setFlashing ()
	{
		_flashing = true;

		// Only one flashing thread is created per indicator. Later calls just wake the existing
		// one.
		if (_flashThread == null)
		{
			// create the flashing thread
			_flashThread = new Thread (new Runnable ()
											{
												public void run ()
												{
													while (_active)
													{
														while (_flashing)
														{
															synchronized (_sync)
															{
																if (_flashing)
																	_on = !_on;
															}
															invalidate ();
															revalidate ();
															repaint ();

															try
															{
																// The light stays on for 500 ms and off for 250 ms,
																// so one cycle takes 750 ms.
																Thread.sleep (_on ? 500 : 250);
															}
															catch (InterruptedException ex)
															{
															}
														}

														// Once flashing stops, the thread parks here until
														// setFlashing or shutDown notifies _sync.
														synchronized (_sync)
														{
															try
															{
																while (_active && !_flashing)
																	_sync.wait ();
															}
															catch (InterruptedException ex)
															{
															}
														}
													}
												}
											});

			_flashThread.start ();
		}

		synchronized (_sync)
		{
			_sync.notifyAll ();
		}
	}


	/**
	 * Set the indicator state to off.
	 */
	public void setOff ()
	{
		synchronized (_sync)
		{
			_flashing = false;
			_on = false;
		}
		invalidate ();
		revalidate ();
		repaint ();
	}


	/**
	 * Set the indicator state to on.
	 */
	public void setOn ()
	{
		synchronized (_sync)
		{
			_flashing = false;
			_on = true;
		}
		invalidate ();
		revalidate ();
		repaint ();
	}


	/**
	 * Stops and terminates the thread used by this indicator. This method should be called
	 * when the indicator is no longer used to allow the system to clean up properly.
	 */
	public void shutDown ()
	{
		// Both flags are cleared so the thread leaves its inner and outer loops once it is woken.
		_active = false;
		_flashing = false;

		synchronized (_sync)
		{
			_sync.notifyAll ();
		}
	}
}
