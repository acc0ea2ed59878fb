/*
 * Builds an eight-channel audio gain panel. Each channel has a vertical slider, a mute toggle and
 * a test toggle, and an extra "all" column drives every channel at once. Two radio buttons choose
 * the direction, and a bar chart shows power per channel. Moving a slider converts its position to
 * a gain through Util, stores it in allGains under the selected direction, and sends a fixed-point
 * dsp_cmd through the inherited sendCommand. Switching direction reloads the sliders from allGains
 * while donotSend suppresses sending. PowerStats status events refill the chart, and the save
 * action writes both directions' gains as gain commands in a background task.
 */
package com.velnevo.opal;

import com.velnevo.Util;
import com.velnevo.chat.Chat;
import com.velnevo.config.Param;
import com.velnevo.events.StatusEvent;
import com.velnevo.network.UDPClient;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.opal.status.PowerStats;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.Range;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Acts as its own ChangeListener for all nine sliders and as the ItemListener for the two radio
 * buttons and all eighteen toggle buttons, and tells them apart by event source.
 */
public class AudioPanel extends OpalPanel implements ChangeListener, ItemListener {

    /**
     * Label table shared by every slider, keyed by slider value at 16 units per dB; the
     * constructor fills it before initSlider installs it on each slider.
     */
    Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();

    /**
     * Number of fractional bits in the fixed-point gain sent by sendGainCommand, so a multiplier
     * of 1.0 is encoded as 1<<11 = 2048.
     */
    private final static int FIXED_SHIFT = 11;
    /**
     * Channel value passed to the test sender by the all-channels test toggle, in place of a
     * per-channel number.
     */
    private final static int ALL_CHANNELS = -1;
    /**
     * Slider limit in dB; with 16 units per dB the sliders span -MAX_RANGE*16 to +MAX_RANGE*16,
     * that is -320 to 320.
     */
    private final static int MAX_RANGE = 20;


    /**
     * Rounds f to the nearest value with FIXED_SHIFT fractional bits by adding 0.5 before the int
     * cast truncates. For example, 0.1 gives (int)(0.5+204.8)=205. The rounding holds for
     * non-negative f, which the power-of-ten multipliers passed in always are.
     */
    private int Fixed(double f) {
       return (int)(0.5+f*(1<<FIXED_SHIFT));
    }

