package core;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A node of the data tree exchanged with the server: a MapElem or ListElem holding children, or a
 * terminal holding one value. Every operation is declared here; an element of the wrong kind
 * throws NotSupportedException, except that it reports no children.
 * <p>
 * Names are plain keys: a dot in a name is not a path separator. A child knows the name it was
 * added under ("" when it has none) and the container it was last added to (null for a root).
 */
public abstract class Element implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** Key under which this element was added to a map, "" when unnamed. */
  String _name = "";

  /** Container this element was last added to; the container sets it again after deserialization. */
  transient Element _parent;

  /**
   * @return the name under which this element sits in its parent map, "" when it has none
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @return the containing element, or null for a root
   */
  public Element getParent()
  {
    return _parent;
  }

  /**
   * @return the child of that name
   * @throws NoSuchElementException when there is no such child
   */
  public Element getChild(String name)
  {
    throw unsupported("getChild");
  }

  /**
   * On a list the element at the index, on a map the child named by the index in decimal.
   */
  public Element getChild(int index)
  {
    return getChild(String.valueOf(index));
  }

  /**
   * @return whether getChild(name) would find a child; false for a terminal
   */
  public boolean hasChild(String name)
  {
    return false;
  }

  public boolean hasChild(int index)
  {
    return hasChild(String.valueOf(index));
  }

  /**
   * @return the number of children, 0 for a terminal
   */
  public int getNumChildren()
  {
    return 0;
  }

  /**
   * @return the child names as Strings, in the order of iterator()
   */
  public Enumeration<String> getChildNames()
  {
    Vector<String> names = new Vector<String>();
    for (ElementIterator it = iterator(); it.hasNext(); it.next())
    {
      names.addElement(it.nextName());
    }
    return names.elements();
  }

  /**
   * @return the child elements, in the order of iterator()
   */
  public Enumeration<Element> getChildren()
  {
    Vector<Element> children = new Vector<Element>();
    for (ElementIterator it = iterator(); it.hasNext();)
    {
      children.addElement(it.next());
    }
    return children.elements();
  }

  /**
   * @return an iterator over the children: a list in index order, a map in insertion order
   */
  public ElementIterator iterator()
  {
    return new ElementIterator(new ArrayList<String>(), new ArrayList<Element>());
  }

  /**
   * The children are always given in order, so this is iterator().
   */
  public ElementIterator iterator(boolean ordered)
  {
    return iterator();
  }

  /**
   * Puts the child under the name, replacing a child of the same name. The child is stored by
   * reference and takes the name and this element as parent.
   */
  public void addChild(String name, Element child)
  {
    throw unsupported("addChild");
  }

  /**
   * Same as addChild(name, child).
   */
  public void addChild(Element child, String name)
  {
    addChild(name, child);
  }

  /**
   * On a list inserts at the index, on a map adds under the index in decimal.
   */
  public void addChild(int index, Element child)
  {
    addChild(String.valueOf(index), child);
  }

  /**
   * Replaces the child of that name.
   */
  public void setChild(String name, Element child)
  {
    addChild(name, child);
  }

  /**
   * @return the removed child
   */
  public Element removeChild(String name)
  {
    throw unsupported("removeChild");
  }

  public String stringValue()
  {
    throw unsupported("stringValue");
  }

  public int intValue()
  {
    throw unsupported("intValue");
  }

  public boolean booleanValue()
  {
    throw unsupported("booleanValue");
  }

  public Number numberValue()
  {
    throw unsupported("numberValue");
  }

  public Object objectValue()
  {
    throw unsupported("objectValue");
  }

  /**
   * @return whether the other tree holds the same data; equals() compares the same way
   */
  public boolean isDataEqual(Element other)
  {
    return equals(other);
  }

  /**
   * @return the element as a literal; a StringElem is quoted
   */
  public String getRepresentation()
  {
    return toString();
  }

  /**
   * Writes a dump of the tree, headed by the label, to out.
   */
  public void print(PrintStream out, String label)
  {
    out.print(print(label));
  }

  /**
   * @return a dump of the tree headed by the label, one element a line
   */
  public String print(String label)
  {
    StringBuffer buffer = new StringBuffer();
    print(buffer, "", label);
    return buffer.toString();
  }

  /**
   * Appends this element's line, indented, to the dump.
   */
  void print(StringBuffer buffer, String indent, String label)
  {
    buffer.append(indent).append(label).append(' ').append(getRepresentation()).append('\n');
  }

  private NotSupportedException unsupported(String operation)
  {
    return new NotSupportedException(operation + " is not supported by " + getClass().getName());
  }
}
