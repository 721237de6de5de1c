package core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An element with named children, kept in the order they were first added. A decimal index
 * given to getChild, hasChild or addChild stands for the key of that text.
 */
public class MapElem extends NonterminalElem
{
  private static final long serialVersionUID = 1L;

  private LinkedHashMap<String, Element> _children = new LinkedHashMap<String, Element>();

  /**
   * Adds the value under the name, converted as for ListElem.add, replacing any child of that name.
   * @return this map
   */
  public MapElem add(String name, Object value)
  {
    addChild(name, toElement(value));
    return this;
  }

  /**
   * Adds an IntegerElem under the name.
   * @return this map
   */
  public MapElem add(String name, int value)
  {
    return add(name, new IntegerElem(value));
  }

  /**
   * Adds a BooleanElem under the name.
   * @return this map
   */
  public MapElem add(String name, boolean value)
  {
    return add(name, BooleanElem.valueOf(value));
  }

  public void addChild(String name, Element child)
  {
    if (child != null)
    {
      child._name = name;
      child._parent = this;
    }
    _children.put(name, child);
  }

  public Element getChild(String name)
  {
    if (!_children.containsKey(name))
    {
      throw new NoSuchElementException(name);
    }
    return _children.get(name);
  }

  public boolean hasChild(String name)
  {
    return _children.containsKey(name);
  }

  public Element removeChild(String name)
  {
    return _children.remove(name);
  }

  /**
   * Removes all children.
   */
  public void removeChildren()
  {
    _children.clear();
  }

  public int getNumChildren()
  {
    return _children.size();
  }

  public ElementIterator iterator()
  {
    return new ElementIterator(new ArrayList<String>(_children.keySet()),
      new ArrayList<Element>(_children.values()));
  }

  /**
   * Maps are equal when they hold equal children under the same names.
   */
  public boolean equals(Object other)
  {
    return other instanceof MapElem && _children.equals(((MapElem) other)._children);
  }

  public int hashCode()
  {
    return _children.hashCode();
  }
}
