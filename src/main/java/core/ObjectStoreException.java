package core;

/**
 * Base of the errors raised by the Element data model. It is unchecked, and it also reaches the
 * client as the detail of a RemoteException carrying the server's message.
 */
public class ObjectStoreException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ObjectStoreException()
  {
  }

  public ObjectStoreException(String message)
  {
    super(message);
  }
}
