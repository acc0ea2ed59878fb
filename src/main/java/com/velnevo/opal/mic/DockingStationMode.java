/*
 * Lists the docking station modes; each constant carries a fixed integer code kept in a private
 * field.
 */
package com.velnevo.opal.mic;

public enum DockingStationMode 
{
	DOCKING_STATION_NORMAL      ( 0x00	),
	DOCKING_STATION_PROGRAMMING	( 0x01	),
	DOCKING_STATION_CLI			( 0x02	),
	DOCKING_STATION_UNKNOWN		( 0xff	);
	
	private final int value;
	
	private DockingStationMode(int value)
	{
		this.value = value;
	}
}
