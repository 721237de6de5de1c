/*
 * Stand-in for the device transport (com.dranotia.lst.context.LSTParameters), written from its
 * only callers, lst/application/Runner.java and Xmlos.java. The real transport talks to network
 * printers and is not part of this project.
 */
package com.dranotia.lst.context;

/**
 * What a context is opened with. Equal parameters (compared by value) give the same context.
 */
public class LSTParameters
{
  private final int _ppaId;
  private final int _appId;
  /**
   * Two negotiation settings; both callers pass 2 and nothing reads them back.
   */
  private final int _setting1;
  private final int _setting2;
  private final String _remoteAddress;
  private String _user;
  private String _password;

  public LSTParameters(int ppaId, int appId, int setting1, int setting2, String remoteAddress)
  {
    _ppaId = ppaId;
    _appId = appId;
    _setting1 = setting1;
    _setting2 = setting2;
    _remoteAddress = remoteAddress;
  }

  /**
   * Without a separate ppa id the application id is used as the ppa id.
   */
  public LSTParameters(int appId, int setting1, int setting2, String remoteAddress)
  {
    this(appId, appId, setting1, setting2, remoteAddress);
  }

  public void setAccessControlParameters(String user, String password)
  {
    _user = user;
    _password = password;
  }

  public String getRemoteAddress()
  {
    return _remoteAddress;
  }

  int getPpaId()
  {
    return _ppaId;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof LSTParameters))
    {
      return false;
    }
    LSTParameters p = (LSTParameters) o;
    return _ppaId == p._ppaId && _appId == p._appId && _setting1 == p._setting1
        && _setting2 == p._setting2 && equal(_remoteAddress, p._remoteAddress)
        && equal(_user, p._user) && equal(_password, p._password);
  }

  public int hashCode()
  {
    return (_remoteAddress == null ? 0 : _remoteAddress.hashCode()) * 31 + _appId;
  }

  public String toString()
  {
    return "LSTParameters[ppaId=" + _ppaId + ", appId=" + _appId + ", remoteAddress="
        + _remoteAddress + ", user=" + _user + "]";
  }

  private static boolean equal(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }
}
