/*
 * Feeds console text through EventFactory.filterEvent. Each complete { ... } report is cut out of
 * the text and reaches a registered StatusListener as a typed event, and the remaining text comes
 * back for display.
 */
package com.velnevo.events;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventFactoryTest
{
	/**
	 * Collects the events of every filter call in a test; JUnit makes a new instance per test
	 * method, so each test starts empty.
	 */
	private final List<BaseEvent> events = new ArrayList<BaseEvent>();

	private String filter(String text)
	{
		EventFactory ef = new EventFactory();
		ef.addStatusListener(new StatusListener()
		{
			public void onStatusChanged(StatusEvent status)
			{
				events.add(status.getBaseEvent());
			}
		});
		return ef.filterEvent(text);
	}

	@Test
	public void reportsBecomeEventsAndTheRestIsShown()
	{
		// Five reports of five kinds mixed with plain text; the text between them, including the
		// carriage return and the prompt, must come back unchanged.
		String rest = filter("ok\r{ Version topaz 2.6.1 build 7 }> { mic 1 4 3.85 }"
			 + "{ mic 0 3 HR_OPAL }{ config 6 FIXED 10.0.0.2 }{ rssi 2 5 3 -60 }done");
		assertEquals("ok\r> done", rest);
		assertEquals(5, events.size());

		VersionStatus v = (VersionStatus) events.get(0);
		assertEquals("topaz", v.getSystem());
		assertEquals("2.6.1 build 7", v.getVersion());
		assertEquals("2.6.1", v.toShortString());

		MicStatus battery = (MicStatus) events.get(1);
		// In "{ mic 1 4 3.85 }" the first number is the channel and the second the event type;
		// type 4 carries a voltage.
		assertEquals(1, battery.getChannel());
		assertEquals(4, battery.getEventType());
		assertEquals(3.85f, battery.getVoltage(), 0.001f);
		assertEquals("HR_OPAL", ((MicStatus) events.get(2)).getValue());

		ConfigEvent config = (ConfigEvent) events.get(3);
		assertEquals(6, config.getType());
		assertEquals("FIXED 10.0.0.2", config.toString());

		RssiEvent rssi = (RssiEvent) events.get(4);
		assertEquals(2, rssi.getMic());
		assertEquals(-60, rssi.getRssi());
	}

	@Test
	public void malformedOrUnfinishedReportsGiveNoEvent()
	{
		// A report with a non-numeric channel or an unknown keyword is still removed, but gives no
		// event.
		assertEquals("a b", filter("a{ mic one 4 3.8 }{ nosuch 1 } b"));
		// An unclosed report is returned as it is.
		assertEquals("x{ mic 1 1", filter("x{ mic 1 1"));
		assertEquals(0, events.size());
	}
}
