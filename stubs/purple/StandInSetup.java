/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

/**
 * The rules and methods of the session and the client: about, help, setup wizard, time-out, version, server browsing.
 */
class StandInSetup extends StandInArea
{
  StandInSetup(StandInStore store)
  {
    super(store);
  }
}
