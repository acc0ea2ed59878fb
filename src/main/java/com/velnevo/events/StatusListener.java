/*
 * Receives StatusEvents from the dispatchers it is added to, such as EventFactory.
 */
package com.velnevo.events;

import java.util.EventListener;

public interface StatusListener extends EventListener
{
	void onStatusChanged(StatusEvent status);
}
