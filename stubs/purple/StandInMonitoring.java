/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

/**
 * The rules and methods of watching devices and reporting: status, supplies, picture, operator panel, statistics, exports.
 */
class StandInMonitoring extends StandInArea
{
  StandInMonitoring(StandInStore store)
  {
    super(store);
  }
}
