/*
 * Stand-in for the server's RMI client API (purple.ssl.RMISSLServerSocketFactory), written from
 * its only caller, clientui/conduit/Conduit.java. It is not the server's own code. The stand-in
 * server runs in the client's process, so plain sockets serve here.
 */
package purple.ssl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Socket factory chosen for the observer's server side when the SSL connection setting is on.
 */
public class RMISSLServerSocketFactory extends RMISocketFactory
{
  private static final RMISSLServerSocketFactory INSTANCE = new RMISSLServerSocketFactory();

  public static RMISSLServerSocketFactory getInstance()
  {
    return INSTANCE;
  }

  public Socket createSocket(String host, int port) throws IOException
  {
    return new Socket(host, port);
  }

  public ServerSocket createServerSocket(int port) throws IOException
  {
    return new ServerSocket(port);
  }
}
