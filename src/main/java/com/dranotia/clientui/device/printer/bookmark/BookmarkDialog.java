/*
 * Implements a modal Swing dialog for editing a printer bookmark: a URL split into a protocol
 * prefix and the rest, the name and PIN fields from the base class, and print options spread over
 * four tabs. Each options group is a quadrant panel implementing BookmarkSettingsPanel that turns
 * its controls into a map of parameter keys to Integer values and back. It also has a
 * use-printer-settings check box that disables its controls and writes USE_PRINTER_SETTING.
 * getBookmarkItemFromComponents, setComponentsFromBookmarkItem and ResetAllAction all walk each
 * tab's direct children to find these panels. Check boxes are toggled with doClick so that their
 * actions keep enablement and defaults in step, and a shared document listener keeps OK enabled
 * only while the name, URL and PIN lengths are acceptable.
 */
package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.markvision.widget.MVPAction;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelValueBean;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BookmarkDialog extends AbstractBookmarkItemDialog
{

    /**
     * Class-wide logger; every nested panel and action below declares its own LOG field, which
     * hides this one inside that nested class.
     */
    private final static Log LOG = LogFactory.getLog(BookmarkDialog.class);

    /**
     * Prefixes shown in the protocol combo, in the same order as the combo's items, so the combo's
     * selected index can index straight into this array when the URL is rebuilt. Index 0 is the
     * fallback when a stored URL contains none of them, and the value Reset All restores.
     */
    private static final String[] PROTOCOLS = { "http://" , "https://" , "ftp://"};



	//////////////////
	// COMBO BOXES ///
	//////////////////	
	
	private static final String USE_PRINTER_SETTING_STRING = LABELS.getString("UsePrinterSettings");
    
    /**
     * Paper source choices for the PaperSource key. Each bean pairs a localized label with the
     * value string that SimpleComboBoxSettingsQuadrant parses into an Integer. The first entry,
     * with value "-1", carries the printer-setting label and is the item shown whenever the
     * quadrant is put into printer mode, because that resets the combo to index 0.
     */
    private static final LabelValueBean[] SOURCE_OPTIONS = { 
        new LabelValueBean(USE_PRINTER_SETTING_STRING , "-1") ,
        new LabelValueBean(LABELS.getString("Tray 1") , "1") ,
        new LabelValueBean(LABELS.getString("Tray 2") , "2") ,
        new LabelValueBean(LABELS.getString("Tray 3") , "3") ,
        new LabelValueBean(LABELS.getString("Tray 4") , "4") ,
        new LabelValueBean(LABELS.getString("Tray 5") , "5") ,
        new LabelValueBean(LABELS.getString("Manual Feed") , "128") ,
        new LabelValueBean(LABELS.getString("Manual Envelope Feed") , "129") ,
        new LabelValueBean(LABELS.getString("Envelope Feed") , "130") ,
        new LabelValueBean(LABELS.getString("Multipurpose Feed") , "131")                                
    };


    /**
     * Output bin choices for the OutputBin key. The value strings run one ahead of the bin numbers
     * in the labels (the Bin 1 entry carries "2"), so lookups must compare against the value
     * string, never the label text or the array index.
     */
    private static final LabelValueBean[] OUTPUT_OPTIONS = { 
        new LabelValueBean(USE_PRINTER_SETTING_STRING , "-1") ,
        new LabelValueBean(LABELS.getString("Standard Bin") , "1") ,
        new LabelValueBean(LABELS.getString("Bin 1") , "2") ,
        new LabelValueBean(LABELS.getString("Bin 2") , "3") ,
        new LabelValueBean(LABELS.getString("Bin 3") , "4") ,
        new LabelValueBean(LABELS.getString("Bin 4") , "5") ,
        new LabelValueBean(LABELS.getString("Bin 5") , "6") ,
        new LabelValueBean(LABELS.getString("Bin 6") , "7") ,
        new LabelValueBean(LABELS.getString("Bin 7") , "8") ,
        new LabelValueBean(LABELS.getString("Bin 8") , "9") ,
        new LabelValueBean(LABELS.getString("Bin 9") , "10") ,
        new LabelValueBean(LABELS.getString("Bin 10") , "11") ,
        new LabelValueBean(LABELS.getString("Bin 11") , "12")                                
    };  
    
    /**
     * Hole punch choices. They are used by the combo quadrant on the Paper tab and by
     * HolePunchSettingsQuadrant, whose setParamsMap scans this array to turn a stored mode back
     * into a combo index.
     */
    private static final LabelValueBean[] HOLE_PUNCH_OPTIONS = { 
        new LabelValueBean(USE_PRINTER_SETTING_STRING , "-1") ,
        new LabelValueBean(LABELS.getString("2Hole") , "2") ,
        new LabelValueBean(LABELS.getString("3Hole") , "3") , 
        new LabelValueBean(LABELS.getString("4Hole") , "4")        
    };       
    
    /**
     * HTML font choices numbered 0 to 39 after the printer-setting entry. HTMLSettingsQuadrant
     * sends the selected value as HtmlFont and, when loading, selects the entry whose value string
     * equals the stored number. A font's array position is therefore one more than its value:
     * value 13 sits at index 14.
     */
    private static final LabelValueBean[] FONT_STYLE_OPTIONS = { 
        new LabelValueBean(USE_PRINTER_SETTING_STRING , "-1") ,
        new LabelValueBean(LABELS.getString("AlbertusMT") , "0") ,
        new LabelValueBean(LABELS.getString("AntiqueOlive") , "1") ,
        new LabelValueBean(LABELS.getString("AppleChancery") , "2") ,
        new LabelValueBean(LABELS.getString("ArialMT") , "3") ,
        new LabelValueBean(LABELS.getString("AvantGarde") , "4") ,
        new LabelValueBean(LABELS.getString("Bodoni") , "5") ,
        new LabelValueBean(LABELS.getString("Bookman") , "6") ,
        new LabelValueBean(LABELS.getString("Chicago") , "7") ,
        new LabelValueBean(LABELS.getString("Copperplate") , "8") ,
        new LabelValueBean(LABELS.getString("Clarendon") , "9") ,
        new LabelValueBean(LABELS.getString("CooperBlack") , "10") ,
        new LabelValueBean(LABELS.getString("Eurostile") , "11") ,
        new LabelValueBean(LABELS.getString("Coronet") , "12") ,
        new LabelValueBean(LABELS.getString("Courier") , "13") ,
        new LabelValueBean(LABELS.getString("GillSans") , "14") ,
        new LabelValueBean(LABELS.getString("Garamond") , "15") ,
        new LabelValueBean(LABELS.getString("Geneva") , "16") ,
        new LabelValueBean(LABELS.getString("HoeflerText") , "17") ,
        new LabelValueBean(LABELS.getString("Goudy") , "18") ,
        new LabelValueBean(LABELS.getString("Helvetica") , "19") ,
        new LabelValueBean(LABELS.getString("IntlUinvers") , "20") ,
        new LabelValueBean(LABELS.getString("IntlCGTimes") , "21") ,
        new LabelValueBean(LABELS.getString("IntlCourier") , "22") ,
        new LabelValueBean(LABELS.getString("LubalinGraph") , "23") ,
        new LabelValueBean(LABELS.getString("JoannaMT") , "24") ,
        new LabelValueBean(LABELS.getString("LetterGothic") , "25") ,
        new LabelValueBean(LABELS.getString("Monaco") , "26") ,
        new LabelValueBean(LABELS.getString("Marigold") , "27") ,
        new LabelValueBean(LABELS.getString("MonaLisaRecut") , "28") ,
        new LabelValueBean(LABELS.getString("Optima") , "29") ,
        new LabelValueBean(LABELS.getString("NewCenturySbk") , "30") ,
        new LabelValueBean(LABELS.getString("NewYork") , "31") ,
        new LabelValueBean(LABELS.getString("StempelGaramond") , "32") ,
        new LabelValueBean(LABELS.getString("Oxford") , "33") ,
        new LabelValueBean(LABELS.getString("Palatino") , "34") ,
        new LabelValueBean(LABELS.getString("TimesNewRoman") , "35") ,
        new LabelValueBean(LABELS.getString("Taffy") , "36") ,
        new LabelValueBean(LABELS.getString("Times") , "37") ,
        new LabelValueBean(LABELS.getString("Univers") , "38") ,
        new LabelValueBean(LABELS.getString("ZapfChancery") , "39")        
    };      
    
   /**
    * Off and On choices for HtmlBackgroundImages, values "0" and "1", after the printer-setting
    * entry at index 0.
    */
   private static final LabelValueBean[] PRINT_BACKGROUND_IMAGES_OPTIONS = { 
        new LabelValueBean(USE_PRINTER_SETTING_STRING , "-1") ,
        new LabelValueBean(LABELS.getString("Off") , "0") ,
        new LabelValueBean(LABELS.getString("On") , "1")           
    };        
	
	
    /**
     * Starting value of the copies spinner, and the value it is reset to when the copies quadrant
     * enters printer mode. A count of 1 also keeps collation disabled.
     */
    private static final Integer COPIES_DEFAULT = new Integer(1);
    
    /**
     * Fixed step of the copies spinner. Unlike the pages-per-sheet spinner, copies count up and
     * down by one.
     */
    private static final Integer COPIES_SPINNER_STEP_SIZE = new Integer(1);
    
    /**
     * Icon file names are resolved under /graphics/bookmark/ by the static initializer below.
     */
    private static final String BOOK_ICON_FILE = "book.gif";

	/**
	 * Copies preview images: one copy, then several copies with collation off or on;
	 * CopiesSettingsQuadrant swaps between them.
	 */
	private static final String ONE_COPY_ICON_FILE = "copies1.gif";
	private static final String COLLATE_OFF_ICON_FILE = "collate2.gif";
	private static final String COLLATE_ON_ICON_FILE = "collate1.gif";
	
	/**
	 * Orientation images drawn beside the portrait and landscape radio buttons.
	 */
	private static final String PORTRAIT_ICON_FILE = "portrait.gif";
	private static final String LANDSCAPE_ICON_FILE = "landscape.gif";	
	
	/**
	 * Duplex binding images drawn beside the long-edge and short-edge radio buttons.
	 */
	private static final String LONG_EDGE_ICON_FILE = "long_edge.gif";
	private static final String SHORT_EDGE_ICON_FILE = "short_edge.gif";	
	
  	/**
  	 * Pages-per-sheet previews for the eight counts the multi-page spinner can reach: 1, 2, 3, 4,
  	 * 6, 9, 12 and 16.
  	 */
  	private static final String N_UP_1_ICON_FILE = "1UP.gif";	
  	private static final String N_UP_2_ICON_FILE = "2UP.gif";	
  	private static final String N_UP_3_ICON_FILE = "3UP.gif";	
  	private static final String N_UP_4_ICON_FILE = "4UP.gif";
  	private static final String N_UP_6_ICON_FILE = "6UP.gif";
  	private static final String N_UP_9_ICON_FILE = "9UP.gif";  	  	  
  	private static final String N_UP_12_ICON_FILE = "12UP.gif";
  	private static final String N_UP_16_ICON_FILE = "16UP.gif";      	
	
    /**
     * Icons are loaded once per class load and shared by every dialog instance; see the static
     * block for what happens when a load fails.
     */
    private static Icon BOOK_ICON;
	
	private static Icon ONE_COPY_ICON;
	private static Icon COLLATE_OFF_ICON;
	private static Icon COLLATE_ON_ICON;

	private static Icon PORTRAIT_ICON;
	private static Icon LANDSCAPE_ICON;

	private static Icon LONG_EDGE_ICON;
	private static Icon SHORT_EDGE_ICON;	
	
	private static Icon N_UP_1_ICON;	
	private static Icon N_UP_2_ICON;
	private static Icon N_UP_3_ICON;	
	private static Icon N_UP_4_ICON;	
	private static Icon N_UP_6_ICON;
	private static Icon N_UP_9_ICON;
	private static Icon N_UP_12_ICON;
	private static Icon N_UP_16_ICON;                		


	/**
	 * Loads all icons inside one try block, so the first IOException ends the sequence. The
	 * failing icon and every icon after it stay null, the earlier ones are set, and the error is
	 * only logged, so class loading still completes.
	 */
	static
	{
		try
		{
			BOOK_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + BOOK_ICON_FILE));
			
			ONE_COPY_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + ONE_COPY_ICON_FILE));
			COLLATE_OFF_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + COLLATE_OFF_ICON_FILE));
			COLLATE_ON_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + COLLATE_ON_ICON_FILE));
			
			PORTRAIT_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + PORTRAIT_ICON_FILE));
			LANDSCAPE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + LANDSCAPE_ICON_FILE));	
			
			LONG_EDGE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + LONG_EDGE_ICON_FILE));
			SHORT_EDGE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + SHORT_EDGE_ICON_FILE));	
			
			N_UP_1_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + N_UP_1_ICON_FILE));
			N_UP_2_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + N_UP_2_ICON_FILE));
			N_UP_3_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + N_UP_3_ICON_FILE));														
			N_UP_4_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + N_UP_4_ICON_FILE));
			N_UP_6_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + N_UP_6_ICON_FILE));
			N_UP_9_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + N_UP_9_ICON_FILE));			
			N_UP_12_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + N_UP_12_ICON_FILE));
			N_UP_16_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + N_UP_16_ICON_FILE));											
		}
		catch (IOException ioe)
		{
			if(LOG.isErrorEnabled())
            {
                LOG.error("Could not load icon!", ioe);
            }
		}
	}
	
	
    /**
     * Holds the four tabs. The constructor relies on the order they are added to set mnemonics at
     * indices 0 to 3. The get, set and reset walks look only at each tab's direct children for
     * BookmarkSettingsPanel instances.
     */
    private JTabbedPane _tabbedPane = new JTabbedPane();
    
	/**
	 * Created in createBookmarkTab together with the name field. The URL text field holds the
	 * address without its protocol prefix; the prefix lives in this combo.
	 */
	private MVPComboBox _protocolCombo;
	private JTextField _url;
	

	   /**
	    * Calls the base implementation, then selects the first tab and asks for focus on the name
	    * field. Each call to this method therefore leaves the Bookmarks tab selected, whichever
	    * tab was last in use.
	    */
	   public void setVisible(boolean b)
	    {
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("show() - start");
	        }
	    	
	    	super.setVisible(b);
	    	_tabbedPane.setSelectedIndex(0);
	    	_name.requestFocusInWindow();
	    	
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("show() - end");
	        } 
	   }	
	
   public BookmarkItem getBookmarkItemFromComponents()
   {
       if (LOG.isTraceEnabled())
       {
            LOG.trace("getBookmarkItem() - start");
       }

       // Get common settings and set
       BookmarkItem genericItem = super.getBookmarkItemFromComponents();
       Bookmark item = (Bookmark)genericItem;

       // Get the URL and set
       String protocol = PROTOCOLS[_protocolCombo.getSelectedIndex()];
       // The field text is used as typed, without trimming, so leading spaces end up right after
       // the prefix.
       String url = protocol + _url.getText();
       
       if(LOG.isDebugEnabled())
       {
           LOG.debug("Setting URL: " + url);
       }       
       
       item.setUrl(url);

       // Get bookmark item settings and set 
       int count = _tabbedPane.getTabCount();
       for (int i = 0; i < count; i++)
       {
           // Each tab component must be a JPanel or this cast throws ClassCastException. Panels
           // nested deeper than a tab's direct children are not visited, which is why every
           // quadrant is added straight onto its tab panel.
           JPanel panel = (JPanel) _tabbedPane.getComponentAt(i);
           Component[] components = panel.getComponents();
           for (int c = 0; c < components.length; c++)
           {
               final Component comp = components[c];
               // Get all the Bookmark components
               if (comp instanceof BookmarkSettingsPanel)
               {
                   BookmarkSettingsPanel bsp = (BookmarkSettingsPanel) comp;
                   Map params = bsp.getParamsMap();
                   // Each call carries only the keys that one panel writes, for example Copies and
                   // Collate from the copies quadrant.
                   item.setParamsMap(params);
               }
           }
       }

       if (LOG.isTraceEnabled())
       {
           LOG.trace("getBookmarkItem() - end - return value = " + item);
       }
       return item;
   }

   /**
    * Inverse of getBookmarkItemFromComponents. It fills the base fields, splits the stored URL
    * into prefix and remainder for the combo and text field, then gives the whole parameter map to
    * every settings panel; each panel reads only its own keys. The stored URL must not be null,
    * since indexOf is called on it.
    */
   public void setComponentsFromBookmarkItem(BookmarkItem genericItem)
   {
       if (LOG.isTraceEnabled())
       {
           LOG.trace("setBookmarkItem(item = " + genericItem + ") - start");
       }

       // Set common settings 
       super.setComponentsFromBookmarkItem(genericItem);

       Bookmark item = (Bookmark)genericItem;

       String url = item.getUrl();
       
       // Try to get the protocol from the url; if we can't, default the protocol
       String protocol = null;
       String nonProtocolUrl = null;
       for (int i = 0; i < PROTOCOLS.length; i++)
       {
       		final String p = PROTOCOLS[i];
       		if (url.indexOf( p ) != -1)
       		{
       		 	protocol = p;
       		 	nonProtocolUrl = url.substring(protocol.length());
       		}       		 	
       }

       // No prefix matched: the combo falls back to index 0, and the whole stored URL goes into
       // the text field unchanged.
       if (protocol == null)
       {
       		protocol = PROTOCOLS[0];
       }
       
       if (nonProtocolUrl == null)
       {
       		nonProtocolUrl = url;
       }
       
       if(LOG.isDebugEnabled())
       {
           LOG.debug("Getting URL: " + item.getUrl());
           LOG.debug("Setting protocol: " + protocol);              
           LOG.debug("Setting URL: " + nonProtocolUrl);
       }             
       
       // The string selected here is one of the PROTOCOLS entries the combo was built from, so the
       // item is found by equality.
       _protocolCombo.setSelectedItem(protocol);
       _url.setText(nonProtocolUrl);

       // Set bookmark item settings 
       int count = _tabbedPane.getTabCount();
       for (int i = 0; i < count; i++)
       {
           JPanel panel = (JPanel) _tabbedPane.getComponentAt(i);
           Component[] components = panel.getComponents();
           for (int c = 0; c < components.length; c++)
           {
               final Component comp = components[c];
               if (comp instanceof BookmarkSettingsPanel)
               {
                   BookmarkSettingsPanel bsp = (BookmarkSettingsPanel) comp;
                   // The same full map goes to every panel. Each panel casts the values of its own
                   // keys to Integer, so every key a panel reads must be present with an Integer
                   // value, or that panel's setParamsMap throws.
                   bsp.setParamsMap(item.getParamsMap());
               }
           }
       }

       if (LOG.isTraceEnabled())
       {
           LOG.trace("setBookmarkItem() - end");
       }
   }	
	
	
	/**
	 * Set in the constructor when the default locale's language is Chinese, Japanese or Korean.
	 * Three tab titles then get a parenthesized Latin letter, such as "(B)", appended to the
	 * translated title.
	 */
	boolean isDBCS = false;
	
	/**
	 * Builds the four tabs in a fixed order, then the button row, and packs once at the end so the
	 * dialog is sized for its largest tab before it is centered on the owner. createBookmarkTab
	 * runs first because it creates the URL and protocol fields that the walks and the Reset All
	 * action read.
	 */
	BookmarkDialog(Frame owner, String title)
	{
		super(owner, title, true); // true means modal
		
		if (LOG.isTraceEnabled())
        {
            LOG.trace("BookmarkDialog(owner = " + owner + ", title = " + title + ") - start");
        }
		
		// Locale.toString gives forms such as "ja_JP" or "zh_TW", so the language code is at the
		// start of the string.
		String language = Locale.getDefault().toString().trim();
		if(language.startsWith("zh") || language.startsWith("ja") || language.startsWith("ko"))
		{
			isDBCS = true;
		}		
				
		if(isDBCS)
		{
			_tabbedPane.addTab(LABELS.getString("Bookmarks") + "(B)", createBookmarkTab());
		}
		else
		{
			_tabbedPane.addTab(LABELS.getString("Bookmarks"), createBookmarkTab());
		}
		// Index 0 is the Bookmarks tab just added. The mnemonic is the first character of the
		// localized mnemonic string, in upper case: "b" becomes 'B'. An empty mnemonic string
		// would throw StringIndexOutOfBoundsException here.
		_tabbedPane.setMnemonicAt(0, LABELS.getString("BookmarksMnemonic").toUpperCase().charAt(0));

		
		if(isDBCS)
		{
			_tabbedPane.addTab(LABELS.getString("PageLayout") + "(L)", createPageLayoutTab());
		}
		else
		{
			_tabbedPane.addTab(LABELS.getString("PageLayout"), createPageLayoutTab());
		}
		// Index 1 must stay the Page Layout tab, since mnemonics are set by position rather than
		// by title.
		_tabbedPane.setMnemonicAt(1, LABELS.getString("PageLayoutMnemonic").toUpperCase().charAt(0));
		
			
		if(isDBCS)
		{
			_tabbedPane.addTab(LABELS.getString("Paper") + "(A)", createPaperTab());
		}
		else
		{
			_tabbedPane.addTab(LABELS.getString("Paper"), createPaperTab());
		}
		// Index 2 is the Paper tab, added in the same locale-dependent way as the two tabs before
		// it.
		_tabbedPane.setMnemonicAt(2, LABELS.getString("PaperMnemonic").toUpperCase().charAt(0));
		
		// The HTML/PDF tab gets no parenthesized suffix in any locale, unlike the three tabs
		// before it.
		_tabbedPane.addTab(LABELS.getString("HTML/PDF"), createHtmlPdfTab());
		_tabbedPane.setMnemonicAt(3, LABELS.getString("HTML/PDFMnemonic").toUpperCase().charAt(0));
		
		// The tabs fill the centre, and the combined button row with Reset All sits along the
		// bottom.
		getContentPane().add(_tabbedPane, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		
		// Packing after all tabs exist sizes the dialog to the largest tab content, so switching
		// tabs does not resize it.
		pack();
		
		setLocationRelativeTo(owner);
		
		if (LOG.isTraceEnabled())
        {
            LOG.trace("BookmarkDialog() - end");
        }
	}   
    

    /**
     * Lays out the name and URL area: a wrapped description across the top, the book icon on the
     * leading side, and a three-row grid holding the URL description, the name row and the URL
     * row. It reads _name, _protocolCombo and _url, so createBookmarkTab must have created them
     * before this runs.
     */
    JComponent createNamePanel() 
	{
		if (LOG.isTraceEnabled())
        {
            LOG.trace("createNamePanel() - start");
        }
        
        JPanel retVal;
        // The description uses a JTextArea so long localized text wraps by word. Disabling it and
        // making it non-editable keeps it out of focus and editing. The black disabled colour and
        // Label.font keep it from looking greyed out or different from a label, and making it
        // transparent lets the panel background show through.
        JTextArea nameDescLabel = new JTextArea(LABELS.getString("BookmarkNameDesc"));
        nameDescLabel.setFont(UIManager.getFont("Label.font"));
        nameDescLabel.setSelectedTextColor(nameDescLabel.getForeground());
        nameDescLabel.setOpaque(false);
        nameDescLabel.setLineWrap(true);
        nameDescLabel.setWrapStyleWord(true);
        nameDescLabel.setDisabledTextColor(Color.black);
        nameDescLabel.setEnabled(false);
        nameDescLabel.setEditable(false);
        
        JTextArea urlDescLabel = new JTextArea(LABELS.getString("BookmarkURLDesc"));
        urlDescLabel.setFont(UIManager.getFont("Label.font"));
        urlDescLabel.setSelectedTextColor(urlDescLabel.getForeground());
        urlDescLabel.setOpaque(false);
        urlDescLabel.setLineWrap(true);
        urlDescLabel.setWrapStyleWord(true);
        urlDescLabel.setDisabledTextColor(Color.black);
        urlDescLabel.setEnabled(false);
        urlDescLabel.setEditable(false);
        // The top inset separates the URL description from the text above it, and the right inset
        // keeps wrapped lines off the border.
        urlDescLabel.setMargin(new Insets(10, 0, 0, 20));

        // Construct the rest of the panel
        MVPLabel nameLabel = new MVPLabel("Name", _name);
        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        namePanel.add(nameLabel);
        namePanel.add(_name);        
        
         MVPLabel urlLabel = new MVPLabel("URL", _protocolCombo);
        JPanel urlPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        urlPanel.add(urlLabel);
        urlPanel.add(_protocolCombo);
        urlPanel.add(_url);

        // GridLayout gives all three rows the same height, so the description row is as tall as
        // the input rows.
        JPanel content = new JPanel(new GridLayout(3, 1));
        content.add(urlDescLabel);
        content.add(namePanel);   
        content.add(urlPanel);

        // Build the panel
        retVal = new JPanel(new BorderLayout());
        retVal.setBorder(BorderFactory.createTitledBorder(LABELS.getString("BookmarkName")));
        retVal.add(nameDescLabel, BorderLayout.NORTH);
        retVal.add(new JLabel(BOOK_ICON), BorderLayout.BEFORE_LINE_BEGINS);
        retVal.add(content, BorderLayout.CENTER);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("createNamePanel() - end - return value = " + retVal);
        }
        return retVal;
    }


	/**
	 * Same description-plus-input layout as the name panel, for the PIN field from the base class.
	 * PIN_ICON sits on the leading side, above a two-row grid.
	 */
	JComponent createPinPanel() 
	{
		if (LOG.isTraceEnabled())
        {
            LOG.trace("createPinPanel() - start");
        }
        
        JPanel retVal;
    
        JTextArea pinDescLabel = new JTextArea(LABELS.getString("BookmarkPINDesc"));
        pinDescLabel.setFont(UIManager.getFont("Label.font"));
        pinDescLabel.setSelectedTextColor(pinDescLabel.getForeground());
        pinDescLabel.setOpaque(false);
        pinDescLabel.setLineWrap(true);
        pinDescLabel.setWrapStyleWord(true);
        pinDescLabel.setDisabledTextColor(Color.black);
        pinDescLabel.setEnabled(false);
        pinDescLabel.setEditable(false);
        
    	// Build the panel
        MVPLabel pinLabel = new MVPLabel("PIN", _pin);
        // A JPanel created with no arguments uses FlowLayout, which is why the layout cast on the
        // next line is valid; leading alignment keeps the label and field at the start of the row.
        JPanel pinPanel = new JPanel();
        ((FlowLayout)pinPanel.getLayout()).setAlignment(FlowLayout.LEADING);
        pinPanel.add(pinLabel);
        pinPanel.add(_pin);
        
        // Construct the panel
        JPanel content = new JPanel(new GridLayout(2, 1));
        content.add(pinDescLabel);
        content.add(pinPanel);
        
        retVal = new JPanel(new BorderLayout());
        retVal.setBorder(BorderFactory.createTitledBorder(LABELS.getString("BookmarkPIN")));
        retVal.add(new JLabel(PIN_ICON), BorderLayout.BEFORE_LINE_BEGINS);
        retVal.add(content, BorderLayout.CENTER);
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createPinPanel() - end - return value = " + retVal);
        }
        return retVal;
    }
	

	/**
	 * Wraps the base class button panel, which must be a JPanel for the cast, and adds a Reset All
	 * button on the leading side. The base buttons fill the centre of the BorderLayout.
	 */
	JComponent createButtonPanel()
	{
		if (LOG.isTraceEnabled())
        {
            LOG.trace("createButtonPanel() - start");
        }
		
        JPanel result;
        
        JPanel buttonPanel = (JPanel) super.createButtonPanel();
        
        JPanel resetAllPanel = new JPanel(new FlowLayout());
        ((FlowLayout)resetAllPanel.getLayout()).setAlignment(FlowLayout.LEADING);
        MVPButton resetAllButton = new MVPButton(new ResetAllAction());
        // Fixed mnemonic, not read from the localized labels like the tab and check-box mnemonics.
        resetAllButton.setMnemonic('R');
        resetAllPanel.add(resetAllButton);
        
        result = new JPanel(new BorderLayout());
        result.add(resetAllPanel, BorderLayout.BEFORE_LINE_BEGINS);
        result.add(buttonPanel, BorderLayout.CENTER);
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createButtonPanel() - end - return value = " + result);
        }

        return result;
        
    }

	
    /**
     * Creates the text fields and the protocol combo before createMainPanel builds the tab
     * content. One listener is shared by the name, URL and PIN documents, so an edit in any of
     * them re-checks the OK action. _pin must already exist, since only its document listener is
     * added here.
     */
    private JComponent createBookmarkTab()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createBookmarkTab() - start");
        }

        // The name field uses BookmarkNameDocument, which refuses forbidden characters and passes
        // 25 to its base class. The 26 is only the visible column count.
        _name = new JTextField(new BookmarkNameDocument(), null, 26);
        _url = new JTextField(20);
        BookmarkDialogDocumentsListener bookmarkDialogDocumentsListener = new BookmarkDialogDocumentsListener();
        _name.getDocument().addDocumentListener(bookmarkDialogDocumentsListener);
        _url.getDocument().addDocumentListener(bookmarkDialogDocumentsListener);
        _pin.getDocument().addDocumentListener(bookmarkDialogDocumentsListener);

        // Built from PROTOCOLS, so combo indices and array indices agree.
        _protocolCombo = new MVPComboBox(PROTOCOLS);

        JComponent result = createMainPanel();
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createBookmarkTab() - end - return value = " + result);
        }
        
        return result;
    }
    
    /**
     * A two-by-two grid filled row by row: copies and orientation on top, duplex and multi-page
     * below. Each quadrant is a direct child of the returned panel, which is what the dialog's
     * walks over the tabs require.
     */
    private JComponent createPageLayoutTab()
    {

        if (LOG.isTraceEnabled())
        {
            LOG.trace("createPageLayoutPanel() - start");
        }

        JPanel pageLayoutPanel = new JPanel(new GridLayout(2, 2));
        pageLayoutPanel.add(new CopiesSettingsQuadrant());
        pageLayoutPanel.add(new OrientationSettingsQuadrant());        
		pageLayoutPanel.add(new DuplexSettingsQuadrant());               
        pageLayoutPanel.add(new MultiPageSettingsQuadrant()); 

        if (LOG.isTraceEnabled())
        {
            LOG.trace("createPageLayoutPanel() - end - return value = " + pageLayoutPanel);
        }

        return pageLayoutPanel;
    }
    
    /**
     * A three-by-two grid holding five quadrants, so the last cell stays empty. The last
     * constructor argument of each quadrant is the parameter key it reads and writes, for example
     * PaperSource or Staple. The hole punch combo gets an empty string as its label key, not null.
     */
    private JComponent createPaperTab()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createPaperPanel() - start");
        }

        JPanel paperPanel = new JPanel(new GridLayout(3, 2));
        paperPanel.add(new SimpleComboBoxSettingsQuadrant("Paper", "UsePrinterSourceSettings", "BookmarkPaperSource", SOURCE_OPTIONS, "PaperSource"));        
        paperPanel.add(new SimpleComboBoxSettingsQuadrant("OutputOptions", "UsePrinterOutputSettings", "PaperDestination", OUTPUT_OPTIONS, "OutputBin"));       
        paperPanel.add(new SimpleComboBoxSettingsQuadrant("HolePunch", "UsePrinterHolePunchSettings", "", HOLE_PUNCH_OPTIONS, "HolePunch"));        
        paperPanel.add(new SimpleRadioButtonSettingsQuadrant("OffsetPrinting", "UsePrinterOffsetSettings", "Offset"));        
        paperPanel.add(new SimpleRadioButtonSettingsQuadrant("Staple", "UsePrinterStapleSettings", "Staple"));

        if (LOG.isTraceEnabled())
        {
            LOG.trace("createPaperPanel() - end - return value = " + paperPanel);
        }

        return paperPanel;
    }

    /**
     * The HTML quadrant goes above the PDF quadrant, each in one equal-height row.
     */
    private JComponent createHtmlPdfTab()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createHtmlPdfPanel() - start");
        }

        JPanel htmlPdfPanel = new JPanel(new GridLayout(2, 1));
        htmlPdfPanel.add(new HTMLSettingsQuadrant());
        htmlPdfPanel.add(new PDFSettingsQuadrant());

        if (LOG.isTraceEnabled())
        {
            LOG.trace("createHtmlPdfPanel() - end - return value = " + htmlPdfPanel);
        }

        return htmlPdfPanel;
    }
	
	/**
	 * Listens to changes in the documents and causes the accept button to be enabled
	 * only when the name (up to 25 characters) and the URL (up to 1024 characters)
	 * are non-blank and the PIN is either empty or 4 characters long.
	 */
	private class BookmarkDialogDocumentsListener implements DocumentListener
	{
	    private final Log LOG = LogFactory.getLog(BookmarkDialogDocumentsListener.class);
	    
		/**
		 * Recomputes OK enablement from the current text of all three fields, whichever document
		 * changed. Name and URL are measured after trimming, so "   " counts as empty; the PIN is
		 * measured as stored. For example, name "Lab", URL "x" and PIN "123" give a PIN length of
		 * 3, so OK stays disabled until a fourth digit is typed or the PIN is emptied.
		 */
		public void changedUpdate(DocumentEvent de)
		{
		    if (LOG.isTraceEnabled())
            {
                LOG.trace("changedUpdate(de = " + de + ") - start");
            }
		    
			if (_name.getText().trim().length() > 0 && _name.getText().trim().length() <= 25 && 
			_url.getText().trim().length() > 0 && _url.getText().trim().length() <= 1024 && 
			(_pin.getDocument().getLength() == 0 || _pin.getDocument().getLength() == 4))
			{
				_okAction.setEnabled(true);
			}
			else
			{
				_okAction.setEnabled(false);
			}
				                        
            if (LOG.isTraceEnabled())
            {
                LOG.trace("changedUpdate() - end");
            }			
		}

		/**
		 * Insertions and removals both go to changedUpdate, so every edit runs the same check.
		 */
		public void insertUpdate(DocumentEvent de)
        {
		    if (LOG.isTraceEnabled())
            {
                LOG.trace("insertUpdate(de = " + de + ") - start");
            }
			
			changedUpdate(de);			
		
            if (LOG.isTraceEnabled())
            {
                LOG.trace("insertUpdate() - end");
            }
		}

		public void removeUpdate(DocumentEvent de)
        {
		    if (LOG.isTraceEnabled())
            {
                LOG.trace("removeUpdate(de = " + de + ") - start");
            }
		    
			changedUpdate(de);			
		
            if (LOG.isTraceEnabled())
            {
                LOG.trace("removeUpdate() - end");
            }		
		}
	}

	/**
	 * Document for the name field. It passes 25 to LimitInputCharactersDocument and refuses any
	 * insert that contains a forbidden character.
	 */
	protected class BookmarkNameDocument extends LimitInputCharactersDocument
	{
		private final Log LOG = LogFactory.getLog(BookmarkNameDocument.class);
		
		/**
		 * Characters refused in names: backslash, slash, colon, asterisk, question mark, double
		 * quote, less-than, greater-than and vertical bar. contains compares boxed Characters with
		 * equals, so new boxes match.
		 */
		private final List BAD_CHARS =  Arrays.asList(new Character[] {new Character('\\'), new Character('/'), new Character(':'), new Character('*'), new Character('?'), new Character('"'), new Character('<'), new Character('>'), new Character('|')});

		BookmarkNameDocument()
        {
		    super(25);
		    
            if (LOG.isTraceEnabled())
            {
                LOG.trace("BookmarkNameDocument() - start/end");
            }
		}
		
        /**
         * Scans the whole inserted string before anything is inserted, so one bad character
         * refuses the entire insert. Inserting or pasting "a/b" throws BadLocationException with
         * the insert offset and leaves the document unchanged. Null text skips the scan and goes
         * straight to the base class.
         */
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
		{
		  
		    if (LOG.isTraceEnabled())
            {
                LOG.trace("insertString(offs = " + offs + ", str = " + str + ", a = " + a + ") - start");
            }
		    
		    // Verify no bad characters
			if(str != null)
			{
				for(int i = 0 ; i < str.length() ; i++)			
				{
				   if(BAD_CHARS.contains(new Character(str.charAt(i))))
				   {
				   	throw new BadLocationException("Invalid character!", offs);
				   }
				}
			}

			super.insertString(offs, str, a);
			
            if (LOG.isTraceEnabled())
            {
                LOG.trace("insertString() - end");
            }
		}
		
	}
	
	/**
	 * Reset All button. It empties the name, URL and PIN, returns the protocol combo to its first
	 * prefix, and puts every settings panel on every tab into printer mode. Each panel's own
	 * check-box action then restores that panel's control defaults.
	 */
	private class ResetAllAction extends MVPAction
	{
		private final Log LOG = LogFactory.getLog(ResetAllAction.class);
		
		ResetAllAction()
		{
			super("ResetAll");
			
            if (LOG.isTraceEnabled())
            {
                LOG.trace("ResetAllAction() - start/end");
            }
		}
		
        public void actionPerformed(ActionEvent ae)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
            
            // Clearing a non-empty field fires the shared document listener. Since the name is
            // then empty, OK ends up disabled.
            _name.setText(null);
            _protocolCombo.setSelectedIndex(0);
            _url.setText(null);
            _pin.setText(null);

            int count = _tabbedPane.getTabCount();
            for (int i = 0; i < count; i++)
            {
                JPanel panel = (JPanel) _tabbedPane.getComponentAt(i);
                Component[] components = panel.getComponents();
                for (int c = 0; c < components.length; c++)
                {
                    final Component component = components[c];
                    if (component instanceof BookmarkSettingsPanel)
                    {
                        LOG.debug("Resetting panel defaults!");
                        BookmarkSettingsPanel bps = (BookmarkSettingsPanel) component;
                        // setUsePrinterSettings clicks the panel's check box only when it is not
                        // already checked, so panels already in printer mode are left as they are.
                        bps.setUsePrinterSettings(true);
                    }
                }
            }

            if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }
        }
	}	
	
	/**
	 * Copies and collation, written as Copies and Collate. The spinner's change listener and the
	 * collate action keep the preview icon and collate enablement in step. One copy shows the
	 * single-copy icon and disables collate; more copies show the collate-on or collate-off icon,
	 * depending on the check box.
	 */
	private class CopiesSettingsQuadrant extends JPanel implements ChangeListener, BookmarkSettingsPanel
	{
		private final Log LOG = LogFactory.getLog(CopiesSettingsQuadrant.class);

		
		private Action _usePrinterSettingsAction;

		private MVPCheckBox _usePrinterSettingsCheckBox;

		private MVPLabel _copyCollateIcon;
		private MVPLabel _copiesLabel;
		private final JSpinner _copiesSpinner;
		private Action _collateAction;		
		private MVPCheckBox _collateCheckBox;
		
		CopiesSettingsQuadrant()
		{
			if (LOG.isTraceEnabled())
		    {
		        LOG.trace("CopiesSettingsQuadrant() - start");
		    }		
			
			// Set titled border
			setBorder( BorderFactory.createTitledBorder(LABELS.getString("Copies")));
			
			// Create UsePrinterSettings action and components
			_usePrinterSettingsAction = new UsePrinterSettingsAction();
			_usePrinterSettingsCheckBox = new MVPCheckBox(_usePrinterSettingsAction);
            _usePrinterSettingsCheckBox.setMnemonic('C');
            
			// Set defaults for non-UsePrinterSettings mode				
			_copyCollateIcon = new MVPLabel(ONE_COPY_ICON);	
			// The range comes from Bookmark.COPIES_MIN and COPIES_MAX, starting at 1 with a step
			// of 1. The quadrant itself listens for value changes.
			_copiesSpinner = new JSpinner(new SpinnerNumberModel(COPIES_DEFAULT,
				Bookmark.COPIES_MIN, 
				Bookmark.COPIES_MAX,
				COPIES_SPINNER_STEP_SIZE));					    
			_copiesSpinner.addChangeListener(this);
			_copiesLabel = new MVPLabel("Copies", _copiesSpinner);										
			_collateAction = new CollateAction();			
			_collateCheckBox = new MVPCheckBox(_collateAction);							
			
			// Create the spinner
			JPanel spinnerPanel = new JPanel();
			spinnerPanel.add(_copiesLabel);
			spinnerPanel.add(_copiesSpinner);			
			
			// Construct the quadrant
			setLayout(new GridBagLayout());    		
			GridBagConstraints c = new GridBagConstraints();
			
			JPanel checkBoxPanel = new JPanel();
			checkBoxPanel.setLayout(new GridBagLayout());
			GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 0;
    		c2.gridy = 0;			
    		
    		checkBoxPanel.add(_usePrinterSettingsCheckBox, c2);
    		c.gridx = 0;
    		c.gridy = 0;
			add(checkBoxPanel, c);						
			
			JPanel copyCollatePanel = new JPanel();
			copyCollatePanel.setLayout(new GridBagLayout());
			GridBagConstraints c3 = new GridBagConstraints();
			c3.gridx = 0;
    		c3.gridy = 0;			
			copyCollatePanel.add(_copyCollateIcon, c3);
			c.gridx = 0;
    		c.gridy = 1;
    		// The top inset of 30 separates the preview icon from the check-box row above it.
    		c.insets = new Insets(30, 5, 5, 5);
			add(copyCollatePanel, c);	
			
			
			JPanel numberCollatePanel = new JPanel();
			numberCollatePanel.setLayout(new GridBagLayout());
			GridBagConstraints c4 = new GridBagConstraints();
			c4.gridx = 0;
    		c4.gridy = 0;										
			numberCollatePanel.add(spinnerPanel, c4);
			
			c4.gridx = 0;
    		c4.gridy = 1;												
			numberCollatePanel.add(_collateCheckBox, c4);			
			
			c.gridx = 0;
    		c.gridy = 2;
    		// The spinner and collate box sit in a third row, with even padding on all sides.
    		c.insets = new Insets(10, 10, 10, 10);
			add(numberCollatePanel, c);				
			
			if (LOG.isTraceEnabled())
			{
			    LOG.trace("CopiesSettingsQuadrant() - end");
			}						

		}		

        /**
         * Runs on each spinner value change. Collate is enabled only when the count is not 1. The
         * icon shows one copy at 1; otherwise it shows collate on or off from the check box. For
         * example, moving from 1 to 2 with collate unchecked enables collate and shows the
         * collate-off icon.
         */
        public void stateChanged(final ChangeEvent e)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("stateChanged(ce = " + e + ") - start");
            }
		
			final boolean oneCopiesSelected = ((Integer)_copiesSpinner.getValue()).intValue() == 1 ? true : false; 
			
			_collateAction.setEnabled(!oneCopiesSelected);		
			
			if(oneCopiesSelected)
			{
				_copyCollateIcon.setIcon(ONE_COPY_ICON);				
			}
			else if(_collateCheckBox.isSelected())
			{
				_copyCollateIcon.setIcon(COLLATE_ON_ICON);
			}
			else
			{
				_copyCollateIcon.setIcon(COLLATE_OFF_ICON);
			}
    		
            if (LOG.isTraceEnabled())
            {
                LOG.trace("stateChanged() - end");
            }            		
		}

        /**
         * Action of the copies check box. When checked, it disables the copy controls and collate,
         * resets the spinner to 1 and unchecks collate. When unchecked, it re-enables the
         * controls, and collate only if the spinner is not at 1.
         */
        private class UsePrinterSettingsAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(UsePrinterSettingsAction.class);
            
            UsePrinterSettingsAction()
            {
                super("UsePrinterCopiesSettings");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("UsePrinterSettingsAction() - start/end");
                }
            }

            public void actionPerformed(ActionEvent ae)
			{	
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed(ae = " + ae + ") - start");
                }
		    
				boolean usePrinterSettingsSelected = ((AbstractButton)ae.getSource()).isSelected();
	 					
 				_copyCollateIcon.setEnabled(!usePrinterSettingsSelected);
 				_copiesLabel.setEnabled(!usePrinterSettingsSelected);
 				_copiesSpinner.setEnabled(!usePrinterSettingsSelected);				
 				
 				// Computed from the spinner before the reset below. If the reset then moves the
 				// spinner to 1, stateChanged runs again and disables collate.
 				_collateAction.setEnabled(!usePrinterSettingsSelected && !(((Integer)_copiesSpinner.getValue()).intValue() == 1));
 				
 				if(usePrinterSettingsSelected)
 				{
 					// Set defaults 					
					_copiesSpinner.setValue(COPIES_DEFAULT);
					// setSelected does not fire CollateAction. The icon is still right, because
					// stateChanged switches to the one-copy icon whenever the count becomes 1.
					_collateCheckBox.setSelected(false);
 				}	
 				
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed() - end");
                }  				
			}        
        }
        
        /**
         * Swaps the preview icon when collate is toggled. It does not look at the copy count,
         * since the action is enabled only while the count is above 1.
         */
        private class CollateAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(CollateAction.class);
            
            CollateAction()
            {
                super("CollateCopies");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("CollateAction() - start/end");
                }                
            }

            public void actionPerformed(ActionEvent ae)
			{	
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed(ae = " + ae + ") - start");
                }
		    
				  if(_collateCheckBox.isSelected())
	 				{
	 					_copyCollateIcon.setIcon(COLLATE_ON_ICON);
	 				}
	 				else
	 				{
	 					_copyCollateIcon.setIcon(COLLATE_OFF_ICON);
	 				}
	 				
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed() - end");
                }	 							
			}  
        }
	
        /**
         * Get this panel's state and return a map of parameters.
         * 
         * @return Map A set of parameter name/value pairs.
         */
        public Map getParamsMap()
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("getParamsMap() - start");
            }

            Integer copies;
            Integer collate;

            // Printer mode writes USE_PRINTER_SETTING for both keys. Otherwise Copies is the
            // spinner value, and Collate is COLLATE_COPIES_ON or COLLATE_COPIES_OFF from the check
            // box.
            if (_usePrinterSettingsCheckBox.isSelected())
            {
                copies = Bookmark.USE_PRINTER_SETTING;
                collate = Bookmark.USE_PRINTER_SETTING;
            }
            else
            {
                copies = (Integer) _copiesSpinner.getValue();

                if (_collateCheckBox.isSelected())
                {
                    collate = Bookmark.COLLATE_COPIES_ON;
                }
                else
                {
                    collate = Bookmark.COLLATE_COPIES_OFF;
                }
            }

            Map retVal = new HashMap(2);
            retVal.put("Copies", copies);
            retVal.put("Collate", collate);

            if (LOG.isTraceEnabled())
            {
                LOG.trace("getParamsMap() - end - return value = " + retVal);
            }

            return retVal;
        }

        /**
         * Set this panel's state from the given map.
         * 
         * @param map
         *                   A map of parameter name/value pairs.
         */
        public void setParamsMap(Map map)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("setParamsMap(params = " + map + ") - start");
            }

            // Copies
            Integer copies = (Integer) map.get("Copies");
            Integer collate = (Integer) map.get("Collate");

            // Printer mode is chosen only when both keys carry USE_PRINTER_SETTING. A missing key
            // gives null, and the equals call throws NullPointerException. A mixed pair leaves
            // printer mode off, and only the key that has a real value is applied.
            setUsePrinterSettings(copies.equals(Bookmark.USE_PRINTER_SETTING) && 
            	collate.equals(Bookmark.USE_PRINTER_SETTING));

            // Copies
            if (!copies.equals(Bookmark.USE_PRINTER_SETTING))
            {
                // The spinner is set before the collate click below, so stateChanged has already
                // enabled the collate action for counts above 1 and chosen the matching icon.
                _copiesSpinner.setValue(copies);
            }

            // Collate
            if (!collate.equals(Bookmark.USE_PRINTER_SETTING))
            {
                if (!_collateCheckBox.isSelected() && collate.equals(Bookmark.COLLATE_COPIES_ON)
                        || _collateCheckBox.isSelected() && collate.equals(Bookmark.COLLATE_COPIES_OFF))
                {
                    // doClick is used instead of setSelected so that CollateAction runs and
                    // updates the icon. The box is clicked only when it disagrees with the stored
                    // value, so a matching value causes no toggle.
                    _collateCheckBox.doClick();
                }
            }

            if (LOG.isTraceEnabled())
            {
                LOG.trace("setParamsMap() - end");
            }
        }
        
	    /**
	     * Use printer defaults
	     */
	    public void setUsePrinterSettings(boolean b)
	    {
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("setUsePrinterSettings() - start");
	        }
	    	
	    	// The box is clicked only when its state differs, so repeated calls change nothing.
	    	// Clicking, rather than setSelected, makes UsePrinterSettingsAction apply the
	    	// enablement and defaults. The same pattern is used by every quadrant below.
	    	if(_usePrinterSettingsCheckBox.isSelected() != b)
	    	{
	    		_usePrinterSettingsCheckBox.doClick();
	    	}
	    	
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("setUsePrinterSettings() - end");
	        }	    	
	    }		
	}
		
