/*
 * Stand-in for the server's RMI client API (purple.CoreObserverImpl), written from its only
 * caller, clientui/conduit/Conduit.java. It is not the server's own code.
 */
package purple;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Base class of client observers: each exports itself over RMI, so that the server's events reach
 * it as callbacks.
 */
public abstract class CoreObserverImpl implements CoreObserver
{
  protected CoreObserverImpl() throws RemoteException
  {
    UnicastRemoteObject.exportObject(this, 0);
  }

  protected CoreObserverImpl(RMIClientSocketFactory clientSocketFactory,
      RMIServerSocketFactory serverSocketFactory) throws RemoteException
  {
    UnicastRemoteObject.exportObject(this, 0, clientSocketFactory, serverSocketFactory);
  }
}
