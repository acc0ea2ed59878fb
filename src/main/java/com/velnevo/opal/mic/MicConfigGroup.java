/*
 * Abstract base for a group of settings tied to one docking station; subclasses supply five hooks
 * to reset defaults and to read and write panel and option values.
 */
package com.velnevo.opal.mic;

import com.velnevo.nextgen.NextGenApp;

import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public abstract class MicConfigGroup 
{
	protected ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(MicConfigGroup.class);
	/**
	 * Shared by all groups, and named after DockingStation rather than this class.
	 */
	protected static Logger theLogger = Logger.getLogger(DockingStation.class);
	protected DockingStation ds;
	
	public abstract void resetDefault();
	public abstract void readPanel();
	public abstract void writePanel();
	public abstract void writeOptions();
	public abstract void readOptions();
	
	public MicConfigGroup(DockingStation ds)
	{
		super();
		this.ds = ds;
	}
}
