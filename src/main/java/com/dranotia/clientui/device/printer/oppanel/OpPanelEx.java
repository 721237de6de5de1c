/*
 * Builds a printer operator-panel view from two side-by-side Swing panels: a "real" panel of
 * buttons and status leds, and a "virtual" panel with an LCD proxy and menu keys. Both are laid
 * out from a configuration element tree fetched over an OutputConduit. initialize fetches that
 * tree, builds both panels, subscribes to "panelData" updates and applies the current state
 * through event. event swaps led and continue-button icons to match each led's on/off flag and
 * blink duration. The static initializer loads the icons once, the constructor groups them into
 * five-slot arrays, and the panels must be built before event runs, since it uses the listener and
 * labels they create.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;

import java.awt.Color;
import java.awt.FlowLayout;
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

/**
 * Implements EventListener so initialize can register this instance with the conduit for
 * "panelData" and receive state updates in event.
 */
public class OpPanelEx extends BaseOpPanel implements EventListener {
	final static String PATH = "/graphics/oppanel/goptx/";
	/**
	 * Directory of all continue, cancel, led and led-name images loaded below; the power and
	 * menu-key images come from the optras and optrat directories instead.
	 */
	final static String PATH1 = "/graphics/oppanel/53/";

	/*
	* Continue and Cancel Button Icons
	*/
	static ImageIcon        continueLedOffBlack;
 	static ImageIcon        continueLedOffShort;
 	static ImageIcon        continueLedOffLong;
 	static ImageIcon        continueLedOffDouble;
 	static ImageIcon        continueLedOffRoll;
 	static ImageIcon        continueLedOnBlue;
 	static ImageIcon        continueLedOnBlueShort;
 	static ImageIcon        continueLedOnBlueLong;
 	static ImageIcon        continueLedOnBlueDouble;
 	static ImageIcon        continueLedOnBlueRoll;
 	static ImageIcon        continueLedOnBlueBlink;
 	static ImageIcon        continueLedOnBlueBlinkShort;
 	static ImageIcon        continueLedOnBlueBlinkLong;
 	static ImageIcon        continueLedOnBlueBlinkDouble;
 	static ImageIcon        continueLedOnBlueBlinkRoll;

 	static ImageIcon        cancelNormal;
 	static ImageIcon        cancelShort;
 	static ImageIcon        cancelLong;
 	static ImageIcon        cancelDouble;
 	static ImageIcon        cancelRoll;

	/*
    * Traffic Lights Icons
    */
	static ImageIcon        ledOff;
	static ImageIcon        ledBlue;
	static ImageIcon        ledBlueBlinkFast;
	static ImageIcon        ledBlueBlinkSlow;
	static ImageIcon        ledOrange;
	static ImageIcon        ledOrangeBlinkFast;
	static ImageIcon        ledOrangeBlinkSlow;

	/*
    * Led Name Icons
    */
	static ImageIcon        data;
	static ImageIcon        tonerlow;
	static ImageIcon        loadremove;
	static ImageIcon        paperjam;
	static ImageIcon        error;


	/**
	 * Five-slot icon sets filled by the constructor in a fixed order: 0 plain, 1 short, 2 long, 3
	 * double, 4 roll. event installs slot 0 as the continue button's icon and slot 4 as its
	 * rollover icon.
	 */
	static ImageIcon[] continueLedOff_Icons = new ImageIcon[5];//continueLedOff_Icons
	static ImageIcon[] continueLedOnBlue_Icons = new ImageIcon[5];//continueLedOnBlue_Icons
	static ImageIcon[] continueLedOnBlueBlink_Icons = new ImageIcon[5];//continueLedOnBlueBlink_Icons
	static ImageIcon[] cancel_Icons = new ImageIcon[5];//cancel_Icons

	/**
	 * Name images for the non-continue real leds, indexed by led id minus 2, so id 2 shows data
	 * and id 6 shows error. realOpPanel indexes it directly by led position, so the configuration
	 * can hold at most five such leds.
	 */
	static ImageIcon[] _ledIconArray = new ImageIcon[5];