    /** Creates new form AudioPanel */
    public AudioPanel(BoxPanel jtp, String name, Chat c, UDPClient udp) {
        super(jtp, name, c, udp);
        // initComponents creates every component, and all the lines below dereference them, so it
        // has to run first.
        initComponents();

        // The group keeps the two direction buttons mutually exclusive. Listeners are added only
        // after initComponents has preselected Mic2Base, so that first selection raises no event
        // and SelectedDirection keeps its field default.
        buttonGroup1.add(Base2Mic);
        buttonGroup1.add(Mic2Base);
        Base2Mic.addItemListener(this);
        Mic2Base.addItemListener(this);

        // The three arrays list the channel widgets in column order, so index i in each belongs to
        // the same channel, and allSliders[i] pairs with allGains[direction][i].
        allMutes = new JToggleButton[] {jToggleButton1, jToggleButton2, jToggleButton3, jToggleButton4,
                                jToggleButton5, jToggleButton6, jToggleButton7, jToggleButton8};

        allSliders = new JSlider[] {jSlider1, jSlider2,jSlider3,jSlider4,
        	jSlider5,jSlider6,jSlider7,jSlider8};

        allTests = new JToggleButton[] {jTestButton1, jTestButton2, jTestButton3, jTestButton4,
                jTestButton5, jTestButton6, jTestButton7, jTestButton8};

        // Gains are indexed by [direction][channel], with two directions and eight channels; the
        // loop sets every entry to 0 before any slider event arrives.
        allGains = new float[2][8];
        for (int d = 0; d < 2; d++) {
            for (int channel = 0; channel < 8; channel++) {
                allGains[d][channel] = 0.0f;
            }
        }

        // Small fixed-width font for the tick labels, so the right-aligned %3d numbers line up
        // under each other on the slider.
        final Font f = new Font("Courier", Font.PLAIN, 10);

        JLabel l;

        // The end labels at plus and minus 320 mark the slider limits and carry a dB suffix,
        // unlike the bare numbers in between.
        labels.put(+20*16, l = new JLabel("+20dB")); l.setFont(f);
        labels.put(-20*16, l = new JLabel("-20dB")); l.setFont(f);

        // Adds labels every 2 dB from -18 to +18, at 32-unit steps. For i=0 both puts use key 0,
        // and the second replaces the first with the same "  0" text.
        for (int i = 0; i < 20; i += 2) {
            labels.put(+i*16, l = new JLabel(String.format("%3d", i))); l.setFont(f);
            labels.put(-i*16, l = new JLabel(String.format("%3d", -i))); l.setFont(f);
        }

        // initSlider adds the change listener as its last step, so the setValue(0) inside it does
        // not reach stateChanged during construction.
        for (int i = 0; i < allSliders.length; i++) {
            initSlider(allSliders[i]);
        }
        // jSliderAll gets the same plus or minus 320 range and label table, replacing the -3 to 3
        // range that initComponents gave it.
        initSlider(jSliderAll);

        // Each mute and test toggle starts labelled Off and reports to itemStateChanged; one loop
        // serves both arrays because they have the same eight entries.
        for (int i = 0; i < allMutes.length; i++) {
            initButton(allMutes[i]);
            initButton(allTests[i]);
        }
        initButton(jToggleButtonAll);
        initButton(jTestButtonAll);

        // One series, keyed by series1, with one category per channel label "1" to "8". Seeding
        // every bar at 0 lets onStatusChanged update bars with setValue instead of adding rows.
        dataset = new DefaultCategoryDataset();
        for (int i = 0; i < category.length; i++)
        	dataset.addValue(0.0, series1, category[i]);

        final JFreeChart chart = ChartFactory.createBarChart(
            	"Power levels",         // chart title
            	"Channel",               // domain axis label
            	"Power",                  // range axis label
            	dataset,                  // data
            	PlotOrientation.HORIZONTAL, // orientation
            	true,                     // include legend
            	true,                     // tooltips?
            	false                     // URLs?
        	);
        // The casts match the plot, range axis and renderer types that createBarChart builds for a
        // category bar chart.
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.white);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// A fixed 0 to 100 range turns off auto-ranging, so bar lengths stay comparable between
		// updates instead of rescaling to the current data.
		rangeAxis.setRange(new Range(0.0,100.0));
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(false);

        ChartPanel myChart = new ChartPanel(chart);

        myChart.setPreferredSize(new Dimension(150, 200));

