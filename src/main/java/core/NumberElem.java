package core;

/**
 * A numeric value, such as a Long for sizes and dates or a Double.
 */
public class NumberElem extends TerminalElem
{
  private static final long serialVersionUID = 1L;

  private Number _value;

  public NumberElem(Number value)
  {
    _value = value;
  }

  public NumberElem(int value)
  {
    this(Integer.valueOf(value));
  }

  /**
   * @return the number as String.valueOf gives it, so that it parses back
   */
  public String stringValue()
  {
    return String.valueOf(_value);
  }

  public int intValue()
  {
    return _value.intValue();
  }

  public Number numberValue()
  {
    return _value;
  }

  public Object objectValue()
  {
    return _value;
  }
}
