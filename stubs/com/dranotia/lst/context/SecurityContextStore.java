/*
 * Stand-in for the device transport (com.dranotia.lst.context.SecurityContextStore), written from
 * its only caller, lst/application/Runner.java. The real transport talks to network printers and
 * is not part of this project.
 */
package com.dranotia.lst.context;

import com.dranotia.lst.CommunicationException;
import com.dranotia.lst.transport.StandInDevice;

import java.util.Hashtable;

/**
 * The security contexts in use, one per remote address and ppa id.
 */
public class SecurityContextStore
{
  private static final SecurityContextStore INSTANCE = new SecurityContextStore();

  private final Hashtable<String, Object> _contexts = new Hashtable<String, Object>();

  public static SecurityContextStore getInstance()
  {
    return INSTANCE;
  }

  public int getSecurityContextStoreMapSize()
  {
    return _contexts.size();
  }

  /**
   * Returns the security context for the parameters' address and ppa id, negotiating one the
   * first time. The stand-in negotiates nothing beyond finding the device, so a security context
   * is only a token that callers compare by reference.
   *
   * @throws CommunicationException when no device answers at the address
   */
  synchronized Object getSecurityContext(LSTParameters parameters) throws CommunicationException
  {
    String key = parameters.getRemoteAddress() + "/" + parameters.getPpaId();
    Object securityContext = _contexts.get(key);
    if (securityContext == null)
    {
      StandInDevice.getDevice(parameters.getRemoteAddress());
      securityContext = new Object();
      _contexts.put(key, securityContext);
    }
    return securityContext;
  }

  synchronized void remove(Object securityContext)
  {
    _contexts.values().remove(securityContext);
  }

  synchronized void clear()
  {
    _contexts.clear();
  }
}
