/*
 * Stand-in for the device transport (com.dranotia.lst.context.LSTContext), written from its only
 * callers, lst/application/Runner.java and Xmlos.java. The real transport talks to network
 * printers and is not part of this project.
 */
package com.dranotia.lst.context;

/**
 * A context opened to one application on one device. Made only by LSTContextStore.
 */
public class LSTContext
{
  private final LSTParameters _parameters;
  private final Object _securityContext;
  private volatile boolean _deleted;

  LSTContext(LSTParameters parameters, Object securityContext)
  {
    _parameters = parameters;
    _securityContext = securityContext;
  }

  public boolean isDeleted()
  {
    return _deleted;
  }

  void setDeleted()
  {
    _deleted = true;
  }

  public LSTParameters getLSTParameters()
  {
    return _parameters;
  }

  /**
   * Shared by the contexts that negotiated under the same address and ppa id.
   */
  public Object getSecurityContext()
  {
    return _securityContext;
  }
}
