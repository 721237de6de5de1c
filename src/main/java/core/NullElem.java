package core;

/**
 * The null value. There is one instance, which deserialization keeps.
 */
public class NullElem extends TerminalElem
{
  private static final long serialVersionUID = 1L;

  private static final NullElem INSTANCE = new NullElem();

  private NullElem()
  {
  }

  public static NullElem getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return ""
   */
  public String stringValue()
  {
    return "";
  }

  /**
   * @return null
   */
  public Object objectValue()
  {
    return null;
  }

  private Object readResolve()
  {
    return INSTANCE;
  }
}