	static {//Load the panel images
		// All loads share one try, so an IOException prints a message and leaves the failing icon
		// and every icon after it null, while the class itself still loads.
		try{
			/*
			* Load the Continue and Cancel Button Images
			*/
			continueLedOffBlack = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOffBlack.gif"));
			continueLedOffShort = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOffShort.gif"));
			continueLedOffLong = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOffLong.gif"));
			continueLedOffDouble = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOffDouble.gif"));
			continueLedOffRoll = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOffRoll.gif"));
			continueLedOnBlue = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlue.gif"));
			continueLedOnBlueShort = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlueShort.gif"));
			continueLedOnBlueLong = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlueLong.gif"));
			continueLedOnBlueDouble = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlueDouble.gif"));
			continueLedOnBlueRoll = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlueRoll.gif"));
			continueLedOnBlueBlink = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlueBlink.gif"));
			continueLedOnBlueBlinkShort = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlueBlinkShort.gif"));
			continueLedOnBlueBlinkLong = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlueBlinkLong.gif"));
			continueLedOnBlueBlinkDouble = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlueBlinkDouble.gif"));
			continueLedOnBlueBlinkRoll = new ImageIcon(ImageLoader.getImage(PATH1+"continueLedOnBlueBlinkRoll.gif"));

			cancelNormal = new ImageIcon(ImageLoader.getImage(PATH1+"cancelNormal.gif"));
			cancelShort = new ImageIcon(ImageLoader.getImage(PATH1+"cancelShort.gif"));
			cancelLong = new ImageIcon(ImageLoader.getImage(PATH1+"cancelLong.gif"));
			cancelDouble = new ImageIcon(ImageLoader.getImage(PATH1+"cancelDouble.gif"));
			cancelRoll = new ImageIcon(ImageLoader.getImage(PATH1+"cancelRoll.gif"));

			/*
			* Load the TrafficLights Images
			*/
			ledOff = new ImageIcon(ImageLoader.getImage(PATH1+"ledOff.gif"));
			ledBlue = new ImageIcon(ImageLoader.getImage(PATH1+"ledBlue.gif"));
			ledBlueBlinkFast =  new ImageIcon(ImageLoader.getImage(PATH1+"ledBlueBlinkFast.gif"));
			ledBlueBlinkSlow = new ImageIcon(ImageLoader.getImage(PATH1+"ledBlueBlinkSlow.gif"));
			ledOrange = new ImageIcon(ImageLoader.getImage(PATH1+"ledOrange.gif"));
			ledOrangeBlinkFast = new ImageIcon(ImageLoader.getImage(PATH1+"ledOrangeBlinkFast.gif"));
			ledOrangeBlinkSlow = new ImageIcon(ImageLoader.getImage(PATH1+"ledOrangeBlinkSlow.gif"));

			/*
			* Load the Names Images
			*/
			data = new ImageIcon(ImageLoader.getImage(PATH1+"data.gif"));
			tonerlow = new ImageIcon(ImageLoader.getImage(PATH1+"tonerlow.gif"));
			loadremove = new ImageIcon(ImageLoader.getImage(PATH1+"loadremove.gif"));
			paperjam = new ImageIcon(ImageLoader.getImage(PATH1+"paperjam.gif"));
			error = new ImageIcon(ImageLoader.getImage(PATH1+"error.gif"));

			// This slot order must match the id-minus-2 led keys built in realOpPanel, since slot
			// i is drawn beside the led stored under key i.
			_ledIconArray[0] = data;
			_ledIconArray[1] = tonerlow;
			_ledIconArray[2] = loadremove;
			_ledIconArray[3] = paperjam;
			_ledIconArray[4] = error;

			// These assignments reach static fields declared further down; a forward assignment is
			// legal inside a static initializer, and because those declarations carry no
			// initializers the loaded values are kept.
			_powerOn = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/PowerOn.gif"));
			_powerBusy = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/PowerBusy.gif"));
			_bulb = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/Bulb.gif"));

			_menuGo= new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/MenuGo.gif"));
			_goPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/GoPressed.gif"));
			_goRollover= new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/GoRollover.gif"));

			_menuStop = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/MenuStop.gif"));
			_stopPressed= new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/StopPressed.gif"));
			_stopRollover= new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/StopRollover.gif"));

			_menuLeft = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuLeft.gif"));
			_leftPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/LeftPressed.gif"));
			_leftRollover= new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/LeftRollover.gif"));

			_menuRight= new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuRight.gif"));
			_rightPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/RightPressed.gif"));
			_rightRollover= new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/RightRollover.gif"));

			_menuSelect = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuSelect.gif"));
			_selectPressed= new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/SelectPressed.gif"));
			_selectRollover= new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/SelectRollover.gif"));

			_menuReturn = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuReturn.gif"));
			_returnPressed = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/ReturnPressed.gif"));
			_returnRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/ReturnRollover.gif"));
		}catch(IOException e){
			System.err.println("Error loading Generic Op-Panel images: "+e.getMessage());
			e.printStackTrace(System.err);
		}
	}
	/**
	 * Mouse listeners created by realOpPanel. event drives the continue button's icons through
	 * listenerForContinue, while listenerForCancel is reassigned for each non-continue button, so
	 * it ends up holding the last one's listener.
	 */
	ListenToButtonPressEx listenerForContinue;
	ListenToButtonPressEx listenerForCancel;/*
	* Static variables
	*/

