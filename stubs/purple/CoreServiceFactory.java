/*
 * Stand-in for the server's RMI client API (purple.CoreServiceFactory), written from its only
 * caller, clientui/conduit/Conduit.java. It is not the server's own code.
 */
package purple;

import java.net.MalformedURLException;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;

/**
 * Finds the CoreService of a host. This machine's is the in-process stand-in StandInStore; any
 * other host is unreachable, as with an RMI server that is not running.
 */
public class CoreServiceFactory
{
  private static final CoreServiceFactory INSTANCE = new CoreServiceFactory();

  public static CoreServiceFactory getInstance()
  {
    return INSTANCE;
  }

  public CoreService getCoreService(String host, int port, String conduitType)
      throws RemoteException, MalformedURLException, NotBoundException
  {
    StandInStore store = StandInStore.forHost(host);
    if (store != null)
    {
      return store;
    }
    throw new ConnectException("Connection refused to host: " + host + ":" + port,
        new java.net.ConnectException("Connection refused"));
  }

  /**
   * Without a port, the service is looked up on the default RMI registry port.
   */
  public CoreService getCoreService(String host, String conduitType)
      throws RemoteException, MalformedURLException, NotBoundException
  {
    return getCoreService(host, Registry.REGISTRY_PORT, conduitType);
  }
}
