/*
 * Shows a printer's operator panel as a Swing component whose keys each pass a fixed command
 * string to the inherited onButtonPress, next to an LCD display component that the conduit
 * supplies for the same printer. Key icons live in static fields, filled once by the static
 * initializer and shared by every instance. The constructor first asks the conduit whether the
 * connected device reports fax support, then builds a main row and a south row of keys, adding the
 * fax keys only when that check returns true. The panel is constructed, then initialize registers
 * it as the printer's panelData listener, and shutDown releases the LCD and removes that listener.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance serves one printer name and one conduit, both passed to the base constructor; as
 * an EventListener it is registered under the panelData key by initialize and unregistered by
 * shutDown with the same key.
 */
public class OpPanelHydraMFP extends BaseOpPanel implements EventListener {
	private static final long serialVersionUID = -5244167361619827649L;

	/**
	 * Folder prefix for the mode, navigation and fax key images; the digit, star and number images
	 * are loaded by full path from a different folder and do not use this prefix.
	 */
	static final String PATH = "/graphics/oppanel/LEDO/"; //$NON-NLS-1$

	/**
	 * Every key uses three icons, one each for the normal, pressed and rollover states, passed
	 * together to PanelButton; being static, one loaded set serves all panel instances.
	 */
	static ImageIcon _menu;

	static ImageIcon _menuPressed;

	static ImageIcon _menuRollover;

	/**
	 * Display area requested from the conduit in the constructor; it is laid out as a JComponent
	 * and shut down together with this panel.
	 */
	VisualProxy _LCD;

	static ImageIcon _stopCancel;

	static ImageIcon _stopCancelPressed;

	static ImageIcon _stopCancelRollover;

	static ImageIcon _back;

	static ImageIcon _backPressed;

	static ImageIcon _backRollover;

	static ImageIcon _left;

	static ImageIcon _leftPressed;

	static ImageIcon _leftRollover;

	static ImageIcon _select;

	static ImageIcon _selectPressed;

	static ImageIcon _selectRollover;

	static ImageIcon _right;

	static ImageIcon _rightPressed;

	static ImageIcon _rightRollover;

	static ImageIcon _goBlack;

	static ImageIcon _goBlackPressed;

	static ImageIcon _goBlackRollover;

	static ImageIcon _goColor;

	static ImageIcon _goColorPressed;

	static ImageIcon _goColorRollover;

	/**
	 * Keypad icons; the constructor lays them out in a 4 by 3 grid in the order one to nine, then
	 * star, zero and number.
	 */
	static ImageIcon _one;

	static ImageIcon _onePressed;

	static ImageIcon _oneRollover;

	static ImageIcon _two;

	static ImageIcon _twoPressed;

	static ImageIcon _twoRollover;

	static ImageIcon _three;

	static ImageIcon _threePressed;

	static ImageIcon _threeRollover;

	static ImageIcon _four;

	static ImageIcon _fourPressed;

	static ImageIcon _fourRollover;

	static ImageIcon _five;

	static ImageIcon _fivePressed;

	static ImageIcon _fiveRollover;

	static ImageIcon _six;

	static ImageIcon _sixPressed;

	static ImageIcon _sixRollover;

	static ImageIcon _seven;

	static ImageIcon _sevenPressed;

	static ImageIcon _sevenRollover;

	static ImageIcon _eight;

	static ImageIcon _eightPressed;

	static ImageIcon _eightRollover;

	static ImageIcon _nine;

	static ImageIcon _ninePressed;

	static ImageIcon _nineRollover;

	static ImageIcon _star;

	static ImageIcon _starPressed;

	static ImageIcon _starRollover;

	static ImageIcon _zero;

	static ImageIcon _zeroPressed;

	static ImageIcon _zeroRollover;

	static ImageIcon _number;

	static ImageIcon _numberPressed;

	static ImageIcon _numberRollover;

	/**
	 * Icons for the mode keys stacked in the left column of the main row.
	 */
	static ImageIcon _copy;

	static ImageIcon _copyPressed;

	static ImageIcon _copyRollover;

	static ImageIcon _fax;

	static ImageIcon _faxPressed;

	static ImageIcon _faxRollover;

	static ImageIcon _scanEmail;

	static ImageIcon _scanEmailPressed;

	static ImageIcon _scanEmailRollover;

	static ImageIcon _copyContent;

	static ImageIcon _copyContentPressed;

	static ImageIcon _copyContentRollover;

	static ImageIcon _copyDarkness;

	static ImageIcon _copyDarknessPressed;

	static ImageIcon _copyDarknessRollover;

	static ImageIcon _copyDuplex;

