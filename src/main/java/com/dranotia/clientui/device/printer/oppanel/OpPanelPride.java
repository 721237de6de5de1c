/*
 * Builds the Swing operator panel for one printer: a menu button, an LCD view requested from the
 * output conduit, a stop button, a power light, a direction pad, a twelve-key keypad and a back
 * button. Every button's listener turns a press into a fixed command string passed to
 * onButtonPress; for example, the star key sends "backspace" and the back key sends "return".
 * Button and light images are loaded once into static icons when the class loads, and every
 * instance shares them. After construction, initialize registers the panel as a "panelData"
 * observer on the conduit and sets the light once; shutDown stops the LCD proxy and removes that
 * observer.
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
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Implements EventListener so that initialize can hand this object to the conduit's addObserver.
 * The only per-instance state here is the LCD proxy and the indicator label; the rest of the
 * fields are static icons.
 */
public class OpPanelPride extends BaseOpPanel implements EventListener {

    /**
     * Resource folder prefix that each image name is appended to, e.g. PATH + "Menu.gif" gives
     * "/graphics/oppanel/Pride/Menu.gif".
     */
    static final String PATH = "/graphics/oppanel/Pride/";

    /**
     * The icon fields are static, so they are filled once by the static block below and reused by
     * every OpPanelPride that is constructed.
     */
    static ImageIcon _menu;

    static ImageIcon _menuPressed;

    static ImageIcon _menuRollover;

    /**
     * Set in the constructor from the conduit and placed in the layout as a JComponent; shutDown
     * calls its shutDown, so it must not be null by then.
     */
    VisualProxy _LCD;

    static ImageIcon _stopCancel;

    static ImageIcon _stopCancelPressed;

    static ImageIcon _stopCancelRollover;

    static ImageIcon _back;

    static ImageIcon _backPressed;

    static ImageIcon _backRollover;

    static ImageIcon _lightOff;

    static ImageIcon _lightGreen;
    
    static ImageIcon _lightGreenBlink;

    static ImageIcon _lightYellow;

    /**
     * Power light label; the constructor gives it the green icon and event sets the same icon
     * again on the Swing event thread.
     */
    MVPLabel _indicator;

    static ImageIcon _left;

    static ImageIcon _leftPressed;

    static ImageIcon _leftRollover;

    static ImageIcon _up;

    static ImageIcon _upPressed;

    static ImageIcon _upRollover;

    static ImageIcon _select;

    static ImageIcon _selectPressed;

    static ImageIcon _selectRollover;

    static ImageIcon _right;

    static ImageIcon _rightPressed;

    static ImageIcon _rightRollover;

    static ImageIcon _down;

    static ImageIcon _downPressed;

    static ImageIcon _downRollover;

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