/**
 * Orientation as the single key Orientation: printer setting, portrait or landscape. The portrait
 * and landscape radio buttons share one group; the check box disables both and resets the group to
 * portrait.
 */
private class OrientationSettingsQuadrant extends JPanel implements BookmarkSettingsPanel
	{
		private final Log LOG = LogFactory.getLog(OrientationSettingsQuadrant.class);						

			
		private MVPCheckBox _usePrinterSettingsCheckBox;
		
		private Action _portraitAction;					
		private Action _landscapeAction;		
		
		private MVPLabel _portraitOrientationIcon;
		private MVPLabel _landscapeOrientationIcon;			

		private MVPRadioButtonGroup _radioButtonGroup;		
		
		private MVPRadioButton _portraitRadioButton;		
		private MVPRadioButton _landscapeRadioButton;					
		
		OrientationSettingsQuadrant()
		{
			if (LOG.isTraceEnabled())
		    {
		        LOG.trace("OrientationSettingsQuadrant() - start");
		    }
                        
			setBorder( BorderFactory.createTitledBorder(LABELS.getString("Orientation")));

			// Create UsePrinterSettings action and components
            _usePrinterSettingsCheckBox = new MVPCheckBox(new UsePrinterSettingsAction());
            // The mnemonic is the first character of a localized string, in upper case, so it
            // follows the active language.
            _usePrinterSettingsCheckBox.setMnemonic(LABELS.getString("UsePrinterOrientationSettingsMnemonic").toUpperCase().charAt(0));
            
			// Set defaults for non-UsePrinterSettings mode
			_portraitOrientationIcon = new MVPLabel(PORTRAIT_ICON);
			_landscapeOrientationIcon = new MVPLabel(LANDSCAPE_ICON);					 					

			// Create the actions
			_portraitAction = new PortraitAction();					
			_portraitRadioButton = new MVPRadioButton(_portraitAction);		
			_landscapeAction = new LandscapeAction();
			_landscapeRadioButton = new MVPRadioButton(_landscapeAction);			

			// Associate buttons with the group		
			_radioButtonGroup = new MVPRadioButtonGroup();
			_radioButtonGroup.add(_portraitRadioButton);		
			_radioButtonGroup.add(_landscapeRadioButton);		

		
			// Construct the quadrant
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();			
						
			JPanel checkBoxPanel = new JPanel();
			checkBoxPanel.setLayout(new GridBagLayout());
			GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 0;
    		c2.gridy = 0;			
    		
    		checkBoxPanel.add(_usePrinterSettingsCheckBox, c2);
    		c.gridx = 0;
    		c.gridy = 0;
			add(checkBoxPanel, c);											
		
			
			JPanel portaitPanel = new JPanel();
			portaitPanel.setLayout(new GridBagLayout());
			GridBagConstraints p = new GridBagConstraints();
			p.gridx = 0;
    		p.gridy = 0;			
			portaitPanel.add(_portraitOrientationIcon, p);

			p.gridx = 1;
    		p.gridy = 0;						
    		portaitPanel.add(_portraitRadioButton, p);
    		
    		c.gridx = 0;
    		c.gridy = 1;
    		c.insets = new Insets(30, 5, 5, 5);
			add(portaitPanel, c);								
			
			JPanel landscapePanel = new JPanel();
			landscapePanel.setLayout(new GridBagLayout());
			GridBagConstraints l = new GridBagConstraints();
			l.gridx = 0;
    		l.gridy = 0;			
			landscapePanel.add(_landscapeOrientationIcon, l);
			
			l.gridx = 1;
    		l.gridy = 0;						
			landscapePanel.add(_landscapeRadioButton, l);			
			
			c.gridx = 0;
    		c.gridy = 2;
    		// The landscape row gets a larger leading inset than the portrait row above it (20
    		// instead of 5).
    		c.insets = new Insets(30, 20, 5, 5);				
			add(landscapePanel, c);
						
			if (LOG.isTraceEnabled())
			{
			    LOG.trace("OrientationSettingsQuadrant() - end");
			}						
		}
		
		private class UsePrinterSettingsAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(UsePrinterSettingsAction.class);
            
            UsePrinterSettingsAction()
            {
                super("UsePrinterOrientationSettings");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("UsePrinterSettings() - start/end");
                }
            }

            /**
             * Reads the check box state from the event source. When checked, it disables both
             * icons and both choices and selects portrait as the default. When unchecked, it
             * re-enables them and keeps the current choice.
             */
            public void actionPerformed(ActionEvent ae)
            {
            	if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed(ae = " + ae + ") - start");
                }
            	
            	final boolean usePrinterSettingsSelected = ((AbstractButton)ae.getSource()).isSelected();
    					 					
            	_portraitOrientationIcon.setEnabled(!usePrinterSettingsSelected);
    			_portraitAction.setEnabled(!usePrinterSettingsSelected);					
    			_landscapeOrientationIcon.setEnabled(!usePrinterSettingsSelected);   				
    			_landscapeAction.setEnabled(!usePrinterSettingsSelected);	  				
    								
    			if(usePrinterSettingsSelected)
    			{
    				 // Set Defaults   					
    				 _radioButtonGroup.setSelected(_portraitRadioButton.getModel(), true);				
    			}	
    			
    			if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed() - end");
                }            	
            }            
        }        
        
		private class PortraitAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(PortraitAction.class);
            
            PortraitAction()
            {
                super("Portrait");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("PortraitAction() - start/end");
                }
            }
        }		
		
        private class LandscapeAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(LandscapeAction.class);
            
            LandscapeAction()
            {
                super("Landscape");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("LandscapeAction() - start/end");
                }
            }
        }
        
        /**
         * Get this panel's state and return a map of parameters.
         * 
         * @return Map A set of parameter name/value pairs.
         */
        public Map getParamsMap()
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("getParamsMap() - start");
            }

            Integer orientation;

            if (_usePrinterSettingsCheckBox.isSelected())
            {
                orientation = Bookmark.USE_PRINTER_SETTING;
            }
            else
            {
                // Any state other than portrait selected, including no selection at all, is
                // reported as ORIENTATION_LANDSCAPE.
                orientation = _portraitRadioButton.isSelected() ? Bookmark.ORIENTATION_PORTRAIT : Bookmark.ORIENTATION_LANDSCAPE;
            }

            Map retVal = new HashMap(1);
            retVal.put("Orientation", orientation);

            if (LOG.isTraceEnabled())
            {
                LOG.trace("getParamsMap() - end - return value = " + retVal);
            }

            return retVal;
        }

        /**
         * Set this panel's state from the given map.
         * 
         * @param map
         *                   A map of parameter name/value pairs.
         */
        public void setParamsMap(Map map)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("setParamsMap(params = " + map + ") - start");
            }

            // Orientation
            Integer orientation = (Integer) map.get("Orientation");
            // A missing Orientation key throws NullPointerException at equals. Any value that is
            // neither USE_PRINTER_SETTING nor ORIENTATION_PORTRAIT selects landscape below.
            setUsePrinterSettings(orientation.equals(Bookmark.USE_PRINTER_SETTING));

            // Orientation
            if (!orientation.equals(Bookmark.USE_PRINTER_SETTING))
            {
                ButtonModel bm;

                if (orientation.equals(Bookmark.ORIENTATION_PORTRAIT))
                {
                    bm = _portraitRadioButton.getModel();
                }
                else
                {
                    bm = _landscapeRadioButton.getModel();
                }

                _radioButtonGroup.setSelected(bm, true);
            }

            if (LOG.isTraceEnabled())
            {
                LOG.trace("setParamsMap() - end");
            }
        }		
        
	    /**
	     * Use printer defaults
	     */
	    public void setUsePrinterSettings(boolean b)
	    {
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("setDefaults() - start");
	        }
	    	
	    	if(_usePrinterSettingsCheckBox.isSelected() != b)
	    	{
	    		_usePrinterSettingsCheckBox.doClick();
	    	}
	    	
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("setDefaults() - end");
	        }	    	
	    }				
	}

		
    /**
     * Two-sided printing as Duplex and DuplexBind. Off, long edge and short edge are three radio
     * buttons in one group, even though they sit in two sub-panels. The check box disables them
     * and selects Off.
     */
    private class DuplexSettingsQuadrant extends JPanel implements BookmarkSettingsPanel
	{

		private final Log LOG = LogFactory.getLog(DuplexSettingsQuadrant.class);

		private MVPCheckBox _usePrinterSettingsCheckBox;
		
		private Action _offAction;
		private MVPRadioButton _offRadioButton;
		
		private MVPLabel _longEdgeIcon;
		private Action _longEdgeAction;
		private MVPRadioButton _longEdgeRadioButton;
		
		private MVPLabel _shortEdgeIcon;
		private Action _shortEdgeAction;
		private MVPRadioButton _shortEdgeRadioButton;	
		
		private MVPRadioButtonGroup _radioButtonGroup;		
		
		DuplexSettingsQuadrant()
		{
			if (LOG.isTraceEnabled())
			{
			    LOG.trace("DuplexSettingsQuadrant() - start");
			}
			
			setLayout(new GridBagLayout());			
			setBorder( BorderFactory.createTitledBorder(LABELS.getString("Two-sidedPrinting")));
						
			// Create UsePrinterSettings action and components
            _usePrinterSettingsCheckBox = new MVPCheckBox(new UsePrinterSettingsAction());
            _usePrinterSettingsCheckBox.setMnemonic(LABELS.getString("UsePrinterDuplexSettingsMnemonic").toUpperCase().charAt(0));

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
    		c.gridy = 0;
			add(_usePrinterSettingsCheckBox, c);
			
			// DuplexSettings must be built before DuplexBindSettings. It creates
			// _radioButtonGroup, and DuplexBindSettings adds its two buttons to that same group.
			DuplexSettings duplexPanel = new DuplexSettings();		    						
    		c.gridx = 0;
    		c.gridy = 1;
    		c.insets = new Insets(10, 5, 5, 5);				    					    				
			add(duplexPanel, c);					
						
			DuplexBindSettings duplexBindPanel = new DuplexBindSettings();		    						
    		c.gridx = 0;
    		c.gridy = 2;
    		c.insets = new Insets(10, 5, 5, 5);			    				    					    				
			add(duplexBindPanel, c);			
						
			if (LOG.isTraceEnabled())
			{
			    LOG.trace("DuplexSettingsQuadrant() - end");
			}						
		}	
		
  		
		/**
		 * Holds the Off button and creates the group that the bind buttons join afterwards.
		 */
		private class DuplexSettings extends JPanel
		{
			DuplexSettings()
			{
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				_offAction = new OffAction();
				_offRadioButton = new MVPRadioButton(_offAction);
				add(_offRadioButton);								

				_radioButtonGroup = new MVPRadioButtonGroup();
				_radioButtonGroup.add(_offRadioButton);				
			}
		}			

		/**
		 * An icon and button grid, with long edge in row 0 and short edge in row 1. Its
		 * constructor assumes _radioButtonGroup already exists.
		 */
		private class DuplexBindSettings extends JPanel
		{			
			DuplexBindSettings()
			{
				setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();								
				_longEdgeAction = new LongEdgeAction();
				_longEdgeRadioButton = new MVPRadioButton(_longEdgeAction);
				_shortEdgeAction = new ShortEdgeAction();
				_shortEdgeRadioButton = new MVPRadioButton(_shortEdgeAction);	
				
				_longEdgeIcon = new MVPLabel(LONG_EDGE_ICON);
				_shortEdgeIcon = new MVPLabel(SHORT_EDGE_ICON);						
								
				_radioButtonGroup.add(_longEdgeRadioButton);
				_radioButtonGroup.add(_shortEdgeRadioButton);					

				c.gridx = 0;
	    		c.gridy = 0;
	    		c.insets = new Insets(0, 0, 10, 0);				    						
				add(_longEdgeIcon, c);				
								
				c.gridx = 1;
	    		c.gridy = 0;
	    		c.insets = new Insets(0, 0, 10, 0);				    						
				add(_longEdgeRadioButton, c);				
				
			    c.gridx = 0;
	    		c.gridy = 1;
	    		c.insets = new Insets(0, 0, 10, 0);				    					    				
				add(_shortEdgeIcon, c);
				
				c.gridx = 1;
	    		c.gridy = 1;				    					    				
				add(_shortEdgeRadioButton, c);									
			}
		}
				
        private class OffAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(OffAction.class);
            
            OffAction()
            {
                super("None");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("OffAction() - start/end");
                }
            }            
        }	
		
        private class LongEdgeAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(LongEdgeAction.class);
            
            LongEdgeAction()
            {            
                super("Long Edge");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("LongEdgeAction() - start/end");
                }
            }    
        }          
        
        private class ShortEdgeAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(ShortEdgeAction.class);
            
            ShortEdgeAction()
            {        		
                super("Short Edge");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("ShortEdgeAction() - start/end");
                }
            }         
        }          
  

        private class UsePrinterSettingsAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(UsePrinterSettingsAction.class);
            
            UsePrinterSettingsAction()
            {
                super("UsePrinterDuplexSettings");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("UsePrinterSettings() - start/end");
                }
            }

            /**
             * When checked, it disables all three choices and both icons and selects Off. When
             * unchecked, it re-enables them without changing the selection.
             */
            public void actionPerformed(ActionEvent ae)
            {
            	if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed(ae = " + ae + ") - start");
                }
            	
            	final boolean usePrinterSettings = ((AbstractButton)ae.getSource()).isSelected();
    					 					
            	_offAction.setEnabled(!usePrinterSettings);	   				
            	_longEdgeIcon.setEnabled(!usePrinterSettings);   				
    			_longEdgeAction.setEnabled(!usePrinterSettings);					
    			_shortEdgeIcon.setEnabled(!usePrinterSettings);   				
    			_shortEdgeAction.setEnabled(!usePrinterSettings);	  				
    								
    			if(usePrinterSettings)
    			{
    				 // Set Defaults   					
    				 _radioButtonGroup.setSelected(_offRadioButton.getModel(), true);		
    			}	
            	
    			if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed() - end");
                }             			
            }            
        }		
        
        
        /**
         * Get this panel's state and return a map of parameters.
         * 
         * @return Map A set of parameter name/value pairs.
         */
        public Map getParamsMap()
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("getParamsMap() - start");
            }

            // The starting values of 0 remain only if no button is selected outside printer mode.
            // Off reports DUPLEX_OFF and leaves the bind as USE_PRINTER_SETTING. Long or short
            // edge reports DUPLEX_ON with the matching bind value.
            Integer duplex = Integer.valueOf(0);
            Integer duplexBind = Integer.valueOf(0);

            if (_usePrinterSettingsCheckBox.isSelected())
            {
                duplex = Bookmark.USE_PRINTER_SETTING;
                duplexBind = Bookmark.USE_PRINTER_SETTING;
            }
            else
            {
                if (_offRadioButton.isSelected())
                {
                    duplex = Bookmark.DUPLEX_OFF;
                    duplexBind = Bookmark.USE_PRINTER_SETTING;
                }

                if (_longEdgeRadioButton.isSelected())
                {
                    duplex = Bookmark.DUPLEX_ON;
                    duplexBind = Bookmark.DUPLEX_BIND_LONG_EDGE;
                }

                if (_shortEdgeRadioButton.isSelected())
                {
                    duplex = Bookmark.DUPLEX_ON;
                    duplexBind = Bookmark.DUPLEX_BIND_SHORT_EDGE;
                }
            }

            Map retVal = new HashMap(2);
            retVal.put("Duplex", duplex);
            retVal.put("DuplexBind", duplexBind);

            if (LOG.isTraceEnabled())
            {
                LOG.trace("getParamsMap() - end - return value = " + retVal);
            }

            return retVal;
        }

        /**
         * Set this panel's state from the given map.
         * 
         * @param map
         *                   A map of parameter name/value pairs.
         */
        public void setParamsMap(Map map)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("setParamsMap(params = " + map + ") - start");
            }

            //  Duplex/DuplexBind param indicates state
            Integer duplex = (Integer) map.get("Duplex");
            Integer duplexBind = (Integer) map.get("DuplexBind");
            
            // Printer mode is decided by Duplex alone. DuplexBind is only dereferenced when Duplex
            // is DUPLEX_ON, so it may be absent in the other cases.
            setUsePrinterSettings(duplex.equals(Bookmark.USE_PRINTER_SETTING));

            if (!duplex.equals(Bookmark.USE_PRINTER_SETTING))
            {
                if (duplex.equals(Bookmark.DUPLEX_OFF))
                {
                    ButtonModel bm = _offRadioButton.getModel();
                    _radioButtonGroup.setSelected(bm, true);
                }

                // DUPLEX_ON with a bind that matches neither edge leaves the current selection as
                // it was.
                if (duplex.equals(Bookmark.DUPLEX_ON) && duplexBind.equals(Bookmark.DUPLEX_BIND_LONG_EDGE))
                {
                    ButtonModel bm = _longEdgeRadioButton.getModel();
                    _radioButtonGroup.setSelected(bm, true);
                }

                if (duplex.equals(Bookmark.DUPLEX_ON) && duplexBind.equals(Bookmark.DUPLEX_BIND_SHORT_EDGE))
                {
                    ButtonModel bm = _shortEdgeRadioButton.getModel();
                    _radioButtonGroup.setSelected(bm, true);
                }
            }

            if (LOG.isTraceEnabled())
            {
                LOG.trace("setParamsMap() - end");
            }           
        }		
	
	    /**
	     * Use printer defaults
	     */
	    public void setUsePrinterSettings(boolean b)
	    {
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("setDefaults() - start");
	        }
	    	
	    	if(_usePrinterSettingsCheckBox.isSelected() != b)
	    	{
	    		_usePrinterSettingsCheckBox.doClick();
	    	}
	    	
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("setDefaults() - end");
	        }	    	
	    }		
	}
	
	/**
	 * Hole punch as HolePunch and HolePunchMode: off, or on with a mode from HOLE_PUNCH_OPTIONS.
	 * The constructor places the check box and the mode combo. The on and off buttons and their
	 * group are assigned only in HolePunchSettings.
	 */
	private class HolePunchSettingsQuadrant extends JPanel implements BookmarkSettingsPanel
	{
		private final Log LOG = LogFactory.getLog(HolePunchSettingsQuadrant.class);

		private MVPCheckBox _usePrinterSettingsCheckBox;		
	
        private Action _offAction;
		private Action _onAction;		
		
        private MVPRadioButton _offRadioButton;		
		private MVPRadioButton _onRadioButton;	
                
        private MVPRadioButtonGroup _radioButtonGroup;
        

        private MVPLabel _settingComboBoxLabel;
        private MVPComboBox _settingComboBox;  
        
 	    private String _xsdParam;		
		
		HolePunchSettingsQuadrant()
		{
			if (LOG.isTraceEnabled())
			{
				LOG.trace("HolePunchSettingsQuadrant() - start");
			}
						
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder(LABELS.getString("HolePunch")));
							
            GridBagConstraints c = new GridBagConstraints();
			_usePrinterSettingsCheckBox = new MVPCheckBox(new UsePrinterSettingsAction());
			_usePrinterSettingsCheckBox.setMnemonic(LABELS.getString("UsePrinterHolePunchSettingsMnemonic").toUpperCase().charAt(0));

            c.gridx = 0;
    		c.gridy = 0;		
    		// The check box gets a leading inset of 20 and a 25-pixel gap beneath it, above the
    		// mode combo.
    		c.insets = new Insets(0, 20, 25, 0);			
            add(_usePrinterSettingsCheckBox, c);						
    														
            HolePunchModeSettings modeSettings = new HolePunchModeSettings();
    		c.gridx = 0;
    		c.gridy = 1;
    		c.insets = new Insets(0, 20, 40, 0);				
    		add(modeSettings, c);    				    								
							
			if (LOG.isTraceEnabled())
			{
			    LOG.trace("HolePunchSettingsQuadrant() - end");
			}						
		}
		
	
		private class HolePunchSettings extends JPanel
		{
			HolePunchSettings()
			{				
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				
				_offAction = new OffAction();
				_offRadioButton = new MVPRadioButton(_offAction);
				add(_offRadioButton);

				_onAction = new OnAction();
				_onRadioButton = new MVPRadioButton(_onAction);					
				add(_onRadioButton);				
										
                _radioButtonGroup = new MVPRadioButtonGroup();
                _radioButtonGroup.add(_offRadioButton);                    
                _radioButtonGroup.add(_onRadioButton);                                                     				
			}			
		}
		

		private class HolePunchModeSettings extends JPanel
		{
			HolePunchModeSettings()
			{
				setLayout(new GridBagLayout());		
				GridBagConstraints c = new GridBagConstraints();
				c.anchor = GridBagConstraints.NORTHEAST;				
				c.weighty = 1;				
				// The NORTHEAST anchor with weighty 1 pins the combo to the top right of the extra
				// vertical space.
				_settingComboBox = new MVPComboBox(HOLE_PUNCH_OPTIONS);								
				add(_settingComboBox, c);					
			}
		}
		
		/**
         * Get this panel's state and return a map of parameters.
         * 
         * @return Map A set of parameter name/value pairs.
         */
        public Map getParamsMap()
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("getParamsMap() - start");
            }

            // HolePunch
            Integer holePunch = Integer.valueOf(-1);
            Integer holePunchMode = Integer.valueOf(-1);

            // The mode stays -1 unless hole punch is on. In that case it is the selected combo
            // entry's value parsed as an Integer: the 3Hole entry gives 3.
            if (_usePrinterSettingsCheckBox.isSelected())
            {
                holePunch = Bookmark.USE_PRINTER_SETTING;
                holePunchMode = Bookmark.USE_PRINTER_SETTING;
            }
            else if (_offRadioButton.isSelected())
            {
                holePunch = Bookmark.HOLE_PUNCH_OFF;
             }

            // Hole Punch ON
            else if (_onRadioButton.isSelected())
            {
                holePunch = Bookmark.HOLE_PUNCH_ON;
                holePunchMode = new Integer(((LabelValueBean)_settingComboBox.getSelectedItem()).getValue());
            }

            Map retVal = new HashMap(2);
            retVal.put("HolePunch", holePunch);
            retVal.put("HolePunchMode", holePunchMode);

            if (LOG.isTraceEnabled())
            {
                LOG.trace("getParamsMap() - end - return value = " + retVal);
            }

            return retVal;
        }

        /**
         * Set this panel's state from the given map.
         * 
         * @param map
         *                   A map of parameter name/value pairs.
         */
        public void setParamsMap(Map map)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("setParamsMap(params = " + map + ") - start");
            }

            // HolePunch
            Integer holePunch = (Integer) map.get("HolePunch");
            Integer holePunchMode = (Integer) map.get("HolePunchMode");

            setUsePrinterSettings(holePunch.equals(Bookmark.USE_PRINTER_SETTING));

            // Hole Punch
            if (!holePunch.equals(Bookmark.USE_PRINTER_SETTING))
            {
                ButtonModel bm;

                // Off resets the mode combo to its first entry and disables it, matching what
                // OffAction does when the button is clicked.
                if (holePunch.equals(Bookmark.HOLE_PUNCH_OFF))
                {
                    bm = _offRadioButton.getModel();
                    _settingComboBox.setSelectedIndex(0);
                    _settingComboBox.setEnabled(false);
                }
                else 
                {
                    // For HOLE_PUNCH_ON, the combo is set to the first entry whose value string
                    // equals the stored mode; no match keeps the current entry. Any other value
                    // that is not a printer setting still selects the On button.
                    if (holePunch.equals(Bookmark.HOLE_PUNCH_ON))
                    {
                    	LabelValueBean[] contents = HOLE_PUNCH_OPTIONS;
                        for (int i = 0; i < contents.length; i++)
                        {
                          LabelValueBean lvb = contents[i];
                          if (holePunchMode.toString().equals(lvb.getValue()))
                          {
                              _settingComboBox.setSelectedIndex(i);
                              break;
                          }
                        }                   		
                    }
                    
                    bm = _onRadioButton.getModel();
                 }

                _radioButtonGroup.setSelected(bm, true);
            }
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("setParamsMap() - end");
            }
        }
        
        
	    /**
	     * Use printer defaults
	     */
	    public void setUsePrinterSettings(boolean b)
	    {
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("setDefaults() - start");
	        }
	    	
	    	if(_usePrinterSettingsCheckBox.isSelected() != b)
	    	{
	    		_usePrinterSettingsCheckBox.doClick();
	    	}
	    	
	    	if (LOG.isTraceEnabled())
	        {
	            LOG.trace("setDefaults() - end");
	        }	    	
	    }

        private class OnAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(OnAction.class);
            
            OnAction()
            {
                super("On");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("OnAction() - start/end");
                }
            }        
        	
            /**
             * Enables the mode combo once On is the selected button.
             */
            public void actionPerformed(ActionEvent event)
            {
                boolean isSelected = ((AbstractButton)event.getSource()).isSelected();
                _settingComboBox.setEnabled(isSelected);
            }                   
        }
        
        private class OffAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(OffAction.class);
            
            OffAction()
            {
                super("Off");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("OffAction() - start/end");
                }
            }        
        	
            /**
             * Whenever Off fires, the mode combo goes back to its first entry and is disabled.
             */
            public void actionPerformed(ActionEvent event)
            {
                ((AbstractButton)event.getSource()).isSelected();
                _settingComboBox.setSelectedIndex(0);
                _settingComboBox.setEnabled(false);
            }                   
        }
        
        private class UsePrinterSettingsAction extends MVPAction
        {
            private final Log LOG = LogFactory.getLog(UsePrinterSettingsAction.class);
            
            UsePrinterSettingsAction()
            {
                super("UsePrinterHolePunchSettings");
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("UsePrinterSettings() - start/end: " + _xsdParam);
                }
            }

            /**
             * No combo label is assigned in this quadrant, so the null check skips it and only the
             * combo is toggled. When checked, the combo is disabled and reset to its first entry.
             * When unchecked, the combo is re-enabled whatever the on or off choice is.
             */
            public void actionPerformed(ActionEvent ae)
            {
            	if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed(ae = " + ae + ") - start: " + _xsdParam);
                }
            	
            	final boolean usePrinterSettings = ((AbstractButton)ae.getSource()).isSelected();

            	if(_settingComboBoxLabel != null)
            	{
                	_settingComboBoxLabel.setEnabled(!usePrinterSettings);            		
            	}           	
            	                
                _settingComboBox.setEnabled(!usePrinterSettings);	  				
    								
    			if(usePrinterSettings)
    			{
    				 // Set Defaults   					
    				_settingComboBox.setSelectedIndex(0);
    			}	
            	
    			if (LOG.isTraceEnabled())
                {
                    LOG.trace("actionPerformed() - end: " + _xsdParam);
                }             			
            }            
        }
	}

	
	/**
	 * Pages per sheet (N-up), page order and borders, written as Nup, NupOrder and NupBorder.
	 * PagesPerSheetSpinnerModel limits the spinner's arrows to 1, 2, 3, 4, 6, 9, 12 and 16.
	 * stateChanged swaps the layout icon, enables page order for more than 3 pages and enables
	 * borders for more than 1.
	 */
	private class MultiPageSettingsQuadrant extends JPanel implements BookmarkSettingsPanel, ChangeListener
	{
		private final Log LOG = LogFactory.getLog(MultiPageSettingsQuadrant.class);
		
/**
 * Bounds and starting value of the spinner. 16 is also the last count the custom step sizes reach.
 */
private final Integer MULTI_PAGE_SPINNER_MAX = new Integer(16);
		
	private final Integer MULTI_PAGE_SPINNER_MIN = new Integer(1);
	
	private final Integer MULTI_PAGE_SPINNER_DEFAULT = new Integer(1);
	

	private MVPCheckBox _usePrinterSettingsCheckBox;

	private Action _acrossAction;	
	private Action _downAction;		
	private Action _printPageBordersAction;

	private JSpinner _pagesPerSheetSpinner;
	private MVPLabel _pagesPerSheetLabel;
	private MVPLabel _pageLayoutIcon;	
	private MVPLabel _pageLayoutLabel;	
	private MVPRadioButtonGroup _radioButtonGroup;			
	private MVPRadioButton _acrossRadioButton;
	private MVPCheckBox _printPageBordersCheckBox;	
	private MVPRadioButton _downRadioButton;	
	
	MultiPageSettingsQuadrant()
	{
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("MultiPageSettingsQuadrant() - start");
	    }		
							
		setBorder( BorderFactory.createTitledBorder(LABELS.getString("Multi-pagePrinting")));

		// Create UsePrinterSettings action and components
		_usePrinterSettingsCheckBox = new MVPCheckBox(new UsePrinterSettingsAction());
		_usePrinterSettingsCheckBox.setMnemonic(LABELS.getString("UsePrinterMultiPageSettingsMnemonic").toUpperCase().charAt(0));                
		
		_pagesPerSheetSpinner = new JSpinner(new PagesPerSheetSpinnerModel(MULTI_PAGE_SPINNER_DEFAULT,
				MULTI_PAGE_SPINNER_MIN, 
				MULTI_PAGE_SPINNER_MAX));		
		_pagesPerSheetSpinner.addChangeListener(this);
		_pagesPerSheetLabel = new MVPLabel("PagesPerSheet",_pagesPerSheetSpinner);								
		JPanel spinnerPanel = new JPanel();
		spinnerPanel.add(_pagesPerSheetLabel);
		spinnerPanel.add(_pagesPerSheetSpinner);
		
		_pageLayoutIcon = new MVPLabel(N_UP_1_ICON);					
		_pageLayoutLabel = new MVPLabel("PageLayout", false);

		// Create the actions
		_acrossAction = new AcrossAction();		
		_acrossRadioButton = new MVPRadioButton(_acrossAction);				
		_downAction = new DownAction();			
		_downRadioButton = new MVPRadioButton(_downAction);		
		_printPageBordersAction = new PrintPageBordersAction();		
		_printPageBordersCheckBox = new MVPCheckBox(_printPageBordersAction);		

		// Associate buttons with the group		
		_radioButtonGroup = new MVPRadioButtonGroup();
		_radioButtonGroup.add(_acrossRadioButton);		
		_radioButtonGroup.add(_downRadioButton);

		// The order label sits in column 0 of row 0, with Across beside it and Down below it, both
		// in column 1.
		JPanel pageLayoutPanel = new JPanel();
		pageLayoutPanel.setLayout(new GridBagLayout());
		GridBagConstraints beg = new GridBagConstraints();			
		beg.gridx = 0;
		beg.gridy = 0;			
		pageLayoutPanel.add(_pageLayoutLabel, beg);

		beg.gridx = 1;
		beg.gridy = 0;
		beg.insets = new Insets(5, 5, 5, 5);				
		pageLayoutPanel.add(_acrossRadioButton, beg);						

		beg.gridx = 1;
		beg.gridy = 1;			
		pageLayoutPanel.add(_downRadioButton, beg);						
		
		setLayout(new GridBagLayout());    	
		GridBagConstraints c = new GridBagConstraints();

		JPanel checkBoxPanel = new JPanel();
		checkBoxPanel.setLayout(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;
		c2.gridy = 0;			
		
		// The check box and the spinner share one sub-panel at the top, with the icon, order
		// choices and border box stacked beneath it.
		checkBoxPanel.add(_usePrinterSettingsCheckBox, c2);			
		c2.gridx = 0;
		c2.gridy = 1;			
		c2.insets = new Insets(5, 5, 5, 5);				
		checkBoxPanel.add(spinnerPanel, c2);					
		c.gridx = 0;
		c.gridy = 0;			
		add(checkBoxPanel, c);
		
		JPanel pageLayoutIconPanel = new JPanel();
		pageLayoutIconPanel.setLayout(new GridBagLayout());
		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 0;
		c3.gridy = 0;			
		pageLayoutIconPanel.add(_pageLayoutIcon, c3);
		c.gridx = 0;
		c.gridy = 1;							
		add(pageLayoutIconPanel, c);					

		c.gridx = 0;
		c.gridy = 2;							
		add(pageLayoutPanel, c);		
		
		c.gridx = 0;
		c.gridy = 3;							
		add(_printPageBordersCheckBox, c);		
		
		if (LOG.isTraceEnabled())
		{
		    LOG.trace("MultiPageSettingsQuadrant() - end");
		}					
	}        	


	private class AcrossAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(AcrossAction.class);
        
        AcrossAction()
        {
            super("Across");
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("AcrossAction() - start/end");
            }            
        }
    }
	
    private class DownAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(DownAction.class);
        
        DownAction()
        {        
            super("Down");
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("DownAction() - start/end");
            }            
        }    
    }
    
    private class PrintPageBordersAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(PrintPageBordersAction.class);
        
        PrintPageBordersAction()
        {        	
            super("PrintPageBorders");
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("PrintPageBordersAction() - start/end");
            }            
        }    
    }

    private class UsePrinterSettingsAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(UsePrinterSettingsAction.class);
        
        UsePrinterSettingsAction()
        {
            super("UsePrinterMultiPageSettings");
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("UsePrinterSettings() - start/end");
            }
        }

        /**
         * When checked, it disables the spinner, icon, order controls and borders, then resets to
         * 1 page, across and no borders. When unchecked, it re-enables the spinner and icon, and
         * enables order and borders only above 3 pages: at 2 pages they stay disabled.
         */
        public void actionPerformed(ActionEvent ae)
        {            	
            if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
            
            final boolean usePrinterSettings = ((AbstractButton)ae.getSource()).isSelected();

			_pagesPerSheetLabel.setEnabled(!usePrinterSettings);
			_pagesPerSheetSpinner.setEnabled(!usePrinterSettings);
			_pageLayoutIcon.setEnabled(!usePrinterSettings);
			boolean pageLayoutEnablementFlag = false;
			
			if(!usePrinterSettings && ((Integer)_pagesPerSheetSpinner.getValue()).intValue() > 3)
			{
				pageLayoutEnablementFlag = true;
			}
			
			if(LOG.isDebugEnabled())
			{
				LOG.debug("userPrinterSettings: " + usePrinterSettings);
				LOG.debug("spinner value: " + (((Integer)_pagesPerSheetSpinner.getValue()).intValue() > 3));
				LOG.debug("pageLayoutEnablementFlag: " + pageLayoutEnablementFlag);
			}
			
			_pageLayoutLabel.setEnabled(pageLayoutEnablementFlag);
			_acrossRadioButton.setEnabled(pageLayoutEnablementFlag);
			_downAction.setEnabled(pageLayoutEnablementFlag);
			_printPageBordersAction.setEnabled(pageLayoutEnablementFlag);
			
			if(usePrinterSettings)
			{
				// Resetting the spinner fires stateChanged when the count changes, which also sets
				// the 1-page icon and disables order and borders.
				_pagesPerSheetSpinner.setValue(MULTI_PAGE_SPINNER_DEFAULT);
				_pageLayoutIcon.setIcon(N_UP_1_ICON);
				_radioButtonGroup.setSelected(_acrossRadioButton.getModel(), true);
				_printPageBordersCheckBox.setSelected(false);	 					
			}	            
            	
            if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }             						
        }            
    }
    
	/**
	 * A number model whose step size is chosen from the current value just before each step. The
	 * arrows therefore move through 1, 2, 3, 4, 6, 9, 12, 16 instead of counting by one.
	 */
	private class PagesPerSheetSpinnerModel extends SpinnerNumberModel
	{
  	    private final Log LOG = LogFactory.getLog(PagesPerSheetSpinnerModel.class);
		  	    
		PagesPerSheetSpinnerModel(Integer defaultObj, Integer min, Integer max)
		{
			super(defaultObj, min, max, Integer.valueOf(1));

			 if (LOG.isTraceEnabled())
	         {
	             LOG.trace("PagesPerSheetSpinnerModel(value = " + defaultObj 
			     			+ ", min = " + min + ", max = " + max + ") - start/end");
	         }			
		}
	  
		/**
		 * Steps to the next supported count: +1 from 1 to 3, +2 from 4, +3 from 6 and 9, +4 from
		 * 12. For example, 9 uses step 3 and returns 12. At 16, or at an unsupported value such as
		 * 5, the step is left unchanged. From 16 any step passes the maximum, so
		 * SpinnerNumberModel returns null and the spinner stays where it is.
		 */
		public Object getNextValue()
		{
			if (LOG.isTraceEnabled())
	        {
	            LOG.trace("getNextValue() - start");
	        }
			
			Integer stepSize = null;
		    
		    switch(((Number)this.getValue()).intValue())
		    {
				case 1:					
				case 2:
				case 3:
					stepSize = new Integer(1);
					break;
				case 4:
					stepSize = new Integer(2);
					break;					
				case 6:
				case 9:
					stepSize = new Integer(3);					
					break;
				case 12:
					stepSize = new Integer(4);					
					break;					
		    }
		    
		    // No step for the maximum or unsupported values; keep the previous step
		    if (stepSize != null)
		    {
		        setStepSize(stepSize);
		    }

		    Object nextValue = super.getNextValue();
		    
			if (LOG.isTraceEnabled())
	        {
	            LOG.trace("getNextValue() - end - return value = " + nextValue);
	        }		    
		    
		    return nextValue;		    
		}
		
		/**
		 * Mirror of getNextValue: -1 from 2 to 4, -2 from 6, -3 from 9 and 12, -4 from 16. For
		 * example, 6 uses step 2 and returns 4. At 1 any step falls below the minimum, so super
		 * returns null and the value stays at 1.
		 */
		public Object getPreviousValue()
		{					
			if (LOG.isTraceEnabled())
	        {
	            LOG.trace("getPreviousValue() - start");
	        }
			
			Integer stepSize = null;		
			
			switch(((Number)this.getValue()).intValue())
		    {
			    case 2:
				case 3:
				case 4:
					stepSize = new Integer(1);
					break;
				case 6:
					stepSize = new Integer(2);
					break;					
				case 9:
				case 12:
					stepSize = new Integer(3);					
					break;
				case 16:
					stepSize = new Integer(4);					
					break;					
		    }	

			// No step for the minimum or unsupported values; keep the previous step
			if (stepSize != null)
			{
			    setStepSize(stepSize);
			}
		    
		    Object previousValue = super.getPreviousValue();
			if (LOG.isTraceEnabled())
	        {
	            LOG.trace("getPreviousValue() - end - return value = " + previousValue);
	        }		    
		    
		    return previousValue;					    	
		}
	}
  

    
