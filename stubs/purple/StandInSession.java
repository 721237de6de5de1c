/*
 * Stand-in for the printer-management server: a session on the StandInStore of StandInServer,
 * written from the client's calls only. It is not the server's own code.
 */
package purple;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.rmi.RemoteException;
import java.rmi.server.Unreferenced;
import java.util.Vector;

/**
 * One client session, exported over RMI. Every call runs under the store's lock. Results are
 * copied, so that the store never hands out its own elements, and any failure reaches the client
 * as an ObjectStoreException, the server's final answer to that one call. A session that no client
 * holds any more is released.
 */
class StandInSession implements CoreSession, Unreferenced
{
  private StandInStore _store;

  /** Object name of the account set by SetCurrentUser, null before. */
  String _user;

  /** Observers registered through this session. */
  Vector _observers = new Vector();

  StandInSession(StandInStore store)
  {
    _store = store;
  }

  public Element callRule(String rule, ListElem params) throws RemoteException
  {
    synchronized (_store)
    {
      try
      {
        return StandInStore.copy(_store.rule(this, rule, params));
      }
      catch (RuntimeException e)
      {
        throw refusal(e);
      }
    }
  }

  public Element callMethod(String objName, String method, ListElem params) throws RemoteException
  {
    synchronized (_store)
    {
      try
      {
        return StandInStore.copy(_store.method(this, objName, method, params));
      }
      catch (RuntimeException e)
      {
        throw refusal(e);
      }
    }
  }

  public Element getAttributes(ListElem names) throws RemoteException
  {
    synchronized (_store)
    {
      try
      {
        return StandInStore.copy(_store.getAttributes(this, names));
      }
      catch (RuntimeException e)
      {
        throw refusal(e);
      }
    }
  }

  public void setAttribute(String objName, String attribName, Element value) throws RemoteException
  {
    synchronized (_store)
    {
      try
      {
        _store.setAttribute(objName, attribName, value);
      }
      catch (RuntimeException e)
      {
        throw refusal(e);
      }
    }
  }

  public void addObserver(String objName, String event, CoreObserver observer) throws RemoteException
  {
    synchronized (_store)
    {
      _store.observe(this, objName, event, observer, true);
    }
  }

  public void releaseSession() throws RemoteException
  {
    synchronized (_store)
    {
      _store.release(this);
    }
  }

  public void unreferenced()
  {
    synchronized (_store)
    {
      _store.release(this);
    }
  }

  /**
   * @return the failure as an ObjectStoreException; an internal error keeps its text
   */
  private static ObjectStoreException refusal(RuntimeException e)
  {
    return e instanceof ObjectStoreException ? (ObjectStoreException) e
        : new ObjectStoreException(e.toString());
  }
}
