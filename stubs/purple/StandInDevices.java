/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

/**
 * The rules and methods of devices and their organisation: discovery, quick find, folders, filters, map, names, removal.
 */
class StandInDevices extends StandInArea
{
  StandInDevices(StandInStore store)
  {
    super(store);
  }
}
