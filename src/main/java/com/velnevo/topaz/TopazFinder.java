/*
 * Watches USB for stations: on each detection it opens every device that has an EEPROM, wraps it
 * in a Topaz, tells the listeners, then adds a tab per station. On loss, it finds the panels whose
 * station holds that device, closes them, removes them from the view's tabs and calls resume.
 */
package com.velnevo.topaz;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.DeviceDescriptor;
import com.ftdichip.ftd2xx.EEPROM;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.velnevo.Products.ProductCode;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.usb.Velnevo;
import com.velnevo.usb.VelnevoDeviceListener;
import com.velnevo.usb.USBFinder;

import java.util.ArrayList;
import java.util.Vector;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class TopazFinder extends USBFinder implements VelnevoDeviceListener {

	public TopazFinder() {
		super("Topaz Finder");
		addProductName(resourceMap.getString("Product.Name"));
		super.addVelnevoDeviceListener(this);
		allPanels = new ArrayList<TopazPanel>();


	}

	public void updateDisplay() {
		// TODO this might need to go in the EDT

		if (getNumberOfDevices() > 0) {
			// Each station gets a main panel wrapping a new engineering panel, in a tab titled
			// with the HD_DUAL product code.
			for (Topaz t : stations) {
				TopazPanelEng tpe = new TopazPanelEng();
				TopazPanel tp = new TopazPanel(tpe);
				allPanels.add(tp);
				NextGenView.BoxTabs.add(ProductCode.HD_DUAL.toString(), tp);
				tp.connectStationToPanel(t);
			}
		}
	}

	public Topaz getFirstTopaz() {

		if (!stations.isEmpty()) {
			return stations.firstElement();
		}
		return null;
	}

	@Override
	public void onDeviceDetected(Velnevo usb) {
		// The vector is replaced on each detection, so updateDisplay adds panels only for this
		// batch; it is null until the first detection, which getFirstTopaz relies on having
		// happened.
		stations = new Vector<Topaz>();
		for (Device d : usb.getDevices()) {
			try {
				DeviceDescriptor dd = d.getDeviceDescriptor();
				EEPROM e = d.getEEPROM();
				// Only devices with an EEPROM are opened and wrapped; an FTD2xxException on one
				// device is ignored and the loop goes on to the next.
				if (e != null) {
					d.open();
					dd = e.readDeviceDescriptor();
					Topaz t = new Topaz(d);
					stations.add(t);
					// The listeners include this finder, registered in the constructor, whose
					// onDeviceOpen does nothing.
					for (VelnevoDeviceListener l : listener) {
						l.onDeviceOpen(d);
					}
				}
			} catch (FTD2xxException ex) {
				// Do nothing
			} catch (Throwable ex) {
				theLogger.error("USB devices: ", ex);
			}
		}
		// one panel for each station of this detection
		updateDisplay();
	}

	@Override
	public void onDeviceOpen(Device d) {
	}

	// this needs to unregister the component
	@Override
	public void onDeviceLost(Device d) {
		for (TopazPanel tp : allPanels) {
			// Panels are matched to the lost device by identity, not by equals.
			if (tp.getStation().getDevice() == d) {
				// close the engineering panel
				TopazPanelEng tpe = tp.getTopazEngPanel();
				tpe.close();
				// close the Main Panel
				tp.close();
				// remove both panels from main panel
				NextGenView.BoxTabs.remove(tpe);
				NextGenView.BoxTabs.remove(tp);

				resume();
			}
		}
	}
	protected ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(TopazFinder.class);
	private ArrayList<TopazPanel> allPanels;
	private Vector<Topaz> stations;
}