/**
 * Runs on each spinner change. It picks the icon for the count; a count outside the eight
 * supported ones gives a null icon. It enables the order label and radio buttons only above 3
 * pages, and the border check box above 1 page. For example, 4 pages shows the 4-up icon and
 * enables order and borders, while 2 pages disables order and enables borders.
 */
public void stateChanged(ChangeEvent e)
{
    if (LOG.isTraceEnabled())
    {
        LOG.trace("stateChanged(ce = " + e + ") - start");
    }

	int pagesPerSheet = ((Integer)_pagesPerSheetSpinner.getValue()).intValue();
		
	Icon icon = null;
		
	switch(pagesPerSheet)
	{
		case 1:
			icon = N_UP_1_ICON;
			break;
		case 2:
			icon = N_UP_2_ICON;
			break;
		case 3:
			icon = N_UP_3_ICON;
			break;			
		case 4:			            				
			icon = N_UP_4_ICON;
			break;
		case 6:
			icon = N_UP_6_ICON;
			break;
		case 9:			            				
			icon = N_UP_9_ICON;
			break;					
		case 12:			            				
			icon = N_UP_12_ICON;
			break;		
		case 16:			            				
			icon = N_UP_16_ICON;
			break;					
	}
								
	_pageLayoutIcon.setIcon(icon);			
	
	boolean pageLayoutEnablementFlag = false;
	
	if(pagesPerSheet > 3)
	{
		pageLayoutEnablementFlag = true;
	}
	
	_pageLayoutLabel.setEnabled(pageLayoutEnablementFlag);
	_acrossRadioButton.setEnabled(pageLayoutEnablementFlag);						
	_downRadioButton.setEnabled(pageLayoutEnablementFlag);		
	_printPageBordersCheckBox.setEnabled(pagesPerSheet > 1);
	
    if (LOG.isTraceEnabled())
    {
        LOG.trace("stateChanged() - end");
    }	
}

