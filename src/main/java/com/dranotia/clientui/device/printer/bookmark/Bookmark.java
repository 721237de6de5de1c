package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.MapElem;
import core.StringElem;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The bookmark object.
 */
public class Bookmark extends AbstractBookmarkItem
{
	/* Constants representing printer settings. */
	static final Integer USE_PRINTER_SETTING = new Integer(-1);
	/**
	 * OFF_INTEGER and ON_INTEGER are the 0/1 values reused by the on/off parameters below
	 * (collate, border, hole punch, offset, staple, background images, scale to fit), so those
	 * constants are the same Integer objects.
	 */
	static final Integer OFF_INTEGER = new Integer(0);
	static final Integer ON_INTEGER = new Integer(1);

	static final String XSD_BOOKMARK = "Bookmark";
	static final String CORE_BOOKMARKS = "bookmarks";
	static final String XSD_BOOKMARK_PARAMS = "PARAMS";
	/**
	 * The URL is kept in its own field rather than in the parameter map, so PARAM_URL is not part
	 * of PARAMS_LIST.
	 */
	static final String PARAM_URL = "URL";
	static final int URL_MAX_LENGTH = 1024;
	static final String PARAM_COPIES = "Copies";
	static final Integer COPIES_MIN = new Integer(1);
	static final Integer COPIES_MAX = new Integer(999);
	static final String PARAM_COLLATE = "Collate";
	static final Integer COLLATE_COPIES_OFF = OFF_INTEGER;
	static final Integer COLLATE_COPIES_ON = ON_INTEGER;
	static final String PARAM_ORIENTATION = "Orientation";
	static final Integer ORIENTATION_PORTRAIT = new Integer(0);
	static final Integer ORIENTATION_LANDSCAPE = new Integer(1);
	static final String PARAM_DUPLEX = "Duplex";
	static final Integer DUPLEX_OFF = new Integer(0);
	static final Integer DUPLEX_ON = new Integer(1);
	static final String PARAM_DUPLEX_BIND = "DuplexBind";
	static final Integer DUPLEX_BIND_LONG_EDGE = new Integer(0);
	static final Integer DUPLEX_BIND_SHORT_EDGE = new Integer(1);
	static final String PARAM_NUP = "Nup";
	static final Integer NUP_ONE = new Integer(1);
	static final Integer NUP_TWO = new Integer(2);
	static final Integer NUP_THREE = new Integer(3);
	static final Integer NUP_FOUR = new Integer(4);
	static final Integer NUP_SIX = new Integer(6);
	static final Integer NUP_NINE = new Integer(9);
	static final Integer NUP_TWELVE = new Integer(12);
	static final Integer NUP_SIXTEEN = new Integer(16);
	static final String PARAM_NUP_ORDER = "NupOrder";
	static final Integer NUP_PAGE_LAYOUT_ACROSS = new Integer(0);
	static final Integer NUP_PAGE_LAYOUT_DOWN = new Integer(1);
	static final String PARAM_NUP_BORDER = "NupBorder";
	static final Integer NUP_BORDER_OFF = OFF_INTEGER;
	static final Integer NUP_BORDER_ON = ON_INTEGER;
	static final String PARAM_PAPER_SOURCE = "PaperSource";
	static final String PARAM_OUTPUT_BIN = "OutputBin";
	static final Integer OUTPUT_BIN_MIN = new Integer(0);
	static final Integer OUTPUT_BIN_MAX = new Integer(11);
	static final String PARAM_HOLE_PUNCH = "HolePunch";
	static final Integer HOLE_PUNCH_OFF = OFF_INTEGER;
	static final Integer HOLE_PUNCH_ON = ON_INTEGER;
	static final String PARAM_HOLE_PUNCH_MODE = "HolePunchMode";
	static final Integer HOLE_PUNCH_2 = new Integer(2);
	static final Integer HOLE_PUNCH_3 = new Integer(3);
	static final Integer HOLE_PUNCH_4 = new Integer(4);
	static final String PARAM_OFFSET = "Offset";
	static final Integer OFFSET_OFF = OFF_INTEGER;
	static final Integer OFFSET_ON = ON_INTEGER;
	static final String PARAM_STAPLE = "Staple";
	static final Integer STAPLE_OFF = OFF_INTEGER;
	static final Integer STAPLE_ON = ON_INTEGER;
	static final String PARAM_HTML_FONT = "HtmlFont";
	static final Integer HTML_FONT_STYLE_MIN = new Integer(0);
	static final Integer HTML_FONT_STYLE_MAX = new Integer(39);
	static final String PARAM_HTML_FONT_SIZE = "HtmlFontSize";
	static final Integer HTML_FONT_SIZE_MIN = new Integer(1);
	static final Integer HTML_FONT_SIZE_MAX = new Integer(255);
	static final String PARAM_HTML_SCALE = "HtmlScale";
	static final Integer HTML_SCALE_MIN = new Integer(1);
	static final Integer HTML_SCALE_MAX = new Integer(400);
	static final String PARAM_HTML_MARGIN = "HtmlMargin";
	static final Integer HTML_MARGIN_MIN = new Integer(8);
	static final Integer HTML_MARGIN_MAX = new Integer(255);
	static final String PARAM_HTML_BACKGROUND_IMAGES = "HtmlBackgroundImages";
	static final Integer HTML_PRINT_BACKGROUND_OFF = OFF_INTEGER;
	static final Integer HTML_PRINT_BACKGROUND_ON = ON_INTEGER;
	static final String PARAM_PDF_SCALE = "PdfScaleToFit";
	static final Integer PDF_SCALE_TO_FIT_OFF = OFF_INTEGER;
	static final Integer PDF_SCALE_TO_FIT_ON = ON_INTEGER;
	