	/*
	* Button Icons
	*/
	static ImageIcon _powerOn;
	static ImageIcon _powerBusy;
	static ImageIcon _bulb;

	static ImageIcon _menuGo;
	static ImageIcon _goPressed;
	static ImageIcon _goRollover;

	static ImageIcon _menuStop;
	static ImageIcon _stopPressed;
	static ImageIcon _stopRollover;

	static ImageIcon _menuLeft;
	static ImageIcon _leftPressed;
	static ImageIcon _leftRollover;

	static ImageIcon _menuRight;
	static ImageIcon _rightPressed;
	static ImageIcon _rightRollover;

	static ImageIcon _menuSelect;
	static ImageIcon _selectPressed;
	static ImageIcon _selectRollover;

	static ImageIcon _menuReturn;
	static ImageIcon _returnPressed;
	static ImageIcon _returnRollover;

	/**
	 * Set by virtualOpPanel from the lcd element; being static, the values from the most recently
	 * built panel are shared by all instances.
	 */
	static int lcdLength;
	static int lcdHeight;

	/** The headers used in the xml **/
	private String realPanelDataString = "Real Panel Data";
	private String virtualPanelDataString = "Virtual Panel Data";
	/**
	 * Configuration tree fetched by initialize; buildPanel iterates it, so it must be set before
	 * buildPanel runs.
	 */
	private Element opPanelData;

	private String 				_printer;
	private OutputConduit _conduit;

	private JPanel actualOpPanel;
	private JPanel virtualOpPanel;
	/**
	 * Real button table keyed by "0" for the continue button and by button name plus one for the
	 * others. Each value is a Hashtable holding "name", "button" and, when a real press entry
	 * exists, "selectableId".
	 */
	Hashtable buttonHashReal = new Hashtable();
	Hashtable buttonHashVirtual = new Hashtable();
	/**
	 * Real led table keyed by led id minus 2, holding "name" and the "label" whose icon event
	 * changes; the virtual table is keyed by element name and also stores geometry.
	 */
	Hashtable ledHashReal = new Hashtable();
	Hashtable ledHashVirtual = new Hashtable();
	/**
	 * Parameters handed to the LCD proxy request: "length", "height" and "Target", which is the
	 * printer name.
	 */
	Hashtable lcdPanelHash = new Hashtable();

	JPanel panelReal;
	JPanel panelVirtual;
	JLabel _indicator;
	PanelLabel panelLabel;
	PanelButton panelButton;
	VisualProxy 		_LCD;

	/**
	 * Fills the shared five-slot arrays from the static icons; since the arrays are static, every
	 * new instance rewrites them with the same icons.
	 */
	public OpPanelEx(OutputConduit conduit, String printerName){
		super(conduit, printerName);
		_printer = printerName;
		_conduit = conduit;

		continueLedOff_Icons[0] = continueLedOffBlack;
		continueLedOff_Icons[1] = continueLedOffShort;
		continueLedOff_Icons[2] = continueLedOffLong;
		continueLedOff_Icons[3] = continueLedOffDouble;
		continueLedOff_Icons[4] = continueLedOffRoll;

		continueLedOnBlue_Icons[0] = continueLedOnBlue;
		continueLedOnBlue_Icons[1] = continueLedOnBlueShort;
		continueLedOnBlue_Icons[2] = continueLedOnBlueLong;
		continueLedOnBlue_Icons[3] = continueLedOnBlueDouble;
		continueLedOnBlue_Icons[4] = continueLedOnBlueRoll;

		continueLedOnBlueBlink_Icons[0] = continueLedOnBlueBlink;
		continueLedOnBlueBlink_Icons[1] = continueLedOnBlueBlinkShort;
		continueLedOnBlueBlink_Icons[2] = continueLedOnBlueBlinkLong;
		continueLedOnBlueBlink_Icons[3] = continueLedOnBlueBlinkDouble;
		continueLedOnBlueBlink_Icons[4] = continueLedOnBlueBlinkRoll;

		cancel_Icons[0] = cancelNormal;
		cancel_Icons[1] = cancelShort;
		cancel_Icons[2] = cancelLong;
		cancel_Icons[3] = cancelDouble;
		cancel_Icons[4] = cancelRoll;
	}

