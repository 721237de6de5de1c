/*
 * Stand-in for the printer-management server, which is not part of this project: the program that
 * serves one StandInStore over RMI to the clients of this machine. It is not the server's own code
 * and commands no printers.
 */
package purple;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Creates the RMI registry on the port a client uses for a host without a port, and binds the
 * one store there under each conduit type the client asks for; the store and its sessions take
 * calls on the same port. It answers the client's SLP search for servers and runs the web port
 * that serves the client plug-ins and the client's help pages.
 * <p>
 * Argument: the data file; without it stubs/purple/standin-store.txt (of the working directory).
 */
public class StandInServer
{
  /** The registry port of a host named without a port (see Conduit.getConduitName). */
  public static final int PORT = 9188;

  /** The conduit types: null (the status client, the applets) and the logins' SSLCoreService. */
  static final String[] TYPES = { CoreServiceFactory.DEFAULT_TYPE, "SSLCoreService" };

  private static Registry _registry;

  public static void main(String[] args) throws Exception
  {
    String file = args.length > 0 ? args[0] : "stubs/purple/standin-store.txt";
    start(file);
    System.out.println("Stand-in server on port " + PORT + ", data " + file);
    // It serves until the process is ended (Ctrl-C); RMI's own threads would not keep a Maven
    // exec:java run alive.
    Thread.currentThread().join();
  }

  /**
   * Starts the server on the data file, in this process.
   */
  public static synchronized void start(String file) throws Exception
  {
    StandInStore store = new StandInStore(file);
    _registry = LocateRegistry.createRegistry(PORT);
    UnicastRemoteObject.exportObject(store, PORT);
    for (int i = 0; i < TYPES.length; i++)
    {
      _registry.rebind(TYPES[i], store);
    }
    StandInAdministration.serveClientPlugins();
    StandInSetup.answerSlp();
  }

  /**
   * Stops the server: its registry, service and sessions are no longer reachable.
   */
  public static synchronized void stop() throws Exception
  {
    UnicastRemoteObject.unexportObject(_registry, true);
    StandInStore._instance.close();
  }
}
