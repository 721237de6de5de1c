/*
 * Declares a scheduled service that can supply its run data as an Element.
 */
package com.dranotia.clientui.schedule;

import core.Element;

public interface ScheduledService
{
	public Element getRunData();
}