	static ImageIcon _copyDuplexPressed;

	static ImageIcon _copyDuplexRollover;

	static ImageIcon _copyCopies;

	static ImageIcon _copyCopiesPressed;

	static ImageIcon _copyCopiesRollover;

	static ImageIcon _copyScale;

	static ImageIcon _copyScalePressed;

	static ImageIcon _copyScaleRollover;

	static ImageIcon _copyOptions;

	static ImageIcon _copyOptionsPressed;

	static ImageIcon _copyOptionsRollover;

	/**
	 * Icons for the fax keys, which are placed only when the connected device reports fax support.
	 */
	static ImageIcon _faxAddressBook;

	static ImageIcon _faxAddressBookPressed;

	static ImageIcon _faxAddressBookRollover;

	static ImageIcon _faxPause;

	static ImageIcon _faxPausePressed;

	static ImageIcon _faxPauseRollover;

	static ImageIcon _faxResolution;

	static ImageIcon _faxResolutionPressed;

	static ImageIcon _faxResolutionRollover;

	static ImageIcon _faxOptions;

	static ImageIcon _faxOptionsPressed;

	static ImageIcon _faxOptionsRollover;

	static ImageIcon _faxHook;

	static ImageIcon _faxHookPressed;

	static ImageIcon _faxHookRollover;

	MVPLabel _indicator;
	private boolean colorModel;
    /**
     * Set once in the constructor, before any component is built, and read twice there: it decides
     * whether a Fax key joins the mode column and whether the Hook, RedialOrPause and Address_Book
     * column is added.
     */
    private boolean _faxSupported ;
	/**
	 * One logger shared by all instances; the constructor and the fax check write to it at trace
	 * level.
	 */
	private static final Log log = LogFactory.getLog(OpPanelHydraMFP.class);