/**
 * Get this panel's state and return a map of parameters.
 * 
 * @return Map A set of parameter name/value pairs.
 */
public Map getParamsMap()
{
    if (LOG.isTraceEnabled())
    {
        LOG.trace("getParamsMap() - start");
    }

    Integer pagesPerSheet;
    Integer pageOrder;
    Integer pageBorder;

    // Printer mode writes USE_PRINTER_SETTING for all three keys. Otherwise it writes the count,
    // across or down (down whenever across is not selected), and border on or off.
    if (_usePrinterSettingsCheckBox.isSelected())
    {
        pagesPerSheet = Bookmark.USE_PRINTER_SETTING;
        pageOrder = Bookmark.USE_PRINTER_SETTING;
        pageBorder = Bookmark.USE_PRINTER_SETTING;
    }
    else
    {
        pagesPerSheet = (Integer) _pagesPerSheetSpinner.getValue();
        pageOrder = _acrossRadioButton.isSelected() ? Bookmark.NUP_PAGE_LAYOUT_ACROSS : Bookmark.NUP_PAGE_LAYOUT_DOWN;
        pageBorder = _printPageBordersCheckBox.isSelected() ? Bookmark.NUP_BORDER_ON : Bookmark.NUP_BORDER_OFF;
    }

    Map retVal = new HashMap(3);
    retVal.put("Nup", pagesPerSheet);
    retVal.put("NupOrder", pageOrder);
    retVal.put("NupBorder", pageBorder);

    if (LOG.isTraceEnabled())
    {
        LOG.trace("getParamsMap() - end - return value = " + retVal);
    }

    return retVal;
}

