/*
 * Builds and runs the main window of a desktop tool that manages networked boxes and a USB docking
 * station for mics. It lays out the tabbed box panels, the status bar and the menus, and binds
 * each menu item by name to an @Action method of this class. Selecting a tab, opening the docking
 * station and finishing a task each enable or disable menu items, and some of those states are
 * later read back to decide what an action does, notably which firmware parts to update. Long jobs
 * (network scan, firmware update, express pair) run as framework Tasks: the constructor runs
 * before the background step, and succeeded restores the menus. A TaskMonitor drives the busy
 * icon, progress bar and status message for the tasks it tracks.
 */
package com.velnevo.nextgen;

import com.ftdichip.ftd2xx.Device;
import com.velnevo.Sitel;
import com.velnevo.chat.Chat;
import com.velnevo.chat.EnablePremium;
import com.velnevo.chat.SetIPConfig;
import com.velnevo.config.Param;
import com.velnevo.console.Console;
import com.velnevo.encryption.DesCipher;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.firmware.Version;
import com.velnevo.macro.MacroManager;
import com.velnevo.macro.ProductType;
import com.velnevo.network.BoxFinder;
import com.velnevo.opal.BoxPanel;
import com.velnevo.opal.Diagnostics;
import com.velnevo.opal.FirmwareUpdateForm;
import com.velnevo.opal.SetNameDialog;
import com.velnevo.opal.mic.DockingStation;
import com.velnevo.opal.mic.DockingStationFinder;
import com.velnevo.opal.tools.AutoPair;
import com.velnevo.opal.tools.Trace;
import com.velnevo.thread.StopableThread;
import com.velnevo.thread.Util;
import com.velnevo.topaz.TopazFinder;
import com.velnevo.tree.Box;
import com.velnevo.ui.DnDTabbedPane;
import com.velnevo.ui.IPAddressPanel;
import com.velnevo.usb.NoMICException;
import com.velnevo.usb.Velnevo;
import com.velnevo.usb.VelnevoDeviceListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EventObject;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskMonitor;

/**
 * The application's main frame.
 */
public class NextGenView extends FrameView
{

	/**
	 * Shared logger used by the mic update and by the file and trace actions below.
	 */
	public static Logger theLogger = Logger.getLogger(NextGenView.class.getName());
	/**
	 * Network finder created near the end of the constructor; the scan task and connectTo both go
	 * through this one instance.
	 */
	private BoxFinder bf;
	/**
	 * Static so other classes can reach it; it is assigned in the constructor before the tab
	 * listener that tests it for null is registered.
	 */
	public static FirmwareManager theFirmwareManager;
	/**
	 * Created anew by startTrace and by playTrace; stopTrace acts on whichever one was created
	 * last.
	 */
	private Trace trace; // events recording
	/**
	 * Static tab pane holding the BoxPanels; every box action finds its Chat through the selected
	 * tab, and the selection drives which box menu items are enabled.
	 */
	public static JTabbedPane BoxTabs;
	private JMenu helpMenu;
	private JSeparator jAVRSeparator;
	/**
	 * Public and static so other code can read it; it starts selected and the constructor hides
	 * it.
	 */
	public static JCheckBoxMenuItem jCheckBoxAVRCommands;
	private JMenuItem jConnectTo;
	private JSeparator jExitSeparator;
	private JLabel jLabelCHG;
	private JMenuItem jMenuAutoPair;
	private JMenu jMenuBox;
	private JMenu jMenuDockingStation;
	private JMenuItem jMenuEnablePremium; // enable premium features
	private JMenuItem jMenuEncrypt; //use for encrypting bundle
	private JMenuItem jMenuOptions;
	private JMenu jMenuFirmware;
	private JMenuItem jMenuPlayTrace;
	private JMenuItem jMenuScanNetwork;
	private JMenuItem jMenuSetIP;
	private JMenuItem jMenuSetName;
	private JMenuItem jMenuSetPassword;
	private JMenuItem jMenuStartTrace; // start events recording
	private JMenuItem jMenuStopTrace; // stop events recording
	private JMenu jMenuTools;
	/**
	 * Static so other code can toggle it; it is enabled by a BoxPanel tab when no docking station
	 * is present, by a docking station opening, and after an update finishes.
	 */
	public static JMenuItem jMenuUpdateFirmware;
	private JMenuItem jMenuUpgradeMic;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JSeparator jSeparator1;
	private JSplitPane jSplitVert;
	private JPanel mainPanel;
	private JMenuBar menuBar;
	private JCheckBoxMenuItem micpopupbox;
	private JInternalFrame optionsFrame;
	private JProgressBar progressBar;
	private JLabel statusAnimationLabel;
	/**
	 * Shared status line: actions, tasks and the mic update write their text here, and the message
	 * timer clears it.
	 */
	public static JLabel statusMessageLabel;
	public static JPanel statusPanel;
	public static JTextArea textConsole;
	private JScrollPane textConsoleScroll;
	/**
	 * One-shot timer that blanks the status message after StatusBar.messageTimeout milliseconds;
	 * each new task message restarts the count.
	 */
	private final Timer messageTimer;
	/**
	 * Steps the busy icon while a task runs; the first started event starts it and the done event
	 * stops it.
	 */
	private final Timer busyIconTimer;
	private final Icon idleIcon;

