package core;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the children of an element, as they were when the iterator was made.
 * nextName() gives the name of the child that next() returns next, without advancing.
 */
public class ElementIterator implements Iterator<Element>
{
  private final List<String> _names;
  private final List<Element> _children;
  private int _next;

  ElementIterator(List<String> names, List<Element> children)
  {
    _names = names;
    _children = children;
  }

  public boolean hasNext()
  {
    return _next < _children.size();
  }

  public Element next()
  {
    if (!hasNext())
    {
      throw new java.util.NoSuchElementException();
    }
    return _children.get(_next++);
  }

  /**
   * @return the name of the next child (its index for a list), without advancing
   */
  public String nextName()
  {
    return _names.get(_next);
  }
}
