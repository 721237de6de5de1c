/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

/**
 * The rules and methods of device security, communication passwords, lockdown, reset and refresh.
 */
class StandInSecurity extends StandInArea
{
  StandInSecurity(StandInStore store)
  {
    super(store);
  }
}
