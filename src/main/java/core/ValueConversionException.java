package core;

/**
 * Thrown when a value cannot be converted, for example intValue() on a non-numeric string.
 */
public class ValueConversionException extends ObjectStoreException
{
  private static final long serialVersionUID = 1L;

  public ValueConversionException(String message)
  {
    super(message);
  }
}