/**
 * Set this panel's state from the given map.
 * 
 * @param map
 *                   A map of parameter name/value pairs.
 */
public void setParamsMap(Map map)
{
    if (LOG.isTraceEnabled())
    {
        LOG.trace("setParamsMap(params = " + map + ") - start");
    }

    // Nup settings
    Integer pagesPerSheet = (Integer) map.get("Nup");
    Integer pageOrder = (Integer) map.get("NupOrder");
    Integer pageBorder = (Integer) map.get("NupBorder");

    // Printer mode is chosen only when all three keys are USE_PRINTER_SETTING; any missing key
    // throws NullPointerException here.
    setUsePrinterSettings(pagesPerSheet.equals(Bookmark.USE_PRINTER_SETTING) && pageOrder.equals(Bookmark.USE_PRINTER_SETTING) && 
    		pageBorder.equals(Bookmark.USE_PRINTER_SETTING));

    // Nup
    if (!pagesPerSheet.equals(Bookmark.USE_PRINTER_SETTING))
    {
        // The spinner is set first so that stateChanged enables the border check box for counts
        // above 1 before the doClick below; doClick on a disabled Swing button does nothing.
        _pagesPerSheetSpinner.setValue(pagesPerSheet);
    }

    // NupOrder
    if (!pageOrder.equals(Bookmark.USE_PRINTER_SETTING))
    {
        ButtonModel bm;

        if (pageOrder.equals(Bookmark.NUP_PAGE_LAYOUT_ACROSS))
        {
            bm = _acrossRadioButton.getModel();
        }
        else
        {
            bm = _downRadioButton.getModel();
        }

        _radioButtonGroup.setSelected(bm, true);
    }

    // Border
    if (!pageBorder.equals(Bookmark.USE_PRINTER_SETTING))
    {
        if (!_printPageBordersCheckBox.isSelected() && pageBorder.equals(Bookmark.NUP_BORDER_ON)
                || _printPageBordersCheckBox.isSelected() && pageBorder.equals(Bookmark.NUP_BORDER_OFF))
        {
            // doClick is used instead of setSelected so the check box's action runs. The box is
            // clicked only when it disagrees with the stored value.
            _printPageBordersCheckBox.doClick();
        }
    }

    if (LOG.isTraceEnabled())
    {
        LOG.trace("setParamsMap() - end");
    }
}     

	/**
	 * Use printer defaults
	 */
	public void setUsePrinterSettings(boolean b)
	{
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - start");
	    }
		
		if(_usePrinterSettingsCheckBox.isSelected() != b)
		{
			_usePrinterSettingsCheckBox.doClick();
		}
		
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - end");
	    }	    	
	}		
}	
	
