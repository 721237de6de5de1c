package core;

/**
 * An element holding a single value. Two terminals of the same class are equal when their
 * values are, and toString() is the stringValue().
 */
public abstract class TerminalElem extends Element
{
  private static final long serialVersionUID = 1L;

  public boolean equals(Object other)
  {
    if (other == null || other.getClass() != getClass())
    {
      return false;
    }
    Object value = objectValue();
    Object otherValue = ((TerminalElem) other).objectValue();
    return value == null ? otherValue == null : value.equals(otherValue);
  }

  public int hashCode()
  {
    Object value = objectValue();
    return value == null ? 0 : value.hashCode();
  }

  public String toString()
  {
    return stringValue();
  }
}
