/*
 * Builds the Swing operator-panel view for a printer with copy, scan and fax controls. A static
 * block loads every button icon once for all instances. The constructor then lays out mode,
 * copy-setting, fax, keypad, navigation, start and stop buttons around a display proxy obtained
 * from the output conduit, and each button passes a fixed command string to onButtonPress. Two
 * model checks decide the layout; each reads the printer's connected devices and compares the
 * model name of the last named device against a fixed list. The high-model check adds the copy,
 * fax and keypad groups and moves Menu and Stop into the bottom row, while the color check chooses
 * between one Go color button and a black and color pair. initialize registers the panel as a
 * "panelData" observer and feeds it the current value, and shutDown closes the display proxy and
 * removes that observer again.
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
 * Relies on _conduit, _printer, BACKGROUND and onButtonPress, none of which are declared here, and
 * implements EventListener so that initialize can register the instance itself with
 * _conduit.addObserver and shutDown can remove it with the same arguments.
 */
public class OpPanelLedoMFP extends BaseOpPanel implements EventListener {

    private static final long serialVersionUID = -5244167361619827649L;

    /**
     * Classpath folder for this panel's own icons; every icon except the twelve keypad ones is
     * read by appending a file name to this prefix, so moving the folder means changing only this
     * constant for those icons.
     */
    static final String PATH = "/graphics/oppanel/LEDO/";

    /**
     * Icons come in threes per button and are passed to PanelButton in the order plain, Pressed,
     * Rollover. They are static, so they are created once when the class initializes and every
     * panel instance shares the same ImageIcon objects.
     */
    static ImageIcon _menu;
    static ImageIcon _menuPressed;
    static ImageIcon _menuRollover;

    /**
     * Display proxy obtained from the conduit in the constructor and placed in the center row in
     * both layouts; shutDown calls shutDown on it, so shutDown relies on the constructor having
     * completed.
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
     * Keypad icons for the digits, star and number keys; unlike the icons above, they are loaded
     * from a separate fixed folder and not from PATH.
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
     * Mode-selection icons for the copy, fax and scan or email buttons in the left column of the
     * high-model layout.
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

    /**
     * Copy-setting icons for the content, darkness, duplex, copies, scale and options buttons, all
     * shown only in the high-model layout.
     */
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
     * Fax icons for address book, pause, resolution, options and hook; only the high-model layout
     * places the buttons that use them.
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

