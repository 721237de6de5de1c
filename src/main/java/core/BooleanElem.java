package core;

/**
 * A boolean value; stringValue() is "true" or "false".
 */
public class BooleanElem extends TerminalElem
{
  private static final long serialVersionUID = 1L;

  public static final BooleanElem TRUE = new BooleanElem(true);
  public static final BooleanElem FALSE = new BooleanElem(false);

  private boolean _value;

  public BooleanElem(boolean value)
  {
    _value = value;
  }

  /**
   * @return TRUE or FALSE
   */
  public static BooleanElem valueOf(boolean value)
  {
    return value ? TRUE : FALSE;
  }

  /**
   * @return TRUE for "true" in any case, FALSE otherwise
   */
  public static BooleanElem valueOf(String value)
  {
    return valueOf(Boolean.valueOf(value).booleanValue());
  }

  public boolean booleanValue()
  {
    return _value;
  }

  public String stringValue()
  {
    return String.valueOf(_value);
  }

  /**
   * @return 1 for true, 0 for false, as stored flags are read back
   */
  public int intValue()
  {
    return _value ? 1 : 0;
  }

  public Object objectValue()
  {
    return Boolean.valueOf(_value);
  }
}
