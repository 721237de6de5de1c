package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.ListElem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

/**
   Base class off which all op panels extend

*/
public abstract class BaseOpPanel extends MVPanel {
	
	protected String _printer;
	
	public BaseOpPanel(OutputConduit conduit, String printer) {
		super(conduit);
		
		_printer = printer;
		
		setBackground(Color.white);
	}

	/**
	   Method used by subclasses to notify the printer's remote op panel of
	   panel button presses. No reply data is waited for; the call just
	   passes on a string specific to each op panel to indicate which
	   button has been pressed.
	 */
	protected void onButtonPress(String button) {
		// The target object is the printer name plus ".remoteOpPanel", so for printer "p1" the
		// call goes to "p1.remoteOpPanel" with the button name as its single list argument.
		_conduit.callMethod(_printer + ".remoteOpPanel", "pushButton", new ListElem().add(button), 
			new MethodAdapter());
	}
	
	class PanelLabel extends MVPLabel {
		public PanelLabel() {
			this("", SwingConstants.CENTER);
		}
		
		public PanelLabel(String text) {
			this(text, SwingConstants.CENTER);
		}

		public PanelLabel(String text, int style) {
			super(text, style);
			
			setBackground(BACKGROUND);
			setForeground(FOREGROUND);
			setFont(LABEL_FONT);
		}
	}
	
	/**
	   Convenience button for use on op panels. (removes uneccessary crap for easier
	   reading).
	   
	   Needless to say, addActionListener() is inherited from JButton. That's
	   how you get the response when the user presses the button.
	 */
	class PanelButton extends MVPButton implements FocusListener {
		
		Icon defaultIcon;
		
		public PanelButton(ImageIcon defaultIcon, ImageIcon rolloverIcon, String text) {
			this(defaultIcon, null, rolloverIcon, text);
		}
	
		/**
		   The default button, and the pressed button images get set at
		   contruction. You can change or set the pressed button icon later on, using
		   pressedButton(), but the default only gets set at construction.
		   
		   The rollover icon is set here.
		 */
		public PanelButton(ImageIcon defaultIcon, ImageIcon pressedButton, ImageIcon rolloverIcon, String text) {
			super(defaultIcon, text);
			
			this.defaultIcon = defaultIcon;
			
			// The pressed icon is optional; with null the superclass's pressed icon stays as it
			// is.
			if(pressedButton!=null)
				setPressedIcon(pressedButton);

			setRolloverIcon(rolloverIcon);
			setRolloverEnabled(true);
			
			setBackground(BACKGROUND);
			setBorder(null);
			setFocusPainted(false);
			setMargin(new Insets(0, 0, 0, 0));
			// Not opaque, so the panel behind shows around the image; the background set above is
			// not filled while this holds.
			setOpaque(false);

			addFocusListener(this);
		}
	
		/**
		   Shows the rollover icon, if there is one, while the button has focus.
		   */
		public void focusGained(FocusEvent e) {
			Icon rolloverIcon = getRolloverIcon();
			
			// With no rollover icon the current icon is left in place, so focus then shows no
			// change.
			if(rolloverIcon!=null)
				setIcon(rolloverIcon);
		}
		
		/**
		   Used in conjunction with focusGained
		*/
		public void focusLost(FocusEvent e) {
			// Restores the icon given at construction, not whatever icon was current, so an icon
			// set later with setIcon is replaced when focus leaves.
			setIcon(defaultIcon);		
		}
	
		/**
		   The pressed button can be set using the constructor, above. But if you
		   need to set the pressed icon dynamically, call this method.
		*/
		public void pressedButton(ImageIcon pressedButton) {
			setPressedIcon(pressedButton);
			
			setBackground(BACKGROUND);
			setBorder(null);
			setFocusPainted(false);
			setMargin(new Insets(0, 0, 0, 0));
			setOpaque(false);
		}
	}
	
	/**
	 * Shared by every label and button here and by Color4079Plus's own background, so changing it
	 * recolours all op panels.
	 */
	static final Color BACKGROUND = new Color(224, 224, 220);
	static final Color FOREGROUND = Color.black;
	/**
	 * Built once when the class loads and shared by every PanelLabel.
	 */
	static final Font LABEL_FONT = FontFactory.getInstance().getFont(Font.SANS_SERIF, Font.BOLD | Font.ITALIC, 12);
}