    static {
		// All icons are created inside one try block in the written order. If ImageLoader.getImage
		// throws IOException for any file, every assignment after it is skipped, so those fields
		// stay null. Because the exception is caught, class initialization still completes, and
		// buttons built from those fields receive null icons.
		try {
		    _menu         = new ImageIcon(ImageLoader.getImage(PATH + "Menu.gif"));
		    _menuPressed  = new ImageIcon(ImageLoader.getImage(PATH + "MenuPressed.gif"));
		    _menuRollover = new ImageIcon(ImageLoader.getImage(PATH + "MenuRollover.gif"));

		    _stopCancel         = new ImageIcon(ImageLoader.getImage(PATH + "StopCancel.gif"));
		    _stopCancelPressed  = new ImageIcon(ImageLoader.getImage(PATH + "StopCancelPressed.gif"));
		    _stopCancelRollover = new ImageIcon(ImageLoader.getImage(PATH + "StopCancelRollover.gif"));

		    _back         = new ImageIcon(ImageLoader.getImage(PATH + "Back.gif"));
		    _backPressed  = new ImageIcon(ImageLoader.getImage(PATH + "BackPressed.gif"));
		    _backRollover = new ImageIcon(ImageLoader.getImage(PATH + "BackRollover.gif"));

		    _left         = new ImageIcon(ImageLoader.getImage(PATH + "Left.gif"));
		    _leftPressed  = new ImageIcon(ImageLoader.getImage(PATH + "LeftPressed.gif"));
		    _leftRollover = new ImageIcon(ImageLoader.getImage(PATH + "LeftRollover.gif"));

		    _select         = new ImageIcon(ImageLoader.getImage(PATH + "Select.gif"));
		    _selectPressed  = new ImageIcon(ImageLoader.getImage(PATH + "SelectPressed.gif"));
		    _selectRollover = new ImageIcon(ImageLoader.getImage(PATH + "SelectRollover.gif"));

		    _right         = new ImageIcon(ImageLoader.getImage(PATH + "Right.gif"));
		    _rightPressed  = new ImageIcon(ImageLoader.getImage(PATH + "RightPressed.gif"));
		    _rightRollover = new ImageIcon(ImageLoader.getImage(PATH + "RightRollover.gif"));

		    _goBlack         = new ImageIcon(ImageLoader.getImage(PATH + "GoBlack.gif"));
		    _goBlackPressed  = new ImageIcon(ImageLoader.getImage(PATH + "GoBlackPressed.gif"));
		    _goBlackRollover = new ImageIcon(ImageLoader.getImage(PATH + "GoBlackRollover.gif"));

		    _goColor         = new ImageIcon(ImageLoader.getImage(PATH + "GoColor.gif"));
		    _goColorPressed  = new ImageIcon(ImageLoader.getImage(PATH + "GoColorPressed.gif"));
		    _goColorRollover = new ImageIcon(ImageLoader.getImage(PATH + "GoColorRollover.gif"));

		    // Keypad files use the _up, _dn and _over suffixes, which are assigned to the plain,
		    // Pressed and Rollover fields in that order.
		    _one         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/1_up.gif"));
		    _onePressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/1_dn.gif"));
		    _oneRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/1_over.gif"));

		    _two         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/2_up.gif"));
		    _twoPressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/2_dn.gif"));
		    _twoRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/2_over.gif"));

		    _three         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/3_up.gif"));
		    _threePressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/3_dn.gif"));
		    _threeRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/3_over.gif"));

		    _four         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/4_up.gif"));
		    _fourPressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/4_dn.gif"));
		    _fourRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/4_over.gif"));

		    _five         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/5_up.gif"));
		    _fivePressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/5_dn.gif"));
		    _fiveRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/5_over.gif"));

		    _six         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/6_up.gif"));
		    _sixPressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/6_dn.gif"));
		    _sixRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/6_over.gif"));

		    _seven         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/7_up.gif"));
		    _sevenPressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/7_dn.gif"));
		    _sevenRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/7_over.gif"));

		    _eight         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/8_up.gif"));
		    _eightPressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/8_dn.gif"));
		    _eightRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/8_over.gif"));

		    _nine         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/9_up.gif"));
		    _ninePressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/9_dn.gif"));
		    _nineRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/9_over.gif"));

		    _star         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/star_up.gif"));
		    _starPressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/star_dn.gif"));
		    _starRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/star_over.gif"));

		    _zero         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/0_up.gif"));
		    _zeroPressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/0_dn.gif"));
		    _zeroRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/0_over.gif"));

		    _number         = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/number_up.gif"));
		    _numberPressed  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/number_dn.gif"));
		    _numberRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/Pride/number_over.gif"));
			
		    _copy         = new ImageIcon(ImageLoader.getImage(PATH + "Copy.gif"));
		    _copyPressed  = new ImageIcon(ImageLoader.getImage(PATH + "CopyPressed.gif"));
		    _copyRollover = new ImageIcon(ImageLoader.getImage(PATH + "CopyRollover.gif"));
		    
		    _scanEmail         = new ImageIcon(ImageLoader.getImage(PATH + "ScanEmail.gif"));
		    _scanEmailPressed  = new ImageIcon(ImageLoader.getImage(PATH + "ScanEmailPressed.gif"));
		    _scanEmailRollover = new ImageIcon(ImageLoader.getImage(PATH + "ScanEmailRollover.gif"));
		    
		    _fax         = new ImageIcon(ImageLoader.getImage(PATH + "Fax.gif"));
		    _faxPressed  = new ImageIcon(ImageLoader.getImage(PATH + "FaxPressed.gif"));
		    _faxRollover = new ImageIcon(ImageLoader.getImage(PATH + "FaxRollover.gif"));
		    
		    _copyContent         = new ImageIcon(ImageLoader.getImage(PATH + "CopyContent.gif"));
		    _copyContentPressed  = new ImageIcon(ImageLoader.getImage(PATH + "CopyContentPressed.gif"));
		    _copyContentRollover = new ImageIcon(ImageLoader.getImage(PATH + "CopyContentRollover.gif"));
		    
		    // File names are passed exactly as written, including their letter case and spelling,
		    // so any renamed or added resource must be matched character for character here.
		    _copyDarkness         = new ImageIcon(ImageLoader.getImage(PATH + "CopyDarkNess.gif"));
		    _copyDarknessPressed  = new ImageIcon(ImageLoader.getImage(PATH + "CopyDarkNessPressed.gif"));
		    _copyDarknessRollover = new ImageIcon(ImageLoader.getImage(PATH + "CopyDarkNessRollover.gif"));
		    
		    _copyDuplex         = new ImageIcon(ImageLoader.getImage(PATH + "CopyDuplex.gif"));
		    _copyDuplexPressed  = new ImageIcon(ImageLoader.getImage(PATH + "CopyDuplexPressed.gif"));
		    _copyDuplexRollover = new ImageIcon(ImageLoader.getImage(PATH + "CopyDuplexRollover.gif"));
		    
		    _copyCopies         = new ImageIcon(ImageLoader.getImage(PATH + "CopyCopies.gif"));
		    _copyCopiesPressed  = new ImageIcon(ImageLoader.getImage(PATH + "CopyCopiesPressed.gif"));
		    _copyCopiesRollover = new ImageIcon(ImageLoader.getImage(PATH + "CopyCopiesRollover.gif"));
		    
		    _copyScale         = new ImageIcon(ImageLoader.getImage(PATH + "CopyScale.gif"));
		    _copyScalePressed  = new ImageIcon(ImageLoader.getImage(PATH + "CopyScalePressed.gif"));
		    _copyScaleRollover = new ImageIcon(ImageLoader.getImage(PATH + "CopyScaleRollover.gif"));
		    
		    _copyOptions         = new ImageIcon(ImageLoader.getImage(PATH + "CopyOptions.gif"));
		    _copyOptionsPressed  = new ImageIcon(ImageLoader.getImage(PATH + "CopyOptionsPressed.gif"));
		    _copyOptionsRollover = new ImageIcon(ImageLoader.getImage(PATH + "CopyOptionsRollover.gif"));
		    
		    _faxAddressBook         = new ImageIcon(ImageLoader.getImage(PATH + "FaxAdresssBook.gif"));
		    _faxAddressBookPressed  = new ImageIcon(ImageLoader.getImage(PATH + "FaxAdresssBookPressed.gif"));
		    _faxAddressBookRollover = new ImageIcon(ImageLoader.getImage(PATH + "FaxAdresssBookRollover.gif"));
		    
		    _faxPause         = new ImageIcon(ImageLoader.getImage(PATH + "FaxPause.gif"));
		    _faxPausePressed  = new ImageIcon(ImageLoader.getImage(PATH + "FaxPausePressed.gif"));
		    _faxPauseRollover = new ImageIcon(ImageLoader.getImage(PATH + "FaxPauseRollover.gif"));
		    
		    _faxResolution         = new ImageIcon(ImageLoader.getImage(PATH + "FaxResolution.gif"));
		    _faxResolutionPressed  = new ImageIcon(ImageLoader.getImage(PATH + "FaxResolutionPressed.gif"));
		    _faxResolutionRollover = new ImageIcon(ImageLoader.getImage(PATH + "FaxResolutionRollover.gif"));
		    
		    _faxOptions         = new ImageIcon(ImageLoader.getImage(PATH + "FaxOptions.gif"));
		    _faxOptionsPressed  = new ImageIcon(ImageLoader.getImage(PATH + "FaxOptionsPressed.gif"));
		    _faxOptionsRollover = new ImageIcon(ImageLoader.getImage(PATH + "FaxOptionsRollover.gif"));
		    
		    _faxHook         = new ImageIcon(ImageLoader.getImage(PATH + "FaxHook.gif"));
		    _faxHookPressed  = new ImageIcon(ImageLoader.getImage(PATH + "FaxHookPressed.gif"));
		    _faxHookRollover = new ImageIcon(ImageLoader.getImage(PATH + "FaxHookRollover.gif"));
		} catch (IOException ex) {
		    // Only the exception message goes to standard error; the rest of the panel is built
		    // normally afterwards, with whatever icons were assigned before the failure.
		    System.err.println("Error loading LEDO MFP Elway images: " + ex.getMessage());
		}
    }

