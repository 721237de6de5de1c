package core;

/**
 * Wraps any other object, such as a byte[], a Hashtable or a Point.
 */
public class ObjectElem extends TerminalElem
{
  private static final long serialVersionUID = 1L;

  private Object _value;

  /** Whether the payload is to be compressed for transfer. */
  private boolean _compression;

  public ObjectElem(Object value)
  {
    _value = value;
  }

  /**
   * Flags the payload for compressed transfer; objectValue() still gives the object itself.
   */
  public void setCompression(boolean compression)
  {
    _compression = compression;
  }

  public String stringValue()
  {
    return String.valueOf(_value);
  }

  public Object objectValue()
  {
    return _value;
  }
}