    static {

        // All loads share one try, so the first IOException skips every later assignment. The
        // icons after that point stay null, and only a message is printed; class loading itself
        // still succeeds.
        try {

            _menu = new ImageIcon(ImageLoader.getImage(PATH + "Menu.gif"));
            _menuPressed = new ImageIcon(ImageLoader.getImage(PATH + "MenuPressed.gif"));
            _menuRollover = new ImageIcon(ImageLoader.getImage(PATH + "MenuRollover.gif"));

            _stopCancel = new ImageIcon(ImageLoader.getImage(PATH + "StopCancel.gif"));
            _stopCancelPressed = new ImageIcon(ImageLoader.getImage(PATH + "StopCancelPressed.gif"));
            _stopCancelRollover = new ImageIcon(ImageLoader.getImage(PATH + "StopCancelRollover.gif"));

            _back = new ImageIcon(ImageLoader.getImage(PATH + "Back.gif"));
            _backPressed = new ImageIcon(ImageLoader.getImage(PATH + "BackPressed.gif"));
            _backRollover = new ImageIcon(ImageLoader.getImage(PATH + "BackRollover.gif"));

            _lightOff = new ImageIcon(ImageLoader.getImage(PATH + "Lightoff.gif"));
            _lightGreen = new ImageIcon(ImageLoader.getImage(PATH + "Lightgreen.gif"));
            _lightGreenBlink = new ImageIcon(ImageLoader.getImage(PATH + "LightgreenBlink.gif"));

            _left = new ImageIcon(ImageLoader.getImage(PATH + "Left.gif"));
            _leftPressed = new ImageIcon(ImageLoader.getImage(PATH + "LeftPressed.gif"));
            _leftRollover = new ImageIcon(ImageLoader.getImage(PATH + "LeftRollover.gif"));

            _up = new ImageIcon(ImageLoader.getImage(PATH + "Up.gif"));
            _upPressed = new ImageIcon(ImageLoader.getImage(PATH + "UpPressed.gif"));
            _upRollover = new ImageIcon(ImageLoader.getImage(PATH + "UpRollover.gif"));

            _select = new ImageIcon(ImageLoader.getImage(PATH + "Select.gif"));
            _selectPressed = new ImageIcon(ImageLoader.getImage(PATH + "SelectPressed.gif"));
            _selectRollover = new ImageIcon(ImageLoader.getImage(PATH + "SelectRollover.gif"));

            _right = new ImageIcon(ImageLoader.getImage(PATH + "Right.gif"));
            _rightPressed = new ImageIcon(ImageLoader.getImage(PATH + "RightPressed.gif"));
            _rightRollover = new ImageIcon(ImageLoader.getImage(PATH + "RightRollover.gif"));

            _down = new ImageIcon(ImageLoader.getImage(PATH + "Down.gif"));
            _downPressed = new ImageIcon(ImageLoader.getImage(PATH + "DownPressed.gif"));
            _downRollover = new ImageIcon(ImageLoader.getImage(PATH + "DownRollover.gif"));

            // The keypad images use _up, _dn and _over suffixes, filled into the plain, pressed
            // and rollover fields in the same order as the named buttons above.
            _one = new ImageIcon(ImageLoader.getImage(PATH + "1_up.gif"));
            _onePressed = new ImageIcon(ImageLoader.getImage(PATH + "1_dn.gif"));
            _oneRollover = new ImageIcon(ImageLoader.getImage(PATH + "1_over.gif"));

            _two = new ImageIcon(ImageLoader.getImage(PATH + "2_up.gif"));
            _twoPressed = new ImageIcon(ImageLoader.getImage(PATH + "2_dn.gif"));
            _twoRollover = new ImageIcon(ImageLoader.getImage(PATH + "2_over.gif"));

            _three = new ImageIcon(ImageLoader.getImage(PATH + "3_up.gif"));
            _threePressed = new ImageIcon(ImageLoader.getImage(PATH + "3_dn.gif"));
            _threeRollover = new ImageIcon(ImageLoader.getImage(PATH + "3_over.gif"));

            _four = new ImageIcon(ImageLoader.getImage(PATH + "4_up.gif"));
            _fourPressed = new ImageIcon(ImageLoader.getImage(PATH + "4_dn.gif"));
            _fourRollover = new ImageIcon(ImageLoader.getImage(PATH + "4_over.gif"));

            _five = new ImageIcon(ImageLoader.getImage(PATH + "5_up.gif"));
            _fivePressed = new ImageIcon(ImageLoader.getImage(PATH + "5_dn.gif"));
            _fiveRollover = new ImageIcon(ImageLoader.getImage(PATH + "5_over.gif"));

            _six = new ImageIcon(ImageLoader.getImage(PATH + "6_up.gif"));
            _sixPressed = new ImageIcon(ImageLoader.getImage(PATH + "6_dn.gif"));
            _sixRollover = new ImageIcon(ImageLoader.getImage(PATH + "6_over.gif"));

            _seven = new ImageIcon(ImageLoader.getImage(PATH + "7_up.gif"));
            _sevenPressed = new ImageIcon(ImageLoader.getImage(PATH + "7_dn.gif"));
            _sevenRollover = new ImageIcon(ImageLoader.getImage(PATH + "7_over.gif"));

            _eight = new ImageIcon(ImageLoader.getImage(PATH + "8_up.gif"));
            _eightPressed = new ImageIcon(ImageLoader.getImage(PATH + "8_dn.gif"));
            _eightRollover = new ImageIcon(ImageLoader.getImage(PATH + "8_over.gif"));

            _nine = new ImageIcon(ImageLoader.getImage(PATH + "9_up.gif"));
            _ninePressed = new ImageIcon(ImageLoader.getImage(PATH + "9_dn.gif"));
            _nineRollover = new ImageIcon(ImageLoader.getImage(PATH + "9_over.gif"));

            _star = new ImageIcon(ImageLoader.getImage(PATH + "star_up.gif"));
            _starPressed = new ImageIcon(ImageLoader.getImage(PATH + "star_dn.gif"));
            _starRollover = new ImageIcon(ImageLoader.getImage(PATH + "star_over.gif"));

            _zero = new ImageIcon(ImageLoader.getImage(PATH + "0_up.gif"));
            _zeroPressed = new ImageIcon(ImageLoader.getImage(PATH + "0_dn.gif"));
            _zeroRollover = new ImageIcon(ImageLoader.getImage(PATH + "0_over.gif"));

            _number = new ImageIcon(ImageLoader.getImage(PATH + "number_up.gif"));
            _numberPressed = new ImageIcon(ImageLoader.getImage(PATH + "number_dn.gif"));
            _numberRollover = new ImageIcon(ImageLoader.getImage(PATH + "number_over.gif"));

        } catch (IOException ioe) {

            // Only the exception message is reported, on the error stream, with no stack trace.
            System.err.println("Error loading Pride_Striker images: "
                    + ioe.getMessage());
        }
    }