/**
 * Builds a panel for changing the simple radio-based, boolean bookmark setting.
 */
private class SimpleRadioButtonSettingsQuadrant extends JPanel implements BookmarkSettingsPanel
{
	private final Log LOG = LogFactory.getLog(SimpleRadioButtonSettingsQuadrant.class);
	
	private MVPCheckBox _usePrinterSettingsCheckBox;				
	
    private Action _offAction;
	private Action _onAction;		
			
	private MVPRadioButton _offRadioButton;		
	private MVPRadioButton _onRadioButton;	
	
	private MVPRadioButtonGroup _radioButtonGroup;
	
	/**
	 * Parameter key this quadrant reads and writes, for example Offset or Staple, passed in by
	 * createPaperTab.
	 */
	private String _xsdParam;	

	/**
	 * @param titleKey Key into the LocaleBundle to get this groups title.
	 * @param useDefaultLabel Label for the UsePrinterSettings check box.  Also used as the prefix
	 *                        for the accelerator key.  <code>LABELS</code> bundle must have
	 *                        keys that match with the format: LABEL and LABELMnemonic.
	 * @param xsdParam The xsd param name for this setting.
	 */
	SimpleRadioButtonSettingsQuadrant(String titleKey, String useDefaultLabel, String xsdParam)
	{
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("SimpleRadioButtonSettingsQuadrant() - start");
	    }
	  
