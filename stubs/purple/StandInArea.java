/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

import core.Element;
import core.ListElem;

/**
 * The rules and methods of one area of the server (devices, configuration, ...). The store asks
 * each area in turn before its own fallbacks; an area answers null for a call that is not its own.
 */
abstract class StandInArea
{
  final StandInStore _store;

  StandInArea(StandInStore store)
  {
    _store = store;
  }

  /**
   * @return the reply, or null when the rule is not this area's
   */
  Element rule(StandInSession session, String rule, ListElem params)
  {
    return null;
  }

  /**
   * @return the reply, or null when the method is not this area's
   */
  Element method(StandInSession session, String objName, String method, ListElem params)
  {
    return null;
  }
}
