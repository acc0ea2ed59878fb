/*
 * Plots each microphone channel's battery voltage over time in a line chart. The constructor
 * builds one time series per channel, all held in one dataset behind a fixed-range volt axis. The
 * chart is placed in the panel that initComponents creates. onStatusChanged then feeds voltage
 * readings from status events into the series matching each reading's channel, and the chart
 * redraws from the shared dataset.
 */
package com.velnevo.opal;

import com.velnevo.chat.Chat;
import com.velnevo.config.Param;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.MicStatus;
import com.velnevo.events.StatusEvent;
import com.velnevo.graph.GraphUtil;
import com.velnevo.network.UDPClient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class BatteryStats extends OpalPanel {

    /**
     * One series per channel, indexed by the channel number carried in the events.
     */
    private TimeSeries[] voltData;
    /**
     * Holds the same series objects as voltData, so values added there show up on the chart
     * without further wiring.
     */
    private TimeSeriesCollection dataset;
    private XYItemRenderer renderer;

    public BatteryStats(BoxPanel jtp, String name, Chat c, UDPClient udp) {
        super(jtp, name, c, udp);
        // Must run first: jPanel1, used at the end of this constructor, is null until
        // initComponents creates it.
        initComponents();

        voltData = new TimeSeries[Param.NB_CHANNELS];
        dataset = new TimeSeriesCollection();

        for (int i=0; i<voltData.length; i++) {
            // Legend names are one-based, so channel 0 is labelled "Mic1".
            voltData[i] = new TimeSeries("Mic"+(i+1), Second.class);
            // Age is counted in seconds for a Second-based series, so points older than 43200
            // seconds (12 hours) behind the newest point are dropped.
            voltData[i].setMaximumItemAge(43200);
            dataset.addSeries(voltData[i]);
        }

        // Build chart 
        NumberAxis range = new NumberAxis("Volts");
        range.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 12));
        range.setLabelFont(new Font("SansSerif", Font.PLAIN, 14));
        // The axis is fixed rather than auto-ranged, so readings below 3.0 or above 4.0 volts are
        // drawn off the plot.
        range.setRange(new Range(3.0, 4.0));
        range.setTickUnit(new NumberTickUnit(0.1));

        renderer = new XYLineAndShapeRenderer(true, true);
        // Only the first two series get explicit colours; any further channels take the renderer's
        // default paints.
        renderer.setSeriesPaint(0, Color.red);
        renderer.setSeriesPaint(1, Color.green);
        renderer.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        XYPlot plot = new XYPlot(dataset, GraphUtil.getDateAxis(), range, renderer);
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(5d, 5d, 5d, 5d));
        JFreeChart chart = new JFreeChart("Battery status", new Font("SansSerif", Font.BOLD, 24),
                                    plot, true);
        chart.setBackgroundPaint(Color.white);
        
        final ChartPanel myChart = new ChartPanel(chart);
            
        final CompoundBorder border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4), BorderFactory.createLineBorder(Color.black));
        myChart.setBorder(border);
        myChart.setPreferredSize(new Dimension(600, 300));

        // Replaces the GroupLayout that initComponents installed on jPanel1, so the chart keeps
        // its 600x300 preferred size inside the scroll pane.
        jPanel1.setLayout(new FlowLayout());
        jPanel1.add(myChart);
        jPanel1.updateUI();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jPanel1 = new javax.swing.JPanel();

        setName("Form"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jPanel1.setName("jPanel1"); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 378, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 242, Short.MAX_VALUE)
        );

        // jPanel1 scrolls inside jScrollPane1, which fills the form below a 45-pixel top gap.
        jScrollPane1.setViewportView(jPanel1);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(45, 45, 45)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
    
    @Override
    public void close() {
    } 
    
    // Parse the commands received and update the UI
    @Override
    public void onStatusChanged(StatusEvent status) {
        BaseEvent be = status.getBaseEvent();
        if (be instanceof MicStatus) {
            MicStatus ms = (MicStatus)be;
            // Events of any other type, or other event classes, are ignored.
            if (ms.getEventType() == 4) {
                Float volt = ms.getVoltage();
                int channel = ms.getChannel();
                // Times are truncated to whole seconds, and a series holds one value per second,
                // so a second reading in the same second for a channel replaces the first.
                Second s = new Second(ms.getTime());
                // The channel index is used directly, so it must lie between 0 and NB_CHANNELS-1,
                // or the array access throws.
                voltData[channel].addOrUpdate(s, volt);
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables

}
