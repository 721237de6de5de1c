/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

/**
 * The rules and methods of device settings: settings pages, print-server and printer features.
 */
class StandInSettings extends StandInArea
{
  StandInSettings(StandInStore store)
  {
    super(store);
  }
}
