package core;

/**
 * An int value. numberValue() gives it as an Integer and stringValue() in decimal.
 */
public class IntegerElem extends NumberElem
{
  private static final long serialVersionUID = 1L;

  public IntegerElem(int value)
  {
    super(value);
  }

  public IntegerElem(Integer value)
  {
    super(value);
  }

  /**
   * @return whether the value is not 0, as a flag stored as 1 or 0 is read (a check box's
   * options are 0 and 1)
   */
  public boolean booleanValue()
  {
    return intValue() != 0;
  }
}
