/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

/**
 * The rules and methods of administering the server: accounts, server settings, schedule, plug-ins, export and import.
 */
class StandInAdministration extends StandInArea
{
  StandInAdministration(StandInStore store)
  {
    super(store);
  }
}