	static {
		// All loads share one try block, so the first IOException ends the whole block: if, for
		// example, Back.gif fails, _back and every icon assigned after it, down to
		// _faxHookRollover, stay null while the icons assigned before it stay loaded. Because the
		// exception is caught, the class still loads and panels can still be built.
		try {
			_menu = new ImageIcon(ImageLoader
					.getImage(PATH + "Menu.gif")); //$NON-NLS-1$
			_menuPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "MenuPressed.gif")); //$NON-NLS-1$
			_menuRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "MenuRollover.gif")); //$NON-NLS-1$

			_stopCancel = new ImageIcon(ImageLoader
					.getImage(PATH + "StopCancel.gif")); //$NON-NLS-1$
			_stopCancelPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "StopCancelPressed.gif")); //$NON-NLS-1$
			_stopCancelRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "StopCancelRollover.gif")); //$NON-NLS-1$

			_back = new ImageIcon(ImageLoader
					.getImage(PATH + "Back.gif")); //$NON-NLS-1$
			_backPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "BackPressed.gif")); //$NON-NLS-1$
			_backRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "BackRollover.gif")); //$NON-NLS-1$

			_left = new ImageIcon(ImageLoader
					.getImage(PATH + "Left.gif")); //$NON-NLS-1$
			_leftPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "LeftPressed.gif")); //$NON-NLS-1$
			_leftRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "LeftRollover.gif")); //$NON-NLS-1$

			_select = new ImageIcon(ImageLoader
					.getImage(PATH + "Select.gif")); //$NON-NLS-1$
			_selectPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "SelectPressed.gif")); //$NON-NLS-1$
			_selectRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "SelectRollover.gif")); //$NON-NLS-1$

			_right = new ImageIcon(ImageLoader
					.getImage(PATH + "Right.gif")); //$NON-NLS-1$
			_rightPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "RightPressed.gif")); //$NON-NLS-1$
			_rightRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "RightRollover.gif")); //$NON-NLS-1$

			_goColor = new ImageIcon(ImageLoader
					.getImage(PATH + "GoColor.gif")); //$NON-NLS-1$
			_goColorPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "GoColorPressed.gif")); //$NON-NLS-1$
			_goColorRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "GoColorRollover.gif")); //$NON-NLS-1$

			// The keypad images use fixed paths rather than PATH, with _up, _dn and _over suffixes
			// for the normal, pressed and rollover states.
			_one = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/1_up.gif")); //$NON-NLS-1$
			_onePressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/1_dn.gif")); //$NON-NLS-1$
			_oneRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/1_over.gif")); //$NON-NLS-1$

			_two = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/2_up.gif")); //$NON-NLS-1$
			_twoPressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/2_dn.gif")); //$NON-NLS-1$
			_twoRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/2_over.gif")); //$NON-NLS-1$

			_three = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/3_up.gif")); //$NON-NLS-1$
			_threePressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/3_dn.gif")); //$NON-NLS-1$
			_threeRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/3_over.gif")); //$NON-NLS-1$

			_four = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/4_up.gif")); //$NON-NLS-1$
			_fourPressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/4_dn.gif")); //$NON-NLS-1$
			_fourRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/4_over.gif")); //$NON-NLS-1$

			_five = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/5_up.gif")); //$NON-NLS-1$
			_fivePressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/5_dn.gif")); //$NON-NLS-1$
			_fiveRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/5_over.gif")); //$NON-NLS-1$

			_six = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/6_up.gif")); //$NON-NLS-1$
			_sixPressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/6_dn.gif")); //$NON-NLS-1$
			_sixRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/6_over.gif")); //$NON-NLS-1$

			_seven = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/7_up.gif")); //$NON-NLS-1$
			_sevenPressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/7_dn.gif")); //$NON-NLS-1$
			_sevenRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/7_over.gif")); //$NON-NLS-1$

			_eight = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/8_up.gif")); //$NON-NLS-1$
			_eightPressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/8_dn.gif")); //$NON-NLS-1$
			_eightRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/8_over.gif")); //$NON-NLS-1$

			_nine = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/9_up.gif")); //$NON-NLS-1$
			_ninePressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/9_dn.gif")); //$NON-NLS-1$
			_nineRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/9_over.gif")); //$NON-NLS-1$

			_star = new ImageIcon(ImageLoader
					.getImage("/graphics/oppanel/Pride/star_up.gif")); //$NON-NLS-1$
			_starPressed = new ImageIcon(ImageLoader
					.getImage("/graphics/oppanel/Pride/star_dn.gif")); //$NON-NLS-1$
			_starRollover = new ImageIcon(ImageLoader
					.getImage("/graphics/oppanel/Pride/star_over.gif")); //$NON-NLS-1$

			_zero = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/0_up.gif")); //$NON-NLS-1$
			_zeroPressed = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/0_dn.gif")); //$NON-NLS-1$
			_zeroRollover = new ImageIcon(
					ImageLoader.getImage("/graphics/oppanel/Pride/0_over.gif")); //$NON-NLS-1$

			_number = new ImageIcon(ImageLoader
					.getImage("/graphics/oppanel/Pride/number_up.gif")); //$NON-NLS-1$
			_numberPressed = new ImageIcon(ImageLoader
					.getImage("/graphics/oppanel/Pride/number_dn.gif")); //$NON-NLS-1$
			_numberRollover = new ImageIcon(ImageLoader
					.getImage("/graphics/oppanel/Pride/number_over.gif")); //$NON-NLS-1$

			_copy = new ImageIcon(ImageLoader
					.getImage(PATH + "Copy.gif")); //$NON-NLS-1$
			_copyPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "CopyPressed.gif")); //$NON-NLS-1$
			_copyRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "CopyRollover.gif")); //$NON-NLS-1$

			_scanEmail = new ImageIcon(ImageLoader
					.getImage(PATH + "ScanEmail.gif")); //$NON-NLS-1$
			_scanEmailPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "ScanEmailPressed.gif")); //$NON-NLS-1$
			_scanEmailRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "ScanEmailRollover.gif")); //$NON-NLS-1$

			_fax = new ImageIcon(ImageLoader
					.getImage(PATH + "Fax.gif")); //$NON-NLS-1$
			_faxPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxPressed.gif")); //$NON-NLS-1$
			_faxRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxRollover.gif")); //$NON-NLS-1$

			_copyOptions = new ImageIcon(ImageLoader
					.getImage(PATH + "CopyOptions.gif")); //$NON-NLS-1$
			_copyOptionsPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "CopyOptionsPressed.gif")); //$NON-NLS-1$
			_copyOptionsRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "CopyOptionsRollover.gif")); //$NON-NLS-1$

			_faxAddressBook = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxAdresssBook.gif")); //$NON-NLS-1$
			_faxAddressBookPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxAdresssBookPressed.gif")); //$NON-NLS-1$
			_faxAddressBookRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxAdresssBookRollover.gif")); //$NON-NLS-1$

			_faxPause = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxPause.gif")); //$NON-NLS-1$
			_faxPausePressed = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxPausePressed.gif")); //$NON-NLS-1$
			_faxPauseRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxPauseRollover.gif")); //$NON-NLS-1$

			_faxHook = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxHook.gif")); //$NON-NLS-1$
			_faxHookPressed = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxHookPressed.gif")); //$NON-NLS-1$
			_faxHookRollover = new ImageIcon(ImageLoader
					.getImage(PATH + "FaxHookRollover.gif")); //$NON-NLS-1$
		} catch (java.io.IOException e) {
			// Only the message is written to standard error; nothing is rethrown, so any panel
			// built later receives null for every icon that did not load.
			System.err.println("Error loading Hydra MFP images: " + //$NON-NLS-1$
					e.getMessage());
		}
	}

    /**
     * Builds the complete layout in one pass: the CENTER row for mode keys, LCD, optional fax keys
     * and keypad, and the SOUTH row for Menu, Back, the arrow and Select keys, Start and Stop.
     */
    public OpPanelHydraMFP(OutputConduit conduit,  String printer)
    {
        // The base constructor runs first, as Java requires; the fax check just below reads the
        // inherited _conduit and _printer fields, and its answer must be known before any fax key
        // is placed.
        super(conduit, printer);
        log.trace("OpPanelLedoMFP.OpPanelLedoMFP()::Color Model::"+colorModel);
        
        // determine if the device is a fax model
        _faxSupported = isFaxSupportedModel();

        // BorderLayout holds just two regions here: the main key row in CENTER and the navigation
        // row in SOUTH.
        setLayout(new BorderLayout());

        // A 2-pixel gray line outside a 6-pixel empty margin frames the whole panel.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        setBackground(BaseOpPanel.BACKGROUND);
        // Main horizontal row; it receives glue, the mode column, Menu, the LCD, the optional fax
        // column, the keypad and Stop, although Menu and Stop are moved to the south row further
        // down.
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        panel.setBackground(BaseOpPanel.BACKGROUND);
        // panel1 only wraps panel2, the vertical column that stacks one row per mode key.
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
        panel1.add(Box.createHorizontalGlue());
        panel1.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        panel1.setBackground(BaseOpPanel.BACKGROUND);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));
        panel2.add(Box.createHorizontalGlue());
        panel2.setBorder(BorderFactory.createEmptyBorder(2, -20, 2, 5));
        panel2.setBackground(BaseOpPanel.BACKGROUND);
        // Each mode row puts its text label to the left of its key; pressing the key passes the
        // command string to the inherited onButtonPress.
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));
        panel3.add(Box.createHorizontalGlue());
        panel3.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        panel3.setBackground(BaseOpPanel.BACKGROUND);
        // The last argument is the key's name; for this key the listener sends the same string,
        // CopyMode, as its command.
        final BaseOpPanel.PanelButton button = new BaseOpPanel.PanelButton(_copy, _copyPressed, _copyRollover,
                "CopyMode");
        button.setAlignmentX(0.5F);
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("CopyMode");
            }
        });
        final BaseOpPanel.PanelLabel label = new BaseOpPanel.PanelLabel("Copy");
        // Of the mode labels, only Copy, Fax and Options get the Enter mnemonic; Scan does not.
        label.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        label.setAlignmentX(0.0F);
        panel3.add(label);
        panel3.add(button);
        panel2.add(panel3);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new BoxLayout(panel4, BoxLayout.X_AXIS));
        panel4.add(Box.createHorizontalGlue());
        panel4.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        panel4.setBackground(BaseOpPanel.BACKGROUND);
        final BaseOpPanel.PanelButton button1 = new BaseOpPanel.PanelButton(_scanEmail, _scanEmailPressed,
                _scanEmailRollover, "ScanMode");
        button1.setAlignmentX(0.5F);
        button1.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("ScanMode");
            }
        });
        final BaseOpPanel.PanelLabel label1 = new BaseOpPanel.PanelLabel("Scan");
        label1.setAlignmentX(0.0F);
        panel4.add(label1);
        panel4.add(button1);
        panel2.add(panel4);
        // On fax models the Fax key goes between Scan and Options, giving the column four rows
        // instead of three.
        if ( _faxSupported )
        {
            final JPanel panel8 = new JPanel();
            panel8.setLayout(new BoxLayout(panel8, BoxLayout.X_AXIS));
            panel8.add(Box.createHorizontalGlue());
            panel8.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
            panel8.setBackground(BaseOpPanel.BACKGROUND);
            final BaseOpPanel.PanelButton button6 = new BaseOpPanel.PanelButton(_fax, _faxPressed, _faxRollover,
                    "FaxMode");
            button6.setAlignmentX(0.5F);
            button6.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent event)
                {
                    onButtonPress("FaxMode");
                }

            });
            final BaseOpPanel.PanelLabel label6 = new BaseOpPanel.PanelLabel("Fax");
            label6.setDisplayedMnemonic(KeyEvent.VK_ENTER);
            label6.setAlignmentX(0.0F);
            panel8.add(label6);
            panel8.add(button6);
            panel2.add(panel8);
        }
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new BoxLayout(panel9, BoxLayout.X_AXIS));
        panel9.add(Box.createHorizontalGlue());
        panel9.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        panel9.setBackground(BaseOpPanel.BACKGROUND);
        final BaseOpPanel.PanelButton button7 = new BaseOpPanel.PanelButton(_copyOptions, _copyOptionsPressed,
                _copyOptionsRollover, "CopyOptions");
        button7.setAlignmentX(0.5F);
        button7.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("CopyOptions");
            }
        });
        final BaseOpPanel.PanelLabel label7 = new BaseOpPanel.PanelLabel("Options");
        label7.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        label7.setAlignmentX(0.0F);
        panel9.add(label7);
        panel9.add(button7);
        panel2.add(panel9);
        // Adding panel1 after the initial glue makes the mode column the first visible item in the
        // main row.
        panel1.add(panel2);
        panel.add(panel1);
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new BoxLayout(panel10, BoxLayout.Y_AXIS));
        panel10.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
        panel10.setBackground(BaseOpPanel.BACKGROUND);
        // The Menu column puts the label above its key, both centered, because this panel stacks
        // on the Y axis.
        final BaseOpPanel.PanelLabel label11 = new BaseOpPanel.PanelLabel("Menu");
        label11.setAlignmentX(0.5F);
        panel10.add(label11);
        final BaseOpPanel.PanelButton button10 = new BaseOpPanel.PanelButton(_menu, _menuPressed, _menuRollover, "Menu");
        button10.setAlignmentX(0.5F);
        button10.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Menu");
            }
        });
        panel10.add(button10);
        // Menu joins the main row here, but panel10 is added to the south row later, and Swing
        // moves a component to the last container it is added to, so Menu finally appears in the
        // south row.
        panel.add(panel10);
        // The LCD comes from the conduit, named by a class-name string and bound to this printer;
        // the casts below need it to be a JComponent, otherwise a ClassCastException ends the
        // constructor.
        _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);
        ((JComponent) _LCD).setBorder(BorderFactory.createEmptyBorder(2, -10, 2, 4));
        ((JComponent) _LCD).setBackground(BaseOpPanel.BACKGROUND);
        panel.add((JComponent) _LCD);

        // Second use of _faxSupported: a vertical column of Hook, RedialOrPause and Address_Book
        // keys placed right after the LCD.
        if ( _faxSupported )
        {
            final JPanel panel5 = new JPanel();
            panel5.setLayout(new BoxLayout(panel5, BoxLayout.Y_AXIS));
            panel5.add(Box.createHorizontalGlue());
            panel5.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
            panel5.setBackground(BaseOpPanel.BACKGROUND);
            final JPanel panel6 = new JPanel();
            panel6.setLayout(new BoxLayout(panel6, BoxLayout.Y_AXIS));
            panel6.add(Box.createHorizontalGlue());
            panel6.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
            panel6.setBackground(BaseOpPanel.BACKGROUND);
            final BaseOpPanel.PanelLabel label2 = new BaseOpPanel.PanelLabel("Hook");
            label2.setAlignmentX(0.5F);
            panel6.add(label2);
            final BaseOpPanel.PanelButton button2 = new BaseOpPanel.PanelButton(_faxHook, _faxHookPressed,
                    _faxHookRollover, "FaxHook");
            button2.setAlignmentX(0.5F);
            button2.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent event)
                {
                    onButtonPress("FaxHook");
                }
            });
            panel6.add(button2);
            panel5.add(panel6);
            final JPanel panel7 = new JPanel();
            panel7.setLayout(new BoxLayout(panel7, BoxLayout.Y_AXIS));
            panel7.add(Box.createHorizontalGlue());
            // The top inset of 20, against 2 for the hook panel, puts extra space above the pause
            // key.
            panel7.setBorder(BorderFactory.createEmptyBorder(20, 20, 2, 5));
            panel7.setBackground(BaseOpPanel.BACKGROUND);
            final BaseOpPanel.PanelLabel label3 = new BaseOpPanel.PanelLabel("RedialOrPause");
            label3.setAlignmentX(0.5F);
            panel7.add(label3);
            final BaseOpPanel.PanelButton button3 = new BaseOpPanel.PanelButton(_faxPause, _faxPausePressed,
                    _faxPauseRollover, "FaxPause");
            button3.setAlignmentX(0.5F);
            button3.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent event)
                {
                    onButtonPress("FaxPause");
                }
            });
            panel7.add(button3);
            panel5.add(panel7);
            final JPanel panel11 = new JPanel();
            panel11.setLayout(new BoxLayout(panel11, BoxLayout.Y_AXIS));
            panel11.add(Box.createHorizontalGlue());
            panel11.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
            panel11.setBackground(BaseOpPanel.BACKGROUND);
            final BaseOpPanel.PanelButton button8 = new BaseOpPanel.PanelButton(_faxAddressBook, _faxAddressBookPressed,
                    _faxAddressBookRollover, "FaxAddressBook");
            button8.setAlignmentX(0.5F);
            button8.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent event)
                {
                    onButtonPress("FaxAddressBook");
                }
            });
            final BaseOpPanel.PanelLabel label8 = new BaseOpPanel.PanelLabel("Address_Book");
            label8.setAlignmentX(0.5F);
            panel11.add(label8);
            panel11.add(button8);
            panel5.add(panel11);
            panel.add(panel5);
        }

        // GridLayout(4, 3) fills row by row in add order, so the twelve keys below form rows 1 2
        // 3, 4 5 6, 7 8 9 and Star Zero Number; inserting or removing a key shifts every key after
        // it.
        final JPanel panel12 = new JPanel();
        panel12.setLayout(new GridLayout(4, 3));
        // The 90-pixel top and 50-pixel bottom insets reduce the height left for the keypad grid
        // within the main row.
        panel12.setBorder(BorderFactory.createEmptyBorder(90, 0, 50, 5));
        panel12.setBackground(BaseOpPanel.BACKGROUND);
        // Digit keys send their number spelled out as a word, so the 1 key sends One and not the
        // character 1.
        final BaseOpPanel.PanelButton button9 = new BaseOpPanel.PanelButton(_one, _onePressed, _oneRollover, "One");
        button9.setAlignmentX(0.5F);
        button9.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("One");
            }
        });
        panel12.add(button9);
        final BaseOpPanel.PanelButton button11 = new BaseOpPanel.PanelButton(_two, _twoPressed, _twoRollover, "Two");
        button11.setAlignmentX(0.5F);
        button11.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Two");
            }
        });
        panel12.add(button11);
        final BaseOpPanel.PanelButton button12 = new BaseOpPanel.PanelButton(_three, _threePressed, _threeRollover,
                "Three");
        button12.setAlignmentX(0.5F);
        button12.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Three");
            }
        });
        panel12.add(button12);
        final BaseOpPanel.PanelButton button13 = new BaseOpPanel.PanelButton(_four, _fourPressed, _fourRollover, "Four");
        button13.setAlignmentX(0.5F);
        button13.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Four");
            }
        });
        panel12.add(button13);
        final BaseOpPanel.PanelButton button14 = new BaseOpPanel.PanelButton(_five, _fivePressed, _fiveRollover, "Five");
        button14.setAlignmentX(0.5F);
        button14.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Five");
            }
        });
        panel12.add(button14);
        final BaseOpPanel.PanelButton button15 = new BaseOpPanel.PanelButton(_six, _sixPressed, _sixRollover, "Six");
        button15.setAlignmentX(0.5F);
        button15.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Six");
            }
        });
        panel12.add(button15);
        final BaseOpPanel.PanelButton button16 = new BaseOpPanel.PanelButton(_seven, _sevenPressed, _sevenRollover,
                "Seven");
        button16.setAlignmentX(0.5F);
        button16.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Seven");
            }
        });
        panel12.add(button16);
        final BaseOpPanel.PanelButton button17 = new BaseOpPanel.PanelButton(_eight, _eightPressed, _eightRollover,
                "Eight");
        button17.setAlignmentX(0.5F);
        button17.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Eight");
            }
        });
        panel12.add(button17);
        final BaseOpPanel.PanelButton button18 = new BaseOpPanel.PanelButton(_nine, _ninePressed, _nineRollover, "Nine");
        button18.setAlignmentX(0.5F);
        button18.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Nine");
            }
        });
        panel12.add(button18);
        // Star and Number likewise send words rather than the symbols.
        final BaseOpPanel.PanelButton button19 = new BaseOpPanel.PanelButton(_star, _starPressed, _starRollover, "Star");
        button19.setAlignmentX(0.5F);
        button19.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Star");
            }
        });
        panel12.add(button19);
        final BaseOpPanel.PanelButton button20 = new BaseOpPanel.PanelButton(_zero, _zeroPressed, _zeroRollover, "Zero");
        button20.setAlignmentX(0.5F);
        button20.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Zero");
            }
        });
        panel12.add(button20);
        final BaseOpPanel.PanelButton button21 = new BaseOpPanel.PanelButton(_number, _numberPressed, _numberRollover,
                "Number");
        button21.setAlignmentX(0.5F);
        button21.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Number");
            }
        });
        panel12.add(button21);
        panel.add(panel12);
        // The Stop column's label reads StopCancel, while both the key name and the command sent
        // are Stop.
        final JPanel panel13 = new JPanel();
        panel13.setLayout(new BoxLayout(panel13, BoxLayout.Y_AXIS));
        panel13.setBorder(BorderFactory.createEmptyBorder(2, 15, 2, 0));
        panel13.setBackground(BaseOpPanel.BACKGROUND);
        final BaseOpPanel.PanelLabel label12 = new BaseOpPanel.PanelLabel("StopCancel");
        label12.setAlignmentX(0.5F);
        panel13.add(label12);
        final BaseOpPanel.PanelButton button22 = new BaseOpPanel.PanelButton(_stopCancel, _stopCancelPressed,
                _stopCancelRollover, "Stop");
        button22.setAlignmentX(0.5F);
        button22.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Stop");
            }
        });
        panel13.add(button22);
        // panel13 is added to panel14 later, which moves it out of this row, so Stop ends up as
        // the last item of the south row.
        panel.add(panel13);
        // Once Menu and Stop have moved out, this row holds glue, the mode column, the LCD, the
        // optional fax column and the keypad.
        add(panel, BorderLayout.CENTER);
        // South row, left to right: glue, Menu, Back, the Select group with Left, Select and
        // Right, Start, then Stop.
        final JPanel panel14 = new JPanel();
        panel14.setLayout(new BoxLayout(panel14, BoxLayout.X_AXIS));
        panel14.add(Box.createHorizontalGlue());
        panel14.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 0));
        panel14.setBackground(BaseOpPanel.BACKGROUND);
        // Adding panel10 here takes it out of the main row, because a Swing component has only one
        // parent at a time.
        panel14.add(panel10);
        final JPanel panel15 = new JPanel();
        panel15.setLayout(new BoxLayout(panel15, BoxLayout.Y_AXIS));
        panel15.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
        panel15.setBackground(BaseOpPanel.BACKGROUND);
        final BaseOpPanel.PanelLabel label13 = new BaseOpPanel.PanelLabel("Back");
        label13.setAlignmentX(0.5F);
        panel15.add(label13);
        // This key is named Back but sends the command Return, so anything that reacts to
        // onButtonPress must match Return for it.
        final BaseOpPanel.PanelButton button23 = new BaseOpPanel.PanelButton(_back, _backPressed, _backRollover, "Back");
        button23.setAlignmentX(0.5F);
        button23.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Return");
            }
        });
        panel15.add(button23);
        panel14.add(panel15);
        final JPanel panel16 = new JPanel();
        panel16.setLayout(new BoxLayout(panel16, BoxLayout.Y_AXIS));
        panel16.add(Box.createHorizontalGlue());
        panel16.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        panel16.setBackground(BaseOpPanel.BACKGROUND);
        final BaseOpPanel.PanelLabel label4 = new BaseOpPanel.PanelLabel("Select");
        label4.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        label4.setAlignmentX(0.5F);
        panel16.add(label4);
        // Left, Select and Right sit side by side beneath the single Select label.
        final JPanel panel17 = new JPanel();
        panel17.setLayout(new BoxLayout(panel17, BoxLayout.X_AXIS));
        panel17.setBackground(BaseOpPanel.BACKGROUND);
        final BaseOpPanel.PanelButton button24 = new BaseOpPanel.PanelButton(_left, _leftPressed, _leftRollover, "Left");
        button24.setAlignmentX(0.5F);
        button24.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Left");
            }
        });
        panel17.add(button24);
        final BaseOpPanel.PanelButton button25 = new BaseOpPanel.PanelButton(_select, _selectPressed, _selectRollover,
                "Select");
        button25.setAlignmentX(0.5F);
        button25.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Select");
            }
        });
        panel17.add(button25);
        final BaseOpPanel.PanelButton button26 = new BaseOpPanel.PanelButton(_right, _rightPressed, _rightRollover,
                "Right");
        button26.setAlignmentX(0.5F);
        button26.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("Right");
            }
        }); 
        panel17.add(button26);
        panel16.add(panel17);
        panel14.add(panel16);
        // Start is nested three panels deep; panel20's right inset of 70 leaves a gap between
        // Start and the Stop column added afterwards.
        final JPanel panel18 = new JPanel();
        panel18.setLayout(new BoxLayout(panel18, BoxLayout.X_AXIS));
        panel18.add(Box.createHorizontalGlue());
        panel18.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 5));
        panel18.setBackground(BaseOpPanel.BACKGROUND);
        final JPanel panel19 = new JPanel();
        panel19.setLayout(new BoxLayout(panel19, BoxLayout.X_AXIS));
        panel19.add(Box.createHorizontalGlue());
        panel19.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        panel19.setBackground(BaseOpPanel.BACKGROUND);
        final JPanel panel20 = new JPanel();
        panel20.setLayout(new BoxLayout(panel20, BoxLayout.Y_AXIS));
        panel20.add(Box.createHorizontalGlue());
        panel20.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 70));
        panel20.setBackground(BaseOpPanel.BACKGROUND);
        // Only the color start key is built; its label reads Start and its command is GoColor.
        final BaseOpPanel.PanelButton button27 = new BaseOpPanel.PanelButton(_goColor, _goColorPressed, _goColorRollover,
                "GoColor");
        button27.setAlignmentX(0.5F);
        button27.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                onButtonPress("GoColor");
            }
        });
        
        final BaseOpPanel.PanelLabel label14 = new BaseOpPanel.PanelLabel("Start");
        label14.setAlignmentX(0.5F);
        panel20.add(label14);
        panel20.add(button27);
        panel19.add(panel20);
        panel18.add(panel19);
        panel14.add(panel18);
        // Adding panel13 here moves Stop from the main row to the right end of this one.
        panel14.add(panel13);
        add(panel14, BorderLayout.SOUTH);
    }

	/**
	 * Empty: data updates from the conduit leave this panel unchanged.
	 */
	public void dataUpdate(final Hashtable hashtable) {
	}

	/**
	 * Empty: a failed data request leaves the panel as it is.
	 */
	public void dataRequestFailed(final Vector vector) {
	}

	/**
	 * Empty: panelData notifications, including the one initialize passes directly, have no effect
	 * on this panel.
	 */
	public void event(final String printer, final String key, final Element element) {
	}

	/**
	 * Registers first and reads second, so a change arriving between the two calls is still
	 * delivered to event; the read then passes the current panelData value to event directly
	 * instead of waiting for the next notification. An OutputConduitException from either call is
	 * dropped, and if addObserver throws, the read is skipped.
	 */
	public void initialize() {
		try {
			_conduit.addObserver(_printer, "panelData", this); //$NON-NLS-1$
			event(_printer, "panelData", _conduit //$NON-NLS-1$
					.getData(_printer + ".remoteOpPanel.panelData")); //$NON-NLS-1$
		} catch (final OutputConduitException ex) {
		}
	}
	
	/**
	 * Finds the name of a connected device, then reads that device's sendReceiveFax capability; a
	 * GetDataException from either read is logged at trace level and the method returns false, so
	 * a failed lookup yields a panel without fax keys.
	 */
	private boolean isFaxSupportedModel(){			
		boolean faxSupported = false;
		try
	    {
	        
	        Element data = _conduit.getData(_printer + ".connectedDevices");
	        ElementIterator i;
	        String deviceName = "";
	        
	        // Each child is visited, and any child with a name child overwrites deviceName, so
	        // with two named devices the second name is the one used.
	        if ( data.getNumChildren() != 0 )
	        {
	            i = data.iterator();
	            
	            while ( i.hasNext() )
	            {
	                data = i.next();
	                
	                if ( data.hasChild("name") )
	                {
	                    deviceName = data.getChild("name").stringValue();
	                }
	            }
	        }
	        // The key is the device name followed by .capabilities.sendReceiveFax; a device named
	        // D, for example, gives D.capabilities.sendReceiveFax. If no child had a name,
	        // deviceName keeps its initial value.
	        data = _conduit.getData(deviceName+".capabilities.sendReceiveFax");
	        // Boolean built from a string is true only for the text true in any letter case; any
	        // other text, such as yes or 1, and a null string all give false.
	        faxSupported = new Boolean(data.stringValue()).booleanValue();
	        // The success line goes to standard output, while failures go only to the trace log.
	        System.out.println("OpPanelHydraMFP.isFaxSupportedModel()::sucess >> "+faxSupported);
	    } 
	    catch (final GetDataException ex)
	    {
	    
	    	// Only the message is logged; the method then returns the false it started with.
	    	log.trace(ex.getMessage());
	        
	    }

		return faxSupported;
	}

	/**
	 * Releases in order: base cleanup first, then the LCD proxy obtained in the constructor, then
	 * the panelData observer registered by initialize.
	 */
	public void shutDown() {
		super.shutDown();
		_LCD.shutDown();
		// Key and listener match the addObserver call in initialize, so this removes that same
		// registration.
		_conduit.removeObserver(_printer, "panelData", this, //$NON-NLS-1$
				new RemoveObserverAdapter());
	}

}