		_xsdParam = xsdParam;				
		
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(LABELS.getString(titleKey)));				

		UsePrinterSettingsAction usps = new UsePrinterSettingsAction(useDefaultLabel);
		_usePrinterSettingsCheckBox = new MVPCheckBox(usps);
		// The mnemonic key is the check box label key with "Mnemonic" appended:
		// UsePrinterStapleSettings gives UsePrinterStapleSettingsMnemonic.
		_usePrinterSettingsCheckBox.setMnemonic(LABELS.getString(useDefaultLabel + "Mnemonic").toUpperCase().charAt(0));
		
		// Create the actions
		_offAction = new OffAction();		
		_onAction = new OnAction();		
		_offRadioButton = new MVPRadioButton(_offAction);
		_onRadioButton = new MVPRadioButton(_onAction);		

		 // Associate buttons with the group
		_radioButtonGroup = new MVPRadioButtonGroup();
        _radioButtonGroup.add(_onRadioButton);                            
        _radioButtonGroup.add(_offRadioButton);
		
		// Off is placed to the left of On, whatever order the buttons joined the group in.
		JPanel radioButtonPanel = new JPanel();
		radioButtonPanel.add(_offRadioButton);
		radioButtonPanel.add(_onRadioButton);
		
		GridBagConstraints c = new GridBagConstraints();

		// GridBagLayout copies the constraints on each add, so one object is reused. Settings made
		// for an earlier row, such as weightx and anchor, carry over to the next row unless they
		// are changed.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.NORTHWEST;	
		c.insets = new Insets( 0, 30, 20, 0);		
		add(_usePrinterSettingsCheckBox, c);			
				
		c.gridx = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets( 0, 20, 40, 0);		
		add(radioButtonPanel, c);		
								
		if (LOG.isTraceEnabled())
		{
		    LOG.trace("SimpleRadioButtonSettingsQuadrant() - end");
		}    		

	}	
	
    private class OffAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(OffAction.class);

        OffAction()
        {
            super("Off");
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("OffAction() - start/end");
            }
        }        
    }	
    
    private class OnAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(OnAction.class);
        
        OnAction()
        {
            super("On");
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("OnAction() - start/end");
            }
        }

    }           
	
    private class UsePrinterSettingsAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(UsePrinterSettingsAction.class);
        
        UsePrinterSettingsAction(String useDefaultLabel)
        {
            super(useDefaultLabel);
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("UsePrinterSettingsAction() - start/end");
            }
        }

        /**
         * When checked, it disables both radio buttons and selects Off. When unchecked, it
         * re-enables them and keeps the current choice.
         */
        public void actionPerformed(ActionEvent ae)
        {
        	if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
        	
        	final boolean usePrinterSettings = ((AbstractButton)ae.getSource()).isSelected();    					 				
        	
 			_onRadioButton.setEnabled(!usePrinterSettings);				
 			_offRadioButton.setEnabled(!usePrinterSettings);
 							
 			if(usePrinterSettings)
 			{
 				 // Set defaults   					
 				 _radioButtonGroup.setSelected(_offRadioButton.getModel(), true);				
 			}			
 			
			if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }             			
        }            
    }

	/**
     * Get this panel's state and return a map of parameters.
     * 
     * @return Map A set of parameter name/value pairs.
     */
    public Map getParamsMap()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getParamsMap() - start");
        }

        Integer holePunch;

        if (_usePrinterSettingsCheckBox.isSelected())
        {
            holePunch = Bookmark.USE_PRINTER_SETTING;
        }
        else
        {
            // Off selected gives OFF_INTEGER; anything else, including no selection, gives
            // ON_INTEGER.
            holePunch = _offRadioButton.isSelected() ? Bookmark.OFF_INTEGER : Bookmark.ON_INTEGER;
        }

        Map retVal = new HashMap(1);
        retVal.put(_xsdParam, holePunch);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("getParamsMap() - end - return value = " + retVal);
        }

        return retVal;
    }

    /**
     * Set this panel's state from the given map.
     * 
     * @param map
     *                   A map of parameter name/value pairs.
     */
    public void setParamsMap(Map map)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("setParamsMap(params = " + map + ") - start");
        }

        // A missing key throws NullPointerException at equals. Any value other than
        // USE_PRINTER_SETTING and OFF_INTEGER selects On.
        Integer holePunch = (Integer) map.get(_xsdParam);

        setUsePrinterSettings(holePunch.equals(Bookmark.USE_PRINTER_SETTING));

        if (!holePunch.equals(Bookmark.USE_PRINTER_SETTING))
        {
            ButtonModel bm;

            if (holePunch.equals(Bookmark.OFF_INTEGER))
            {
                bm = _offRadioButton.getModel();
            }
            else
            {
                bm = _onRadioButton.getModel();
            }

            _radioButtonGroup.setSelected(bm, true);
        }       
    	
		if (LOG.isTraceEnabled())
        {
            LOG.trace("setParamsMap() - end");
        }    			
    }    
    
	/**
	 * Use printer defaults
	 */
	public void setUsePrinterSettings(boolean b)
	{
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - start");
	    }
		
		if(_usePrinterSettingsCheckBox.isSelected() != b)
		{
			_usePrinterSettingsCheckBox.doClick();
		}
		
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - end");
	    }	    	
	}	
	
}	


		
/**
 * One combo-backed parameter under one key. The combo holds LabelValueBeans, the selected bean's
 * value string is parsed to an Integer, and printer mode disables the combo and resets it to its
 * first entry. The Paper tab uses it for source, output bin and hole punch.
 */
private class SimpleComboBoxSettingsQuadrant extends JPanel implements BookmarkSettingsPanel
{
	private final Log LOG = LogFactory.getLog(SimpleComboBoxSettingsQuadrant.class);

    private MVPCheckBox _usePrinterSettingsCheckBox;
    
    private MVPLabel _settingComboBoxLabel;
    private MVPComboBox _settingComboBox;
    
    /**
     * Holds the array the combo was built from; setParamsMap scans it to turn a stored value into
     * a combo index.
     */
    private LabelValueBean[] _comboContents;
	

 	private String _xsdParam;	
	

	SimpleComboBoxSettingsQuadrant(String quadrantTitle, String useDefaultLabel, String comboLabel, LabelValueBean[] comboContents, String xsdParam)
	{
	    if (LOG.isTraceEnabled())
	    {
	        LOG.trace("SimpleComboBoxSettingsQuadrant(quadrantTitle = " + quadrantTitle + ", " + "useDefaultLabel = " + useDefaultLabel + ", comboLabel = " + comboLabel + ", comboContents = " + 
	                comboContents + ", xsdParam = " + xsdParam + ") - start");
	    }
	    
		_xsdParam = xsdParam;	    
	    
	    _comboContents = comboContents;
	    
        setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();				
		
		setBorder(BorderFactory.createTitledBorder(LABELS.getString(quadrantTitle)));		

		JPanel comboPanel = new JPanel();		
		_settingComboBox = new MVPComboBox(comboContents);
		// A null label key leaves out the label, and the action checks for that before enabling or
		// disabling it.
		if(comboLabel != null)
		{
			_settingComboBoxLabel = new MVPLabel(comboLabel, _settingComboBox);		
			comboPanel.add(_settingComboBoxLabel);
		}
		comboPanel.add(_settingComboBox);
									
		UsePrinterSettingsAction usps = new UsePrinterSettingsAction(useDefaultLabel);
		_usePrinterSettingsCheckBox = new MVPCheckBox(usps);
		// The mnemonic comes from the label key with "Mnemonic" appended, as in the radio-button
		// quadrant.
		_usePrinterSettingsCheckBox.setMnemonic(LABELS.getString(useDefaultLabel + "Mnemonic").toUpperCase().charAt(0));

		JPanel usePrinterPanel = new JPanel();
		usePrinterPanel.setLayout(new GridBagLayout());
		GridBagConstraints usePrinterPanelConstraints = new GridBagConstraints();
		usePrinterPanelConstraints.gridx = 0;
		usePrinterPanelConstraints.gridy = 0;			
		
		usePrinterPanel.add(_usePrinterSettingsCheckBox, usePrinterPanelConstraints);
		
		c.gridx = 0;
    	c.gridy = 0;			
		add(usePrinterPanel, c);						
			
		JPanel containerPanel = new JPanel();
		containerPanel.setLayout(new GridBagLayout());
		GridBagConstraints containerPanelConstraints = new GridBagConstraints();
		containerPanelConstraints.gridx = 0;
		containerPanelConstraints.gridy = 0;			
		containerPanel.add(comboPanel, containerPanelConstraints);
		c.gridx = 0;
		c.gridy = 1;
		// The top inset of 20 separates the combo from the check box above it.
		c.insets = new Insets(20, 0, 15, 5);				
		add(containerPanel, c);							
								
		if (LOG.isTraceEnabled())
		{
		    LOG.trace("SimpleComboBoxSettingsQuadrant() - end");
		}    		
	}
	
    private class UsePrinterSettingsAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(UsePrinterSettingsAction.class);
        
        UsePrinterSettingsAction(String useDefaultLabel)
        {
            super(useDefaultLabel);
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("UsePrinterSettings() - start/end: " + _xsdParam);
            }
        }

        /**
         * When checked, it disables the combo and its label and selects index 0, the
         * printer-setting entry. When unchecked, it re-enables them and keeps the current entry.
         */
        public void actionPerformed(ActionEvent ae)
        {
        	if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start: " + _xsdParam);
            }
        	
            final boolean usePrinterSettings = ((AbstractButton)ae.getSource()).isSelected();

            if(_settingComboBoxLabel != null)
            {
                _settingComboBoxLabel.setEnabled(!usePrinterSettings);
            }
            _settingComboBox.setEnabled(!usePrinterSettings);
           
            if(usePrinterSettings)
            {
                 // Set defaults
                _settingComboBox.setSelectedIndex(0);
            }
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end: " + _xsdParam);
            }
        
        }            
    }

    /**
     * Get this panel's state and return a map of parameters.
     * 
     * @return Map A set of parameter name/value pairs.
     */
    public Map getParamsMap()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getParamsMap() - start: " + _xsdParam);
        }

        Integer sourceOutputOffsetStaple;

        if (_usePrinterSettingsCheckBox.isSelected())
        {
            sourceOutputOffsetStaple = Bookmark.USE_PRINTER_SETTING;
        }
        else
        {
            // Parses the selected bean's value string: the Tray 2 entry carries "2" and gives 2.
            // The index-0 entry gives -1.
            sourceOutputOffsetStaple = new Integer(((LabelValueBean)_settingComboBox.getSelectedItem()).getValue());
        }

        Map retVal = new HashMap(1);
        retVal.put(_xsdParam, sourceOutputOffsetStaple);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("getParamsMap() - end: " + _xsdParam + " - return value = " + retVal);
        }

        return retVal;
    }

    /**
     * Set this panel's state from the given map.
     * 
     * @param map
     *                   A map of parameter name/value pairs.
     */
    public void setParamsMap(Map map)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("setParamsMap(params = " + map + ") - start: " + _xsdParam);
        }

        Integer sourceOutputOffsetStaple = (Integer) map.get(_xsdParam);

        setUsePrinterSettings(sourceOutputOffsetStaple.equals(Bookmark.USE_PRINTER_SETTING));

        // Converts the stored Integer to a string and selects the first bean with that value. For
        // example, a PaperSource of 128 selects index 6 of SOURCE_OPTIONS. A value with no match
        // leaves the combo as it was.
        if (!sourceOutputOffsetStaple.equals(Bookmark.USE_PRINTER_SETTING))
        {           

            // Loop through the contents of the combo
            for (int i = 0; i < _comboContents.length; i++)
            {
                LabelValueBean lvb = _comboContents[i];
                if (sourceOutputOffsetStaple.toString().equals(lvb.getValue()))
                {       
                    _settingComboBox.setSelectedIndex(i);
                    break;
                }              
            }                   		

        }
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("setParamsMap() - end: " + _xsdParam);
        }       		
    }

	/**
	 * Use printer defaults
	 */
	public void setUsePrinterSettings(boolean b)
	{
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - start: " + _xsdParam);
	    }
		
		if(_usePrinterSettingsCheckBox.isSelected() != b)
		{
			_usePrinterSettingsCheckBox.doClick();
		}
		
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - end: " + _xsdParam);
	    }	    	
	}		
}
	 	

/**
 * HTML rendering options under five keys: font, font size, scale, margin and background images.
 * The size, scale and margin spinners list the printer-setting label as their first item. Each of
 * them can therefore fall back to the printer on its own outside printer mode, and getParamsMap
 * then writes USE_PRINTER_SETTING for that key alone.
 */
private class HTMLSettingsQuadrant extends JPanel implements BookmarkSettingsPanel
{
	private final Log LOG = LogFactory.getLog(HTMLSettingsQuadrant.class);

	private MVPCheckBox _usePrinterSettingsCheckBox;

	private MVPLabel _fontStyleLabel;
    private MVPComboBox _fontStyleComboBox;	
	
	private MVPLabel _fontSizeLabel;    
    private JSpinner _fontSizeSpinner;
	
	private MVPLabel _scaleLabel;    
    private JSpinner _scaleSpinner;		
	
	private MVPLabel _marginLabel;    
    private JSpinner _marginSpinner;			
    
	private MVPComboBox _printBackgroundImagesComboBox;        
	private MVPLabel _printBackgroundImagesLabel;   
	
    HTMLSettingsQuadrant()
	{
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("HTMLSettingsQuadrant() - start");
	    }
		
        UsePrinterSettingsAction usps = new UsePrinterSettingsAction();
		_usePrinterSettingsCheckBox = new MVPCheckBox(usps);
		_usePrinterSettingsCheckBox.setMnemonic('H');                    
		
		_fontStyleComboBox = new MVPComboBox(FONT_STYLE_OPTIONS);
		_fontStyleLabel = new MVPLabel("FontStyle", _fontStyleComboBox);		

		// A list of strings: the printer-setting label, then every size from HTML_FONT_SIZE_MIN to
		// HTML_FONT_SIZE_MAX inclusive. The 256 is only the initial capacity. The arrows step
		// through the list in this order, one size at a time.
		List fontSizeList = new ArrayList(256);
		fontSizeList.add(USE_PRINTER_SETTING_STRING);
		for(int i = Bookmark.HTML_FONT_SIZE_MIN; i <= Bookmark.HTML_FONT_SIZE_MAX.intValue(); i++)
		{
			fontSizeList.add(String.valueOf(i));
		}
		
		// SpinnerListModel starts on its first item, so the size spinner opens on the
		// printer-setting label.
		_fontSizeSpinner = new JSpinner(new SpinnerListModel(fontSizeList));	    
		
		_fontSizeLabel = new MVPLabel("FontSize", _fontSizeSpinner);

		// Built the same way as the size list, for every scale from HTML_SCALE_MIN to
		// HTML_SCALE_MAX inclusive.
		List scaleList = new ArrayList(76);
		scaleList.add(USE_PRINTER_SETTING_STRING);
		for(int i = Bookmark.HTML_SCALE_MIN; i <= Bookmark.HTML_SCALE_MAX.intValue(); i++)
		{
			scaleList.add(String.valueOf(i));
		}
		
		_scaleSpinner = new JSpinner(new SpinnerListModel(scaleList));
	    
		_scaleLabel = new MVPLabel("Scale", _scaleSpinner);
		
		MVPLabel scaleRangeLabel = new MVPLabel();         
		// Shows the allowed scale range next to the spinner, formatted from the ScaleRange key
		// with the minimum and maximum as arguments.
		scaleRangeLabel.format("ScaleRange", new Object[] {String.valueOf(Bookmark.HTML_SCALE_MIN), 
														    String.valueOf(Bookmark.HTML_SCALE_MAX)});		

		// Built the same way again, for every margin from HTML_MARGIN_MIN to HTML_MARGIN_MAX
		// inclusive.
		List marginList = new ArrayList(76);
		marginList.add(USE_PRINTER_SETTING_STRING);
		for(int i = Bookmark.HTML_MARGIN_MIN; i <= Bookmark.HTML_MARGIN_MAX.intValue(); i++)
		{
			marginList.add(String.valueOf(i));
		}
		
		_marginSpinner = new JSpinner(new SpinnerListModel(marginList));
		_marginLabel = new MVPLabel("Margin", _marginSpinner);			
		
					
		MVPLabel marginRangeLabel = new MVPLabel();         
		marginRangeLabel.format("MarginRange", new Object[] {String.valueOf(Bookmark.HTML_MARGIN_MIN), 
														    String.valueOf(Bookmark.HTML_MARGIN_MAX)});		    
		
		_printBackgroundImagesComboBox = new MVPComboBox(PRINT_BACKGROUND_IMAGES_OPTIONS);
		_printBackgroundImagesLabel = new MVPLabel("PrintBackgroundImages", _printBackgroundImagesComboBox);		

		setLayout(new GridBagLayout());
		
      	setBorder(BorderFactory.createTitledBorder(LABELS.getString("HTMLProperties")));		
      	
      	GridBagConstraints c = new GridBagConstraints();  
      	
	  	c.gridx = 0;
 		c.gridy = 0;
 		c.insets = new Insets(5, 5, 5, 5);	
 		// Starting from 0 and stepping once puts the check box in column 1, aligned with the
 		// controls rather than their labels.
 		c.gridx++;
 		c.anchor = GridBagConstraints.LINE_START;		 	
 		add(_usePrinterSettingsCheckBox, c);					
      		
  		c.gridx = 0;
  		c.insets = new Insets(15, 5, 5, 5);	  		
  		c.gridy++;
 		// Labels sit right-aligned in column 0, controls left-aligned and stretched in column 1,
 		// and range hints in column 2. Because one constraints object is reused, fill is reset to
 		// NONE on each label row after a control row set it to HORIZONTAL.
 		c.anchor = GridBagConstraints.LINE_END;			
 		add(_fontStyleLabel, c);
 		
