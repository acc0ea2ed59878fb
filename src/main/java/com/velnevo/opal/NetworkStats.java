/*
 * Keeps one JFreeChart time series per mic channel and plots them together as a line chart with
 * points against a date axis. Each netstat report adds four drop rates, stamped with the second
 * they arrive, to the series of the channels its subsystem carries.
 */
package com.velnevo.opal;

import com.velnevo.chat.Chat;
import com.velnevo.config.Param;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.StatusEvent;
import com.velnevo.graph.GraphUtil;
import com.velnevo.network.UDPClient;
import com.velnevo.opal.status.NetStats;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Charts the packet drop rate of each mic channel over time, fed by the netstat reports.
 */
public class NetworkStats extends OpalPanel {

    /**
     * Indexed by channel from 0; series i is labelled "Mic i+1".
     */
    private final TimeSeries[] rates = new TimeSeries[Param.NB_CHANNELS];

    public NetworkStats(BoxPanel jtp, String name, Chat c, UDPClient udp) {
        super(jtp, name, c, udp);
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        for (int i = 0; i < rates.length; i++) {
            rates[i] = new TimeSeries("Mic" + (i + 1));
            // keep the last 12 hours
            rates[i].setMaximumItemAge(43200);
            dataset.addSeries(rates[i]);
        }
        XYPlot plot = new XYPlot(dataset, GraphUtil.getDateAxis(), new NumberAxis("Drop rate"),
                new XYLineAndShapeRenderer(true, true));
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);
        JFreeChart chart = new JFreeChart("Network status", new Font("SansSerif", Font.BOLD, 24), plot, true);
        chart.setBackgroundPaint(Color.white);
        setLayout(new BorderLayout());
        add(new ChartPanel(chart), BorderLayout.CENTER);
    }

    @Override
    public void close() {
    }

    @Override
    public void onStatusChanged(StatusEvent status) {
        BaseEvent be = status.getBaseEvent();
        if (be instanceof NetStats) {
            NetStats ns = (NetStats) be;
            // subsystem 1 reports channels 1..4, subsystem 2 channels 5..8
            int first = (ns.getSubsystem() - 1) * 4;
            // Stamped with the arrival time on this computer, not a time taken from the report.
            Second now = new Second();
            for (int i = 0; i < 4; i++) {
                // several reports in one second (a replayed trace) keep the last one
                rates[first + i].addOrUpdate(now, ns.getErrorRate(i));
            }
            ns.setHandled();
        }
    }
}
