package core;

/**
 * An element holding children: a MapElem or a ListElem.
 */
public abstract class NonterminalElem extends Element
{
  private static final long serialVersionUID = 1L;

  /**
   * Wraps a value given to add(): an Element is kept as it is, a String becomes a StringElem, an
   * Integer an IntegerElem, a Boolean a BooleanElem and any other object an ObjectElem.
   */
  static Element toElement(Object value)
  {
    if (value instanceof Element)
    {
      return (Element) value;
    }
    if (value instanceof String)
    {
      return new StringElem((String) value);
    }
    if (value instanceof Integer)
    {
      return new IntegerElem((Integer) value);
    }
    if (value instanceof Boolean)
    {
      return BooleanElem.valueOf(((Boolean) value).booleanValue());
    }
    return new ObjectElem(value);
  }

  /**
   * Parents are not serialized; after deserialization the children point back to this element.
   */
  protected Object readResolve()
  {
    for (ElementIterator it = iterator(); it.hasNext();)
    {
      Element child = it.next();
      if (child != null)
      {
        child._parent = this;
      }
    }
    return this;
  }

  /**
   * Appends a header line, then each child one level deeper, labelled with its name.
   */
  void print(StringBuffer buffer, String indent, String label)
  {
    buffer.append(indent).append(label).append('\n');
    for (ElementIterator it = iterator(); it.hasNext();)
    {
      String name = it.nextName();
      it.next().print(buffer, indent + "  ", name);
    }
  }
}
