package core;

import java.util.ArrayList;

/**
 * An element with children by index 0..n-1. A name that is a decimal index stands for that
 * index. Lists carry the parameters of server calls, built as new ListElem().add(a).add(b).
 */
public class ListElem extends NonterminalElem implements Cloneable
{
  private static final long serialVersionUID = 1L;

  /** Shared empty parameter list; it cannot be changed. */
  public static final ListElem EMPTY_LIST = new ListElem();

  private ArrayList<Element> _children = new ArrayList<Element>();

  /**
   * Appends the value: an Element as it is, a String as a StringElem, an Integer as an IntegerElem,
   * a Boolean as a BooleanElem and any other object wrapped in an ObjectElem.
   * @return this list
   */
  public ListElem add(Object value)
  {
    addChild(_children.size(), toElement(value));
    return this;
  }

  /**
   * Appends an IntegerElem.
   * @return this list
   */
  public ListElem add(int value)
  {
    return add(new IntegerElem(value));
  }

  /**
   * Appends a BooleanElem.
   * @return this list
   */
  public ListElem add(boolean value)
  {
    return add(BooleanElem.valueOf(value));
  }

  /**
   * Inserts the child at the index; the child takes this list as parent.
   */
  public void addChild(int index, Element child)
  {
    checkChangeable();
    if (child != null)
    {
      child._parent = this;
    }
    _children.add(index, child);
  }

  /**
   * Replaces the child at the index.
   */
  public void setChild(int index, Element child)
  {
    checkChangeable();
    if (child != null)
    {
      child._parent = this;
    }
    _children.set(index, child);
  }

  /**
   * Removes the child at the index; later children move down.
   * @return the removed child
   */
  public Element removeChild(int index)
  {
    checkChangeable();
    return _children.remove(index);
  }

  public Element getChild(int index)
  {
    if (!hasChild(index))
    {
      throw new NoSuchElementException(String.valueOf(index));
    }
    return _children.get(index);
  }

  /**
   * @param name a decimal index, or the value of a terminal child as in hasChild(String)
   */
  public Element getChild(String name)
  {
    Element child = hasChild(index(name)) ? null : terminal(name);
    return child != null ? child : getChild(index(name));
  }

  public boolean hasChild(int index)
  {
    return index >= 0 && index < _children.size();
  }

  /**
   * A decimal index in range names that child. Otherwise the list is searched for a terminal
   * whose stringValue() is the name, as for a list of device ids.
   */
  public boolean hasChild(String name)
  {
    return hasChild(index(name)) || terminal(name) != null;
  }

  /**
   * @return the first terminal child whose stringValue() is the name, or null
   */
  private Element terminal(String name)
  {
    for (int i = 0; i < _children.size(); i++)
    {
      Element child = _children.get(i);
      if (child instanceof TerminalElem && name.equals(child.stringValue()))
      {
        return child;
      }
    }
    return null;
  }

  public int getNumChildren()
  {
    return _children.size();
  }

  public ElementIterator iterator()
  {
    ArrayList<String> names = new ArrayList<String>();
    for (int i = 0; i < _children.size(); i++)
    {
      names.add(String.valueOf(i));
    }
    return new ElementIterator(names, new ArrayList<Element>(_children));
  }

  /**
   * @return a list holding the same children
   */
  public Object clone()
  {
    try
    {
      ListElem copy = (ListElem) super.clone();
      copy._children = new ArrayList<Element>(_children);
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.toString());
    }
  }

  /**
   * Lists are equal when they hold equal children in the same order.
   */
  public boolean equals(Object other)
  {
    return other instanceof ListElem && _children.equals(((ListElem) other)._children);
  }

  public int hashCode()
  {
    return _children.hashCode();
  }

  private void checkChangeable()
  {
    if (this == EMPTY_LIST)
    {
      throw new NotSupportedException("ListElem.EMPTY_LIST cannot be changed");
    }
  }

  /**
   * @return the index the name gives in decimal, or -1
   */
  private static int index(String name)
  {
    try
    {
      return Integer.parseInt(name);
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }
}