	/**
	* Function to traverse the ROM information and build this fun GUI
	**/
	 void buildPanel(){
		/** Iterate through the Elme and create panels from what we find **/
		this.setLayout (new FlowLayout(
		FlowLayout.LEFT,20,0));

		// Each top-level child is matched by name; a repeated section replaces the panel built
		// from the earlier one, since the field is simply reassigned.
		ElementIterator itr = opPanelData.iterator ();
		while (itr.hasNext()) {
			String name = itr.nextName ();
			Element e = itr.next ();
			if(name.equals(realPanelDataString)){
				panelReal = (JPanel) realOpPanel(e);
			}
			else if( name.equals(virtualPanelDataString)){
				panelVirtual = (JPanel) virtualOpPanel(e);
			}
		}

		// Both sections are expected in the configuration, as each stored panel is added here; the
		// real panel goes first, so the left-aligned FlowLayout places it left of the virtual one.
		this.add(panelReal );
		this.add(panelVirtual );
	}

	/**
	 * Build the actual operator panel
	 *
	 * @param e Element that holds the data
	 */
	public java.awt.Component realOpPanel( Element e ) {
		// Builds the buttons first and the leds below them, sharing one GridBagConstraints whose
		// gridy keeps counting rows across both passes.
		actualOpPanel = new JPanel(new GridBagLayout());
		actualOpPanel.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(Color.gray, 2),
		BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		Color		panelColor = new Color(115, 115, 115);
		GridBagConstraints c = new GridBagConstraints();
		actualOpPanel.setBackground(panelColor);

		c.fill = GridBagConstraints.NONE;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridy = 0;
		c.gridx = 0;

		ElementIterator itr4 = null;

		//create the leds; led "1" is the continue button
		itr4 = e.getChild("leds").iterator();
		while (itr4.hasNext()) {
			Element ledElement = itr4.next ();

			String ledId = ledElement.getChild("id").stringValue();

			// Led id "1" is stored as button "0" instead of as a led, which is why the led table
			// starts at id 2.
			if (ledId.equals("1")) {
				String buttonHashtableString = "0";
				int selectableId = 0;
				Hashtable tempButton = new Hashtable();
				buttonHashReal.put(buttonHashtableString,tempButton);
				try {
					tempButton.put("name",ledElement.getChild("name").stringValue());
				} catch(NoSuchElementException ne) {
				}

				//This gets the first button: the continue button
				tempButton.put("button",new PanelButton(continueLedOffBlack, continueLedOffRoll, ""));

				// Only press entries whose buttonType is "real" set selectableId; entries without
				// a buttonType or of another type are skipped, and if several qualify the last one
				// wins.
				ElementIterator itr5 = ledElement.getChild("press").iterator();
				while (itr5.hasNext()) {
					Element pressElement = itr5.next();

					if (pressElement.hasChild("buttonType")) {
						String buttonType = pressElement.getChild("buttonType").stringValue();
						if (!buttonType.equals("real"))
							continue;

						selectableId = pressElement.getChild("selectableId").intValue();
						tempButton.put("selectableId", new Integer(selectableId));
					}
				} // end of while (itr5.hasNext());
				continue;
			}

			Hashtable tempLed = new Hashtable();
			// Example: led id "2" becomes key "0" and id "6" becomes key "4"; a non-numeric id
			// throws NumberFormatException out of this method.
			String ledHashtableString = String.valueOf(Integer.parseInt(ledId)-2);
			ledHashReal.put(ledHashtableString,tempLed);
			try {
				tempLed.put("name",ledElement.getChild("name").stringValue());
			} catch(NoSuchElementException ne) {
			}
			// The label starts without an icon; event sets it once a panel state arrives.
			tempLed.put("label", new JLabel());
		}

		//create the remote panel buttons
		ElementIterator itr2 = e.getChild("buttons").iterator ();

		while (itr2.hasNext()) {
			String name = itr2.nextName ();
			// Button names must be numeric; name "0" becomes key "1", keeping "0" free for the
			// continue button.
			String buttonHashtableString = String.valueOf(Integer.parseInt(name) + 1);
			Element buttonElement = itr2.next();
			int selectableId = 0;

			Hashtable tempButton = new Hashtable();
			buttonHashReal.put(buttonHashtableString,tempButton);
			try {
				tempButton.put("name",buttonElement.getChild("name").stringValue());
			} catch(NoSuchElementException ne) {
			}

			//These are the other buttons
			tempButton.put("button",new PanelButton(cancelNormal, cancelRoll, ""));

			ElementIterator itrButton = buttonElement.getChild("press").iterator();
			while (itrButton.hasNext()) {
				Element pressElement = itrButton.next();

				if (pressElement.hasChild("buttonType")) {
					String buttonType = pressElement.getChild("buttonType").stringValue();
					if (!buttonType.equals("real"))
						continue;

					selectableId = pressElement.getChild("selectableId").intValue();
					tempButton.put("selectableId", new Integer(selectableId));

				}
			}   // end of while (itrButton.hasNext()) loop
		}//end of while (itr2.hasNext()) loop

		//to have one panel we need to have a button hashtable and a led hashtable
		int numberOfButtons = buttonHashReal.size();

		// Keys are looked up as 0 to size minus 1, so button names must run from 0 without gaps
		// for every entry to be found.
		for (int i=0; i < numberOfButtons ; i++) {
			//create button and give it a listener
			final String buttonHashKey = new Integer(i).toString();
			Hashtable buttonValues = (Hashtable)buttonHashReal.get(buttonHashKey);

			PanelButton actualButton = (PanelButton) buttonValues.get("button");

			// Only key "0", the continue button, keeps its listener in listenerForContinue, which
			// event later uses to change its icons.
			if ( buttonHashKey.equals("0") ) {
				listenerForContinue = new ListenToButtonPressEx(buttonHashKey,this);
				actualButton.addMouseListener(listenerForContinue);
			}
			else {
				listenerForCancel = new ListenToButtonPressEx(buttonHashKey,this);
				actualButton.addMouseListener(listenerForCancel);
			}

			//the continue button goes in the second column, the others in the first
			c.gridx = 0;
			if (buttonHashKey.equals("0")) {
				c.gridx = 1;
			}
			actualOpPanel.add(actualButton, c);
			// Each button takes its own row. Example with buttons "0" and "1": continue at row 0
			// column 1, then keys 1 and 2 in rows 1 and 2 of column 0, leaving gridy at 3.
			c.gridy++;
		}//end of for (int i=0; i < numberOfButtons ; i++)

		JLabel label = new JLabel();
		label.setText(" ");
		// Skips two rows before the blank spacer, so with gridy 3 the spacer lands in row 5 and
		// the first led row is 6.
		c.gridy = c.gridy + 2;
		actualOpPanel.add(label,c);
		/////////////////////////// end of add the buttons to the panel, add the leds now

		int numberOfLeds = ledHashReal.size();

		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		c.gridwidth = 1;
		c.gridheight = 1;

		c.insets = new Insets(3, 1, 3, 1);

		// Each led takes one row: its state label in column 0 and, in column 1, the name image at
		// the same index of _ledIconArray.
		for (int i=0; i < numberOfLeds ; i++) {

			c.gridx = 0;
			c.gridy++;
			String ledHashKey = new Integer(i).toString();

			Hashtable ledValues = (Hashtable)ledHashReal.get(ledHashKey);

			JLabel actualLed = (JLabel) ledValues.get("label");

			actualOpPanel.add(actualLed,c);
			JLabel ledImage = new JLabel();
			ledImage.setIcon( _ledIconArray[i]);
			c.gridx = 1;
			actualOpPanel.add(ledImage,c);
		}//end of for (int i=0; i < numberOfLeds ; i++)

		// Revalidation and repaint are queued on the Swing event thread to run after the
		// components have been added.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				revalidate();
				repaint();
			}
		});
		actualOpPanel.setBounds(0,0,855, 603);
		return actualOpPanel;
	}

	/**
	 * Builds the virtual panel: the LCD proxy across the top, a spacer row, the indicator led and
	 * the menu keys placed by selectableId. The led and button tables also record each element's
	 * geometry, but only the keys and the indicator are drawn.
	 */
	public java.awt.Component virtualOpPanel( Element e ) {
		lcdLength = e.getChild("lcd").getChild("length").intValue();
		lcdHeight = e.getChild("lcd").getChild("height").intValue();
		lcdPanelHash.put("length",new Integer(lcdLength));
		lcdPanelHash.put("height",new Integer(lcdHeight));
		lcdPanelHash.put("Target",_printer);

		virtualOpPanel = new JPanel(new GridBagLayout());
		virtualOpPanel.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(Color.gray, 2),
		BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		virtualOpPanel.setBackground(BaseOpPanel.BACKGROUND);

		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0f;
		c.weighty = 0.0f;

		//add the lcd
		_LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", lcdPanelHash);
		// The LCD spans six columns of row 1, above the keys that are placed in columns 1 to 4.
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 6;
		c.gridheight = 1;
		virtualOpPanel.add((JComponent)_LCD, c);

		c.gridy = 2;
		c.gridwidth = 1;
		JLabel label = new JLabel(" ");
		virtualOpPanel.add(label,c);

		//create the leds
		String buttonHashtableString = "";
		ElementIterator itr1 = e.getChild("leds").iterator();
		// Virtual leds are only recorded with their geometry and an empty label; those labels are
		// not added to this panel.
		while ( itr1.hasNext() ) {
			String str = itr1.nextName();
			Element ledElem = itr1.next();

			Hashtable tempLed = new Hashtable();
			ledHashVirtual.put(str,tempLed);
			tempLed.put("height",new Integer(ledElem.getChild("height").intValue()));
			tempLed.put("length",new Integer(ledElem.getChild("length").intValue()));
			tempLed.put("upperLeftX",new Integer(ledElem.getChild("upperLeftX").intValue()));
			tempLed.put("upperLeftY",new Integer(ledElem.getChild("upperLeftY").intValue()));
			try {
				tempLed.put("name",ledElem.getChild("name").stringValue());
			} catch(NoSuchElementException ne) {
			}
			tempLed.put("label", new JLabel());
		}

		// The indicator at column 1, row 6 is the only led drawn in the virtual panel; event sets
		// it to the icon of a lit real led.
		_indicator = new JLabel(ledOff);
		c.gridx = 1;
		c.gridy = 6;
		virtualOpPanel.add(_indicator,c);

		//create the remote panel buttons
		ElementIterator itr2 = e.getChild("buttons").iterator ();

		while (itr2.hasNext()) {
			String name = itr2.nextName ();
			buttonHashtableString = name;
			Element buttonElement = itr2.next();
			int selectableId = 0;


			Hashtable tempButton = new Hashtable();
			buttonHashVirtual.put(buttonHashtableString,tempButton);
			tempButton.put("height",new Integer(buttonElement.getChild("height").intValue()));
			tempButton.put("length",new Integer(buttonElement.getChild("length").intValue()));
			tempButton.put("upperLeftX",new Integer(buttonElement.getChild("upperLeftX").intValue()));
			tempButton.put("upperLeftY",new Integer(buttonElement.getChild("upperLeftY").intValue()));

			try {
				tempButton.put("name",buttonElement.getChild("name").stringValue());
			} catch(NoSuchElementException ne) {
			}
			// This stored button is never added to the panel; the visible key is the separate
			// panelButton chosen by selectableId below.
			tempButton.put("button",new PanelButton(continueLedOffBlack, continueLedOffRoll, ""));
			ElementIterator itr5 = buttonElement.getChild("press").iterator();
			// The last press entry sets selectableId; with no press entries it stays 0, which
			// matches no branch, so nothing is drawn for that button.
			while (itr5.hasNext()) {
				Element e2 = itr5.next();
				selectableId = e2.getChild("selectableId").intValue();
			}
			tempButton.put("selectableId", new Integer(selectableId));
			// Each known selectableId gets a fixed grid cell and a caption, and its action passes
			// the same id as a string to onButtonPress. Any other id is kept in the table only.
			if (selectableId == 64) {
				panelButton = new PanelButton(_menuStop, _stopPressed, _stopRollover, "");
				panelButton.addActionListener( new ActionListener () {
					public void actionPerformed( ActionEvent ae ) {
						onButtonPress("64");
					}
				});
				c.gridwidth = 1;
				c.gridheight = 1;
				c.gridx = 4;
				c.gridy = 6;
				virtualOpPanel.add( panelButton, c );

				panelLabel = new PanelLabel("Stop");
				c.gridx = 4;
				c.gridy = 7;
				virtualOpPanel.add( panelLabel, c );
			}
			else if (selectableId == 2){
				panelButton = new PanelButton(_menuGo, _goPressed, _goRollover, "");
				panelButton.addActionListener( new ActionListener () {
					public void actionPerformed( ActionEvent ae ) {
						onButtonPress("2");
					}
				});

				// The anchor is never reset, so keys added after Go in iteration order are
				// anchored WEST as well, while those added before it stay centered.
				c.anchor = GridBagConstraints.WEST;
				c.gridx = 3;
				c.gridy = 6;
				c.gridwidth = 1;
				c.gridheight = 1;
				virtualOpPanel.add( panelButton, c );

				panelLabel = new PanelLabel("Go");
				c.gridx = 3;
				c.gridy = 7;
				virtualOpPanel.add( panelLabel, c );
			}
			else if ( selectableId == 32) {
				// Return sits at column 4 of row 4 with its caption above it in row 3; the 16, 4
				// and 8 keys follow the same pattern in columns 3, 2 and 1.
				c.gridwidth = 1;
				c.gridy = 4;

				panelButton = new PanelButton(_menuReturn, _returnPressed, _returnRollover, "");
				panelButton.addActionListener( new ActionListener () {
					public void actionPerformed( ActionEvent ae ) {
						onButtonPress("32");
					}
				});
				c.gridx = 4;
				virtualOpPanel.add( panelButton, c );
				c.gridy = 3;
				panelLabel = new PanelLabel("Return");
				virtualOpPanel.add( panelLabel, c );
			}
			else if ( selectableId == 16) {
				c.gridwidth = 1;
				c.gridy = 4;

				panelButton = new PanelButton(_menuSelect, _selectPressed, _selectRollover, "");
				panelButton.addActionListener( new ActionListener () {
					public void actionPerformed( ActionEvent ae ) {
						onButtonPress("16");
					}
				});

				panelButton.setMargin(new Insets(0,4,0,0));
				c.gridx = 3;
				virtualOpPanel.add( panelButton, c );
				c.gridy = 3;
				panelLabel = new PanelLabel("Select");
				virtualOpPanel.add( panelLabel, c );

			}
			else if ( selectableId == 4) {
				c.gridwidth = 1;
				c.gridy = 4;
				// Id 4 uses the _menuRight images but is captioned "MenuMinus"; id 8 below uses
				// the _menuLeft images with the caption "MenuPlus".
				panelButton = new PanelButton(_menuRight, _rightPressed, _rightRollover, "");
				panelButton.addActionListener( new ActionListener () {
					public void actionPerformed( ActionEvent ae ) {
						onButtonPress("4");
					}
				});
				c.gridx = 2;
				virtualOpPanel.add( panelButton, c );
				c.gridy = 3;
				panelLabel = new PanelLabel("MenuMinus");
				virtualOpPanel.add( panelLabel, c );
			}
			else if ( selectableId == 8) {
				panelButton = new PanelButton(_menuLeft, _leftPressed, _leftRollover, "");
				panelButton.addActionListener( new ActionListener () {
					public void actionPerformed( ActionEvent ae ) {
						onButtonPress("8");
					}
				});

				c.gridwidth = 1;
				c.gridx = 1;
				c.gridy = 4;
				virtualOpPanel.add(panelButton, c);
				c.gridy = 3;
				panelLabel = new PanelLabel("MenuPlus");
				virtualOpPanel.add(panelLabel, c);
			}//end of else if
		}//end of while (itr2.hasNext())

		virtualOpPanel.setBounds(0,0,600, 400);
		return virtualOpPanel;
	}
	/**
	 * Applies a panel state element. For each led under its "real" child, the last state entry
	 * decides either the continue button's icon set or the led label's icon, and _indicator then
	 * shows the icon of the last led in that pass that was lit or blinking.
	 */
	public void event( String printer, String id, Element e ) {

		int duration = 0;
		int colorValue = 0;
		int onOff = 0;
		ElementIterator itr = e.iterator();

		int blueLed1 = 0;
		int greenLed1 = 0;
		int redLed1 = 0;

		int blueLed2 = 0;
		int greenLed2 = 0;
		int redLed2 = 0;

		String ledNumber1color;
		String ledColor = "orange";
		// Starts as ledOff and is replaced only when a led is set lit or blinking; a led turned
		// off never resets it.
		ImageIcon highestImageLoadedInTheActualOpPanel = ledOff;
		ImageIcon tempImageIcon = highestImageLoadedInTheActualOpPanel;

		while (itr.hasNext()) {

			String idname = itr.nextName();
			Element e2 = itr.next();

			// Children other than "real" change no icons, but _indicator is still set once for
			// every child.
			if (idname.equals("real")) {
				try {
					Element realLedElement = e2.getChild("leds");

					ElementIterator itr1 = realLedElement.iterator();

					while (itr1.hasNext()) {
						Element ledElement = itr1.next();
						String ledId = ledElement.getChild("id").stringValue();
						// Reset for each led, so the previous led's duration and onOff never carry
						// over.
						duration = 0;
						onOff = 0;

						ElementIterator itr2 = ledElement.getChild("state").iterator();
						while (itr2.hasNext()) {
							Element stateElement = itr2.next();
							// Each state child overwrites these values, so only the last state of
							// a led takes effect. A led with no state child counts as off.
							duration = stateElement.getChild("duration").intValue();
							onOff = stateElement.getChild("onOff").intValue();
							blueLed1 = stateElement.getChild("color").getChild("blue").intValue();
							greenLed1 = stateElement.getChild("color").getChild("green").intValue();
							redLed1 = stateElement.getChild("color").getChild("red").intValue();

							if( blueLed1 == 255 && greenLed1 == 0 && redLed1 == 0 ) {
								ledColor = "blue";
							} else if( blueLed1 == 0 && greenLed1 == 255 && redLed1 == 0 ) {
								ledColor = "green";
							} else if( blueLed1 == 0 && greenLed1 == 156 && redLed1 == 255 ) {
								ledColor = "orange";
							}
						} // end of while (itr2.hasNext());

						// the displayed color is fixed by the led id

						if( ledId.equals("1") ||  ledId.equals("2") ) {
							ledNumber1color = "blue";
						}
						else {
							ledNumber1color = "orange";
						}

						// Continue button: duration 0 with onOff 0 installs the off set, duration
						// 0 with a non-zero onOff the steady blue set, and any non-zero duration
						// the blinking blue set, whatever onOff is; ledNumber1color is always blue
						// for id 1.
						if( ledId.equals("1") ) { //continue button
							if( duration == 0 ) {
								if( onOff == 0 ) {
									listenerForContinue.populateIconHashtable(continueLedOff_Icons);
									listenerForContinue.setIcon(continueLedOff_Icons[0]);
									listenerForContinue.setRolloverIcon(continueLedOff_Icons[4]);
								}
								else {
									if( ledNumber1color.equals("blue"))
									{
										listenerForContinue.populateIconHashtable(continueLedOnBlue_Icons);
										listenerForContinue.setIcon(continueLedOnBlue_Icons[0]);
										listenerForContinue.setRolloverIcon(continueLedOnBlue_Icons[4]);
									}
								}
							}
							else {
								if( ledNumber1color.equals("blue") ) {
									listenerForContinue.populateIconHashtable(continueLedOnBlueBlink_Icons);
									listenerForContinue.setIcon(continueLedOnBlueBlink_Icons[0]);
									listenerForContinue.setRolloverIcon(continueLedOnBlueBlink_Icons[4]);
								}
							}
						}// end of if( ledElement.equals("1") ); done with the button enabling
						else {  // start of lights
							// Uses the same id-minus-2 key as realOpPanel to reach the label built
							// there for this led.
							String buttonHashtableStr = String.valueOf(Integer.parseInt(ledId)-2);
							Hashtable ledHashtable = (Hashtable)ledHashReal.get(buttonHashtableStr);
							JLabel ledLabel = (JLabel) ledHashtable.get("label");

							if( duration == 0 ) {
								if( onOff == 0 ) {
									ledLabel.setIcon( ledOff );
								}
								else {
									if( ledNumber1color.equals("blue") ) {
										ledLabel.setIcon( ledBlue );
										tempImageIcon = ledBlue;
									}
									else if( ledNumber1color.equals("orange") ) {
										ledLabel.setIcon( ledOrange );
										tempImageIcon = ledOrange;
									}
								}

							}
							else {
								// A non-zero duration below 1200 picks the fast blink and 1200 or
								// more the slow one, regardless of onOff. Example: led id 3 with
								// duration 500 shows ledOrangeBlinkFast; led id 2 with 1200 shows
								// ledBlueBlinkSlow.
								if( duration < 1200 ) {
									if( ledNumber1color.equals("blue") ) {
										ledLabel.setIcon( ledBlueBlinkFast );
										tempImageIcon = ledBlueBlinkFast;
									}
									else if( ledNumber1color.equals("orange") ) {
										ledLabel.setIcon( ledOrangeBlinkFast );
										tempImageIcon = ledOrangeBlinkFast;
									}
								}
								else {
									if( ledNumber1color.equals("blue") ) {
										ledLabel.setIcon( ledBlueBlinkSlow );
										tempImageIcon = ledBlueBlinkSlow;
									}
									else if( ledNumber1color.equals("orange") ) {
										ledLabel.setIcon( ledOrangeBlinkSlow );
										tempImageIcon = ledOrangeBlinkSlow;
									}
								}
							}

						}// end of else  most of the lights for the real image
					} // end of while (itr1.hasNext()
				} catch(NoSuchElementException ne){
					// A missing child stops processing the remaining leds of this state; leds
					// already updated keep their new icons and the indicator is still set.
					ne.printStackTrace();
				}
			}
			_indicator.setIcon( tempImageIcon );
		}

		// As in realOpPanel, revalidation and repaint are queued on the Swing event thread once
		// all icons have been changed.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				revalidate();
				repaint();
			}
		});
	}
	 /**
	  * Order matters: the configuration is fetched before buildPanel, and buildPanel runs before
	  * event, which needs the continue listener and led labels it creates. The current panelData
	  * is then fetched and applied so the panel starts in the printer's present state.
	  */
	 @Override
	 public void initialize() {
		try {
			opPanelData = _conduit.callMethod(_printer+".configuration", "opPanel", new ListElem());
			buildPanel();
			_conduit.addObserver(_printer, "panelData", this);

			Element e = _conduit.callMethod(_printer+".remoteOpPanel", "panelData");
			event(_printer, "panelData", e);

		 } catch(OutputConduitException ex){
				// A conduit failure is printed and skips the remaining steps, so the panel may be
				// left without a subscription or without its initial state.
				ex.printStackTrace();
		 }
	}
	 /**
	  * Removes the "panelData" registration made in initialize, after the base class has shut
	  * down.
	  */
	 @Override
	 public void shutDown() {
		super.shutDown();
		_conduit.removeObserver(_printer, "panelData", this,
		new RemoveObserverAdapter ());
	}
}