        // The GroupLayout that initComponents put on jPanel1 has no group holding the chart, so it
        // is replaced by a FlowLayout before the chart is added.
        jPanel1.setLayout(new FlowLayout());
        jPanel1.add(myChart);
        jPanel1.updateUI();

    }

    /**
     * Labels the toggle Off to match its unselected start; itemStateChanged rewrites the text on
     * every later state change.
     */
    private void initButton(JToggleButton theButton) {
        theButton.setText("Off");
        theButton.addItemListener(this);
    }

    /**
     * Sets up a gain slider at 16 units per dB: major ticks every dB, minor ticks every half dB,
     * range plus or minus MAX_RANGE dB. The listener is added last, so none of the preceding
     * setters reaches stateChanged.
     */
    private void initSlider(JSlider theSlider) {
        theSlider.setMajorTickSpacing(16);
        theSlider.setMinorTickSpacing(8);
        theSlider.setMaximum(MAX_RANGE*16);
        theSlider.setMinimum(-MAX_RANGE*16);
        theSlider.setValue(0);
        theSlider.setPaintLabels(true);
        theSlider.setPaintTicks(true);
        theSlider.setPaintTrack(true);
        theSlider.setLabelTable(labels);
        theSlider.addChangeListener(this);
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        jToggleButton1 = new JToggleButton();
        jToggleButtonAll = new JToggleButton();
        jToggleButton2 = new JToggleButton();
        jToggleButton3 = new JToggleButton();
        jToggleButton4 = new JToggleButton();
        jToggleButton5 = new JToggleButton();
        jToggleButton6 = new JToggleButton();
        jToggleButton7 = new JToggleButton();
        jToggleButton8 = new JToggleButton();
        jSlider1 = new JSlider();
        jSlider2 = new JSlider();
        jSlider3 = new JSlider();
        jSlider4 = new JSlider();
        jSlider5 = new JSlider();
        jSlider6 = new JSlider();
        jSlider7 = new JSlider();
        jSlider8 = new JSlider();
        jSliderAll = new JSlider();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jTestButton1 = new JToggleButton();
        jTestButton2 = new JToggleButton();
        jTestButton3 = new JToggleButton();
        jTestButton4 = new JToggleButton();
        jTestButton5 = new JToggleButton();
        jTestButton6 = new JToggleButton();
        jTestButton7 = new JToggleButton();
        jTestButton8 = new JToggleButton();
        jTestButtonAll = new JToggleButton();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        Mic2Base = new JRadioButton();
        Base2Mic = new JRadioButton();
        jButton1 = new JButton();
        jPanel1 = new JPanel();

        setAlignmentX(0.0F);
        setMaximumSize(new Dimension(0, 0));
        setName("Form"); // NOI18N

        // Button and label texts and fonts come from the Swing Application Framework resource map
        // for this class, looked up by the component-name keys.
        ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(AudioPanel.class);
        jToggleButton1.setText(resourceMap.getString("jToggleButton1.text")); // NOI18N
        jToggleButton1.setName("jToggleButton1"); // NOI18N

        jToggleButtonAll.setText(resourceMap.getString("jToggleButtonAll.text")); // NOI18N
        jToggleButtonAll.setName("jToggleButtonAll"); // NOI18N

        jToggleButton2.setText(resourceMap.getString("jToggleButton2.text")); // NOI18N
        jToggleButton2.setName("jToggleButton2"); // NOI18N

        jToggleButton3.setText(resourceMap.getString("jToggleButton3.text")); // NOI18N
        jToggleButton3.setName("jToggleButton3"); // NOI18N

        jToggleButton4.setText(resourceMap.getString("jToggleButton4.text")); // NOI18N
        jToggleButton4.setName("jToggleButton4"); // NOI18N

        jToggleButton5.setText(resourceMap.getString("jToggleButton5.text")); // NOI18N
        jToggleButton5.setName("jToggleButton5"); // NOI18N

        jToggleButton6.setText(resourceMap.getString("jToggleButton6.text")); // NOI18N
        jToggleButton6.setName("jToggleButton6"); // NOI18N

        jToggleButton7.setText(resourceMap.getString("jToggleButton7.text")); // NOI18N
        jToggleButton7.setName("jToggleButton7"); // NOI18N

        jToggleButton8.setText(resourceMap.getString("jToggleButton8.text")); // NOI18N
        jToggleButton8.setName("jToggleButton8"); // NOI18N

        // The channel sliders only get their orientation and name here. Their range, ticks and
        // labels come from initSlider, and the names are what Util.getChannel reads in
        // stateChanged.
        jSlider1.setOrientation(SwingConstants.VERTICAL);
        jSlider1.setName("jSlider1"); // NOI18N

        jSlider2.setOrientation(SwingConstants.VERTICAL);
        jSlider2.setName("jSlider2"); // NOI18N

        jSlider3.setOrientation(SwingConstants.VERTICAL);
        jSlider3.setName("jSlider3"); // NOI18N

        jSlider4.setOrientation(SwingConstants.VERTICAL);
        jSlider4.setName("jSlider4"); // NOI18N

        jSlider5.setOrientation(SwingConstants.VERTICAL);
        jSlider5.setName("jSlider5"); // NOI18N

        jSlider6.setOrientation(SwingConstants.VERTICAL);
        jSlider6.setName("jSlider6"); // NOI18N

        jSlider7.setOrientation(SwingConstants.VERTICAL);
        jSlider7.setName("jSlider7"); // NOI18N

        jSlider8.setOrientation(SwingConstants.VERTICAL);
        jSlider8.setName("jSlider8"); // NOI18N

        jSliderAll.setMajorTickSpacing(1);
        jSliderAll.setMaximum(3);
        jSliderAll.setMinimum(-3);
        jSliderAll.setOrientation(SwingConstants.VERTICAL);
        jSliderAll.setValue(0);
        jSliderAll.setName("jSliderAll"); // NOI18N

        jLabel2.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        jLabel3.setFont(resourceMap.getFont("jLabel3.font")); // NOI18N
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jTestButton1.setText(resourceMap.getString("jTestButton1.text")); // NOI18N
        jTestButton1.setName("jTestButton1"); // NOI18N

        jTestButton2.setText(resourceMap.getString("jTestButton2.text")); // NOI18N
        jTestButton2.setName("jTestButton2"); // NOI18N

        jTestButton3.setText(resourceMap.getString("jTestButton3.text")); // NOI18N
        jTestButton3.setName("jTestButton3"); // NOI18N

        jTestButton4.setText(resourceMap.getString("jTestButton4.text")); // NOI18N
        jTestButton4.setName("jTestButton4"); // NOI18N

        jTestButton5.setText(resourceMap.getString("jTestButton5.text")); // NOI18N
        jTestButton5.setName("jTestButton5"); // NOI18N

        jTestButton6.setText(resourceMap.getString("jTestButton6.text")); // NOI18N
        jTestButton6.setName("jTestButton6"); // NOI18N

        jTestButton7.setText(resourceMap.getString("jTestButton7.text")); // NOI18N
        jTestButton7.setName("jTestButton7"); // NOI18N

        jTestButton8.setText(resourceMap.getString("jTestButton8.text")); // NOI18N
        jTestButton8.setName("jTestButton8"); // NOI18N

        jTestButtonAll.setText(resourceMap.getString("jTestButtonAll.text")); // NOI18N
        jTestButtonAll.setName("jTestButtonAll"); // NOI18N

        jLabel4.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        // Labels 5 to 12 reuse the jLabel4.font resource rather than keys of their own, so
        // changing that one entry restyles every channel header.
        jLabel5.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        jLabel6.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N

        jLabel7.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        jLabel8.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        jLabel9.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N

        jLabel10.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel10.setText(resourceMap.getString("jLabel10.text")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N

        jLabel11.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel11.setText(resourceMap.getString("jLabel11.text")); // NOI18N
        jLabel11.setName("jLabel11"); // NOI18N

        jLabel12.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel12.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel12.setText(resourceMap.getString("jLabel12.text")); // NOI18N
        jLabel12.setName("jLabel12"); // NOI18N

        Mic2Base.setSelected(true);
        Mic2Base.setText(resourceMap.getString("Mic2Base.text")); // NOI18N
        Mic2Base.setActionCommand(resourceMap.getString("Mic2Base.actionCommand")); // NOI18N
        Mic2Base.setName("Mic2Base"); // NOI18N

        Base2Mic.setText(resourceMap.getString("Base2Mic.text")); // NOI18N
        Base2Mic.setActionCommand(resourceMap.getString("Base2Mic.actionCommand")); // NOI18N
        Base2Mic.setName("Base2Mic"); // NOI18N

        // The action map binds jButton1 to the @Action method saveSetting, so pressing the button
        // starts a SaveSettingTask.
        ActionMap actionMap = Application.getInstance(NextGenApp.class).getContext().getActionMap(AudioPanel.class, this);
        jButton1.setAction(actionMap.get("saveSetting")); // NOI18N
        jButton1.setText(resourceMap.getString("jButton1.text")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N

        jPanel1.setName("jPanel1"); // NOI18N

        // This layout only reserves 100 by 300 for jPanel1; the constructor later replaces it with
        // a FlowLayout that holds the chart.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        // Horizontally, the direction buttons sit in a top row. Below them come the caption labels
        // with the save button, then one centered column per channel holding header, mute, test
        // and slider, then the all column, with jPanel1 stretching to the right.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(57, 57, 57)
                        .addComponent(Mic2Base)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(Base2Mic))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)
                                .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE))
                            .addComponent(jButton1))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.CENTER)
                            .addComponent(jLabel4)
                            .addComponent(jToggleButton1)
                            .addComponent(jTestButton1)
                            .addComponent(jSlider1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.CENTER)
                            .addComponent(jLabel5)
                            .addComponent(jToggleButton2)
                            .addComponent(jTestButton2)
                            .addComponent(jSlider2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.CENTER)
                            .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jToggleButton3)
                            .addComponent(jTestButton3)
                            .addComponent(jSlider3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.CENTER)
                            .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jToggleButton4)
                            .addComponent(jTestButton4)
                            .addComponent(jSlider4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.CENTER)
                            .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jToggleButton5)
                            .addComponent(jTestButton5)
                            .addComponent(jSlider5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.CENTER)
                            .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jToggleButton6)
                            .addComponent(jTestButton6)
                            .addComponent(jSlider6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.CENTER)
                            .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jToggleButton7)
                            .addComponent(jTestButton7)
                            .addComponent(jSlider7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.CENTER)
                            .addComponent(jToggleButton8)
                            .addComponent(jTestButton8)
                            .addComponent(jSlider8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel11, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.CENTER)
                            .addComponent(jToggleButtonAll)
                            .addComponent(jTestButtonAll)
                            .addComponent(jSliderAll, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel12, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Vertically, jPanel1 spans the full height beside the controls. The headers, mutes and
        // tests each share a baseline row, and the sliders take the remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jPanel1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(Mic2Base)
                            .addComponent(Base2Mic))
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(22, 22, 22)
                                .addComponent(jLabel2)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jLabel3)
                                .addGap(42, 42, 42)
                                .addComponent(jButton1))
                            .addGroup(layout.createSequentialGroup()
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(jLabel4)
                                    .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel11, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel12, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel5))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(jToggleButton1)
                                    .addComponent(jToggleButton8)
                                    .addComponent(jToggleButton7)
                                    .addComponent(jToggleButton6)
                                    .addComponent(jToggleButton4)
                                    .addComponent(jToggleButton3)
                                    .addComponent(jToggleButton2)
                                    .addComponent(jToggleButtonAll)
                                    .addComponent(jToggleButton5))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(jTestButton1)
                                    .addComponent(jTestButton2)
                                    .addComponent(jTestButton3)
                                    .addComponent(jTestButton4, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jTestButton6)
                                    .addComponent(jTestButton7)
                                    .addComponent(jTestButtonAll, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jTestButton8)
                                    .addComponent(jTestButton5))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jSlider2, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)
                                    .addComponent(jSlider1, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)
                                    .addComponent(jSlider4, 0, 0, Short.MAX_VALUE)
                                    .addComponent(jSlider6, 0, 0, Short.MAX_VALUE)
                                    .addComponent(jSlider7, 0, 0, Short.MAX_VALUE)
                                    .addComponent(jSlider8, 0, 0, Short.MAX_VALUE)
                                    .addComponent(jSliderAll, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)
                                    .addComponent(jSlider3, 0, 0, Short.MAX_VALUE)
                                    .addComponent(jSlider5, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE))))))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Moves every channel slider to v. Each setValue that changes a value raises stateChanged for
     * that slider, which stores and sends that channel's gain, so one move of the all slider can
     * send up to eight gain commands. Sliders already at v raise no event and send nothing.
     */
    private void changeAllSliders(int v) {

        Util.getGain(v);

        for (int i = 0; i < allSliders.length; i++) {
            allSliders[i].setValue(v);
        }
    }

    /**
     * Maps an ItemEvent state to button text; any state other than SELECTED reads Off.
     */
    private String getButtonLabel(int state) {
        return (state == ItemEvent.SELECTED ? "On" : "Off");
    }

    /**
     * Changes only the text of the channel mute buttons, not their selected state, so no
     * per-channel item events follow. A single mute command then carries 1 when the all toggle is
     * selected and 0 otherwise.
     */
    private void changeAllMutes(int state) {
        for (int i = 0; i < allMutes.length; i++) {
            allMutes[i].setText(getButtonLabel(state));
        }
        sendCommand(String.format("mute %d", state == ItemEvent.SELECTED ? 1 : 0));
    }

    /**
     * As with the mutes, only the channel test button texts change. The on or off state goes out
     * once with ALL_CHANNELS as the channel.
     */
    private void changeAllTests(int state) {
        for (int i = 0; i < allTests.length; i++) {
            allTests[i].setText(getButtonLabel(state));
        }
        sendTestOnOff(ALL_CHANNELS, (state == ItemEvent.SELECTED));
    }

    /**
     * Acts only on the final value of a drag, because intermediate positions are skipped while
     * getValueIsAdjusting is true. Programmatic setValue calls arrive with it false and are
     * handled at once.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() instanceof JSlider) {
            JSlider s = (JSlider) e.getSource();

            if (s.getValueIsAdjusting()) return;

            // The all slider stores and sends nothing itself; its value reaches the channels
            // through the per-slider events that changeAllSliders triggers.
            if (s == jSliderAll) {
                changeAllSliders(s.getValue());
            }
            else { // individual slider
                // True while updateUserInterface reloads the sliders for a new direction, so the
                // reloaded values are not stored again or echoed back as commands.
                if (donotSend) return;
                // Util.getChannel works on the component name set in initComponents, and
                // subtracting one turns the result into an index for allSliders and allGains, so
                // renaming a slider changes this lookup.
                int channel = Util.getChannel(s.getName()) - 1;
                float g =  Util.getGain(allSliders[channel].getValue());
                // The gain is stored under the current direction, so a later direction switch and
                // the save task both see the latest value.
                allGains[SelectedDirection][channel] = g;
                sendGainCommand(channel, g);
            }
        }
    }

    /**
     * JRadioButton is a subclass of JToggleButton, so the radio test must come first, or direction
     * changes would be handled as mute or test toggles.
     */
    public void itemStateChanged(ItemEvent e) {
        Object o = e.getSource();

        if (o instanceof JRadioButton) {
            JRadioButton jrb = (JRadioButton) o;

            if (jrb == Mic2Base) {
                // Selecting one radio button also raises a DESELECTED event on the other; checking
                // isSelected lets only the newly selected button act.
                if (jrb.isSelected()) {
                    SelectedDirection = Param.MIC2BASE;
                    updateUserInterface();
                }
            }
            else if (jrb == Base2Mic) {
                if (jrb.isSelected()) {
                    SelectedDirection = Param.BASE2MIC;
                    updateUserInterface();
                }
            }
        }
        else if (o instanceof JToggleButton) {
            JToggleButton b = (JToggleButton) e.getSource();

            // The label follows the new state for every toggle, including the two all buttons,
            // before the event is dispatched.
            b.setText(getButtonLabel(e.getStateChange()));

            // The all buttons return early because their names, jToggleButtonAll and
            // jTestButtonAll, would otherwise also match the prefix tests below.
            if (b == jToggleButtonAll) {
                changeAllMutes(e.getStateChange());
                return;
            }
            if (b == jTestButtonAll) {
                changeAllTests(e.getStateChange());
                return;
            }

            // Per-channel buttons are told apart by the name prefix given in initComponents, and
            // each is routed to the test or the mute sender with the selected state as on.
            if (b.getName().startsWith("jTestButton"))
                sendTestOnOff(Util.getChannel(b.getName()), (e.getStateChange() == ItemEvent.SELECTED));
            else
            if (b.getName().startsWith("jToggleButton"))
                sendOnOff(Util.getChannel(b.getName()), (e.getStateChange() == ItemEvent.SELECTED));
        }
    }
    /**
     * Loads the sliders with the stored gains of the newly selected direction. donotSend is raised
     * around the loop because each setValue fires stateChanged, which would otherwise re-store and
     * send every channel.
     */
    private void updateUserInterface() {
        donotSend = true;
        for (int c = 0; c<8; c++) {
        	allSliders[c].setValue(Util.getSliderValue(allGains[SelectedDirection][c]));
        }
        donotSend = false;
    }

    /**
     * Converts a dB gain to a linear multiplier, 10^(g/20), and sends it in fixed point. Channels
     * 0 to 3 go to bb1 and 4 to 7 go to bb3, with channel&3 as the index within that group. For
     * example, channel 5 with g=-20 gives mult 0.1 and "bb3 dsp_cmd G <direction> 1 205", while
     * g=0 sends 2048.
     */
    private void sendGainCommand(int channel, float g) {
        double mult = Math.pow(10.0,g/20.0);
        sendCommand(String.format("bb%d dsp_cmd G %d %d %d",
                channel >= 4 ? 3 : 1,
                SelectedDirection,
                channel&3,
                Fixed(mult)));
    }

    private void sendOnOff(int channel, boolean on) {
    }

    private void sendTestOnOff(int channel, boolean on) {
    }
    @Override
    public void onStatusChanged(StatusEvent status) {
        // Only status events with code 12 are handled here, and the cast below assumes that such
        // an event carries a PowerStats object.
        if (status.getEvent() == 12) {
            PowerStats ps = (PowerStats) status.getBaseEvent();
            // Subsystems are numbered from 1, and each one fills four consecutive bars; subsystem
            // 2 gives system 1 and updates categories "5" to "8". The subsystem must be 1 or 2 to
            // stay within the eight entries of category.
            int system = ps.getSubsystem()-1;
            for (int i = 0; i < 4; i++) {
            	float f = ps.getPower(i);
                // Setting a value on DefaultCategoryDataset notifies the chart, so the bar redraws
                // without any further call.
                dataset.setValue(f, series1, category[system*4+i]);
            }
            ps.setHandled();
        }
    }
    /**
     * Bound to jButton1 through the action map in initComponents; the application framework runs
     * the returned task off the event dispatch thread.
     */
    @Action
    public Task saveSetting() {
        return new SaveSettingTask(org.jdesktop.application.Application.getInstance(NextGenApp.class));
    }

    /**
     * Saves the gains currently held in the panel's shared allGains array, so what it writes is
     * whatever the slider events had stored by the time it runs.
     */
    private class SaveSettingTask extends Task<Object, Void> {
        SaveSettingTask(org.jdesktop.application.Application app) {
            super(app);
        }

        /**
         * For each direction d, sends two commands: group 0 with channels 0 to 3 and group 1 with
         * channels 4 to 7, each gain written with a leading space and %3.2f inside double quotes.
         * For example, gains 0, 1.5, -2 and 0 in direction 0 give: gain 0 0 " 0.00 1.50 -2.00
         * 0.00".
         */
        @Override protected Object doInBackground() {
            for (int d = 0; d < 2; d++) {
                String cmd = String.format("gain %d 0 \"", d);

                for (int c = 0; c < 4; c++) {
                    cmd += String.format(" %3.2f", allGains[d][c]);
                }
                cmd += "\"";
                sendCommandToLantronix(cmd);

                cmd = String.format("gain %d 1 \"", d);

                for (int c = 4; c < 8; c++) {
                    cmd += String.format(" %3.2f", allGains[d][c]);
                }
                cmd += "\"";
                sendCommandToLantronix(cmd);
            }
            return null;
        }

        /**
         * Nothing happens on completion, since doInBackground returns null in every case and the
         * commands have already been sent.
         */
        @Override protected void succeeded(Object result) {
        }
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JRadioButton Base2Mic;
    private JRadioButton Mic2Base;
    private ButtonGroup buttonGroup1;
    private JButton jButton1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JSlider jSlider1;
    private JSlider jSlider2;
    private JSlider jSlider3;
    private JSlider jSlider4;
    private JSlider jSlider5;
    private JSlider jSlider6;
    private JSlider jSlider7;
    private JSlider jSlider8;
    private JSlider jSliderAll;
    private JToggleButton jTestButton1;
    private JToggleButton jTestButton2;
    private JToggleButton jTestButton3;
    private JToggleButton jTestButton4;
    private JToggleButton jTestButton5;
    private JToggleButton jTestButton6;
    private JToggleButton jTestButton7;
    private JToggleButton jTestButton8;
    private JToggleButton jTestButtonAll;
    private JToggleButton jToggleButton1;
    private JToggleButton jToggleButton2;
    private JToggleButton jToggleButton3;
    private JToggleButton jToggleButton4;
    private JToggleButton jToggleButton5;
    private JToggleButton jToggleButton6;
    private JToggleButton jToggleButton7;
    private JToggleButton jToggleButton8;
    private JToggleButton jToggleButtonAll;
    // End of variables declaration//GEN-END:variables

    JToggleButton [] 	allMutes;
    /**
     * Test toggles in column order; index i is the test button in the same column as
     * allSliders[i].
     */
    JToggleButton [] 	allTests;
    /**
     * Channel sliders in column order; updateUserInterface sets slider c from
     * allGains[SelectedDirection][c].
     */
    JSlider [] 			allSliders;


    /**
     * Gain per [direction][channel], written by stateChanged and read by updateUserInterface and
     * the save task.
     */
    private float [][] 	allGains;
    /**
     * Current direction, set from the radio buttons. It is used as the first index of allGains, so
     * it must be 0 or 1, and is also sent as the direction number in dsp_cmd.
     */
    private int 		SelectedDirection = 0;
	/**
	 * True only while updateUserInterface reloads the sliders; stateChanged checks it for channel
	 * sliders but not for the all slider.
	 */
	private boolean 	donotSend = false;
	/**
	 * Bar chart data, created and seeded with zeros in the constructor and updated by
	 * onStatusChanged.
	 */
	private DefaultCategoryDataset dataset;

	/**
	 * Category keys for the eight bars; onStatusChanged indexes the array with system*4+i.
	 */
	private String [] category = {"1","2","3","4","5","6","7","8"};
    /**
     * Name of the single chart series; addValue in the constructor and setValue in onStatusChanged
     * must use this same key.
     */
    String series1 = "Power";



    /**
     * Overrides the panel's close hook; it only sends the gainstats 0 command and leaves the
     * stored gains and the components as they are.
     */
    @Override
    public void close() {
        sendCommand("gainstats 0");
    }
}