    MVPLabel _indicator;
    // Whether it is a high end OS Lite MFP model
    private boolean highModel;
    /**
     * A field initializer runs after super(conduit, printer) returns and before the constructor
     * body starts, so isColorModel can already use the base class state. The value is computed
     * once per instance, and this private field is not assigned anywhere else.
     */
    private boolean colorModel = isColorModel(); 
    /**
     * Because it is static, the logger is already set when the colorModel initializer calls
     * isColorModel, which logs through it on failure.
     */
    private static final Log log = LogFactory.getLog(OpPanelLedoMFP.class);

    /**
     * Builds the whole component tree once. Which groups appear, and in which row, depends on
     * highModel and colorModel, both fixed before layout starts. A press produces whatever string
     * its listener passes to onButtonPress, which is separate from both the label text and the
     * name given to PanelButton.
     */
    public OpPanelLedoMFP(OutputConduit conduit, String printer) {
        super(conduit, printer);
        
        // colorModel already holds its final value here, because its initializer ran before this
        // body.
        log.trace("OpPanelLedoMFP.OpPanelLedoMFP()::Color Model::" + colorModel);
        //Does the printer model being created is a High end device or Low end device.
        highModel = OsLiteMFPHighModel();
        setLayout(new BorderLayout());
        // The compound border puts a 2-pixel gray line outside and a 6-pixel empty margin inside,
        // on all four sides.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2), BorderFactory
                .createEmptyBorder(6, 6, 6, 6)));
        setBackground(BACKGROUND);
        // Horizontal row that becomes the CENTER region, with children laid out left to right in
        // add order after a leading glue. For the high model it holds the upper-left block, the
        // LCD, the fax column and the keypad; for the low model it holds the Menu column, the LCD
        // and the Stop column.
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
        centerPanel.add(Box.createHorizontalGlue());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0)); 
        centerPanel.setBackground(BACKGROUND);
        
        // Holds three columns side by side: mode selection, copy settings and the copy setup
        // column. It is built for every model, but it is added to centerPanel only when highModel
        // is true, so for the low model none of these buttons ever reach the window.
        JPanel LeftUPperPanel = new JPanel();
        LeftUPperPanel.setLayout(new BoxLayout(LeftUPperPanel, BoxLayout.X_AXIS));
        LeftUPperPanel.add(Box.createHorizontalGlue());
        LeftUPperPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        LeftUPperPanel.setBackground(BACKGROUND);
        
        JPanel ModeSelectPanel = new JPanel();
        ModeSelectPanel.setLayout(new BoxLayout(ModeSelectPanel, BoxLayout.Y_AXIS));
        ModeSelectPanel.add(Box.createHorizontalGlue());
        // The -20 left inset cancels the 20-pixel left inset that each row panel inside gives
        // itself, so the rows start flush: -20 + 20 = 0.
        ModeSelectPanel.setBorder(BorderFactory.createEmptyBorder(2, -20, 2, 5));
        ModeSelectPanel.setBackground(BACKGROUND);
        
        // Each mode row is horizontal with the label first and the button to its right; the scan
        // and fax rows below repeat this shape.
        JPanel copyPanel = new JPanel();
        copyPanel.setLayout(new BoxLayout(copyPanel,BoxLayout.X_AXIS ));
        copyPanel.add(Box.createHorizontalGlue());
        copyPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        copyPanel.setBackground(BACKGROUND);
        
        PanelButton copy = new PanelButton(_copy, _copyPressed, _copyRollover, "CopyMode");
        copy.setAlignmentX(.5f);
        // Every button below uses this same pattern: an anonymous listener hard-codes its command
        // string, so changing the PanelButton name, the label or the icon leaves what a press
        // sends unchanged.
        copy.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("CopyMode"); }});
        PanelLabel copyLabel = new PanelLabel("Copy");
        copyLabel.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        copyLabel.setAlignmentX(0f);
        copyPanel.add(copyLabel);
        copyPanel.add(copy);
        
        ModeSelectPanel.add(copyPanel);
        
        JPanel emailPanel = new JPanel();
        emailPanel.setLayout(new BoxLayout(emailPanel, BoxLayout.X_AXIS));
        emailPanel.add(Box.createHorizontalGlue());
        emailPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        emailPanel.setBackground(BACKGROUND);
 
        PanelButton email = new PanelButton(_scanEmail, _scanEmailPressed, _scanEmailRollover, "ScanMode"); 
        email.setAlignmentX(.5f);
        email.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("ScanMode"); }});
        PanelLabel emailLabel = new PanelLabel("ScanOrEmail");
        emailLabel.setAlignmentX(0f);
        emailPanel.add(emailLabel);
        emailPanel.add(email);
        ModeSelectPanel.add(emailPanel);
        
        JPanel faxPanel = new JPanel();
        faxPanel.setLayout(new BoxLayout(faxPanel, BoxLayout.X_AXIS));
        faxPanel.add(Box.createHorizontalGlue());
        faxPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        faxPanel.setBackground(BACKGROUND);
        
        PanelButton fax = new PanelButton(_fax, _faxPressed, _faxRollover, "FaxMode");
        fax.setAlignmentX(.5f);
        fax.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("FaxMode"); }});
        PanelLabel faxLabel = new PanelLabel("Fax");
        faxLabel.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        faxLabel.setAlignmentX(0f);
        faxPanel.add(faxLabel);
        faxPanel.add(fax);
        ModeSelectPanel.add(faxPanel);
               
        LeftUPperPanel.add(ModeSelectPanel);
        
        // Vertical column of three copy settings (content, darkness and duplex), each with its
        // label above its button; its -20 left inset offsets the 20-pixel left inset of each
        // entry.
        JPanel copySettingPanel = new JPanel();
        copySettingPanel.setLayout(new BoxLayout(copySettingPanel, BoxLayout.Y_AXIS));
        copySettingPanel.add(Box.createHorizontalGlue());
        copySettingPanel.setBorder(BorderFactory.createEmptyBorder(2,-20, 2, 5));
        copySettingPanel.setBackground(BACKGROUND);
        
        JPanel contentPanel = new JPanel(); 
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.add(Box.createHorizontalGlue());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        contentPanel.setBackground(BACKGROUND);
        PanelLabel contentLabel =  new PanelLabel("Content");
        contentLabel.setAlignmentX(0.5f);
        contentPanel.add(contentLabel);
        
        PanelButton content = new PanelButton(_copyContent, _copyContentPressed, _copyContentRollover, "CopyContent");
        content.setAlignmentX(.5f);
        content.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("CopyContent"); }});
        contentPanel.add(content);
        copySettingPanel.add(contentPanel);
        
        JPanel darknessPanel = new JPanel(); 
        darknessPanel.setLayout(new BoxLayout(darknessPanel, BoxLayout.Y_AXIS));
        darknessPanel.add(Box.createHorizontalGlue());
        darknessPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        darknessPanel.setBackground(BACKGROUND);
        PanelLabel darknessLabel =  new PanelLabel("Darkness");
        darknessLabel.setAlignmentX(0.5f);
        darknessPanel.add(darknessLabel);
        
        PanelButton darkness = new PanelButton(_copyDarkness, _copyDarknessPressed, _copyDarknessRollover, "CopyDarkness");
        darkness.setAlignmentX(.5f);
        darkness.addActionListener(new ActionListener() {
        // The string sent is "CopyDarkNess" exactly as written, with an upper-case N, while the
        // PanelButton above is named "CopyDarkness"; the receiver of onButtonPress sees only this
        // string.
        public void actionPerformed(ActionEvent ae) { onButtonPress("CopyDarkNess"); }});
        darknessPanel.add(darkness);
        copySettingPanel.add(darknessPanel);
        
        JPanel duplexPanel = new JPanel(); 
        duplexPanel.setLayout(new BoxLayout(duplexPanel, BoxLayout.Y_AXIS));
        duplexPanel.add(Box.createHorizontalGlue());
        duplexPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        duplexPanel.setBackground(BACKGROUND);
        PanelLabel duplexLabel =  new PanelLabel("Duplex2Sided");
        duplexLabel.setAlignmentX(0.5f);
        duplexPanel.add(duplexLabel);
        
        PanelButton duplex = new PanelButton(_copyDuplex, _copyDuplexPressed, _copyDuplexRollover, "CopyDuplex");
        duplex.setAlignmentX(.5f);
        duplex.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("CopyDuplex"); }});
        duplexPanel.add(duplex);
        copySettingPanel.add(duplexPanel);
        LeftUPperPanel.add(copySettingPanel);
        
        // Vertical column with a "Copy" label at the top, followed by copies, scale, options and
        // address book entries in that order. It has no leading glue, unlike its sibling columns.
        JPanel setupPanel = new JPanel();
        setupPanel.setLayout(new BoxLayout(setupPanel,BoxLayout.Y_AXIS ));
        // The 10-pixel top inset lowers this column relative to its neighbours, and the -20 left
        // inset again offsets the 20-pixel left inset of the entries inside it.
        setupPanel.setBorder(BorderFactory.createEmptyBorder(10, -20, 2, 5));
        setupPanel.setBackground(BACKGROUND);
        
        PanelLabel copyLable = new PanelLabel("Copy");
        copyLable.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        copyLable.setAlignmentX(0f);
        setupPanel.add(copyLable);
        
        JPanel copiesPanel = new JPanel(); 
        copiesPanel.setLayout(new BoxLayout(copiesPanel,BoxLayout.Y_AXIS ));
        copiesPanel.add(Box.createHorizontalGlue());
        copiesPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 2, 5));
        copiesPanel.setBackground(BACKGROUND);
        
        // Copies, scale and options each stack a centered label above a centered button; the
        // copies entry alone has a 10-pixel top inset, which adds space below the column's "Copy"
        // label.
        PanelButton copiesButton = new PanelButton(_copyCopies, _copyCopiesPressed, _copyCopiesRollover, "CopyCopies"); 
        copiesButton.setAlignmentX(.5f);
        copiesButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("CopyCopies"); }});
        PanelLabel copiesLable = new PanelLabel("Copies");
        copiesLable.setAlignmentX(.5f);
        copiesPanel.add(copiesLable);
        copiesPanel.add(copiesButton);
        setupPanel.add(copiesPanel);
        
        JPanel scalePanel = new JPanel(); 
        scalePanel.setLayout(new BoxLayout(scalePanel,BoxLayout.Y_AXIS ));
        scalePanel.add(Box.createHorizontalGlue());
        scalePanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        scalePanel.setBackground(BACKGROUND);
        
        PanelButton scaleButton = new PanelButton(_copyScale, _copyScalePressed, _copyScaleRollover, "CopyScale"); 
        scaleButton.setAlignmentX(.5f);
        scaleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("CopyScale"); }});

        PanelLabel scaleLable = new PanelLabel("Scale");
        scaleLable.setAlignmentX(.5f);
        scalePanel.add(scaleLable);
        scalePanel.add(scaleButton);
        setupPanel.add(scalePanel);
        
        JPanel optionsPanel = new JPanel(); 
        optionsPanel.setLayout(new BoxLayout(optionsPanel,BoxLayout.Y_AXIS ));
        optionsPanel.add(Box.createHorizontalGlue());
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        optionsPanel.setBackground(BACKGROUND);
        
        PanelButton optionsButton = new PanelButton(_copyOptions, _copyOptionsPressed, _copyOptionsRollover, "CopyOptions"); 
        optionsButton.setAlignmentX(.5f);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("CopyOptions"); }});

        PanelLabel optionsLable = new PanelLabel("Options");
        optionsLable.setAlignmentX(.5f);
        optionsPanel.add(optionsLable);
        optionsPanel.add(optionsButton);
        setupPanel.add(optionsPanel);
        
        // The address book button sits in the copy setup column but sends the fax command
        // "FaxAddressBook".
        JPanel addressBookPanel = new JPanel();
        addressBookPanel.setLayout(new BoxLayout(addressBookPanel, BoxLayout.Y_AXIS));
        addressBookPanel.add(Box.createHorizontalGlue());
        addressBookPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        addressBookPanel.setBackground(BACKGROUND);
        
        PanelButton addressBook = new PanelButton(_faxAddressBook, _faxAddressBookPressed, _faxAddressBookRollover, "FaxAddressBook"); 
        addressBook.setAlignmentX(.5f);
        addressBook.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("FaxAddressBook"); }});
        PanelLabel faxAddressBookLable = new PanelLabel("Address_Book");
        faxAddressBookLable.setAlignmentX(.5f);
        addressBookPanel.add(faxAddressBookLable);
        addressBookPanel.add(addressBook);
        setupPanel.add(addressBookPanel);
        
        LeftUPperPanel.add(setupPanel);
        // For the high model the whole left block becomes the first item in the center row, ahead
        // of the LCD.
        if(highModel){
        centerPanel.add(LeftUPperPanel);
        }
        
        // The Menu column is built once and then placed in exactly one container: centerPanel for
        // the low model here, or bottomPanel for the high model further down. A Swing component
        // has a single parent, and adding it to a second container moves it, so the two conditions
        // must stay complementary.
        JPanel upArrowPanel = new JPanel();
        upArrowPanel.setLayout(new BoxLayout(upArrowPanel, BoxLayout.Y_AXIS));
        upArrowPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
        upArrowPanel.setBackground(BACKGROUND);
        
        PanelLabel menuLabel = new PanelLabel("Menu");
        menuLabel.setAlignmentX(.5f);
        upArrowPanel.add(menuLabel);
        
        PanelButton upArrowButton = new PanelButton(_menu, _menuPressed, _menuRollover, "Menu"); 
        upArrowButton.setAlignmentX(.5f);
        upArrowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("Menu"); }});
        upArrowPanel.add(upArrowButton);
        // For the low model Menu sits to the left of the LCD in the center row, and the bottom row
        // starts with Back.
        if(!highModel){
      	 centerPanel.add(upArrowPanel);     
        }
          
      
        // The display is not built here: the conduit is asked for a visual proxy by class-name
        // string and printer, and the result is cast to JComponent so it can be styled and placed.
        // Any proxy returned must therefore be a JComponent, or the cast throws
        // ClassCastException.
        _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);
        ((JComponent) _LCD).setBorder(BorderFactory.createEmptyBorder(2, -10, 2, 4));
        ((JComponent) _LCD).setBackground(BACKGROUND);     
        // The LCD is added unconditionally, so it is the one center element common to both
        // layouts, sitting between the left and right groups.
        centerPanel.add(((JComponent) _LCD));
        
        // Fax column with a "Fax" label at the top, followed by redial or pause, resolution,
        // options and hook entries, each with its label above its button; it is shown only for the
        // high model.
        JPanel faxHookPanel = new JPanel();
        faxHookPanel.setLayout(new BoxLayout(faxHookPanel, BoxLayout.Y_AXIS));
        faxHookPanel.add(Box.createHorizontalGlue());
        faxHookPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
        faxHookPanel.setBackground(BACKGROUND);
        
        PanelLabel faxLable = new PanelLabel("Fax");
        faxLable.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        faxLable.setAlignmentX(.5f);
        faxHookPanel.add(faxLable);
      
        // The 20-pixel top inset separates the first fax entry from the column's "Fax" label; the
        // later entries use 2 pixels.
        JPanel redialPanel = new JPanel();
        redialPanel.setLayout(new BoxLayout(redialPanel, BoxLayout.Y_AXIS));
        redialPanel.add(Box.createHorizontalGlue());
        redialPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 2, 5));
        redialPanel.setBackground(BACKGROUND);
        
        PanelLabel redialPauseLable = new PanelLabel("RedialOrPause");
        redialPauseLable.setAlignmentX(.5f);
        redialPanel.add(redialPauseLable);
        
        PanelButton redialPauseButton = new PanelButton(_faxPause, _faxPausePressed, _faxPauseRollover, "FaxPause"); 
        redialPauseButton.setAlignmentX(.5f);
        redialPauseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("FaxPause"); }});
        redialPanel.add(redialPauseButton);
        faxHookPanel.add(redialPanel);
        
        // Both this column and the copy setup column have a button labelled "Options", but they
        // send different commands: "FaxOptions" here and "CopyOptions" there.
        JPanel resolutionPanel = new JPanel();
        resolutionPanel.setLayout(new BoxLayout(resolutionPanel, BoxLayout.Y_AXIS));
        resolutionPanel.add(Box.createHorizontalGlue());
        resolutionPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        resolutionPanel.setBackground(BACKGROUND);
        
        PanelLabel resolutionLable = new PanelLabel("Resolution");
        resolutionLable.setAlignmentX(.5f);
        resolutionPanel.add(resolutionLable);
        
        PanelButton resolutionButton = new PanelButton(_faxResolution, _faxResolutionPressed, _faxResolutionRollover, "FaxResolution"); 
        resolutionButton.setAlignmentX(.5f);
        resolutionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("FaxResolution"); }});
        resolutionPanel.add(resolutionButton);
		faxHookPanel.add(resolutionPanel);
		
		JPanel faxOptionsPanel = new JPanel();
        faxOptionsPanel.setLayout(new BoxLayout(faxOptionsPanel, BoxLayout.Y_AXIS));
        faxOptionsPanel.add(Box.createHorizontalGlue());
        faxOptionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        faxOptionsPanel.setBackground(BACKGROUND);
        
        PanelLabel optionLabel = new PanelLabel("Options");
        optionLabel.setAlignmentX(.5f);
        faxOptionsPanel.add(optionLabel);
        
        PanelButton faxOptionsButton = new PanelButton(_faxOptions, _faxOptionsPressed, _faxOptionsRollover, "FaxOptions"); 
        faxOptionsButton.setAlignmentX(.5f);
        faxOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("FaxOptions"); }});
        faxOptionsPanel.add(faxOptionsButton);
		faxHookPanel.add(faxOptionsPanel);
		
		// The hook entry sends "FaxHook" and closes the fax column, which then goes to the center
		// row only for the high model.
		JPanel hookPanel = new JPanel();
        hookPanel.setLayout(new BoxLayout(hookPanel, BoxLayout.Y_AXIS));
        hookPanel.add(Box.createHorizontalGlue());
        hookPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        hookPanel.setBackground(BACKGROUND);
        
        PanelLabel hookLabel = new PanelLabel("Hook");
        hookLabel.setAlignmentX(.5f);
        hookPanel.add(hookLabel);
        
        PanelButton faxHookButton = new PanelButton(_faxHook, _faxHookPressed, _faxHookRollover, "FaxHook"); 
        faxHookButton.setAlignmentX(.5f);
        faxHookButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("FaxHook"); }});
        hookPanel.add(faxHookButton);
		faxHookPanel.add(hookPanel);
		if(highModel){
		centerPanel.add(faxHookPanel);
		}
		
        // GridLayout(4,3) fills cells row by row in add order, so the twelve buttons below form
        // rows 1 2 3, 4 5 6, 7 8 9 and Star 0 Number. Inserting or reordering an add call shifts
        // every later key. The 90-pixel top and 50-pixel bottom insets keep the grid away from the
        // top and bottom of the center row.
        JPanel keypadPanel = new JPanel();
        keypadPanel.setLayout(new GridLayout(4,3));
        keypadPanel.setBorder(BorderFactory.createEmptyBorder(90, 0, 50, 5));
        keypadPanel.setBackground(BACKGROUND);

        // Each key sends its spelled-out name ("One" through "Nine", "Zero"), and the two symbol
        // keys send "Star" and "Number".
        PanelButton _1Button = new PanelButton(_one, _onePressed, _oneRollover, "One");
        _1Button.setAlignmentX(.5f);
        _1Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("One"); }});
        keypadPanel.add(_1Button);

        PanelButton _2Button = new PanelButton(_two, _twoPressed, _twoRollover, "Two");
        _2Button.setAlignmentX(.5f);
        _2Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Two"); }});
        keypadPanel.add(_2Button);

        PanelButton _3Button = new PanelButton(_three, _threePressed, _threeRollover, "Three");
        _3Button.setAlignmentX(.5f);
        _3Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Three"); }});
        keypadPanel.add(_3Button);

        PanelButton _4Button = new PanelButton(_four, _fourPressed, _fourRollover, "Four");
        _4Button.setAlignmentX(.5f);
        _4Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Four"); }});
        keypadPanel.add(_4Button);

        PanelButton _5Button = new PanelButton(_five, _fivePressed, _fiveRollover, "Five");
        _5Button.setAlignmentX(.5f);
        _5Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Five"); }});
        keypadPanel.add(_5Button);

        PanelButton _6Button = new PanelButton(_six, _sixPressed, _sixRollover, "Six");
        _6Button.setAlignmentX(.5f);
        _6Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Six"); }});
        keypadPanel.add(_6Button);

        PanelButton _7Button = new PanelButton(_seven, _sevenPressed, _sevenRollover, "Seven");
        _7Button.setAlignmentX(.5f);
        _7Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Seven"); }});
        keypadPanel.add(_7Button);

        PanelButton _8Button = new PanelButton(_eight, _eightPressed, _eightRollover, "Eight");
        _8Button.setAlignmentX(.5f);
        _8Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Eight"); }});
        keypadPanel.add(_8Button);

        PanelButton _9Button = new PanelButton(_nine, _ninePressed, _nineRollover, "Nine");
        _9Button.setAlignmentX(.5f);
        _9Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Nine"); }});
        keypadPanel.add(_9Button);

        // Star and number icons come from the same keypad folder as the digits, using the same
        // _up, _dn and _over suffixes.
        PanelButton _StarButton = new PanelButton(_star, _starPressed, _starRollover, "Star");
        _StarButton.setAlignmentX(.5f);
        _StarButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Star"); }});
        keypadPanel.add(_StarButton);

        PanelButton _0Button = new PanelButton(_zero, _zeroPressed, _zeroRollover, "Zero");
        _0Button.setAlignmentX(.5f);
        _0Button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Zero"); }});
        keypadPanel.add(_0Button);
        
        PanelButton _HashButton = new PanelButton(_number, _numberPressed, _numberRollover, "Number");
        _HashButton.setAlignmentX(.5f);
        _HashButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Number"); }});
        keypadPanel.add(_HashButton);
        
        if(highModel){
        centerPanel.add(keypadPanel);
        }
        
        // The Stop column follows the same single-parent rule as Menu: it goes at the right end of
        // the center row for the low model, or at the right end of the bottom row for the high
        // model.
        JPanel stopCancelPanel = new JPanel();
        stopCancelPanel.setLayout(new BoxLayout(stopCancelPanel, BoxLayout.Y_AXIS));
        stopCancelPanel.setBorder(BorderFactory.createEmptyBorder(2, 15, 2, 0));
        stopCancelPanel.setBackground(BACKGROUND);
        
        PanelLabel stopCanceLabel = new PanelLabel("StopCancel");
        stopCanceLabel.setAlignmentX(.5f);
        stopCancelPanel.add(stopCanceLabel);
        
        PanelButton stopCancelButton = new PanelButton(_stopCancel, _stopCancelPressed, _stopCancelRollover, "Stop"); 
        stopCancelButton.setAlignmentX(.5f);
        stopCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("Stop"); }});
        stopCancelPanel.add(stopCancelButton);
        
        // Together with the if(highModel) at the end of the bottom row, this ensures
        // stopCancelPanel is added exactly once.
        if(!highModel){
          centerPanel.add(stopCancelPanel);
        }        
                
        add(centerPanel, BorderLayout.CENTER);
        
        // Bottom row, left to right after a leading glue: Menu (high model only), Back, the Select
        // group, the Go group, then Stop (high model only).
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 0));
        bottomPanel.setBackground(BACKGROUND);

        // On the high model Menu leaves the center row, which is taken by the copy, fax and keypad
        // groups, and opens this row instead.
        if(highModel){
        bottomPanel.add(upArrowPanel);
        } 
        JPanel backPanel= new JPanel();
        backPanel.setLayout(new BoxLayout(backPanel, BoxLayout.Y_AXIS));
        backPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
        backPanel.setBackground(BACKGROUND);

        PanelLabel backLabel = new PanelLabel("Back");
		backLabel.setAlignmentX(.5F);
		backPanel.add(backLabel);
          
        // This button is named "Back", but its listener sends "Return"; the PanelButton name and
        // the command string are independent.
        PanelButton b = new PanelButton(_back, _backPressed, _backRollover, "Back");
        b.setAlignmentX(.5f);
        b.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("Return"); }});
        backPanel.add(b);
        bottomPanel.add(backPanel);
        
        JPanel selectArrowPanel = new JPanel();
        selectArrowPanel.setLayout(new BoxLayout(selectArrowPanel, BoxLayout.Y_AXIS));
        selectArrowPanel.add(Box.createHorizontalGlue()); 
        selectArrowPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        selectArrowPanel.setBackground(BACKGROUND);
        PanelLabel selectLabel = new PanelLabel("Select");
        selectLabel.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        selectLabel.setAlignmentX(.5f);
        selectArrowPanel.add(selectLabel);
        
        // Panel containing the left/select/right buttons
        JPanel topLevelButtonsPanel = new JPanel();
        topLevelButtonsPanel.setLayout(new BoxLayout(topLevelButtonsPanel, BoxLayout.X_AXIS));
        topLevelButtonsPanel.setBackground(BACKGROUND);

        // b is reused for each new button; every listener is attached to the object created just
        // before it, so reassigning b does not affect the buttons already added.
        b = new PanelButton(_left, _leftPressed, _leftRollover, "Left"); 
        b.setAlignmentX(.5f);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("Left"); }});
        topLevelButtonsPanel.add(b);

        // The Select button sits between Left and Right in a horizontal row, under the "Select"
        // label of selectArrowPanel.
        b = new PanelButton(_select, _selectPressed, _selectRollover, "Select");
        b.setAlignmentX(.5f);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("Select"); }});
        topLevelButtonsPanel.add(b);

        b = new PanelButton(_right, _rightPressed, _rightRollover, "Right"); 
        b.setAlignmentX(.5f);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { onButtonPress("Right"); }});
        topLevelButtonsPanel.add(b);

        selectArrowPanel.add(topLevelButtonsPanel);
        bottomPanel.add(selectArrowPanel);


        // Start group, with the "Start" label on top; what sits below the label depends on
        // colorModel.
        JPanel goPanel = new JPanel();
        goPanel.setLayout(new BoxLayout(goPanel, BoxLayout.Y_AXIS));
        goPanel.add(Box.createHorizontalGlue());
        goPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 5));
        goPanel.setBackground(BACKGROUND);
        PanelLabel startLabel = new PanelLabel("Start");
        startLabel.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        startLabel.setAlignmentX(.5f);
        goPanel.add(startLabel);
        
        // When colorModel is false, two columns sit side by side: GoBlack, then GoColor, each with
        // its own label below the button. When it is true, only the GoColor button is shown, with
        // no label. The 70-pixel left inset on the black column and the 70-pixel right inset on
        // the color column pad the pair on both outer sides.
        if(!colorModel){
        JPanel goBandCPanel = new JPanel();
        goBandCPanel.setLayout(new BoxLayout(goBandCPanel, BoxLayout.X_AXIS));
        goBandCPanel.add(Box.createHorizontalGlue());
        goBandCPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        goBandCPanel.setBackground(BACKGROUND);
         
        JPanel goBlackPanel = new JPanel();
        goBlackPanel.setLayout(new BoxLayout(goBlackPanel, BoxLayout.Y_AXIS));
        goBlackPanel.add(Box.createHorizontalGlue());
        goBlackPanel.setBorder(BorderFactory.createEmptyBorder(0, 70, 2, 0));
        goBlackPanel.setBackground(BACKGROUND);

        PanelButton goBlack = new PanelButton(_goBlack, _goBlackPressed, _goBlackRollover, "GoBlack");
        goBlack.setAlignmentX(.5f);
        goBlack.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("GoBlack"); }});
        goBlackPanel.add(goBlack);
        	
		// Here the label is added after the button, so in this vertical column it sits underneath,
		// whereas most other columns put the label first.
		PanelLabel goBlackLabel = new PanelLabel("Black");
		goBlackLabel.setAlignmentX(0.5F);
		goBlackPanel.add(goBlackLabel);

		goBandCPanel.add(goBlackPanel);
         
        // Mirror of the black column: the button comes before its label, and the 70-pixel padding
        // is on the right instead of the left.
        JPanel goColorPanel = new JPanel();
        goColorPanel.setLayout(new BoxLayout(goColorPanel, BoxLayout.Y_AXIS));
        goColorPanel.add(Box.createHorizontalGlue());
        goColorPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 70));
        goColorPanel.setBackground(BACKGROUND);
 
        PanelButton goColor = new PanelButton(_goColor, _goColorPressed, _goColorRollover, "GoColor");
        goColor.setAlignmentX(.5f);
        goColor.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("GoColor"); }});
        goColorPanel.add(goColor);
        
        PanelLabel goColorLabel = new PanelLabel("Color");
        goColorLabel.setDisplayedMnemonic(KeyEvent.VK_ENTER);
        goColorLabel.setAlignmentX(.5f);
        goColorPanel.add(goColorLabel);
        
        goBandCPanel.add(goColorPanel);
        goPanel.add(goBandCPanel);
        
        }else{
        	
        // Single-button variant: a new GoColor button with the same command string, kept in a
        // column with a 70-pixel right inset, so it sits left of where the pair's right padding
        // would be.
        JPanel colorPanel = new JPanel();
        colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
        colorPanel.add(Box.createHorizontalGlue());
        colorPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        colorPanel.setBackground(BACKGROUND);
         
        JPanel colorPrintPanel = new JPanel();
        colorPrintPanel.setLayout(new BoxLayout(colorPrintPanel, BoxLayout.Y_AXIS));
        colorPrintPanel.add(Box.createHorizontalGlue());
        colorPrintPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 70));
        colorPrintPanel.setBackground(BACKGROUND);
 
        PanelButton goColor = new PanelButton(_goColor, _goColorPressed, _goColorRollover, "GoColor");
        goColor.setAlignmentX(.5f);
        goColor.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { onButtonPress("GoColor"); }});

        colorPrintPanel.add(goColor);
        
        colorPanel.add(colorPrintPanel);
        goPanel.add(colorPanel);
        }
        
        
        // The Go group is added after Back and Select in both branches, so only its contents
        // differ between color and non-color models.
        bottomPanel.add(goPanel);
        
        // On the high model Stop ends the bottom row, to the right of the Go group.
        if(highModel){
        bottomPanel.add(stopCancelPanel);
        }
        // The center row is added before the bottom row is built, but BorderLayout positions by
        // region and not by add order, so the bottom row still appears underneath.
        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * The three listener callbacks below have empty bodies, so data updates, failed requests and
     * panelData events delivered after initialize leave the panel as the constructor built it.
     */
    public void dataUpdate(Hashtable updates) { }

    public void dataRequestFailed(Vector paths) { }

    public void event(String printer, String frontPath, Element data) { }

    /**
     * Registers this panel for the printer's "panelData" notifications and then reads the current
     * value from the remoteOpPanel.panelData path. That value is passed to event as though it had
     * arrived as a notification, so the initial state and later changes go through the same
     * method.
     */
    @Override
    public void initialize() {
        try {
            // Registration comes first; if it throws, the read below is skipped, because both
            // calls share one try block.
            _conduit.addObserver(_printer, "panelData", this);
            event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));
        } catch (OutputConduitException oce) { }
    }

    /**
     * Returns true only when the model name of the last named connected device equals, ignoring
     * case, one of five fixed names. It returns false for any other name, and also when either
     * getData call throws GetDataException, since that exception is caught and model keeps its
     * initial false.
     */
    private boolean OsLiteMFPHighModel() {
        boolean model = false;
        try {

             // The connected-devices element is read fresh on each call; isColorModel makes the
             // same read separately, so building one panel queries it twice.
             Element connectedDevicesElement = this._conduit.getData(this._printer + ".connectedDevices");

             String deviceName = "";

             // Each child with a "name" child overwrites deviceName, so the last such child wins.
             // For example, children named A, then one without a name, then B leave deviceName as
             // B. If no child has a name, deviceName keeps its initial value.
             if (connectedDevicesElement.getNumChildren() != 0) {
             	ElementIterator iter = connectedDevicesElement.iterator();
             	while (iter.hasNext()) {
             		Element dev = iter.next();
             		if ( dev.hasChild("name")) {
             			deviceName = dev.getChild("name").stringValue();
             		}
             	}
             }

             // The model-name path is deviceName followed by the fixed configuration suffix, so
             // the result depends entirely on which device name the loop kept.
             Element modelElement = this._conduit.getData(deviceName + ".configuration.summary.modelName");

             // equalsIgnoreCase means a stored name that differs from a listed one only in letter
             // case still matches. Any extra or missing character, including surrounding spaces,
             // gives no match, and model stays false.
             if ((modelElement.stringValue().equalsIgnoreCase("Dranotia X546 Ethernet")) || (modelElement.stringValue().equalsIgnoreCase("Dranotia X264dn Ethernet")) || (modelElement.stringValue().equalsIgnoreCase("Dranotia X363dn Ethernet")) || (modelElement.stringValue().equalsIgnoreCase("Dranotia X364dn Ethernet")) || (modelElement.stringValue().equalsIgnoreCase("Dranotia X364dw Ethernet"))) {
              model = true;
             }

        } catch (GetDataException gde) {
        }
        // Read once into highModel by the constructor; nothing in this class calls it again, so
        // the layout does not follow later device changes.
        return model;
    }
    

    /**
     * Same device lookup as OsLiteMFPHighModel, but against its own five names; four of them also
     * appear in the high-model list and one differs. Unlike that method, it logs the
     * GetDataException message at trace level before returning false.
     */
    private boolean isColorModel() {
        boolean color = false;
        try {
             // Note: if we have no connected devices, this may fail.
             Element connectedDevicesElement = this._conduit.getData(this._printer + ".connectedDevices");

             String deviceName = "";

             // Same last-named-device rule as in OsLiteMFPHighModel: with several named children,
             // only the final one is used for the model-name lookup.
             if (connectedDevicesElement.getNumChildren() != 0) {
             	ElementIterator iter = connectedDevicesElement.iterator();
             	while (iter.hasNext()) {
             		Element dev = iter.next();
             		if ( dev.hasChild("name")) {
             			deviceName = dev.getChild("name").stringValue();
             		}
             	}
             }

             // Reads the same model-name path as OsLiteMFPHighModel, so both checks classify the
             // same device.
             Element modelElement = this._conduit.getData(deviceName + ".configuration.summary.modelName");

             // Case-insensitive comparison against the fixed list; a match makes the constructor
             // show only the GoColor button, while no match shows both the GoBlack and GoColor
             // buttons.
             if ((modelElement.stringValue().equalsIgnoreCase("Dranotia X264dn Ethernet")) ||(modelElement.stringValue().equalsIgnoreCase("Dranotia X544 Ethernet")) || (modelElement.stringValue().equalsIgnoreCase("Dranotia X363dn Ethernet")) || (modelElement.stringValue().equalsIgnoreCase("Dranotia X364dn Ethernet")) || (modelElement.stringValue().equalsIgnoreCase("Dranotia X364dw Ethernet"))) {
              color = true;
             }

        } catch (GetDataException gde) {
        	// The failure is only traced, so callers see the same false as for an unlisted model
        	// name and cannot tell the two cases apart.
        	log.trace(gde.getMessage());
        }
        // The result is stored once in the colorModel field during instance initialization.
        return color;
    }

    @Override
    public void shutDown() {
        // Undoes the setup in three steps: the base class shutdown, then the LCD proxy requested
        // in the constructor, then the observer that initialize added.
        super.shutDown();
        _LCD.shutDown();
        // Removal uses the same printer, "panelData" path and listener instance that initialize
        // registered, with a new RemoveObserverAdapter passed as the last argument.
        _conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
    }


}
