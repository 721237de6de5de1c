/*
 * Stand-in for the server's RMI client API (purple.CoreService), written from its only caller,
 * clientui/conduit/Conduit.java. It is not the server's own code.
 */
package purple;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The service a CoreServiceFactory finds on a host; it hands out sessions.
 */
public interface CoreService extends Remote
{
  CoreSession requestSession(String user) throws RemoteException;
}
