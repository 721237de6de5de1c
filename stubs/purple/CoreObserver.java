/*
 * Stand-in for the server's RMI client API (purple.CoreObserver), written from its only caller,
 * clientui/conduit/Conduit.java. It is not the server's own code.
 */
package purple;

import core.Element;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Receives the events of server objects it was registered for.
 */
public interface CoreObserver extends Remote
{
  void event(String objName, String event, Element data) throws RemoteException;
}