	static final List PARAMS_LIST = Arrays.asList(new String[]{PARAM_COPIES, PARAM_COLLATE, PARAM_ORIENTATION, 
			PARAM_DUPLEX, PARAM_DUPLEX_BIND, PARAM_NUP, PARAM_NUP_ORDER, PARAM_NUP_BORDER, PARAM_PAPER_SOURCE, 
			PARAM_OUTPUT_BIN, PARAM_HOLE_PUNCH, PARAM_HOLE_PUNCH_MODE, PARAM_OFFSET, 
			PARAM_STAPLE, PARAM_HTML_FONT, PARAM_HTML_FONT_SIZE, PARAM_HTML_SCALE, 
			PARAM_HTML_MARGIN, PARAM_HTML_BACKGROUND_IMAGES, PARAM_PDF_SCALE});

	private static final Log LOG = LogFactory.getLog(Bookmark.class);

	private static final String NODE_ICON_FILE = "/graphics/tasks/bookmark-management.gif";
	/**
	 * Stays null if the static loader at the end of the class fails, and getNodeIcon then returns
	 * null.
	 */
	private static Icon NODE_ICON;
	private String _url;
	/**
	 * Final but changed in place: filled with defaults once, then updated through setParamsMap and
	 * setParam; getParamsMap hands out copies.
	 */
	private final Map _paramsMap;

