package com.velnevo.graph;

import java.awt.Font;
import java.text.SimpleDateFormat;

import org.jfree.chart.axis.DateAxis;

/**
 * Shared pieces of the charts.
 */
public class GraphUtil
{
	/** A time axis labelled "Time", with hours, minutes and seconds. */
	public static DateAxis getDateAxis()
	{
		DateAxis axis = new DateAxis("Time");
		axis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 12));
		axis.setLabelFont(new Font("SansSerif", Font.PLAIN, 14));
		axis.setDateFormatOverride(new SimpleDateFormat("HH:mm:ss"));
		return axis;
	}
}
