/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

/**
 * The rules and methods of device maintenance: policies, firmware, embedded solutions, storage, downloads, bookmarks, print queues.
 */
class StandInMaintenance extends StandInArea
{
  StandInMaintenance(StandInStore store)
  {
    super(store);
  }
}