 		c.gridx++;
  		c.insets = new Insets(15, 5, 5, 5);
  		c.anchor = GridBagConstraints.LINE_START;		 		
 		c.fill = GridBagConstraints.HORIZONTAL;
 		add(_fontStyleComboBox, c);
 		
  		c.gridx = 0;
  		c.insets = new Insets(15, 5, 5, 5);	  		
  		c.gridy++;
 		c.anchor = GridBagConstraints.LINE_END;	
 		c.fill = GridBagConstraints.NONE;		 		
 		add(_fontSizeLabel, c);			
	
 		c.gridx++;
  		c.insets = new Insets(15, 5, 5, 5);		  		
 		c.anchor = GridBagConstraints.LINE_START;		 		 		
 	 	c.fill = GridBagConstraints.HORIZONTAL; 		
 		add(_fontSizeSpinner, c);		
 		
  		c.gridx = 0;
  		c.insets = new Insets(15, 5, 5, 5);	  		
  		c.gridy++;
 		c.anchor = GridBagConstraints.LINE_END;	 		
 	 	c.fill = GridBagConstraints.NONE;			 		
 		add(_scaleLabel, c);
 		
 		c.gridx++;
  		c.insets = new Insets(15, 5, 5, 5);		
 		c.anchor = GridBagConstraints.LINE_START;		 		 			
  		c.fill = GridBagConstraints.HORIZONTAL;
 		add(_scaleSpinner, c);	
 		
 		c.gridx++;
  		c.insets = new Insets(15, 5, 5, 5);		 		 		
 		c.anchor = GridBagConstraints.LINE_START;		 
 		c.fill = GridBagConstraints.NONE;		 		 		
 		add(scaleRangeLabel, c);	
 		
  		c.gridx = 0;
  		c.insets = new Insets(15, 5, 5, 5);	  		
  		c.gridy++;
 		c.anchor = GridBagConstraints.LINE_END;			
 		add(_marginLabel, c);
 		
 		c.gridx++;
  		c.insets = new Insets(15, 5, 5, 5);
  		c.anchor = GridBagConstraints.LINE_START;		 		
 	 	c.fill = GridBagConstraints.HORIZONTAL;
 		add(_marginSpinner, c);	
 		
 		c.gridx++;
  		c.insets = new Insets(15, 5, 5, 5);		 		 		
 		c.anchor = GridBagConstraints.LINE_START;		 		
 		c.fill = GridBagConstraints.NONE;		 		 	
 		add(marginRangeLabel, c);			
 
   		c.gridx = 0;
  		// The last row gets a bottom inset of 15 instead of 5, adding space above the border.
  		c.insets = new Insets(15, 5, 15, 5);	
 		c.gridy++;
 		c.anchor = GridBagConstraints.LINE_END;			
 		add(_printBackgroundImagesLabel, c);
 		
 		c.gridx++;
  		c.insets = new Insets(15, 5, 15, 5);			  		
 		c.anchor = GridBagConstraints.LINE_START;	
 		c.fill = GridBagConstraints.HORIZONTAL;		 	 		
 		add(_printBackgroundImagesComboBox, c);			 		
      	
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("HTMLSettingsQuadrant() - end");
	    }		
	}

    private class UsePrinterSettingsAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(UsePrinterSettingsAction.class);
        
        UsePrinterSettingsAction()
        {
            super("UsePrinterHTMLSettings");
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("UsePrinterSettings() - start/end");
            }
        }

        /**
         * When checked, it disables every control and puts each back on its printer-setting item:
         * index 0 for the combos and the printer-setting string for the spinners. When unchecked,
         * it re-enables them with their current values.
         */
        public void actionPerformed(ActionEvent ae)
        {
        	if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
        	
           	final boolean usePrinterSettings = ((AbstractButton)ae.getSource()).isSelected();
    					 					
			_fontStyleLabel.setEnabled(!usePrinterSettings);
			_fontStyleComboBox.setEnabled(!usePrinterSettings);
			_fontSizeLabel.setEnabled(!usePrinterSettings);
			_fontSizeSpinner.setEnabled(!usePrinterSettings);
			_scaleLabel.setEnabled(!usePrinterSettings);
			_scaleSpinner.setEnabled(!usePrinterSettings);
			_marginLabel.setEnabled(!usePrinterSettings);
			_marginSpinner.setEnabled(!usePrinterSettings);
			_printBackgroundImagesLabel.setEnabled(!usePrinterSettings);
			_printBackgroundImagesComboBox.setEnabled(!usePrinterSettings);
								
			if(usePrinterSettings)
			{
				 // Set defaults 					
				_fontStyleComboBox.setSelectedIndex(0);				
				_fontSizeSpinner.setValue(USE_PRINTER_SETTING_STRING);
				_scaleSpinner.setValue(USE_PRINTER_SETTING_STRING);
				_marginSpinner.setValue(USE_PRINTER_SETTING_STRING);	
				_printBackgroundImagesComboBox.setSelectedIndex(0);
			}	        	
            	
            if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }    				
        }            
    }
	
	/**
     * Get this panel's state and return a map of parameters.
     * 
     * @return Map A set of parameter name/value pairs.
     */
    public Map getParamsMap()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getParamsMap() - start");
        }

        Integer font;
        Integer fontSize;
        Integer scale;
        Integer margin;
        Integer backgroundImages;

        if (_usePrinterSettingsCheckBox.isSelected())
        {
            font = Bookmark.USE_PRINTER_SETTING;
            fontSize = Bookmark.USE_PRINTER_SETTING;
            scale = Bookmark.USE_PRINTER_SETTING;
            margin = Bookmark.USE_PRINTER_SETTING;
            backgroundImages = Bookmark.USE_PRINTER_SETTING;
        }
        else
        {
            // The font value is parsed from the selected bean: the Courier entry gives 13, and
            // index 0 gives -1.
            font = new Integer(((LabelValueBean)_fontStyleComboBox.getSelectedItem()).getValue());
            
            // Spinner values are strings. The printer-setting label maps to USE_PRINTER_SETTING,
            // and any other item is parsed: "12" gives 12. Scale and margin below follow the same
            // rule.
            String fontSizeString = (String) _fontSizeSpinner.getValue();
            if(USE_PRINTER_SETTING_STRING.equals(fontSizeString))
            {
            	fontSize = Bookmark.USE_PRINTER_SETTING;            
            }
            else
            {
               fontSize = Integer.valueOf(fontSizeString);      	
            }

            
            String scaleString = (String) _scaleSpinner.getValue();            
            if(USE_PRINTER_SETTING_STRING.equals(scaleString))
            {
            	scale = Bookmark.USE_PRINTER_SETTING;            
            }
            else
            {
               scale = Integer.valueOf(scaleString); 	
            }            
            
 			String marginString = (String) _marginSpinner.getValue();            
            if(USE_PRINTER_SETTING_STRING.equals(marginString))
            {
            	margin = Bookmark.USE_PRINTER_SETTING;            
            }
            else
            {
               margin = Integer.valueOf(marginString);	
            }    

            backgroundImages = new Integer(((LabelValueBean)_printBackgroundImagesComboBox.getSelectedItem()).getValue());
         }
        
        Map retVal = new HashMap(5);
        retVal.put("HtmlFont", font);
        retVal.put("HtmlFontSize", fontSize);
        retVal.put("HtmlScale", scale);
        retVal.put("HtmlMargin", margin);
        retVal.put("HtmlBackgroundImages", backgroundImages);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("getParamsMap() - end - return value = " + retVal);
        }

        return retVal;
    }

    /**
     * Set this panel's state from the given map.
     * 
     * @param map
     *                   A map of parameter name/value pairs.
     */
    public void setParamsMap(Map map)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("setParamsMap(params = " + map + ") - start");
        }

        Integer font = (Integer) map.get("HtmlFont");
        Integer fontSize = (Integer) map.get("HtmlFontSize");
        Integer scale = (Integer) map.get("HtmlScale");
        Integer margin = (Integer) map.get("HtmlMargin");
        Integer backgroundImages = (Integer) map.get("HtmlBackgroundImages");

        // Printer mode is chosen only when all five keys are USE_PRINTER_SETTING; a missing key
        // throws NullPointerException.
        setUsePrinterSettings(font.equals(Bookmark.USE_PRINTER_SETTING) && 
        						fontSize.equals(Bookmark.USE_PRINTER_SETTING) && 
        						scale.equals(Bookmark.USE_PRINTER_SETTING) &&
        						margin.equals(Bookmark.USE_PRINTER_SETTING) &&
        						backgroundImages.equals(Bookmark.USE_PRINTER_SETTING));

        // Font
        if (!font.equals(Bookmark.USE_PRINTER_SETTING))
        {
        	// Selects the first font whose value string equals the stored number; a number with no
        	// match leaves the combo on its current entry.
        	for (int i = 0; i < FONT_STYLE_OPTIONS.length; i++)
            {
              LabelValueBean lvb = FONT_STYLE_OPTIONS[i];
              
              if (font.toString().equals(lvb.getValue()))
              {
                _fontStyleComboBox.setSelectedIndex(i);
                break;
              }
            }                   		           
        }
        
        if (!fontSize.equals(Bookmark.USE_PRINTER_SETTING))
        {        	       	
        	// SpinnerListModel.setValue accepts only items in its list, so the number is turned
        	// into a string to match. A size outside HTML_FONT_SIZE_MIN to HTML_FONT_SIZE_MAX
        	// throws IllegalArgumentException. The scale and margin spinners behave the same way.
        	_fontSizeSpinner.setValue(fontSize.toString());
         }
         
         if (!scale.equals(Bookmark.USE_PRINTER_SETTING))
         {
        	_scaleSpinner.setValue(scale.toString());
         }

       // A stored margin of 1 is skipped in the same way as USE_PRINTER_SETTING, so the margin
       // spinner keeps its current item.
       if (!margin.equals(Bookmark.USE_PRINTER_SETTING) && !margin.equals(new Integer(1)))
         {
        	_marginSpinner.setValue(margin.toString());
         }

        if (!backgroundImages.equals(Bookmark.USE_PRINTER_SETTING))
        {
        	// Matches the stored value against the Off and On value strings; no match leaves the
        	// combo as it was.
        	for (int i = 0; i < PRINT_BACKGROUND_IMAGES_OPTIONS.length; i++)
            {
              LabelValueBean lvb = PRINT_BACKGROUND_IMAGES_OPTIONS[i];
              
              if (backgroundImages.toString().equals(lvb.getValue()))
              {
                _printBackgroundImagesComboBox.setSelectedIndex(i);
                break;
              }
            }                   		           
        }       
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("setParamsMap() - end");
        }
    }	

	/**
	 * Use printer defaults
	 */
	public void setUsePrinterSettings(boolean b)
	{
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - start");
	    }
		
		if(_usePrinterSettingsCheckBox.isSelected() != b)
		{
			_usePrinterSettingsCheckBox.doClick();
		}
		
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - end");
	    }	    	
	}		
}

/**
 * PDF scale-to-fit as the single key PdfScaleToFit: printer setting, on or off, driven by one
 * check box.
 */
private class PDFSettingsQuadrant extends JPanel implements BookmarkSettingsPanel
{
	private final Log LOG = LogFactory.getLog(PDFSettingsQuadrant.class);
	
	private MVPCheckBox _usePrinterSettingsCheckBox;		
		
	private MVPCheckBox _scaleDocumentsCheckBox;
	
	private Action _scaleDocumentsAction;	
	
    PDFSettingsQuadrant()
	{
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("PDFSettingsQuadrant() - start");
	    }
		
		setLayout(new GridBagLayout());		
		setBorder(BorderFactory.createTitledBorder(LABELS.getString("PDFProperties")));	
		
		UsePrinterSettingsAction usps = new UsePrinterSettingsAction();
		_usePrinterSettingsCheckBox = new MVPCheckBox(usps);
		_usePrinterSettingsCheckBox.setMnemonic('P');		
				
		_scaleDocumentsAction = new ScaleDocumentsAction();
		_scaleDocumentsCheckBox = new MVPCheckBox(_scaleDocumentsAction);	

        GridBagConstraints c = new GridBagConstraints();		    				
				
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets( 0, 30, 0, 0);		
		add(_usePrinterSettingsCheckBox, c);			
				
		c.gridx = 0;
		c.gridy = 1;
		// The large bottom inset holds the two check boxes near the top of the quadrant.
		c.insets = new Insets( 10, 50, 100, 0);		
		add(_scaleDocumentsCheckBox, c);						
								
		if (LOG.isTraceEnabled())
		{
		    LOG.trace("PDFSettingsQuadrant() - end");
		}  		
	}   
	
    private class UsePrinterSettingsAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(UsePrinterSettingsAction.class);
        
        UsePrinterSettingsAction()
        {
            super("UsePrinterPDFSettings");
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("UsePrinterSettings() - start/end");
            }
        }

        /**
         * When checked, it disables scale-to-fit and unchecks it. When unchecked, it re-enables it
         * and keeps its current state.
         */
        public void actionPerformed(ActionEvent ae)
        {
        	if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
        	
           	final boolean usePrinterSettings = ((AbstractButton)ae.getSource()).isSelected();

        	_scaleDocumentsAction.setEnabled(!usePrinterSettings);	         						
        				
			if(usePrinterSettings)
			{
				 // Set defaults 					
				_scaleDocumentsCheckBox.setSelected(false);					
			}	          	
        	
           if (LOG.isTraceEnabled())
           {
               LOG.trace("actionPerformed() - end");
           }  			
        }            
    }	
    
    private class ScaleDocumentsAction extends MVPAction
    {
        private final Log LOG = LogFactory.getLog(ScaleDocumentsAction.class);
        
        ScaleDocumentsAction()
        {
            super("ScaleDocumentsToFitPaper");
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("ScaleDocumentsAction() - start/end");
            }
        }	    	
    }

	/**
     * Get this panel's state and return a map of parameters.
     * 
     * @return Map A set of parameter name/value pairs.
     */
    public Map getParamsMap()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getParamsMap() - start");
        }

        Integer scaleToFit;

        if (_usePrinterSettingsCheckBox.isSelected())
        {
            scaleToFit = Bookmark.USE_PRINTER_SETTING;
        }
        else
        {
            // A checked box gives PDF_SCALE_TO_FIT_ON and an unchecked box gives
            // PDF_SCALE_TO_FIT_OFF.
            scaleToFit = _scaleDocumentsCheckBox.isSelected() ? Bookmark.PDF_SCALE_TO_FIT_ON : Bookmark.PDF_SCALE_TO_FIT_OFF;
        }

        Map retVal = new HashMap(1);
        retVal.put("PdfScaleToFit", scaleToFit);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("getParamsMap() - end - return value = " + retVal);
        }

        return retVal;
    }

    /**
     * Set this panel's state from the given map.
     * 
     * @param map
     *                   A map of parameter name/value pairs.
     */
    public void setParamsMap(Map map)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("setParamsMap(params = " + map + ") - start");
        }

        Integer scaleToFit = (Integer) map.get("PdfScaleToFit");

        // A missing PdfScaleToFit key throws NullPointerException at equals.
        setUsePrinterSettings(scaleToFit.equals(Bookmark.USE_PRINTER_SETTING));

        if (!scaleToFit.equals(Bookmark.USE_PRINTER_SETTING))
        {
            // The box is clicked only when it disagrees with the stored value. doClick is used
            // instead of setSelected so the box's action fires, as in the other quadrants.
            if (!_scaleDocumentsCheckBox.isSelected() && scaleToFit.equals(Bookmark.PDF_SCALE_TO_FIT_ON)
                    || _scaleDocumentsCheckBox.isSelected() && scaleToFit.equals(Bookmark.PDF_SCALE_TO_FIT_OFF))
            {
                _scaleDocumentsCheckBox.doClick();
            }
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("setParamsMap() - end");
        }
    }	
    
	/**
	 * Use printer defaults
	 */
	public void setUsePrinterSettings(boolean b)
	{
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - start");
	    }
		
		if(_usePrinterSettingsCheckBox.isSelected() != b)
		{
			_usePrinterSettingsCheckBox.doClick();
		}
		
		if (LOG.isTraceEnabled())
	    {
	        LOG.trace("setDefaults() - end");
	    }	    	
	}		
}
}
