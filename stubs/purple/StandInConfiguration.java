/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

/**
 * The rules and methods of device configuration: settings pages, print-server and printer features, security, passwords, reset.
 */
class StandInConfiguration extends StandInArea
{
  StandInConfiguration(StandInStore store)
  {
    super(store);
  }
}
