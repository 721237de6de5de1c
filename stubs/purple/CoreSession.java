/*
 * Stand-in for the server's RMI client API (purple.CoreSession), written from its only caller,
 * clientui/conduit/Conduit.java. It is not the server's own code.
 */
package purple;

import core.Element;
import core.ListElem;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A session on the server. A server-side failure (such as an ObjectStoreException) reaches the
 * client as the detail of a RemoteException.
 */
public interface CoreSession extends Remote
{
  /**
   * Calls a method on a server object.
   */
  Element callMethod(String objName, String method, ListElem params) throws RemoteException;

  /**
   * Runs a server rule.
   */
  Element callRule(String rule, ListElem params) throws RemoteException;

  /**
   * Returns a map keyed by the requested names; a name the server cannot supply is absent.
   */
  Element getAttributes(ListElem names) throws RemoteException;

  void setAttribute(String objName, String attribName, Element value) throws RemoteException;

  /**
   * Registers the observer for an event of a server object.
   */
  void addObserver(String objName, String event, CoreObserver observer) throws RemoteException;

  void releaseSession() throws RemoteException;
}
