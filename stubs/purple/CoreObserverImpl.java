/*
 * Stand-in for the server's RMI client API (purple.CoreObserverImpl), written from its only
 * caller, clientui/conduit/Conduit.java. It is not the server's own code.
 */
package purple;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Base class of client observers. The stand-in server runs in the client's process and calls
 * observers directly, so nothing is exported over RMI and the socket factories go unused.
 */
public abstract class CoreObserverImpl implements CoreObserver
{
  protected CoreObserverImpl() throws RemoteException
  {
  }

  protected CoreObserverImpl(RMIClientSocketFactory clientSocketFactory,
      RMIServerSocketFactory serverSocketFactory) throws RemoteException
  {
  }
}