	public NextGenView(SingleFrameApplication app)
	{
		super(app);
		// Before the application exits, every StopableThread is stopped, then closeChats closes
		// each box panel's diagnostics and chat.
		super.getApplication().addExitListener(new Application.ExitListener()
		{

			public boolean canExit(EventObject e)
			{

				return true;
			}

			public void willExit(EventObject e)
			{
				StopableThread.stopAllThreads();
				closeChats();
			}
		});

		// Every widget must exist before the lines below touch it, so this call comes first.
		initComponents();

		jLabelCHG.setVisible(false);	
		getFrame().setMinimumSize(new Dimension(770, 525));
		getFrame().setLocationRelativeTo(null);
		// F5 triggers scanNetwork through this menu item's accelerator.
		jMenuScanNetwork.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5,
				0));

		// ToolLoader receives the tools package prefix, the application, this view's action map
		// and the Tools menu; the next call hands it the existing AutoPair item and the name
		// AutoPair.
		ToolLoader tl = new ToolLoader("com.velnevo.opal.tools.",
			 this.getApplication(),
			 Application.getInstance(NextGenApp.class).getContext().getActionMap(NextGenView.class, this), jMenuTools);

		 tl.loadTool(jMenuAutoPair, "AutoPair");


		// Box-specific items stay disabled until a BoxPanel tab is selected, because their actions
		// need the selected box's Chat.
		jMenuSetIP.setEnabled(false);
		jMenuSetName.setEnabled(false);
		jMenuSetPassword.setEnabled(false);
		jMenuEnablePremium.setEnabled(false);

		// Firmware update starts disabled; a BoxPanel selection or an opened docking station
		// enables it.
		jMenuUpdateFirmware.setEnabled(false);

		theFirmwareManager = new FirmwareManager();

		if(theFirmwareManager.getFirmwareFolder().contentEquals(""))
		{
		}

		// Recomputes the box menu items on every tab change: they are enabled only when the newly
		// selected tab is a BoxPanel.
		BoxTabs.addChangeListener(new ChangeListener()
		{

			public void stateChanged(ChangeEvent evt)
			{
				JTabbedPane pane = (JTabbedPane) evt.getSource();

				boolean enabled = (pane.getSelectedComponent() instanceof BoxPanel);

				// With a docking station present, onDeviceOpen has already enabled firmware
				// update, so only without one does the tab decide it; for example, selecting a
				// non-box tab with no docking station disables it.
				if(dockingStation.getNumberOfDevices() == 0)
					jMenuUpdateFirmware.setEnabled(enabled);

				if(theFirmwareManager != null)
					jMenuSetIP.setEnabled(enabled);

				jMenuSetName.setEnabled(enabled);
				jMenuSetPassword.setEnabled(enabled);
				jMenuEnablePremium.setEnabled(enabled);

				// Express pair needs both a selected box and a docking station, because
				// AutoPairTask casts the selected tab to BoxPanel and uses the first docking
				// station.
				jMenuAutoPair.setEnabled(enabled && dockingStation.getNumberOfDevices() > 0);
			}
		});

		// check for connected docking station
		dockingStation = new DockingStationFinder();
		// When the docking station's device opens, the CHG label is shown; updateFirmware later
		// reads that label's visibility to decide whether mics are included in the update.
		dockingStation.addVelnevoDeviceListener(new VelnevoDeviceListener()
		{
			public void onDeviceOpen(Device d)
			{
				statusMessageLabel.setText("Charger Base Connected");
				jLabelCHG.setVisible(true);
				jMenuDockingStation.setEnabled(true);

				// Mirrors the docking menu's state, so a docking station alone is enough to offer
				// a firmware update.
				jMenuUpdateFirmware.setEnabled(jMenuDockingStation.isEnabled());

				dockingStation.updateDisplay();
			}

			public void onDeviceDetected(Velnevo usb)
			{
			}

			public void onDeviceLost(Device d)
			{
				// Only the label is hidden; the menu items keep their state, but updateFirmware no
				// longer adds the mic update.
				jLabelCHG.setVisible(false);
			}

			public void onWrongDLLVersion(int loaded, int required)
			{
			}
		});
		ResourceMap resourceMap = getResourceMap();
		// The frame icon comes from the Frame.icon resource.
		Image logo = resourceMap.getImageIcon("Frame.icon").getImage();
		getFrame().setIconImage(logo);

		topaz = new TopazFinder();
		// The Topaz finder is kept in the static topaz field; none of its listener callbacks do
		// anything.
		topaz.addVelnevoDeviceListener(new VelnevoDeviceListener()
		{
			public void onDeviceOpen(Device d)
			{
			}

			public void onDeviceDetected(Velnevo topaz)
			{
			}

			public void onDeviceLost(Device d)
			{
			}

			public void onWrongDLLVersion(int loaded, int required)
			{
			}
		});
		// Hides the console and removes the split's bottom half, leaving only the box tabs in the
		// main area; the status bar is placed separately by setStatusBar in initComponents.
		textConsoleScroll.setVisible(false); // prevent display of some debug
		jSplitVert.setBottomComponent(null);
		jMenuPlayTrace.setVisible(false);
		// the Options dialog saves the same choice as the Tools menu box
		PrefMicPop.addPreferenceChangeListener(e -> micpopupbox.setSelected(e.getNewValue().equalsIgnoreCase("ON")));
		getFrame().setLocationRelativeTo(null);
		// The docking station menu stays hidden even though onDeviceOpen enables it.
		jMenuDockingStation.setVisible(false);
		// Trace items start idle, with start enabled and stop disabled; startTrace and stopTrace
		// swap them.
		jMenuStartTrace.setEnabled(true);
		jMenuStartTrace.setText("Start record events...");
		jMenuStopTrace.setEnabled(false);
		jMenuStopTrace.setText("Stop record events");
		jMenuPlayTrace.setText("Play recorded events...");

		// Bundle encryption and the AVR command option are hidden from the menus.
		jMenuEncrypt.setVisible(false);
		jAVRSeparator.setVisible(false);
		jCheckBoxAVRCommands.setVisible(false);
		// The cipher lives in a static field, so encryptBundle and other code use the same
		// instance.
		theCipher = new DesCipher("DES-KEY-PLACEHOLDER");
		bf = new BoxFinder();

		new MacroManager();
		// Macros are set up for the Opal product type.
		MacroManager.setProductType(ProductType.Opal);

		// The timeout and the animation rate are read from resources in milliseconds, the unit
		// javax.swing.Timer expects.
		int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
		messageTimer = new Timer(messageTimeout, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				statusMessageLabel.setText("");
			}
		});
		// One-shot, so the label is cleared once per message rather than again after every further
		// period.
		messageTimer.setRepeats(false);
		int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
		// Fills all 15 slots from StatusBar.busyIcons[0] through StatusBar.busyIcons[14].
		for(int i = 0; i < busyIcons.length; i++)
		{
			busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
		}
		busyIconTimer = new Timer(busyAnimationRate, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Wraps the frame index with modulo: after index 14 comes 0, so the 15 icons loop.
				busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
				statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
			}
		});
		idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
		statusAnimationLabel.setIcon(idleIcon);
		progressBar.setVisible(false);
		// connecting action tasks to status bar via TaskMonitor
		// check progress updating and single line of output
		TaskMonitor taskMonitor = new TaskMonitor(
			 getApplication().getContext());
		// Turns task lifecycle events (started, done, message, progress) into status bar changes.
		taskMonitor.addPropertyChangeListener(new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent evt)
			{
				String propertyName = evt.getPropertyName();
				if("started".equals(propertyName))
				{
					// Starts the animation only if it is not already running, so overlapping tasks
					// do not reset the icon.
					if(!busyIconTimer.isRunning())
					{
						statusAnimationLabel.setIcon(busyIcons[0]);
						busyIconIndex = 0;
						busyIconTimer.start();
					}
					progressBar.setVisible(true);
					// The bar stays indeterminate until the task reports a numeric progress value.
					progressBar.setIndeterminate(true);
				}
				else if("done".equals(propertyName))
				{
					// Resets the bar to 0 and clears the message, so the next task starts from an
					// empty status bar.
					busyIconTimer.stop();
					statusAnimationLabel.setIcon(idleIcon);
					progressBar.setVisible(false);
					progressBar.setValue(0);
					statusMessageLabel.setText("");
				}
				else if("message".equals(propertyName))
				{
					String text = (String) (evt.getNewValue());
					// A null message is shown as empty text instead of being passed on.
					statusMessageLabel.setText((text == null) ? ""
						 : text);
					messageTimer.restart();
				}
				else if("progress".equals(propertyName))
				{
					// Progress arrives as an Integer; the bar switches to determinate and shows
					// it, e.g. 40 fills 40 of the bar's default range of 0 to 100.
					int value = (Integer) (evt.getNewValue());
					progressBar.setVisible(true);
					progressBar.setIndeterminate(false);
					progressBar.setValue(value);
				}
			}
		});
	}

	/**
	 * Returns a task whose background step does nothing and returns null.
	 */
	public Task ToolAction(Application app)
	{
		return new ToolActionTask(app);
	}

	public class ToolActionTask extends org.jdesktop.application.Task<Object, Void>
	{

		ToolActionTask(org.jdesktop.application.Application app)
		{
			super(app);
		}


		protected Object doInBackground()
		{
			return null;
		}

		protected void succeeded(Object result)
		{
		}
	}

	/**
	 * Builds the about box only once and reuses it afterwards; the wait cursor covers just that
	 * first construction, and the previous cursor is then restored.
	 */
	@Action
	public void showAboutBox()
	{
		if(aboutBox == null)
		{
			JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
			Cursor c = mainFrame.getCursor();
			mainFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			aboutBox = new NextGenAboutBox(mainFrame);

			mainFrame.setCursor(c);
			aboutBox.setLocationRelativeTo(mainFrame);
		}
		NextGenApp.getApplication().show(aboutBox);
	}

	private void initComponents()
	{

		mainPanel = new JPanel();
		jSplitVert = new JSplitPane();
		jPanel1 = new JPanel();
		// The drag-and-drop tab pane is stored in the static BoxTabs field used across the
		// application.
		BoxTabs = new DnDTabbedPane();
		jPanel2 = new JPanel();
		textConsoleScroll = new JScrollPane();
		textConsole = new JTextArea();
		new Console();
		statusPanel = new JPanel();
		statusMessageLabel = new JLabel();
		statusAnimationLabel = new JLabel();
		progressBar = new JProgressBar();
		jLabelCHG = new JLabel();
		menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu();
		jMenuStartTrace = new JMenuItem();
		jMenuStopTrace = new JMenuItem();
		jMenuPlayTrace = new JMenuItem();
		jMenuEncrypt = new JMenuItem();
		jExitSeparator = new JSeparator();
		JMenuItem exitMenuItem = new JMenuItem();
		jMenuBox = new JMenu();
		jMenuScanNetwork = new JMenuItem();
		jConnectTo = new JMenuItem();
		jMenuSetName = new JMenuItem();
		jMenuSetPassword = new JMenuItem();
		jMenuSetIP = new JMenuItem();
		jMenuEnablePremium = new JMenuItem();
		jAVRSeparator = new JSeparator();
		jCheckBoxAVRCommands = new JCheckBoxMenuItem();
		jMenuFirmware = new JMenu();
		jMenuUpdateFirmware = new JMenuItem();
		jMenuDockingStation = new JMenu();
		jMenuUpgradeMic = new JMenuItem();
		jMenuTools = new JMenu();
		jMenuAutoPair = new JMenuItem();
		jSeparator1 = new JSeparator();
		micpopupbox = new JCheckBoxMenuItem();
		jMenuOptions = new JMenuItem();
		helpMenu = new JMenu();
		JMenuItem aboutMenuItem = new JMenuItem();
		optionsFrame = new JInternalFrame();

		mainPanel.setAlignmentX(0.1F);
		mainPanel.setAlignmentY(0.1F);
		mainPanel.setName("mainPanel"); // NOI18N

		jSplitVert.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitVert.setName("jSplitVert"); // NOI18N

		jPanel1.setAlignmentX(0.0F);
		jPanel1.setAlignmentY(0.0F);
		jPanel1.setName("jPanel1"); // NOI18N

		BoxTabs.setName("BoxTabs"); // NOI18N
		BoxTabs.setOpaque(true);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addComponent(BoxTabs, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addGroup(
			 jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(BoxTabs)));

		jSplitVert.setLeftComponent(jPanel1);

		jPanel2.setName("jPanel2"); // NOI18N

		textConsoleScroll.setName("textConsoleScroll"); // NOI18N

		textConsole.setColumns(20);
		textConsole.setEditable(false);
		textConsole.setRows(5);
		textConsole.setName("textConsole"); // NOI18N
		textConsoleScroll.setViewportView(textConsole);

		statusPanel.setName("statusPanel"); // NOI18N

		statusMessageLabel.setName("statusMessageLabel"); // NOI18N

		statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

		progressBar.setName("progressBar"); // NOI18N
		// Resources are looked up for NextGenView, so the keys below come from this view's
		// resource bundle.
		ResourceMap resourceMap = Application.getInstance(
			 NextGenApp.class).getContext().getResourceMap(NextGenView.class);
		jLabelCHG.setText(resourceMap.getString("jLabelCHG.text", new Object[0])); // NOI18N
		jLabelCHG.setName("jLabelCHG"); // NOI18N

		GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
		statusPanel.setLayout(statusPanelLayout);
		statusPanelLayout.setHorizontalGroup(statusPanelLayout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addGroup(
			 statusPanelLayout.createSequentialGroup().addGroup(
			 statusPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(
			 statusPanelLayout.createSequentialGroup().addContainerGap().addComponent(statusMessageLabel).addPreferredGap(
			 LayoutStyle.ComponentPlacement.RELATED, 551, Short.MAX_VALUE)).addGroup(
			 statusPanelLayout.createSequentialGroup().addContainerGap().addComponent(jLabelCHG).addPreferredGap(
			 LayoutStyle.ComponentPlacement.UNRELATED))).addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(
			 LayoutStyle.ComponentPlacement.RELATED).addComponent(statusAnimationLabel).addContainerGap()));
		statusPanelLayout.setVerticalGroup(statusPanelLayout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addGroup(statusPanelLayout.createSequentialGroup().addContainerGap(
			 GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(
			 statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
			 GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup().addGroup(
			 statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(statusMessageLabel).addComponent(statusAnimationLabel).addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(3, 3, 3)).addComponent(jLabelCHG, GroupLayout.Alignment.TRAILING))));

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addComponent(textConsoleScroll, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE).addComponent(statusPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING,
			 jPanel2Layout.createSequentialGroup().addComponent(textConsoleScroll, GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE).addGap(28, 28, 28).addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

		jSplitVert.setRightComponent(jPanel2);

		GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
		mainPanel.setLayout(mainPanelLayout);
		mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addComponent(jSplitVert, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 721, Short.MAX_VALUE));
		mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addComponent(jSplitVert, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 274, Short.MAX_VALUE));

		menuBar.setName("menuBar"); // NOI18N

		ActionMap actionMap = Application.getInstance(
			 NextGenApp.class).getContext().getActionMap(NextGenView.class, this);
		// The File menu itself is bound to closeChats; its text is then replaced by the
		// fileMenu.text resource.
		fileMenu.setAction(actionMap.get("closeChats")); // NOI18N
		fileMenu.setText(resourceMap.getString("fileMenu.text", new Object[0])); // NOI18N
		fileMenu.setName("fileMenu"); // NOI18N

		jMenuStartTrace.setAction(actionMap.get("startTrace")); // NOI18N
		jMenuStartTrace.setText(resourceMap.getString("jMenuStartTrace.text", new Object[0])); // NOI18N
		jMenuStartTrace.setName("jMenuStartTrace"); // NOI18N
		fileMenu.add(jMenuStartTrace);

		jMenuStopTrace.setAction(actionMap.get("stopTrace")); // NOI18N
		jMenuStopTrace.setName("jMenuStopTrace"); // NOI18N
		fileMenu.add(jMenuStopTrace);

		jMenuPlayTrace.setAction(actionMap.get("playTrace")); // NOI18N
		jMenuPlayTrace.setText(resourceMap.getString("jMenuPlayTrace.text", new Object[0])); // NOI18N
		jMenuPlayTrace.setName("jMenuPlayTrace"); // NOI18N
		fileMenu.add(jMenuPlayTrace);

		jMenuEncrypt.setAction(actionMap.get("encryptBundle")); // NOI18N
		jMenuEncrypt.setText(resourceMap.getString("jMenuEncrypt.text", new Object[0])); // NOI18N
		jMenuEncrypt.setName("jMenuEncrypt"); // NOI18N
		fileMenu.add(jMenuEncrypt);

		jExitSeparator.setName("jExitSeparator"); // NOI18N
		fileMenu.add(jExitSeparator);

		// Exit runs closeChats, which closes every box connection and ends the process with status
		// 0; the extra listener below calls an empty handler.
		exitMenuItem.setAction(actionMap.get("closeChats")); // NOI18N
		exitMenuItem.setText(resourceMap.getString("exitMenuItem.text", new Object[0])); // NOI18N
		exitMenuItem.setName("exitMenuItem"); // NOI18N
		exitMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				exitMenuItemActionPerformed(evt);
			}
		});
		fileMenu.add(exitMenuItem);

		menuBar.add(fileMenu);

		jMenuBox.setText(resourceMap.getString("jMenuBox.text", new Object[0])); // NOI18N
		jMenuBox.setName("jMenuBox"); // NOI18N

		jMenuScanNetwork.setAction(actionMap.get("scanNetwork")); // NOI18N
		jMenuScanNetwork.setText(resourceMap.getString("jMenuScanNetwork.text", new Object[0])); // NOI18N
		jMenuScanNetwork.setName("jMenuScanNetwork"); // NOI18N
		jMenuBox.add(jMenuScanNetwork);

		jConnectTo.setAction(actionMap.get("connectTo")); // NOI18N
		jConnectTo.setText(resourceMap.getString("jConnectTo.text", new Object[0])); // NOI18N
		jConnectTo.setName("jConnectTo"); // NOI18N
		jMenuBox.add(jConnectTo);

		jMenuSetName.setAction(actionMap.get("showSetNameBox")); // NOI18N
		jMenuSetName.setText(resourceMap.getString("jMenuSetName.text", new Object[0])); // NOI18N
		jMenuSetName.setName("jMenuSetName"); // NOI18N
		jMenuBox.add(jMenuSetName);

		jMenuSetPassword.setAction(actionMap.get("showUsernamePasswordBox")); // NOI18N
		// This item takes its text, tooltip and component name from MenuItem_username keys rather
		// than from its field name.
		jMenuSetPassword.setText(resourceMap.getString("MenuItem_username.text", new Object[0])); // NOI18N
		jMenuSetPassword.setToolTipText(resourceMap.getString("MenuItem_username.toolTipText", new Object[0])); // NOI18N
		jMenuSetPassword.setName("MenuItem_username"); // NOI18N
		jMenuBox.add(jMenuSetPassword);

		jMenuSetIP.setAction(actionMap.get("setIPConfig")); // NOI18N
		jMenuSetIP.setText(resourceMap.getString("jMenuSetIP.text", new Object[0])); // NOI18N
		jMenuSetIP.setName("jMenuSetIP"); // NOI18N
		jMenuBox.add(jMenuSetIP);

		jMenuEnablePremium.setAction(actionMap.get("enablePremium")); // NOI18N
		jMenuEnablePremium.setText(resourceMap.getString("jMenuEnablePremium.text", new Object[0])); // NOI18N
		jMenuEnablePremium.setName("jMenuEnablePremium"); // NOI18N
		jMenuBox.add(jMenuEnablePremium);

		jAVRSeparator.setName("jAVRSeparator"); // NOI18N
		jMenuBox.add(jAVRSeparator);

		jCheckBoxAVRCommands.setSelected(true);
		jCheckBoxAVRCommands.setText(resourceMap.getString("jCheckBoxAVRCommands.text", new Object[0])); // NOI18N
		jCheckBoxAVRCommands.setName("jCheckBoxAVRCommands"); // NOI18N
		jMenuBox.add(jCheckBoxAVRCommands);

		menuBar.add(jMenuBox);

		jMenuFirmware.setText(resourceMap.getString("firmwareMenu.text", new Object[0])); // NOI18N
		jMenuFirmware.setName("firmwareMenu"); // NOI18N

		jMenuUpdateFirmware.setAction(actionMap.get("updateFirmware")); // NOI18N
		jMenuUpdateFirmware.setText(resourceMap.getString("firmwareUpdate.text", new Object[0])); // NOI18N
		jMenuUpdateFirmware.setName("firmwareUpdate"); // NOI18N
		jMenuFirmware.add(jMenuUpdateFirmware);

		menuBar.add(jMenuFirmware);
		jMenuFirmware.getAccessibleContext().setAccessibleName(resourceMap.getString("firmwareMenu.AccessibleContext.accessibleName", new Object[0])); // NOI18N

		jMenuDockingStation.setText(resourceMap.getString("jMenuDockingStation.text", new Object[0])); // NOI18N
		jMenuDockingStation.setName("jMenuDockingStation"); // NOI18N

		jMenuUpgradeMic.setAction(actionMap.get("UpgradeMicFirmware")); // NOI18N
		jMenuUpgradeMic.setText(resourceMap.getString("jMenuUpgradeMic.text", new Object[0])); // NOI18N
		jMenuUpgradeMic.setName("jMenuUpgradeMic"); // NOI18N
		jMenuDockingStation.add(jMenuUpgradeMic);

		menuBar.add(jMenuDockingStation);

		jMenuTools.setText(resourceMap.getString("jMenuTools.text", new Object[0])); // NOI18N
		jMenuTools.setName("jMenuTools"); // NOI18N

		jMenuAutoPair.setAction(actionMap.get("AutoPair")); // NOI18N
		jMenuAutoPair.setName("jMenuAutoPair"); // NOI18N
		jMenuTools.add(jMenuAutoPair);

		jSeparator1.setName("jSeparator1"); // NOI18N
		jMenuTools.add(jSeparator1);

		// Toggling this check box runs setmicpopup, which stores ON or OFF under micpop.
		micpopupbox.setAction(actionMap.get("setmicpopup")); // NOI18N
		micpopupbox.setSelected(true);
		micpopupbox.setText(resourceMap.getString("micpopupbox.text", new Object[0])); // NOI18N
		micpopupbox.setName("micpopupbox"); // NOI18N
		// The stored micpop preference overrides the selection made above; with nothing stored,
		// the default OFF leaves the box unchecked.
		micpopupbox.setState(PrefMicPop.getValue("micpop", "OFF").equalsIgnoreCase(
			 "ON"));
		jMenuTools.add(micpopupbox);

		jMenuOptions.setAction(actionMap.get("showOptionsBox")); // NOI18N
		jMenuOptions.setName("jMenuOptions"); // NOI18N
		jMenuTools.add(jMenuOptions);

		menuBar.add(jMenuTools);

		helpMenu.setText(resourceMap.getString("helpMenu.text", new Object[0])); // NOI18N
		helpMenu.setName("helpMenu"); // NOI18N

		aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
		aboutMenuItem.setName("aboutMenuItem"); // NOI18N
		helpMenu.add(aboutMenuItem);

		menuBar.add(helpMenu);

		optionsFrame.setName("optionsFrame"); // NOI18N
		optionsFrame.setVisible(true);

		GroupLayout optionsFrameLayout = new GroupLayout(optionsFrame.getContentPane());
		optionsFrame.getContentPane().setLayout(optionsFrameLayout);
		optionsFrameLayout.setHorizontalGroup(optionsFrameLayout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addGap(0, 526, Short.MAX_VALUE));
		optionsFrameLayout.setVerticalGroup(optionsFrameLayout.createParallelGroup(
			 GroupLayout.Alignment.LEADING).addGap(0, 321, Short.MAX_VALUE));

		// Hands the main panel, the menu bar and the status panel to FrameView, which places them
		// in the frame.
		setComponent(mainPanel);
		setMenuBar(menuBar);
		setStatusBar(statusPanel);
	}
	private void exitMenuItemActionPerformed(ActionEvent evt)
	{

	}

	/**
	 * Shows a status message and returns a task; the framework runs its background step off the
	 * event thread.
	 */
	@Action
	public Task scanNetwork()
	{
		statusMessageLabel.setText("Scanning Network");
		return new ScanNetworkTask(getApplication());
	}

	private class ScanNetworkTask extends org.jdesktop.application.Task<Object, Void>
	{

		ScanNetworkTask(org.jdesktop.application.Application app)
		{
			super(app);
			// Disabled while the scan runs so F5 cannot start a second scan; succeeded turns it
			// back on.
			jMenuScanNetwork.setEnabled(false);
		}


		protected Object doInBackground()
		{
			// Runs the blocking scan on the task's worker thread and returns the finder, so
			// succeeded receives it as its result.
			bf.scanNetwork();
			return bf;
		}

		protected void succeeded(Object result)
		{
			BoxFinder bf = (BoxFinder) result;
			// Updates the box display on the event thread once the scan has finished.
			bf.updateDisplay(0);
			jMenuScanNetwork.setEnabled(true);
		}
	}

	/**
	 * Unlike the other box dialogs, this one opens even when no BoxPanel is selected or the lookup
	 * throws; the dialog then receives a null chat.
	 */
	@Action
	public void showUsernamePasswordBox()
	{
		Chat ch = null;
		try
		{
			Component comp = BoxTabs.getSelectedComponent();
			if(comp instanceof BoxPanel)
			{
				BoxPanel bp = (BoxPanel) comp;
				Box b = bp.getBox();
				ch = b.getChat();
			}
		}
		catch(Throwable ex)
		{
		}
		JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
		UsernamePasswordDialog d = new UsernamePasswordDialog(mainFrame, true);
		d.addChat(ch);
		d.setLocationRelativeTo(mainFrame);
		NextGenApp.getApplication().show(d);
	}

	/**
	 * Only constructs an OptionDialog owned by the main frame.
	 */
	@Action
	public void showOptionsBox()
	{
		javax.swing.JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
		new OptionDialog(mainFrame);
	}

	/**
	 * Opens a file chooser; the chosen file is not used afterwards.
	 */
	@Action
	public void showFileOpenDialog()
	{
		javax.swing.JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
		JFileChooser d = new JFileChooser();
		d.showOpenDialog(mainFrame);
	}

	@Action
	public void showFileSaveAs()
	{
		javax.swing.JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
		JFileChooser d = new JFileChooser();
		d.showSaveDialog(mainFrame);
	}

	/**
	 * Worker thread that runs doMicUpdate on the bundle passed through setBundle; setBundle must
	 * come before start, otherwise doMicUpdate gets null and returns at once.
	 */
	private class micUpdateThread extends Thread
	{

		private FirmwareBundle fb;

		@Override
		public void run()
		{
			doMicUpdate(fb);
		}

		public void setBundle(FirmwareBundle fbu)
		{
			fb = fbu;
		}
	}

	/**
	 * Builds the update mode from the current UI state: a visible CHG label means a docking
	 * station device is open, and an enabled Set Name item means a box tab is selected. With both
	 * true, updateMode is UPDATE_MICS + UPDATE_BASE; the task tests each part with &, so this sum
	 * works only while the two constants are distinct bits.
	 */
	@Action
	public Task updateFirmware()
	{
		statusMessageLabel.setText("Updating Firmware");
		updateMode = 0;
		if(jLabelCHG.isVisible())
			updateMode = updateMode + Param.UPDATE_MICS; /* add mic update */

		if(jMenuSetName.isEnabled())
			updateMode = updateMode + Param.UPDATE_BASE; /* add base update */

		return new UpdateFirmwareTask(getApplication());
	}

	/**
	 * Its constructor runs on the event thread when the action fires: it disables the box and
	 * firmware items, shows the update form, and reads the chosen updater, bundle and mode once
	 * show returns.
	 */
	private class UpdateFirmwareTask extends org.jdesktop.application.Task<Object, Void>
	{

		private FirmwareBundle fb;
		private MultipleUpdater mu;
		private int boxpres = 0;

		UpdateFirmwareTask(org.jdesktop.application.Application app)
		{
			super(app);
			// boxpres records whether a box was selected before the form runs, so succeeded
			// re-enables the box items from that state even if the form drops the base update.
			if((updateMode & Param.UPDATE_BASE) > 0)
				boxpres = 1;

			jMenuUpdateFirmware.setEnabled(false);
			jMenuSetIP.setEnabled(false);
			jMenuSetName.setEnabled(false);
			jMenuSetPassword.setEnabled(false);
			jMenuAutoPair.setEnabled(false);
			jMenuEnablePremium.setEnabled(false);

			JFrame mainFrame = NextGenApp.getApplication().getMainFrame();

			FirmwareUpdateForm f = new FirmwareUpdateForm(mainFrame, true, updateMode);
			f.setLocationRelativeTo(mainFrame);
			NextGenApp.getApplication().show(f);
			mu = f.getMultipleUpdater();
			fb = f.getSelectedFirmwareBundle();
			updateMode = f.getUpdateMode();

		}

		protected Object doInBackground()
		{

			// The mic update runs on its own thread while the base update runs on this worker
			// thread, so both can progress at the same time.
			micUpdateThread mut = new micUpdateThread();
			if(fb != null && ((updateMode & Param.UPDATE_MICS) > 0))
			{

				mut.setBundle(fb);
				mut.setPriority(Thread.MAX_PRIORITY);
				mut.start();
			}

			if(mu != null && ((updateMode & Param.UPDATE_BASE) > 0))
			{
				mu.startUpdate();
			}

			// Waits in one-second steps for the mic thread; if it was never started, isAlive is
			// false and the loop ends at once.
			while(mut.isAlive())
			{
				Util.Sleep(1000L);
			}
			return null;
		}

		protected void succeeded(Object result)
		{
			// noPopup suppresses the completion dialog; the title depends on the exact mode, and
			// mode 0 shows no dialog.
			if(!noPopup)
			{
				JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
				OkDialog ok = new OkDialog(mainFrame, true);
				if(updateMode == Param.UPDATE_MICS)
				{
					ok.setTitle("Mic Update");
					ok.setMessage("Mic Firmware Update Complete");
				}
				else if(updateMode == Param.UPDATE_BASE)
				{
					ok.setTitle("Base Update");
					ok.setMessage("Base Firmware Update Complete");
				}
				else if(updateMode == Param.UPDATE_BOTH)
				{
					ok.setTitle("Base + Mic Update");
					ok.setMessage("Base and Mic Firmware Update Complete");
				}
				if(updateMode != 0)
					NextGenApp.getApplication().show(ok);
			}
			// Firmware update is offered again if a box was selected or a docking station is
			// present; express pair below needs both.
			if((boxpres == 1) || (NextGenView.dockingStation.getNumberOfDevices() > 0))
				jMenuUpdateFirmware.setEnabled(true);

			if((boxpres == 1) && (NextGenView.dockingStation.getNumberOfDevices() > 0))
				jMenuAutoPair.setEnabled(true);

			if(boxpres == 1)
			{
				jMenuSetIP.setEnabled(true);
				jMenuSetName.setEnabled(true);
				jMenuSetPassword.setEnabled(true);
				jMenuEnablePremium.setEnabled(true);
			}
		}
	}

	/**
	 * Updates the mic slots of the first docking station in two passes. The first pass loads a
	 * boot loader and then firmware into each slot that answers. After the reader restarts, the
	 * second pass sets each updated mic's version and sends the bundle's script commands. A slot
	 * is skipped in both passes when it holds no mic, when it throws an IOException, or when a
	 * non-14480 mic is offered a bundle older than 2.6.0.
	 */
	private void doMicUpdate(final FirmwareBundle fb)
	{
		if(fb == null)
			return;
		// The bundle's name is parsed as its version; that version is compared with 2.6.0 and
		// later sent to each mic.
		Version fb_version = new Version(fb.getName());
		Version v2_6_0 = new Version(2, 6, 0);

		// mic available?
		boolean[] hasMic = new boolean[8];
		// hasMic has 8 slots indexed by mic - 1, so mic numbers run from 1 to 8 and getNbMic must
		// not exceed 8; this loop only restates Java's false default.
		for(int m = 0; m < hasMic.length; m++)
			hasMic[m] = false;
		// Only the first docking station is programmed, so at least one must be present.
		DockingStation[] d = dockingStation.getDockingStation();
		Sitel.Processor p = Sitel.Processor.Sitel_14480;
		// The reader is stopped and the station put into programming mode before any mic is
		// touched; startReader and setModeNormal below undo this.
		d[0].stopReader();
		d[0].setModeProgramming();
		progressBar.setVisible(true);
		progressBar.setIndeterminate(true);

		for(int mic = 1; mic <= d[0].getNbMic(); mic++)
		{
			// enter loader mode
			statusMessageLabel.setText("Downloading loader to mic " + mic);
			try
			{
				// loadBootLoader reports the mic's processor type, which decides both the version
				// check and which firmware image is taken from the bundle.
				p = d[0].loadBootLoader(mic);
				if(p != Sitel.Processor.Sitel_14480)
				{
					// Example: a bundle whose name parses to 2.5.0, offered to a non-14480 mic, is
					// refused with a dialog and that slot is skipped; 2.6.0 or later goes ahead.
					if(fb_version.lessThan(v2_6_0))
					{
						JFrame mainFrame = NextGenApp.getApplication().
							 getMainFrame();
						OkDialog CannotUpdate = new OkDialog(mainFrame, true);
						CannotUpdate.setHTMLMode();
						CannotUpdate.setTitle("Firmware update");
						String s = String.format(
								"Cannot update mic %d with firmare "
								+ "%s",
								mic, fb_version.toString());
						CannotUpdate.setRTFMessage(s);
						NextGenApp.getApplication().show(
							 CannotUpdate);
						theLogger
							 .debug(String
								.format("Cannot program MIC %d with %s",
								mic, fb_version.toString()));
						continue;
					}
					else
					{
						theLogger
							 .debug(String
								.format("Programming MIC (%s)",
								p.toString()));
					}

				}
				else
				{
					theLogger
						 .debug(String
							.format("Programming MIC (%s)",
							p.toString()));

				}
			}
			catch(IOException ex)
			{
				theLogger.error("Cannot reset", ex);
				continue;
			}
			catch(NoMICException ex)
			{
				// No mic in this slot, so it is skipped without a log entry.
				continue;
			}

			// The slot is marked only after its boot loader loaded, so the configuration pass
			// below reaches only mics that were updated.
			hasMic[mic - 1] = true;
			// mic loader updated and rebooted
			// update mic fw
			statusMessageLabel.setText("Downloading firmware to mic " + mic);
			// FirmwareBundle.getMicFirmware picks the image that matches the processor reported by
			// loadBootLoader.
			d[0].updateFirmware(mic, fb, FirmwareBundle.getMicFirmware(p));
		}
		// The reader restarts before any command is sent, and the script file is read once for all
		// mics.
		d[0].startReader();
		fb.readScript("miccmd.txt");
		for(int mic = 1; mic <= d[0].getNbMic(); mic++)
		{
			if(hasMic[mic - 1])
			{
				statusMessageLabel.setText("Configuring mic " + mic);
				// Commands go to the mic selected here, so the selection must come before sending.
				d[0].setSelectedMic(mic);
				// update mic version to match current bundle version so that
				// there is no mismatch
				d[0].sendCommand("version " + fb_version.toString());
				// process the script (if any)
				if(fb.hasScript())
				{
					for(String s : fb.getScript())
						d[0].sendCommand(s);
				}
			}
		}

		theLogger.debug("setting charge mode");
		// Leaves programming mode after every slot has been handled.
		d[0].setModeNormal();
	}

	/**
	 * Does nothing unless the selected tab is a BoxPanel that yields a chat. When the box's name
	 * equals its IP address, ignoring case, the dialog starts with an empty name, so a box named
	 * only by its address shows a blank field.
	 */
	@Action
	public void showSetNameBox()
	{
		Chat ch = null;
		Box b = null;
		try
		{
			Component comp = BoxTabs.getSelectedComponent();
			if(comp instanceof BoxPanel)
			{
				BoxPanel bp = (BoxPanel) comp;
				b = bp.getBox();
				ch = b.getChat();
			}
		}
		catch(Throwable ex)
		{
		}
		if(ch == null)
			return;
		JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
		String curname = b.getName();
		if(curname.equalsIgnoreCase(b.getIP()))
			curname = "";

		SetNameDialog d = new SetNameDialog(mainFrame, true, curname);
		d.addChat(ch);
		d.setLocationRelativeTo(mainFrame);
		NextGenApp.getApplication().show(d);
	}

	/**
	 * Closes each BoxPanel's diagnostics panel and chat, ignoring any error so that one failing
	 * panel does not stop the rest, then ends the process with status 0; the File menu, the Exit
	 * item and the exit listener all reach it.
	 */
	@Action
	public void closeChats()
	{
		for(Component comp : BoxTabs.getComponents())
		{
			try
			{
				if(comp instanceof BoxPanel)
				{
					BoxPanel bp = (BoxPanel) comp;
					bp.getDiagnosticsPanel().close();
					bp.getBox().getChat().close();
				}
			}
			catch(Throwable ex)
			{
			}
		}
		System.exit(0);
	}

	/**
	 * Returns without a dialog unless the selected tab is a BoxPanel that yields a chat.
	 */
	@Action
	public void setIPConfig()
	{
		Chat ch = null;
		try
		{
			Component comp = BoxTabs.getSelectedComponent();
			if(comp instanceof BoxPanel)
			{
				BoxPanel bp = (BoxPanel) comp;
				Box b = bp.getBox();
				ch = b.getChat();
			}
		}
		catch(Throwable ex)
		{
		}
		if(ch == null)
			return;
		JFrame mainFrame = NextGenApp.getApplication().getMainFrame();

		SetIPConfig d = new SetIPConfig(mainFrame, true);
		d.addChat(ch);
		d.setLocationRelativeTo(mainFrame);
		NextGenApp.getApplication().show(d);

	}

	/**
	 * Encrypts the chosen file with the shared cipher into a file whose path
	 * FirmwareBundle.getEncryptedName derives from the input path; a file that cannot be opened is
	 * only logged.
	 */
	@Action
	public void encryptBundle()
	{
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showOpenDialog(this.getRootPane());
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();
			try
			{
				FileInputStream fis = new FileInputStream(file);
				String rev = FirmwareBundle.getEncryptedName(file.
					 getAbsolutePath());
				FileOutputStream fos = new FileOutputStream(
					 new File(rev));
				theLogger.info("Generating: " + rev);
				theCipher.encrypt(fis, fos);
			}
			catch(FileNotFoundException ex)
			{
				theLogger.error(ex);
			}
		}

	}

	/**
	 * The chooser's open dialog picks the file to record into, which FileOutputStream creates or
	 * truncates. The start and stop items swap only after the file has opened, so a failed open
	 * leaves recording idle.
	 */
	@Action
	public void startTrace()
	{
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showOpenDialog(this.getRootPane());
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			trace = new Trace();
			File file = fc.getSelectedFile();
			try
			{
				FileOutputStream fos = new FileOutputStream(file);
				trace.setOutputFile(fos);
				jMenuStartTrace.setEnabled(false);
				jMenuStopTrace.setEnabled(true);
				trace.startTrace();

			}
			catch(FileNotFoundException ex)
			{
				theLogger.error(ex);
			}
		}
	}

	/**
	 * Needs the trace created by startTrace; the stop item is enabled only after a successful
	 * start.
	 */
	@Action
	public void stopTrace()
	{
		trace.stopTrace();
		jMenuStartTrace.setEnabled(true);
		jMenuStopTrace.setEnabled(false);
	}

	/**
	 * Replays events from the chosen file through a fresh Trace, which also replaces any recorder
	 * still held in trace.
	 */
	@Action
	public void playTrace()
	{
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showOpenDialog(this.getRootPane());
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			trace = new Trace();
			File file = fc.getSelectedFile();
			try
			{
				FileInputStream fis = new FileInputStream(file);

				trace.setInputFile(fis);
				trace.playEvents();
			}
			catch(FileNotFoundException ex)
			{
				theLogger.error(ex);
			}
		}
	}

	/**
	 * Returns a task whose constructor needs a selected BoxPanel and at least one docking station,
	 * which the tab listener checks before enabling this item.
	 */
	@Action
	public Task AutoPair()
	{
		statusMessageLabel.setText("Express Pair Running");
		return new AutoPairTask(getApplication());
	}

	private class AutoPairTask extends org.jdesktop.application.Task<Object, Void>
	{
		AutoPair ap;

		AutoPairTask(org.jdesktop.application.Application app)
		{
			super(app);
			// The firmware and docking menus are locked during pairing so no update uses the
			// docking station at the same time; succeeded unlocks them.
			jMenuAutoPair.setEnabled(false);
			jMenuFirmware.setEnabled(false);
			jMenuDockingStation.setEnabled(false);
			ap = new AutoPair((BoxPanel) BoxTabs.getSelectedComponent(),
				 dockingStation.getDockingStation()[0], statusMessageLabel);

		}


		protected Object doInBackground()
		{
			ap.start();

			return null;
		}

		protected void succeeded(Object result)
		{
			jMenuAutoPair.setEnabled(true);
			jMenuFirmware.setEnabled(true);
			// The docking menu is re-enabled only while a docking station is still present.
			jMenuDockingStation.setEnabled(dockingStation.getNumberOfDevices() > 0);
			statusMessageLabel.setText("Express Pair Complete");
		}
	}

	/**
	 * Starts an express pair for the given component with no task and no menu locking; the
	 * component must be a BoxPanel and a docking station must be present.
	 */
	public void AutoPairBsh(Component b)
	{
		AutoPair ap = new AutoPair((BoxPanel) b,
			 dockingStation.getDockingStation()[0], statusMessageLabel);
		ap.start();
	}

	/**
	 * Opens the premium dialog for the selected box's chat, or does nothing if no BoxPanel chat is
	 * found.
	 */
	@Action
	public void enablePremium()
	{
		Chat ch = null;
		try
		{
			Component comp = BoxTabs.getSelectedComponent();
			if(comp instanceof BoxPanel)
			{
				BoxPanel bp = (BoxPanel) comp;
				Box b = bp.getBox();
				ch = b.getChat();
			}
		}
		catch(Throwable ex)
		{
		}
		if(ch == null)
			return;
		JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
		EnablePremium ep = new EnablePremium(mainFrame, true);
		ep.addChat(ch);
		ep.setLocationRelativeTo(mainFrame);
		NextGenApp.getApplication().show(ep);
	}

	@Action
	public void setmicpopup()
	{
		// Stores the check box state as ON or OFF under micpop, then saves all preferences at
		// once.
		PrefMicPop.setValue("micpop", String.format("%s",
			 micpopupbox.isSelected() ? "ON" : "OFF"));
		PrefValue.saveAllPreferences();
	}

	@Action
	public void connectTo()
	{
		// Asks for an address; only an OK return leads to a connection attempt, and the display is
		// updated only when connectTo reports success.
		JFrame mainFrame = NextGenApp.getApplication().getMainFrame();
		IPAddressPanel IPPanel = new IPAddressPanel(mainFrame, true);
		if(IPPanel.getReturnStatus() == IPAddressPanel.RET_OK)
		{
			if(bf.connectTo(IPPanel.getIP()))
			{
				bf.updateDisplay(0);
			}

		}
	}


	/**
	 * Fifteen animation frames, filled from resources in the constructor.
	 */
	private final Icon[] busyIcons = new Icon[15];
	private int busyIconIndex = 0;
	private JDialog aboutBox;
	/**
	 * Bit set of the parts to update; written by updateFirmware and by the task constructor, then
	 * read by the task's later steps.
	 */
	private int updateMode;
	/**
	 * Preferences stored under the Diagnostics class, holding the micpop key.
	 */
	public static PrefValue PrefMicPop = new PrefValue(Diagnostics.class);
	/**
	 * Static so tasks and other classes reach the same docking station finder; it is assigned in
	 * the constructor.
	 */
	public static DockingStationFinder dockingStation;
	public static DesCipher theCipher;
	public static TopazFinder topaz;
	public static boolean manufacturing = false;
	/**
	 * When true, a firmware update finishes without its completion dialog.
	 */
	public static boolean noPopup = false;
	/**
	 * Starts from Param.NB_CHANNELS; public and static, so other code can read or change it.
	 */
	public static int DefaultNbChannels = Param.NB_CHANNELS;
}
