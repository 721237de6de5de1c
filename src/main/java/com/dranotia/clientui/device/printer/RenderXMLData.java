/*
 * Turns an XML string into a Swing tree model whose nodes mirror the elements. Each node holds an
 * ITag with the element's name, a copy of its attributes and its trimmed text. The SAX handler
 * keeps a pointer to the currently open element: startElement hangs a new node beneath it and
 * descends, and endElement climbs back to the parent. Input that fails to parse yields a one-node
 * tree instead.
 */
package com.dranotia.clientui.device.printer;

import java.io.ByteArrayInputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class RenderXMLData
{
	public TreeModel parse(String data) throws Exception
	{
		ByteArrayInputStream is = new ByteArrayInputStream(data.getBytes());
		SAXParserFactory sax = SAXParserFactory.newInstance();
		// do not resolve external entities
		try
		{
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception ex)
		{
		}
		XMLIconTreeHandler th = new XMLIconTreeHandler();
		SAXParser parser = sax.newSAXParser();

		try
		{
			parser.parse(is, th);
		}
		catch (Exception ex)
		{
			// On any parse failure, a fresh handler parses a single fixed element so the tree
			// still shows a message.
			th = new XMLIconTreeHandler();
			ByteArrayInputStream nis = new ByteArrayInputStream("<Message>No data found</Message>".getBytes());
			// An exception from this second parse is not caught and leaves parse.
			parser.parse(nis, th);
		}

		return new DefaultTreeModel(th.getRoot());
	}

	public static class XMLIconTreeHandler extends DefaultHandler
	{
	  /**
	   * Node of the element currently open; it is null before the root starts and again after the
	   * root ends.
	   */
	  private DefaultMutableTreeNode mNode;
	  private DefaultMutableTreeNode mRoot;

	  public DefaultMutableTreeNode getRoot()
	  {
	    return mRoot;
	  }

	  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	  {
	    String name = localName;
	    // Without namespace processing localName can be empty, so the qualified name is used
	    // instead.
	    if ("".equals(name))
	    {
	      name = qName;
	    }
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new ITag(name,attributes));
	    // The first element becomes the root; each later element is added under the open one.
	    if (mNode == null)
	    {
	      mRoot = node;
	    }
	    else
	    {
	      mNode.add(node);
	    }
	    mNode = node;
	  }

	  public void endElement(String uri, String localName, String qName) throws SAXException
	  {
	    mNode = (DefaultMutableTreeNode) mNode.getParent();
	  }

	  public void characters(char[] chars,int start,int end) throws SAXException
	  {
	    // The third argument is used as a character count. Text can arrive in several chunks, each
	    // trimmed and appended, so whitespace between child tags still leaves an empty string
	    // rather than null.
	    String id = new String(chars,start,end).trim();
	    ((ITag) mNode.getUserObject()).addData(id);
	  }
	}

	public static class ITag implements IconAndTipCarrier
	{
	  private String name;
	  private String data;
	  private Attributes attr;
	  private Icon icon;
	  private String tipText;

	  public ITag(String name,Attributes attr)
	  {
	    this.name = name;
	    // the parser reuses its attributes object, so keep a copy
	    this.attr = new AttributesImpl(attr);
	    for (int i=0;i<this.attr.getLength();i++)
	    {
	      String n = this.attr.getQName(i);
	      String value = this.attr.getValue(i);
	      // Only the first attribute named icon is used; its value serves both as the tooltip text
	      // and as the image file name passed to ImageIcon.
	      if (n.equals("icon"))
	      {
	        tipText = value;
	        icon = new ImageIcon(value);
	        break;
	      }
	    }
	  }

	  public String getName()
	  {
	    return name;
	  }

	  public Attributes getAttributes()
	  {
	    return attr;
	  }

	  public void setData(String data)
	  {
	    this.data = data;
	  }

	  public String getData()
	  {
	    return data;
	  }

	  public String getToolTipText()
	  {
	    return tipText;
	  }

	  public Icon getIcon()
	  {
	    return icon;
	  }

	  public void addData(String data)
	  {
	    if (this.data == null)
	      setData(data);
	    else
	      this.data += data;
	  }

	  /**
	   * Pairs are written back to back with no separator, for example id="3"type="a".
	   */
	  public String getAttributesAsString()
	  {
	    StringBuffer sbuf = new StringBuffer(256);
	    for (int i=0;i<attr.getLength();i++)
	    {
	      sbuf.append(attr.getQName(i));
	      sbuf.append("=\"");
	      sbuf.append(attr.getValue(i));
	      sbuf.append("\"");
	    }
	    return sbuf.toString();
	  }

	  public String toString()
	  {
	    String attribute = getAttributesAsString();
	    // For element Tray with attribute id="1" and text Ready this gives Tray: id="1" (Ready).
	    return name + ": " + attribute + ((data == null) ? "" : " (" + data + ")");
	  }
	}
}
