package core;

/**
 * Thrown when an operation does not apply to the kind of element, for example intValue() on a map.
 */
public class NotSupportedException extends ObjectStoreException
{
  private static final long serialVersionUID = 1L;

  public NotSupportedException(String message)
  {
    super(message);
  }
}
