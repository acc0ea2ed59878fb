package com.velnevo.opal.mic;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2XX;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.opal.DockingStationPanel;
import com.velnevo.thread.Util;
import com.velnevo.usb.Velnevo;
import com.velnevo.usb.VelnevoDeviceListener;
import com.velnevo.usb.USBFinder;

import java.util.ArrayList;
import java.util.Vector;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class DockingStationFinder extends USBFinder implements VelnevoDeviceListener
{
	protected ResourceMap resourceMap = Application.getInstance(
			NextGenApp.class).getContext().getResourceMap(
			MicConfigGroup.class);
	private ArrayList<String> productNames = new ArrayList<String>();
	/**
	 * Builds the product name list from resource keys Product.Name1, Product.Name2 and so on, then
	 * registers this finder as one of its own listeners.
	 */
	public DockingStationFinder() 
	{
		super("Docking Station Finder");
		// Numbering starts at 1, and the first missing key ends the list, so a gap in the
		// numbering hides every later name.
		int i = 1;
		while (true) 
		{
			String s = resourceMap.getString("Product.Name" + i);
			if (s == null)
				break;
			addProductName(s);
			i++;
		}
		super.addVelnevoDeviceListener(this);
	}	

	/**
	 * Returns a new array copied from the static list, so the caller gets the stations from every
	 * finder instance.
	 */
	public DockingStation[] getDockingStation()
	{
		return stations.toArray(new DockingStation[stations.size()]);
	}
	
	/**
	 * This implies the stations Vector was appropriately added
	 */
	public void updateDisplay()
	{
		// Adds one new panel for each current station that has none yet; onDeviceLost later finds
		// these panels by their device.
		if(getNumberOfDevices()>0)
			for(DockingStation d:stations)
			{
				if(d.getPanel()!=null)
					continue;
				DockingStationPanel dsp = new DockingStationPanel(d);
				allDS.add(dsp);
				NextGenView.BoxTabs.add(d.getDevice().getDeviceDescriptor().getProductDescription(), dsp);
			}
	}

	/**
	 * Both lists are static, so every finder instance shares them.
	 */
	private static final ArrayList<DockingStationPanel> allDS = new ArrayList<DockingStationPanel>();
	private static Vector<DockingStation> stations = new Vector<DockingStation>();	
	
	@Override
	public void clearDisplay() 
	{
		
	}

	@Override
	public void onDeviceDetected(Velnevo usb) 
	{
		for(Device d:usb.getDevices())
		{
			try 
			{			
				dev = d;	
				
				/*
				 * Opening the USB device may fail transiently, so try
				 * several times before giving up
				 */
				int max = 5;
				// A successful open leaves the loop. The 100 ms wait happens only for
				// FT_DEVICE_NOT_OPENED and never after the last trial; other failures retry at
				// once. The last failure skips the device.
				for(int trial=0 ; trial<max ; trial++)
				{
					try 
					{
						dev.open();
						break;
					} 
					catch (FTD2xxException ex) 
					{
						if (trial < max-1)
						{
							if (ex.getStatus() == FTD2XX.FT_STATUS.FT_DEVICE_NOT_OPENED)
							{
								theLogger.debug("Could not open USB. Trying again.");
								Util.Sleep(100);
							}
						}
						else
							throw ex;
						continue;
					}
				}
				// 4-channel models have 4 channels, all others 8
				int n = d.getDeviceDescriptor().getProductDescription().contains("4-Channel") ? 4 : 8;
				// set the latency timer to 2
				dev.setLatencyTimer(2);
				
				stations.add(new DockingStation(dev, n));
				// This finder is one of the listeners too; its own onDeviceOpen ignores the call.
				for(VelnevoDeviceListener l:listener)
					l.onDeviceOpen(dev);
			} 
			catch (FTD2xxException ex) 
			{
				// A failure here skips only this device; the loop goes on with the next one.
				theLogger.debug("Could not open USB. Trying again.", ex);
				continue;
			}
		}
	}

	public void onDeviceOpen(Device d) 
	{
		// ignore
	}

	public void onDeviceLost(Device d) 
	{
		// Loops over a copy because allDS is changed inside the loop.
		for(DockingStationPanel dsp:new ArrayList<DockingStationPanel>(allDS))
			if(dsp.getDockingStation().getDevice()==d)
			{
				// Skips itself so the call does not come back into this method.
				for(VelnevoDeviceListener l:listener)
					if(l!=this)
						l.onDeviceLost(d);
				DockingStation ds = dsp.getDockingStation();
				stations.remove(ds);
				dsp.close();
				allDS.remove(dsp);
				NextGenView.BoxTabs.remove(dsp);
				resume();
			}
	}
}
