/*
 * Stand-in for the device transport (com.dranotia.lst.context.LSTContextStore), written from its
 * only callers, lst/application/Runner.java and Xmlos.java. The real transport talks to network
 * printers and is not part of this project.
 */
package com.dranotia.lst.context;

import com.dranotia.lst.CommunicationException;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The open contexts, one per set of equal parameters.
 */
public class LSTContextStore
{
  private static final LSTContextStore INSTANCE = new LSTContextStore();

  private final Hashtable<LSTParameters, LSTContext> _contexts =
      new Hashtable<LSTParameters, LSTContext>();
  private final SecurityContextStore _securityContexts = SecurityContextStore.getInstance();

  public static LSTContextStore getInstance()
  {
    return INSTANCE;
  }

  /**
   * Returns the open context for equal parameters, or opens one.
   *
   * @throws CommunicationException when no device answers at the address
   */
  public synchronized LSTContext createLSTContext(LSTParameters parameters)
      throws CommunicationException
  {
    LSTContext context = _contexts.get(parameters);
    if (context == null)
    {
      context = new LSTContext(parameters, _securityContexts.getSecurityContext(parameters));
      _contexts.put(parameters, context);
    }
    return context;
  }

  /**
   * Marks the context deleted and removes it. Its security context goes with the last context
   * that shares it.
   */
  public synchronized void deleteLSTContext(LSTContext context)
  {
    context.setDeleted();
    _contexts.remove(context.getLSTParameters(), context);
    for (Iterator<LSTContext> i = _contexts.values().iterator(); i.hasNext();)
    {
      if (i.next().getSecurityContext() == context.getSecurityContext())
      {
        return;
      }
    }
    _securityContexts.remove(context.getSecurityContext());
  }

  /**
   * Deletes every context, and with them every security context.
   */
  public synchronized void deleteAllLSTContexts()
  {
    for (Iterator<LSTContext> i = _contexts.values().iterator(); i.hasNext();)
    {
      i.next().setDeleted();
    }
    _contexts.clear();
    _securityContexts.clear();
  }

  public int getLstContextStoreMapSize()
  {
    return _contexts.size();
  }
}
