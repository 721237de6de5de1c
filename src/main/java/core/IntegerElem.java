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
}