	/**
	 * Returns null for anything that is not a Bookmark, null included. The source's parameters
	 * reach the new instance through a copied map and are merged over its fresh defaults, so the
	 * two bookmarks never share a map.
	 */
	static BookmarkItem newInstance(final BookmarkItem bItem)
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("newInstance(item = " + bItem + ") - start");
		}
		Bookmark instance = null;

		if (bItem instanceof Bookmark) {
			final Bookmark src = (Bookmark) bItem;
			instance = new Bookmark(src.getName(), src.getUrl(), src.getPin(), src.getPosition());
			instance.setParamsMap(src.getParamsMap());
			}
		
		if (LOG.isTraceEnabled())
		{
			LOG.trace("newInstance() - end - return value = " + instance);
		}
		return instance;
	}

	/**
	 * Empty Name or URL elements become "", and an absent PIN becomes "". No position is read on
	 * this path, so the result always has position "0".
	 */
	public static BookmarkItem newInstance(final Node bookmark)
	{
		String name = null;
		String pin = null; // optional
		String url = null;
		String position = null;
		Map paramsMap = null;

		final NodeList bookmarkElems = bookmark.getChildNodes();
		for (int i = 0; i < bookmarkElems.getLength(); i++) {
			final Node bElem = bookmarkElems.item(i);
			final String elemName = bElem.getNodeName();
			if (elemName.equals("Name")) {
				final Node nameNode = bElem.getFirstChild();
				name = nameNode == null ? "" : nameNode.getNodeValue();
			} else if (elemName.equals("PIN")) {
				final Node pinNode = bElem.getFirstChild();
				if (pinNode != null) {
					pin = pinNode.getNodeValue();
				}
			} else if (elemName.equals(PARAM_URL)) {
				final Node urlNode = bElem.getFirstChild();
				url = urlNode == null ? "" : urlNode.getNodeValue();
			} else if (elemName.equals(XSD_BOOKMARK_PARAMS)) {
				final NamedNodeMap bParams = bElem.getAttributes();
				paramsMap = new HashMap(bParams.getLength());
				for (int j = 0; j < bParams.getLength(); j++) {
					final Node aParam = bParams.item(j);
					final String aParamValue = aParam.getNodeValue();
					// Attributes are taken by name without checking them against PARAMS_LIST. A
					// value of "-1" is skipped, leaving the constructor default in place; any
					// other value must parse as an int, or new Integer throws
					// NumberFormatException.
					if ((aParamValue != null) && !aParamValue.equals(USE_PRINTER_SETTING.toString())) {
						paramsMap.put(aParam.getNodeName(), new Integer(aParamValue));
					}
				}
			}
		}

		final Bookmark instance = new Bookmark(name, url, pin == null ? "" : pin, position == null ? "0" : position);
		// Null only when the node had no PARAMS child, in which case every parameter keeps
		// USE_PRINTER_SETTING.
		if (paramsMap != null) {
			instance.setParamsMap(paramsMap);
		}

		return instance;
	}
	
	/**
	 * Keys are matched case-insensitively, so the lowercase keys written by toCoreElement (for
	 * example "duplexBind") map back to "DuplexBind". Unrecognised keys are ignored; a missing PIN
	 * becomes "", a missing position "0", and a missing name or URL stays null.
	 */
	public static BookmarkItem newInstance(final Element bookmarkElement)
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("newInstance(bookmarkRoot = " + bookmarkElement.getName() + ") - start");
		}
		String name = null;
		String pin = null;
		String url = null;
		String position = null;
		final Map paramsMap = new HashMap(PARAMS_LIST.size());
		
		ElementIterator elemIt = bookmarkElement.iterator();
		for (Element nextElem;elemIt.hasNext();) {
			final String nextName = elemIt.nextName();
			nextElem = elemIt.next();
			if ("Name".equalsIgnoreCase(nextName)) {
				name = nextElem.stringValue();
			} else if ("PIN".equalsIgnoreCase(nextName)) {
				pin = nextElem.stringValue();
			} else if ("POSITION".equalsIgnoreCase(nextName)) {
				position = nextElem.stringValue();
			} else if (PARAM_URL.equalsIgnoreCase(nextName)) {
				url = nextElem.stringValue();
			} else {
				String aParamName;
				// Each value is stored under the PARAMS_LIST spelling rather than the incoming
				// one, so lookups by the PARAM_ constants find it.
				for (Iterator itr = PARAMS_LIST.iterator(); itr.hasNext();) {
					aParamName = (String) itr.next();
					if (aParamName.equalsIgnoreCase(nextName)) {
						paramsMap.put(aParamName, new Integer(nextElem.intValue()));
						break;
					}
				}
			}
		}

		final Bookmark instance = new Bookmark(name, url, pin == null ? "" : pin, position == null ? "0" : position);
		// paramsMap is never null here; an empty map leaves every parameter at
		// USE_PRINTER_SETTING.
		if (paramsMap != null) {
			instance.setParamsMap(paramsMap);
		}

		if (LOG.isTraceEnabled())
		{
			LOG.trace("newInstance() - end - return value = " + instance);
		}
		return instance;
	}

	public Icon getNodeIcon()
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("getNodeIcon() - start/end - return value = " + NODE_ICON);
		}
		return NODE_ICON;
	}

	/**
	 * Takes the base element's first and last children as the name and PIN nodes, then adds a URL
	 * element and a PARAMS element with one attribute per PARAMS_LIST entry, writing "-1" for
	 * printer-default values.
	 */
	public org.w3c.dom.Element toDomElement(final Document document)
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("toDomElement() - start");
		}
		final org.w3c.dom.Element bookmarkNode = super.toDomElement(document);
		final org.w3c.dom.Element nameNode = (org.w3c.dom.Element) bookmarkNode.getFirstChild();
		final org.w3c.dom.Element pinNode = (org.w3c.dom.Element) bookmarkNode.getLastChild();

		// Build the url node.
		final org.w3c.dom.Element urlNode = document.createElement(PARAM_URL);
		final Text urlText = document.createTextNode(getUrl());
		urlNode.appendChild(urlText);

		// Build Param attributes.
		final org.w3c.dom.Element paramsNode = document.createElement(XSD_BOOKMARK_PARAMS);
		String param;
		for (Iterator itr = PARAMS_LIST.iterator(); itr.hasNext();) {
			param = (String) itr.next();
			// Unboxing assumes every PARAMS_LIST key holds an Integer; a null or non-Integer value
			// stored through setParam would throw here.
			paramsNode.setAttribute(param, ((Integer) _paramsMap.get(param)).toString());
		}

		// Build the bookmark node.
		final org.w3c.dom.Element bookmark = document.createElement(XSD_BOOKMARK);
		// appendChild moves nameNode and pinNode out of bookmarkNode, which is not returned.
		bookmark.appendChild(nameNode);
		bookmark.appendChild(pinNode);
		bookmark.appendChild(urlNode);
		bookmark.appendChild(paramsNode);

		if (LOG.isTraceEnabled())
		{
			LOG.trace("toDomElement() - end - return value = " + bookmark);
		}
		return bookmark;
	}
	
	/**
	 * Writes name, pin, position and url under lowercase keys, with "" for a null PIN and "0" for
	 * a null position, then writes each parameter's value as a string.
	 */
	public core.Element toCoreElement() {
		final MapElem bookmarkElem = new MapElem();
		bookmarkElem.add("Name".toLowerCase(), new StringElem(getName()));
		bookmarkElem.add("PIN".toLowerCase(), new StringElem(getPin() == null ? "" : getPin()));
		bookmarkElem.add("POSITION".toLowerCase(), new StringElem(getPosition() == null ? "0" : getPosition()));
		bookmarkElem.add(PARAM_URL.toLowerCase(), new StringElem(getUrl()));

		String param, pValue;
		for (Iterator itr = PARAMS_LIST.iterator(); itr.hasNext();) {
			param = (String) itr.next();
			pValue = ((Integer) _paramsMap.get(param)).toString();
			// Only the first letter is lowercased: "HtmlFontSize" becomes "htmlFontSize" and
			// "Copies" becomes "copies".
			bookmarkElem.add(param.toLowerCase().substring(0, 1) + param.substring(1), new StringElem(pValue));
		}

		return bookmarkElem;
	}

	/**
	 * Constructor
	 */
	Bookmark()
	{
		this("", "", "", "0");
		if (LOG.isTraceEnabled())
		{
			LOG.trace("Bookmark() - start/end");
		}
	}

	Bookmark(final String name, final String url, final String pin, final String position)
	{
		super(name, pin, position);
		if (LOG.isTraceEnabled())
		{
			LOG.trace("Bookmark(name = " + name + ", url = " + url + ", pin = " + pin + ", position = " + position
					+ ") - start");
		}
		_paramsMap = new HashMap(PARAMS_LIST.size());

		this.setUrl(url);
		// The map must exist before this call, and the defaults must be in place before any
		// factory merges parsed values over them.
		this.populateParamsMap();
		if (LOG.isTraceEnabled())
		{
			LOG.trace("Bookmark() - end");
		}
	}

	String getUrl()
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("getUrl() - start/end - return value = " + this._url);
		}
		return this._url;
	}

	void setUrl(final String url)
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("setUrl(url = " + url + ") - start");
		}
		this._url = url;
		if (LOG.isTraceEnabled())
		{
			LOG.trace("setUrl() - end");
		}
	}
	
	/**
	 * Returns a copy, so a caller can edit it freely and hand it back through setParamsMap.
	 */
	Map getParamsMap() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("getParamsMap() - start");
		}
		final HashMap retval = new HashMap(_paramsMap);
		if (LOG.isTraceEnabled()) {
			LOG.trace("getParamsMap() - end - return value = " + retval);
		}
		return retval;
	}
	
	/**
	 * Merges rather than replaces: keys absent from paramsMap keep their current values, and keys
	 * outside PARAMS_LIST are stored as well.
	 */
	void setParamsMap(Map paramsMap) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("setParamsMap(params = " + paramsMap + ") - start");
		}
		this._paramsMap.putAll(paramsMap);
		if (LOG.isTraceEnabled()) {
			LOG.trace("setParamsMap() - end");
		}
	}

	Object getParam(final Object paramKey)
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("getParam(paramKey = " + paramKey + ") - start");
		}
		// Throws NullPointerException when the key has no value, and ClassCastException when the
		// stored value is not an Integer.
		final Integer returnValue = new Integer(((Integer) _paramsMap.get(paramKey)).intValue());
		if (LOG.isTraceEnabled())
		{
			LOG.trace("getParam() - end - return value = " + returnValue);
		}
		return returnValue;
	}

	/**
	 * Stores any key and value as given; the two writers expect Integer values for PARAMS_LIST
	 * keys.
	 */
	void setParam(final Object paramKey, final Object paramValue)
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("setParam(paramKey = " + paramKey + ", paramValue = " + paramValue + ") - start");
		}
		_paramsMap.put(paramKey, paramValue);
		if (LOG.isTraceEnabled())
		{
			LOG.trace("setParam() - end");
		}
	}

	private void populateParamsMap()
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("populateParamsMap() - start");
		}
		for (Iterator itr = PARAMS_LIST.iterator(); itr.hasNext();) {
			_paramsMap.put(itr.next(), USE_PRINTER_SETTING);
		}
		if (LOG.isTraceEnabled())
		{
			LOG.trace("populateParamsMap() - end");
		}
	}

	/**
	 * Runs after LOG has been set, because static initialisers run in source order. On
	 * IOException, NODE_ICON stays null.
	 */
	static
	{
		try
		{
			NODE_ICON = new ImageIcon(ImageLoader.getImage(NODE_ICON_FILE));
		}
		catch (final IOException ioe)
		{
			if (LOG.isErrorEnabled())
			{
				LOG.error("Could not load icon!  " + NODE_ICON_FILE, ioe);
			}
		}
	}
}
