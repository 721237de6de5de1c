/*
 * Stand-in for the server's RMI client API (purple.CoreServiceFactory), written from its only
 * caller, clientui/conduit/Conduit.java. It is not the server's own code.
 */
package purple;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * Finds the CoreService of a host in the RMI registry there, bound under the conduit type (a
 * null type under DEFAULT_TYPE). A host without a registry gives the RemoteException of a server
 * that is not running; a host that does not resolve gives java.rmi.UnknownHostException.
 */
public class CoreServiceFactory
{
  /** The name a null conduit type is looked up under. */
  static final String DEFAULT_TYPE = "CoreService";

  private static final CoreServiceFactory INSTANCE = new CoreServiceFactory();

  public static CoreServiceFactory getInstance()
  {
    return INSTANCE;
  }

  public CoreService getCoreService(String host, int port, String conduitType)
      throws RemoteException, MalformedURLException, NotBoundException
  {
    return (CoreService) LocateRegistry.getRegistry(host, port)
        .lookup(conduitType == null ? DEFAULT_TYPE : conduitType);
  }

  /**
   * Without a port, the service is looked up on the server's port, 9188.
   */
  public CoreService getCoreService(String host, String conduitType)
      throws RemoteException, MalformedURLException, NotBoundException
  {
    return getCoreService(host, StandInServer.PORT, conduitType);
  }
}
