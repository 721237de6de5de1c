package core;

/**
 * Thrown when an element has no child of the asked name or index.
 */
public class NoSuchElementException extends ObjectStoreException
{
  private static final long serialVersionUID = 1L;

  public NoSuchElementException(String message)
  {
    super(message);
  }
}
