package core;

/**
 * A text value.
 */
public class StringElem extends TerminalElem
{
  private static final long serialVersionUID = 1L;

  private String _value;

  public StringElem(String value)
  {
    _value = value;
  }

  public String stringValue()
  {
    return _value;
  }

  /**
   * @return the text read as a decimal int
   * @throws ValueConversionException when the text is not a number
   */
  public int intValue()
  {
    try
    {
      return Integer.parseInt(_value);
    }
    catch (NumberFormatException e)
    {
      throw new ValueConversionException("not an int: " + _value);
    }
  }

  public Object objectValue()
  {
    return _value;
  }

  /**
   * @return the text in single quotes, e.g. 'Ready'
   */
  public String getRepresentation()
  {
    return "'" + _value + "'";
  }
}