    /**
     * Builds the whole component tree up front. The conduit and printer go to the superclass and
     * are read back here and later as _conduit and _printer, for the LCD request, the observer
     * registration and shutdown.
     */
    public OpPanelPride(OutputConduit conduit, String printer) {
        super(conduit, printer);

        // X_AXIS puts topPanel, added first, to the left of bottomPanel, added last.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // Compound border: a 2-pixel gray line on the outside, then 10 pixels of empty padding on
        // each side inside it.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
                Color.gray, 2), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        setBackground(BACKGROUND);

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.add(Box.createHorizontalGlue());
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        topPanel.setBackground(BACKGROUND);

        // Top row of the left half: the menu column is added first and the LCD second, so the LCD
        // sits to the right of the Menu button.
        JPanel topPanelStuff = new JPanel();
        topPanelStuff.setLayout(new BoxLayout(topPanelStuff, BoxLayout.X_AXIS));
        topPanelStuff.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 10));
        topPanelStuff.setBackground(BACKGROUND);

        JPanel menuPanel = new JPanel();
        menuPanel.setLayout(new BoxLayout(menuPanel, BoxLayout.Y_AXIS));
        menuPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
        menuPanel.setBackground(BACKGROUND);
        PanelLabel menuLabel = new PanelLabel("Menu");
        menuLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        menuPanel.add(menuLabel);
        // The three icons are passed as plain, pressed and rollover, matching the field names; the
        // last argument is the button's name string.
        PanelButton menu = new PanelButton(_menu, _menuPressed, _menuRollover, "Menu");
        menu.setAlignmentX(Component.CENTER_ALIGNMENT);
        menu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("menu");
            }
        });

        menuPanel.add(menu);
        topPanelStuff.add(menuPanel);

        // The proxy is requested by a class-name string plus the printer. It is then cast to
        // JComponent twice, so the conduit must return a Swing component here or the constructor
        // fails with a ClassCastException.
        _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.ShaftOpPanel",
                _printer);
        ((JComponent) _LCD).setBackground(BACKGROUND);
        topPanelStuff.add((JComponent) _LCD);

        topPanel.add(topPanelStuff);

        // Lower row of the left half: the stop and light column first, then the direction pad,
        // with 32 pixels of empty space on the right.
        JPanel bottomHalfTop = new JPanel();
        bottomHalfTop.setLayout(new BoxLayout(bottomHalfTop, BoxLayout.X_AXIS));
        bottomHalfTop.add(Box.createHorizontalGlue());
        bottomHalfTop.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 32));
        bottomHalfTop.setBackground(BACKGROUND);

        // Stacks the Stop label and button above the indicator, with 20 pixels of padding between
        // this column and the direction pad.
        JPanel panelIndicator = new JPanel();
        panelIndicator.setLayout(new BoxLayout(panelIndicator, BoxLayout.Y_AXIS));
        panelIndicator.add(Box.createHorizontalGlue());
        panelIndicator.setBackground(BACKGROUND);
        panelIndicator.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));

        JPanel stopPanel = new JPanel();
        stopPanel.setLayout(new BoxLayout(stopPanel, BoxLayout.Y_AXIS));
        stopPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        stopPanel.setBackground(BACKGROUND);
        PanelLabel stopLabel = new PanelLabel("Stop");
        stopLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        stopPanel.add(stopLabel);
        // Uses the StopCancel images but reports the command "stop" on press.
        PanelButton stopButton = new PanelButton(_stopCancel, _stopCancelPressed,
                _stopCancelRollover, "StopCancel");
        stopButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("stop");
            }
        });
        stopPanel.add(stopButton);

        panelIndicator.add(stopPanel);

        JPanel indicatorPanel = new JPanel();
        indicatorPanel.setLayout(new BoxLayout(indicatorPanel, BoxLayout.Y_AXIS));
        indicatorPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        indicatorPanel.setBackground(BACKGROUND);
        // Starts with the steady green icon, so the light shows green even before initialize runs.
        _indicator = new MVPLabel(_lightGreen, "OpPanelPowerIcon");
        _indicator.setAlignmentX(6.0f);

        indicatorPanel.add(_indicator);

        panelIndicator.add(indicatorPanel);

        bottomHalfTop.add(panelIndicator);

        // Vertical column that forms a cross: Up on top, then a row of Left, Select and Right,
        // then Down.
        JPanel controls = new JPanel();
        controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));
        controls.add(Box.createHorizontalGlue());
        controls.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        controls.setBackground(BACKGROUND);

        PanelButton upButton = new PanelButton(_up, _upPressed, _upRollover, "Up");
        upButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        upButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("up");
            }
        });

        controls.add(upButton);

        // Horizontal row so that Left, Select and Right appear side by side between Up and Down.
        JPanel buttonThree = new JPanel();
        buttonThree.setLayout(new BoxLayout(buttonThree, BoxLayout.X_AXIS));
        buttonThree.setBackground(BACKGROUND);
        PanelButton leftButton = new PanelButton(_left, _leftPressed, _leftRollover, "Left");
        leftButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        leftButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("left");
            }
        });
        buttonThree.add(leftButton);
        PanelButton selectButton = new PanelButton(_select, _selectPressed, _selectRollover, "Select");
        selectButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        selectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("select");
            }
        });
        buttonThree.add(selectButton);
        PanelButton rightButton = new PanelButton(_right, _rightPressed, _rightRollover, "Right");
        rightButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        rightButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("right");
            }
        });
        buttonThree.add(rightButton);
        controls.add(buttonThree);

        PanelButton downButton = new PanelButton(_down, _downPressed, _downRollover, "Down");
        downButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        downButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("down");
            }
        });
        controls.add(downButton);

        bottomHalfTop.add(controls);

        topPanel.add(bottomHalfTop);

        add(topPanel);

        // Right half of the panel: the keypad above the Back button.
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        bottomPanel.setBackground(BACKGROUND);

        JPanel nums = new JPanel();
        // GridLayout fills row by row in the order of add calls, so the adds below give 1 2 3 / 4
        // 5 6 / 7 8 9 / star 0 number. Reordering the adds moves the keys.
        nums.setLayout(new GridLayout(4, 3));
        // 20 pixels of space above the keypad and 50 below it, before the Back button column.
        nums.setBorder(BorderFactory.createEmptyBorder(20, 0, 50, 0));
        nums.setBackground(BACKGROUND);

        PanelButton num = new PanelButton(_one, _onePressed, _oneRollover, "One");
        num.setAlignmentX(Component.CENTER_ALIGNMENT);
        num.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("1");
            }
        });
        nums.add(num);

        PanelButton numTwo = new PanelButton(_two, _twoPressed, _twoRollover, "Two");
        numTwo.setAlignmentX(Component.CENTER_ALIGNMENT);
        numTwo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("2");
            }
        });

        nums.add(numTwo);

        PanelButton numThree = new PanelButton(_three, _threePressed, _threeRollover,
                "Three");
        numThree.setAlignmentX(Component.CENTER_ALIGNMENT);
        numThree.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("3");
            }
        });
        nums.add(numThree);

        PanelButton numFour = new PanelButton(_four, _fourPressed, _fourRollover, "Four");
        numFour.setAlignmentX(Component.CENTER_ALIGNMENT);
        numFour.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("4");
            }
        });
        nums.add(numFour);

        PanelButton numFive = new PanelButton(_five, _fivePressed, _fiveRollover, "Five");
        numFive.setAlignmentX(Component.CENTER_ALIGNMENT);
        numFive.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("5");
            }
        });
        nums.add(numFive);

        PanelButton numSix = new PanelButton(_six, _sixPressed, _sixRollover, "Six");
        numSix.setAlignmentX(Component.CENTER_ALIGNMENT);
        numSix.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("6");
            }
        });
        nums.add(numSix);

        PanelButton numSeven = new PanelButton(_seven, _sevenPressed, _sevenRollover,
                "Seven");
        numSeven.setAlignmentX(Component.CENTER_ALIGNMENT);
        numSeven.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("7");
            }
        });
        nums.add(numSeven);

        PanelButton numEight = new PanelButton(_eight, _eightPressed, _eightRollover,
                "Eight");
        numEight.setAlignmentX(Component.CENTER_ALIGNMENT);
        numEight.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("8");
            }
        });
        nums.add(numEight);

        PanelButton numNine = new PanelButton(_nine, _ninePressed, _nineRollover, "Nine");
        numNine.setAlignmentX(Component.CENTER_ALIGNMENT);
        numNine.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("9");
            }
        });
        nums.add(numNine);

        // The star key sends "backspace" rather than a star character, while the number key below
        // sends "#".
        PanelButton numStar = new PanelButton(_star, _starPressed, _starRollover, "Star");
        numStar.setAlignmentX(Component.CENTER_ALIGNMENT);
        numStar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("backspace");
            }
        });
        nums.add(numStar);

        PanelButton numZero = new PanelButton(_zero, _zeroPressed, _zeroRollover, "Zero");
        numZero.setAlignmentX(Component.CENTER_ALIGNMENT);
        numZero.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("0");
            }
        });
        nums.add(numZero);

        // Last cell of the 4 by 3 grid, at the bottom right next to Zero.
        PanelButton numNumber = new PanelButton(_number, _numberPressed, _numberRollover,
                "Number");
        numNumber.setAlignmentX(Component.CENTER_ALIGNMENT);
        numNumber.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonPress("#");
            }
        });
        nums.add(numNumber);

        bottomPanel.add(nums);

        JPanel backButtonPanel = new JPanel();
        backButtonPanel.setLayout(new BoxLayout(backButtonPanel, BoxLayout.Y_AXIS));
        // 30 pixels below and 40 to the right pad the Back button inside the right half.
        backButtonPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 30, 40));
        backButtonPanel.setBackground(BACKGROUND);

        PanelLabel backLabel = new PanelLabel("Back");
        backLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        backButtonPanel.add(backLabel);

        PanelButton backButton = new PanelButton(_back, _backPressed, _backRollover, "Back");
        backButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The Back button's command string is "return", not "back".
                onButtonPress("return");
            }
        });
        backButtonPanel.add(backButton);

        bottomPanel.add(backButtonPanel);

        add(bottomPanel);
    }

    /**
     * Empty: this panel takes no action on data updates.
     */
    public void dataUpdate(Hashtable data) {

    }

    /**
     * Empty: a failed data request changes nothing on the panel.
     */
    public void dataRequestFailed(Vector names) {

    }

    /**
     * Ignores serialNumber, name and element, so any call, whether from initialize or from the
     * registered observer, leads to the same result.
     */
    @Override
    public void event(String serialNumber, String name, Element element) {

        // The power indicator always shows the steady green light
        SwingUtilities.invokeLater(new Runnable() {
            // The change is posted to the Swing event thread with invokeLater. The label is then
            // only touched there, whichever thread called event.
            @Override
            public void run() {
                // The same icon object is set on each call, so repeated events leave the light
                // unchanged; revalidate and repaint then refresh the label.
                _indicator.setIcon(_lightGreen);
                _indicator.revalidate();
                _indicator.repaint();
            }
        });
    }
    
    /**
     * Registers first, then reads the current value and passes it through event. This way a change
     * between the two steps is not lost, and the light is set even if no notification ever
     * arrives. An OutputConduitException is reported on the error stream. If addObserver throws, getData is skipped
     * and the light keeps its constructor icon.
     */
    @Override
    public void initialize()
    {
        try {
            // The observer is registered under the short name "panelData", while the read below
            // uses a full path built from the printer name.
            _conduit.addObserver(_printer, "panelData", this);
            // With _printer "P1", the read key is "P1.remoteOpPanel.panelData". The value is
            // passed to event, which sets the green light no matter what was read.
            event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));
        } catch (OutputConduitException oce) {
            // The failure is only printed; the panel stays on screen with its constructor icon,
            // and no exception reaches the caller.
            System.err.println("Error initializing OpPanelPride panel for " + _printer + ": " + oce.getMessage());
        }
    }
    
    @Override
    public void shutDown()
    {
        // Runs the superclass shutdown first, then stops the LCD proxy obtained in the
        // constructor.
        super.shutDown();
        _LCD.shutDown();
        // Uses the same printer, name "panelData" and listener as addObserver in initialize, so it
        // targets the registration made there.
        _conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
    }
}
