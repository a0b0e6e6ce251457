/*
 * Runs a desktop control panel in which an operator picks the host network interfaces for device
 * and user connections. From it the operator starts and stops the database and web services
 * through batch scripts, checks that their ports are free, and opens dialogs that edit or export
 * the database contents. At startup main allows only one window, gathers the IPv4 interfaces into
 * three parallel static lists, builds the window and its combos from those lists, and starts a
 * monitor thread. Start and stop requests are handed to CheckThread instances, while three
 * lock-guarded flags record whether the web server, the database and the whole server are running.
 * Labels, buttons and combos are redrawn from those flags through asyncExec, so other threads can
 * call the update methods. Interface choices are saved to the SERVER section of settings.ini and
 * compared against the live interfaces to detect changes.
 */
package com.iw.tool;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.DeviceGroupDAO;
import com.peldara.iw.db.dao.GroupDAO;
import com.peldara.iw.db.dao.PropertyDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.db.dao.UserDAO;
import com.peldara.iw.db.dao.UserGroupDAO;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceGroup;
import com.peldara.iw.model.Property;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.User;
import com.peldara.iw.model.UserGroup;
import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ini4j.Ini;
import org.ini4j.Profile;
import org.logicalcobwebs.proxool.ProxoolFacade;

public class CentralTool {

	/**
	 * Title-derived name with a trailing space; systemInit looks for an existing window with this
	 * name so that only one instance runs.
	 */
	private static String windowName = SString.STR("AP_NAME") + " ";
	/**
	 * Name of the XML file written by the export menu item, joined to the directory the user
	 * picks.
	 */
	private static final String ExportFileName = SString.STR("EXPORT_FILE_NAME");
	/**
	 * Combo display entries of the form "ip  ( display name ) ", one per non-loopback IPv4
	 * address, kept in the same order as networkCardsIp and networkCardMAC. One index therefore
	 * selects the same address in all three lists and in both combos.
	 */
	private static List<String> networkCards = new ArrayList<String>();
	/**
	 * Bare IPv4 strings parallel to networkCards; searched by inNetworkCardIndex and
	 * foundIPAddress and written to settings.ini.
	 */
	private static List<String> networkCardsIp = new ArrayList<String>();
	/**
	 * Dash-separated MAC of the interface that owns each address, or an empty string when the
	 * interface reports none; an interface with two IPv4 addresses contributes its MAC twice.
	 */
	private static List<String> networkCardMAC = new ArrayList<String>();

	/**
	 * Zero-length arrays used only as monitor objects, one per status flag; being static, each
	 * lock is shared by every instance of the class.
	 */
	private static byte[] DbVarLocker = new byte[0];
	private static byte[] WebVarLocker = new byte[0];
	private static byte[] StartFlagLocker = new byte[0];

	private Shell sShell = null;
	private Menu menuBar = null;
	private Menu submenu = null;
	
	public Combo onCellNI= null;
	private Group group = null;
	private Label ipForOncellLabel = null;

	private Label label1 = null;
	public Combo userNI = null;
	private Group group1 = null;
	private Text textArea= null;
	private IwTextArea messageTextArea;
	private Label button = null;
	private Label button1 = null;
	private Label button11 = null;
	private Label label2 = null;
	private Button startupBtn = null;
	private Button shutdownBtn = null;
	/**
	 * Progress window created with the shell and centred over it; showWaittingForm recreates it if
	 * it has been disposed.
	 */
	private ProcessWin processWin = null;
	private Group sddddGroup = null;
	private Label databaseLabel = null;
	private Label webServerLabel = null;
	private Label webServerStstus = null;
	private Label databaseServerStstus = null;
	Button WebSwitchBtn = null;
	Button DbSwitchBtn = null;
	private Menu menu = null;
	private MenuItem mi1 = null;
	private MenuItem quit = null;

	/**
	 * Holds only the most recently started CheckThread; every start or stop request replaces it.
	 */
	private CheckThread checkThread;
	private static InvokeDerby invokeDerby = null;

	// Cached variable
	private boolean webServerStarted = false;
	/**
	 * These flags and serverStart below are read and written in this class only through the
	 * synchronized accessors at the end of the file, each guarded by its own static lock.
	 */
	private boolean DatabaseServerStarted = false;

	/**
	 * Combo indexes recorded whenever the interface combos are built or rebuilt.
	 * isNetworkInformationChanged compares the settings file against the list entries at these
	 * indexes, not against the live combo selection, and this class adds no selection listener
	 * that would update them.
	 */
	private int ForOnCellComboSelectIndex = 0;
	private int ForUserComboSelectIndex = 0;

	private Menu submenu1 = null;
	private boolean serverStart = false;
	public static boolean changedDB = false;
	public MonitorService moniService = null;

	public static InvokeDerby getInvokeDerby() {
		return CentralTool.invokeDerby;
	}

	private void createForOnCellInterFaceCombobox() {
		if (onCellNI == null)
			onCellNI = new Combo(group, SWT.READ_ONLY);
		else
			onCellNI.removeAll();

		onCellNI.setBounds(new Rectangle(303, 101, 184, 20));
		for (int i = 0; i < networkCards.size(); i++) {
			String ip = (String) networkCards.get(i);
			onCellNI.add(ip);
		}

		// An empty string means the key is missing or empty or the file was unreadable; no lookup
		// happens then and cardIdx stays -1.
		String IniIp = getIniString("server_ip_oncell");
		int cardIdx = -1;
		if (IniIp.length() > 0) {
			cardIdx = inNetworkCardIndex(IniIp);
		}

		// Combo items and networkCardsIp share their order, so the list index found above is also
		// the combo item index.
		if (cardIdx == -1 && networkCards.size() != 0) {
			onCellNI.select(0);
			setForOnCellComboSelectIndex(0);
		} else {
			onCellNI.select(cardIdx);
			setForOnCellComboSelectIndex(cardIdx);
		}
	}

	/**
	 * Same steps as the device-side combo, applied to the user-connection combo and the
	 * server_ip_user key.
	 */
	private void createForHostInterfaceCombox() {
		if (userNI == null)
			userNI = new Combo(group, SWT.READ_ONLY);
		else
			userNI.removeAll();

		userNI.setBounds(new Rectangle(60, 101, 184, 20));
		for (int i = 0; i < networkCards.size(); i++) {
			String ip = (String) networkCards.get(i);
			userNI.add(ip);
		}

		String IniIp = getIniString("server_ip_user");
		int cardIdx = -1;
		if (IniIp.length() > 0) {
			cardIdx = inNetworkCardIndex(IniIp);
		}

		if (cardIdx == -1 && networkCards.size() != 0) {
			userNI.select(0);
			setForUserComboSelectIndex(0);
		} else {
			userNI.select(cardIdx);
			setForUserComboSelectIndex(cardIdx);
		}
	}

	/**
	 * Linear search of networkCardsIp for an exact string match; returns the first matching
	 * position, or -1 when none matches.
	 */
	private static int inNetworkCardIndex(String ipStr) {
		Iterator<String> cardIterator = networkCardsIp.iterator();
		int idx = 0;
		while (cardIterator.hasNext()) {
			String cardIp = (String) cardIterator.next();
			if (cardIp.equals(ipStr)) {
				return idx;
			} else {
				idx++;
			}
		}

		return -1;
	}

	/**
	 * Reads one value from the SERVER section of settings.ini in the canonical working directory,
	 * loading the file afresh on every call. Returns "" when the section or key is missing, the
	 * value is empty or an IOException occurs, so callers test the length rather than null.
	 */
	private String getIniString(String key) {
		Ini ini = new Ini();
		File path = new File(".");
		FileInputStream fis;
		try {
			File file = new File(path.getCanonicalPath() + "/" + "settings.ini");
			fis = new FileInputStream(file);

			ini.load(fis);
			Profile.Section sec = (Profile.Section) ini.get("SERVER");
			// The stream is closed before the section checks, so the early returns below leave no
			// open stream behind.
			fis.close();
			if (sec == null)
				return "";

			if (false == sec.containsKey(key))
				return "";

			String getStr = (String) sec.get(key);
			if (getStr.length() > 0) {
				return getStr;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}

	/**
	 * Builds the upper group with absolute coordinates (null layout): captions, the two interface
	 * combos and three image labels loaded from resources beside this class. The combos need
	 * networkCards already filled, which main does through loadNetworkCard before createSShell.
	 */
	private void createGroupInterfaceCard() {
		group = new Group(sShell, SWT.NONE);
		group.setText(SString.STR("STR_IP_SETTING"));
		ipForOncellLabel = new Label(group, SWT.NONE);
		ipForOncellLabel.setText(SString.STR("STR_IP_FOR_ONCELL_DEVICE"));
		ipForOncellLabel.setBounds(new Rectangle(303, 84, 174, 12));
		group.setLayout(null);
		group.setBounds(new Rectangle(7, 10, 561, 150));
		// Interface card for user connections
		label1 = new Label(group, SWT.NONE);
		label1.setBounds(new Rectangle(60, 83, 159, 12));
		label1.setText(SString.STR("STR_IP_FOR_USER_CONN"));
		createForHostInterfaceCombox();
		createForOnCellInterFaceCombobox();
		button = new Label(group, SWT.NONE);
		button.setBounds(new Rectangle(253, 30, 35, 36));
		button.setImage(new Image(sShell.getDisplay(), CentralTool.class.getResourceAsStream("cm.bmp")));
		button1 = new Label(group, SWT.NONE);
		button1.setBounds(new Rectangle(497, 79, 48, 42));
		button1.setImage(new Image(sShell.getDisplay(), CentralTool.class.getResourceAsStream("adi.bmp")));
		button11 = new Label(group, SWT.NONE);
		button11.setBounds(new Rectangle(8, 79, 48, 42));
		button11.setImage(new Image(sShell.getDisplay(), CentralTool.class.getResourceAsStream("adi.bmp")));
		label2 = new Label(group, SWT.NONE);
		label2.setBounds(new Rectangle(215, 15, 141, 12));
		label2.setText(SString.STR("AP_NAME"));
	}

	/**
	 * Startup begins enabled and shutdown disabled; setSeverStartUI and setSeverStopUI swap them
	 * as the server state changes. Both handlers only launch a CheckThread, so the UI thread
	 * returns at once.
	 */
	private void createGroupStartStopBtn() {
		group1 = new Group(sShell, SWT.NONE);
		group1.setLayout(null);
		group1.setText(SString.STR("STR_IP_STOP_START_CENTRAL"));
		group1.setBounds(new Rectangle(9, 166, 257, 80));
		startupBtn = new Button(group1, SWT.NONE);
		
		startupBtn.setBounds(new Rectangle(31, 28, 59, 22));
		startupBtn.setText(SString.STR("BTN_STARTUP"));
		// Captured so that the anonymous listeners can pass this tool to the service methods.
		final CentralTool tool = this;
		startupBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				startAllServiceProcess(tool);
			}
		});

		shutdownBtn = new Button(group1, SWT.NONE);
		shutdownBtn.setBounds(new Rectangle(129, 28, 65, 22));
		shutdownBtn.setEnabled(false);
		shutdownBtn.setText(SString.STR("BTN_SHUTDOWN"));
		shutdownBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				LazyLog.trace(this, "Stop all service");
				try {
					stopAllServiceProcess(tool);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Blocking variant of stopAllServiceProcess: it starts the ALL_STOP check thread with an extra
	 * false argument and joins it, so the caller resumes only after that thread ends. An interrupt
	 * during the join is printed and the method returns without waiting further.
	 */
	public void stopAllServiceProcessWithoutUI(CentralTool tool) {
		checkThread = new CheckThread(tool, CheckThread.WaitType.ALL_STOP , false);
		checkThread.start();

		try {
			checkThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts an ALL_STOP check thread and returns at once; completion is handled by that thread,
	 * not by this method.
	 */
	public void stopAllServiceProcess(CentralTool tool) {
		checkThread = new CheckThread(tool, CheckThread.WaitType.ALL_STOP);
		checkThread.start();
	}

	/**
	 * Check derby status, web server status .
	 */
	private void createGroupServiceStatus() {
		// Both status labels begin as red "Stop" and both switch buttons begin disabled;
		// updateLabelStatusUI and updateBtnStatusUI recolour, relabel and enable them once the
		// state is known.
		final CentralTool tool = this;
		sddddGroup = new Group(sShell, SWT.NONE);
		sddddGroup.setText("OnCell Central Manager Service");
		sddddGroup.setBounds(280, 166, 288, 80);
		databaseLabel = new Label(sddddGroup, SWT.NONE);
		databaseLabel.setText("Database Server:");
		databaseLabel.setBounds(10, 45, 86, 12);

		webServerLabel = new Label(sddddGroup, SWT.NONE);
		webServerLabel.setBounds(10, 20, 86, 12);
		webServerLabel.setText("Web Server:");

		webServerStstus = new Label(sddddGroup, 0);
		webServerStstus.setText("Stop");
		webServerStstus.setBackground(SWTResourceManager.getColor(255, 0, 0));
		webServerStstus.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		webServerStstus.setBounds(115, 18, 50, 15);
		// setLabelStop replaces the background set just above with a new Color from the shell's
		// display.
		setLabelStop(webServerStstus);

		databaseServerStstus = new Label(sddddGroup, 0);
		databaseServerStstus.setText("Stop");
		databaseServerStstus.setBackground(SWTResourceManager.getColor(255, 0, 0));
		databaseServerStstus.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		databaseServerStstus.setBounds(115, 43, 50, 15);
		setLabelStop(databaseServerStstus);

		WebSwitchBtn = new Button(sddddGroup, SWT.NONE);
		WebSwitchBtn.setEnabled(false);
		// When the web server is stopped this calls startAllServiceProcess rather than a web-only
		// start, so pressing it also rewrites settings.ini from the current combo choices.
		WebSwitchBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				LazyLog.trace(this, "Start web");

				// If web is running , user can stop web server only
				// If web is stopped, start all services
				if (isWebServerStarted()) {
					stopWebServiceProcess(tool);
				} else {
					startAllServiceProcess(tool);
				}
			}
		});

		WebSwitchBtn.setBounds(182, 14, 50, 22);
		WebSwitchBtn.setText("Start");

		DbSwitchBtn = new Button(sddddGroup, SWT.NONE);
		// Stopping the database takes every service down through ALL_STOP, whereas starting it
		// launches only the DB_START thread.
		DbSwitchBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				LazyLog.trace(this, "Start db");
				// If database is running, stop all services
				// If database is stopped, start database only
				if (isDatabaseServerStarted()) {
					stopAllServiceProcess(tool);
				} else {
					startDatabaseServiceProcess(tool);
				}
			}
		});
		DbSwitchBtn.setEnabled(false);

		DbSwitchBtn.setText("Start");
		DbSwitchBtn.setBounds(183, 38, 50, 22);
	}
	

	/**
	 * Blocking database start used by the port check. It returns true at once when the flag
	 * already says the database is up. Otherwise it runs a DB_START check thread with a wait time
	 * of 60, joins it and returns that thread's own success result rather than re-reading the
	 * flag.
	 */
	private boolean startDatabaseServiceNoUiSync(CentralTool tool) {
		boolean ret = false;

		if (isDatabaseServerStarted()) {
			return true;
		}

		checkThread = new CheckThread(tool, CheckThread.WaitType.DB_START);
		checkThread.setWaitStartTime(60);
		checkThread.start();

		try {
			checkThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		ret = checkThread.isExecSuccess();

		return ret;
	}
	
	/**
	 * Starts the database asynchronously and polls the started flag once a second. The counter
	 * passes 0 through 99 before the test fails, so there are at most 100 sleeps, about 100
	 * seconds, before a final read of the flag decides the result. The loop ends early only if
	 * another thread sets the flag.
	 */
	public boolean startDatabaseServiceProcessSync(CentralTool tool) {
		boolean ret = false;

		if (isDatabaseServerStarted()) {
			return true;
		}

		startDatabaseServiceProcess(tool);

		int waittTime = 0;
		while (waittTime++ < 100) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (isDatabaseServerStarted()) {
				break;
			}
		}

		if (isDatabaseServerStarted()) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	public void startDatabaseServiceProcess(CentralTool tool) {
		/* Start Database service */
		checkThread = new CheckThread(tool, CheckThread.WaitType.DB_START);
		checkThread.setWaitStartTime(60);
		checkThread.start();
	}

	/**
	 * Same polling as startDatabaseServiceProcessSync, but it waits for the web flag to turn false
	 * after stopWebServiceProcess; true means the web server was seen stopped within about 100
	 * seconds.
	 */
	public boolean stopWebServiceProcessSync(CentralTool tool) {

		boolean ret = false;

		stopWebServiceProcess(tool);
		int waittTime = 0;
		while (waittTime++ < 100) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (!isWebServerStarted()) {
				break;
			}
		}

		if (!isWebServerStarted()) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Launches a WEB_STOP check thread with a wait time of 60 and returns immediately.
	 */
	public void stopWebServiceProcess(CentralTool tool) {
		LazyLog.trace(this, "Stop web service");
		checkThread = new CheckThread(tool, CheckThread.WaitType.WEB_STOP);
		checkThread.setWaitStartTime(60);
		checkThread.start();
	}

	/***************************************************************************
	 * check if network information is changed
	 * 
	 * @return return true if network information is changed, otherwise return false
	 * @throws IOException
	 */
	public boolean isNetworkInformationCahnged() throws IOException {
		// Check for network interface card information changed

		if (isNetwokInterfaceCardInfoChanged()) {
			return true;
		}

		// Once the live interfaces match the cached lists, the saved settings are compared with
		// the recorded combo indexes; a missing SERVER section counts as unchanged.
		Ini ini = new Ini();
		File file;
		File path = new File(".");
		file = new File(path.getCanonicalPath() + "/" + "settings.ini");
		FileInputStream fis = new FileInputStream(file);
		ini.load(fis);
		Profile.Section sec = (Profile.Section) ini.get("SERVER");
		
		
		if(sec==null)
			return false;

		fis.close();

		// The counter passes 0 and then 1: type 0 checks the user-connection keys and index, type
		// 1 the device-side ones, and a mismatch in either reports a change.
		int i = 0;
		if (isNetworkInformationChanged(sec, i++)) {
			return true;
		}

		if (isNetworkInformationChanged(sec, i++)) {
			return true;
		}

		return false;
	}

	/***
	 * Check if network interface card information is changed.
	 * @return true if network card information changed , otherwise return false
	 */
	private boolean isNetwokInterfaceCardInfoChanged() {
		// Walks interfaces and addresses with the same order and filters as loadNetworkCard (IPv4
		// only, loopback skipped), so cardIndex lines up with the positions in the cached lists.
		// Returns true at the first position whose MAC or IP differs, or when more addresses exist
		// than were cached. If fewer exist now, every compared position matches and the result is
		// false. A SocketException is logged and also yields false.
		int cardIndex = 0;
		try {
			Enumeration<NetworkInterface> enu = NetworkInterface.getNetworkInterfaces();
			while (enu.hasMoreElements()) {
				NetworkInterface ni = enu.nextElement();
				Enumeration<InetAddress> ienu = ni.getInetAddresses();
				byte[] mac = ni.getHardwareAddress();
				String macStr = mac2String(mac);

				while (ienu.hasMoreElements()) {
					InetAddress in = ienu.nextElement();
					byte[] ip = in.getAddress();
					// ip2String returns null for any address that is not 4 bytes long, such as
					// IPv6, which the null test then skips without advancing cardIndex.
					String ipStr = CentralTool.ip2String(ip);

					if (ipStr != null) {
						if (ipStr.equals("127.0.0.1"))
							continue;

						// More cards than were loaded before
						if (cardIndex >= networkCardMAC.size() || cardIndex >= networkCardsIp.size()) {
							return true;
						}

						String macAddr = (String) networkCardMAC.get(cardIndex);
						String ipAddr = (String) networkCardsIp.get(cardIndex);

						if (!macAddr.equals(macStr)) {
							return true;
						}

						if (!ipAddr.equals(ipStr)) {
							return true;
						}

						cardIndex++;

					}// end if (ipStr != null)
				}// end while
			}// end while
		} catch (SocketException e) {
			LazyLog.warning("showNetworkCard()", e.toString());
		}
		return false;
	}

	/**
	 * Compares one saved interface choice with the cached list entry at the recorded combo index;
	 * type 1 selects the device-side keys and any other value the user-side ones. It reports a
	 * change only while the server is marked started, and otherwise returns false whatever the
	 * file holds. An index beyond either cached list counts as a change.
	 */
	private boolean isNetworkInformationChanged(Profile.Section sec, int type) {
		String iniMacKey = "";
		String iniIpKey = "";
		int comboSelectIdx = 0;

		if (type == 1) {
			iniMacKey = "net_interface_oncell";
			iniIpKey = "server_ip_oncell";
			comboSelectIdx = getForOnCellComboSelectIndex();
		} else {
			iniMacKey = "net_interface_user";
			iniIpKey = "server_ip_user";
			comboSelectIdx = getForUserComboSelectIndex();
		}

		// If server is not started, then return false
		if (!isServerStart())
			return false;

		// If server is started then check whether the combo box information is the same
		// with setting in ini file
		String macStr = (String) sec.get(iniMacKey);
		String IpStr = (String) sec.get(iniIpKey);

		// Get combo choice information
		if (networkCardMAC.size() <= comboSelectIdx)
			return true;
		String MacCombo = (String) networkCardMAC.get(comboSelectIdx);

		if (networkCardsIp.size() <= comboSelectIdx)
			return true;
		String IpCombo = (String) networkCardsIp.get(comboSelectIdx);

		// Check the information in the config file of central service is the
		// same with combo box
		if (sec.containsKey(iniIpKey) == false)
			return true;

		// An empty saved IP counts as a change, as does a missing IP key in the check just above.
		if (IpStr.length() == 0)
			return true;

		if (!macStr.trim().equals(MacCombo.trim()))
			return true;

		if (!IpStr.trim().equals(IpCombo.trim()))
			return true;

		return false;
	}

	/**
	 * Finds the position of a MAC string in networkCardMAC; null, an empty string and the literal
	 * "unknown" return -1 before any search. One MAC can appear once per address of its interface,
	 * and the first position is returned.
	 */
	public static int foundMacAddress(String cardInfo) {
		if (cardInfo == null)
			return -1;

		if (cardInfo.equals("unknown"))
			return -1;

		if (cardInfo.length() <= 0)
			return -1;

		// Search the MAC address list
		Iterator<String> cardIterator = networkCardMAC.iterator();
		int idx = 0;
		while (cardIterator.hasNext()) {
			String card = (String) cardIterator.next();
			if (card.equals(cardInfo)) {
				return idx;
			} else {
				idx++;
			}
		}
		return -1;
	}

	/**
	 * Same search as inNetworkCardIndex, made public; a null argument never matches, because
	 * cardIp.equals(null) is false, so -1 is returned.
	 */
	public static int foundIPAddress(String ipStr) {
		Iterator<String> cardIterator = networkCardsIp.iterator();
		int idx = 0;
		while (cardIterator.hasNext()) {
			String cardIp = (String) cardIterator.next();
			if (cardIp.equals(ipStr)) {
				return idx;
			} else {
				idx++;
			}
		}

		return -1;
	}

	/**
	 * Saves both combo choices into settings.ini. Each combo's selection index is used directly as
	 * the index into networkCardsIp and networkCardMAC, which holds because the combos were filled
	 * in list order. It also writes the fixed command port 63210 and restart_flag "-1". It returns
	 * whatever sec.get gave for server_wait_start_time before the update. When the SERVER section
	 * is missing nothing is written and "" is returned; any exception is printed and the value
	 * read so far is returned.
	 */
	public String loadNetWorkCardInfToSetupFile() {
		int ipForServerIdx = onCellNI.getSelectionIndex();
		int ipForUserIdx = userNI.getSelectionIndex();

		String ipOncell = networkCardsIp.get(ipForServerIdx);
		String macOncell = networkCardMAC.get(ipForServerIdx);

		String ipUser = networkCardsIp.get(ipForUserIdx);
		String macUser = networkCardMAC.get(ipForUserIdx);

		String waitStartTimeStr = "";
		/* Save network card information to the setting file */
		try {
			Ini ini = new Ini();
			File file;
			File path = new File(".");
			file = new File(path.getCanonicalPath() + "/" + "settings.ini");
			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			Profile.Section sec = (Profile.Section) ini.get("SERVER");
			if (sec != null) {

				waitStartTimeStr = (String) sec.get("server_wait_start_time");

				sec.put( "server_cmd_port",String.valueOf(63210));
				sec.put("server_ip_oncell", ipOncell);
				sec.put("server_ip_user", ipUser);
				sec.put("net_interface_oncell", macOncell);
				sec.put("net_interface_user", macUser);
				sec.put("restart_flag", "-1");

				fis.close();
				// ini.store writes back the whole loaded file, so other sections and keys survive
				// the update.
				ini.store(new FileOutputStream(file));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return waitStartTimeStr;
	}
	
	/**
	 * Attempts an outbound TCP connection with a 1000 ms timeout. True means something accepted a
	 * connection on ipAddress:port; false covers refusal, timeout and every other exception.
	 */
	public boolean checkSocketPortIsBindable(String ipAddress, int port){
		try {
			Socket sck = new Socket();
			sck.connect(new InetSocketAddress(ipAddress, port), 1000);
			sck.close();
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	public boolean checkSocketIsAviable(int port){
		if (port == 0) {
			return true;
		}
		
		Iterator<String> cardIterator = networkCardsIp.iterator();
		while (cardIterator.hasNext()) {
			String cardIp = (String) cardIterator.next();
			if (false == checkIpPortAviable(cardIp, port)) {
				return false;
			}
		}
		
		if (false == checkIpPortAviable( "0.0.0.0", port)) {
			return false;
		}
		
		if (false == checkIpPortAviable("127.0.0.1", port)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Posts the append to the UI thread so that worker threads can call it; unlike
	 * appendStringForTextArea it makes no disposed or null checks.
	 */
	public void appendMessageTextArea (final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				messageTextArea.append(message);
			}
		});
	}
		
	/**
	 * Binds a server socket on ip:port with a backlog of 50 and closes it straight away; success
	 * means the port is free on that address. A name that cannot be resolved counts as available.
	 * A failed bind prints the stack trace, adds a warning line to the message area and returns
	 * false.
	 */
	public boolean checkIpPortAviable(String ip, int port) {
		InetAddress lh = null;
		try {
			lh = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			LazyLog.warning(this,e.toString());
			// If unknown host then return true , do not need to check
			return true;
		}

		try {
			System.out.println("Checking...: " + ip + ":" + port);

			ServerSocket server = new ServerSocket(port, 50, lh);
			server.close();
			return true;
		} catch (IOException e) {
			appendMessageTextArea("Warning: Bind port failed: " + ip + ":" + port + "\n");
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * The database port is checked first; the service ports are skipped when it fails.
	 */
	public boolean checkAllServicePortAviable() {
		boolean ret = false;
		
		ret = checkDataBasePortAviable() ;
		if (false == ret) {
			return false;
		}
		
		ret = checkServiceListenPortList() ;
		if (false == ret) {
			return false;
		}
		
		return true;		
	}
	
	/**
	 * A running database already holds its port, so the check is skipped and true returned;
	 * otherwise port 1527 must be free on all addresses.
	 */
	public boolean checkDataBasePortAviable() {
		LazyLog.trace(this,"checkDataBasePortAviable");
		if(isDatabaseServerStarted()){
			return true;
		}
		
		return checkSocketIsAviable(1527);
	}
	
	/**
	 * Checks every port the services will need, collecting failures in ret instead of returning
	 * early, so each busy port gets its own warning line. The whole check is skipped while the web
	 * server runs. web_status_port and server_cmd_port come from settings.ini; an absent key
	 * yields "", which Integer.parseInt rejects with a NumberFormatException thrown to the caller.
	 */
	public boolean checkServiceListenPortList() {
		LazyLog.trace(this,"checkServiceListenPortList");
		if(isWebServerStarted()){
			return true;
		}
		
		// Check web port and execute port
		String bindPortStr = "";
		boolean ret = true;
		bindPortStr = getIniString("web_status_port");
		if (false == checkSocketIsAviable(Integer.parseInt(bindPortStr))) {
			ret = false;
		}

		bindPortStr = getIniString("server_cmd_port");
		if (false == checkSocketIsAviable(Integer.parseInt(bindPortStr))) {
			ret = false;
		}
		
		
		// Records whether the database was down before this method, so that only a database
		// started here for the port query is stopped again below; startDatabaseServiceNoUiSync
		// alone cannot tell, since it returns true at once for a running database.
		boolean need2StartDb = true;
		if(isDatabaseServerStarted()){
			need2StartDb = false;
		}
		
		if (false == startDatabaseServiceNoUiSync(this) && need2StartDb) {
			String warningStr = "Unable to start database!!\n";
			LazyLog.warning(this, warningStr);
			appendMessageTextArea(warningStr);
			ret = false;
		}
		
		// The control ports are stored in the database, which is why the database has to be
		// running before this query.
		PropertyDAO propertyDAO = new PropertyDAO();
		int port ; 
		List<Property> portList = propertyDAO.getControlPorts();
	
		if (portList != null) {
			Iterator<Property> iter = portList.iterator();
			while (iter.hasNext()) {
				Property p = iter.next();

				// Each property value must be a decimal port number, or parseInt throws.
				port = Integer.parseInt(p.getValue());
				if (false == checkSocketIsAviable(port)) {
					ret = false;
				}
			}
		}


		// Returns the services to their earlier stopped state; this stops every service, not only
		// the database, and waits for the check thread.
		if (need2StartDb) {
			LazyLog.trace(this, "Stop all service");
			stopAllServiceProcessWithoutUI(this);
		}

		if (false == checkTheTomcatOpenPort()){
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Reads Tomcat's conf/server.xml from tomcat_x64, or from tomcat_x86 when the former is
	 * missing. It checks the root element's port attribute and the port and redirectPort of every
	 * Connector under each Service. With no installation directory or config file there is nothing
	 * to check and true is returned. A parse error is logged and leaves ret as computed so far.
	 */
	public boolean checkTheTomcatOpenPort(){
	
		boolean ret = true;
		File tomcatHome = new File("tomcat_x64");
		if (!tomcatHome.exists()) {
			tomcatHome = new File("tomcat_x86");
		}
		
		if (!tomcatHome.exists()) {
			return true;
		}

		if (!tomcatHome.isDirectory()) {
			return true;
		}

		String tomcatHomePathStr = tomcatHome.getAbsolutePath();

		tomcatHomePathStr += "/conf/server.xml";
		File tomcatConfigFile = new File(tomcatHomePathStr);

		if (!tomcatConfigFile.exists()) {
			return true;
		}


		SAXReader xmlReader = new SAXReader();

		try {
			Document document = xmlReader.read(tomcatConfigFile);

			Element root = document.getRootElement();
			
			{
				String shutDownPort = root.attributeValue( "port" );
				if ( false == checkSocketIsAviable(Integer.valueOf(shutDownPort))) {
					ret = false;
				}
			}
			
			// iterate through the Service elements of root
			Iterator<Element> i = root.elementIterator("Service");
			
			while (i.hasNext()) {
				Element sevice = i.next();
				
				Iterator<Element> j = sevice.elementIterator("Connector");
				while ( j.hasNext() ) {
					Element connecter = j.next();
					
					String port = connecter.attributeValue( "port" );
					String redirectPort = connecter.attributeValue( "redirectPort" );

					if ( false == checkSocketIsAviable(Integer.valueOf(port))) {
						ret = false;
					}

					if ( false == checkSocketIsAviable(Integer.valueOf(redirectPort))) {
						ret = false;
					}

				}			
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			LazyLog.warning(this,e.toString());
		}
		
		return ret;
	}


	/**
	 * Handler for the startup button and the stopped web switch. It refuses with a warning when no
	 * interface was found; otherwise it saves the combo choices to settings.ini and starts an
	 * ALL_START check thread. The wait time defaults to 60 and is replaced by
	 * server_wait_start_time when that value is non-empty. A non-numeric value throws
	 * NumberFormatException, which the outer handler catches and shows in a warning box.
	 */
	public void startAllServiceProcess(CentralTool tool) {
		/* Start all service */
		LazyLog.trace(this, "Start all service");
		try {
			if (networkCards.size() == 0) {
				MessageBox mb = new MessageBox(sShell, SWT.ICON_WARNING);
				mb.setMessage(SString.STR("STR_NO_NET_INTERFACE"));
				mb.setText(SString.STR("NORMAL_MSG"));
				mb.open();
				return;
			}

			// Save setting to setting file for network card information change
			String waitStartTimeStr = loadNetWorkCardInfToSetupFile();

			int waitStartTime = 60;
			if (waitStartTimeStr.length() > 0) {
				waitStartTime = Integer.parseInt(waitStartTimeStr);
			}

			try {
				checkThread = new CheckThread(tool, CheckThread.WaitType.ALL_START);
				checkThread.setWaitStartTime(waitStartTime);
				checkThread.start();
			} catch (Exception ex) {
				MessageBox mb = new MessageBox(sShell, SWT.ICON_WARNING);
				mb.setText(SString.STR("NORMAL_WARNING"));
				LazyLog.warning(this, ex.toString());
				mb.setMessage(ex.toString());
				mb.open();
			}

		} catch (Exception e1) {
			MessageBox mb = new MessageBox(sShell, SWT.ICON_WARNING);
			mb.setText(SString.STR("NORMAL_WARNING"));
			LazyLog.warning(this, e1.toString());
			mb.setMessage(e1.toString());
			mb.open();
		}
	}

	/**
	 * Callable from any thread: rebuilds both interface combos on the UI thread, for instance
	 * after loadNetworkCard has refreshed the lists. Always returns true.
	 */
	public boolean reloadInterfaceSelectionComboBox() {
		if(!getSShell().getDisplay().isDisposed()){
			getSShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					createForHostInterfaceCombox();
					createForOnCellInterFaceCombobox();
				}
			});
		}

		return true;
	}
	
	/**
	 * Posts two batches of widget updates to the UI thread. The first enables or disables the
	 * start and stop buttons and the combos, chosen by reading serverStart on the calling thread.
	 * The second redraws the status labels and switch buttons, reading the web and database flags
	 * only when it runs. Always returns true.
	 */
	public boolean updateServerUI() {
		if(isServerStart()){
			setSeverStartUI();
		}else{
			setSeverStopUI();
		}
		
		if(!getSShell().getDisplay().isDisposed()){
			getSShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					updateLabelStatusUI();
					updateBtnStatusUI();
				}
			});
		}

		return true;
	}
	
	/**
	 * While started, startup and both combos are disabled and shutdown enabled; setSeverStopUI
	 * reverses all four settings.
	 */
	private boolean setSeverStartUI(){
		if(!getSShell().getDisplay().isDisposed()){
			getSShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					startupBtn.setEnabled(false);
					shutdownBtn.setEnabled(true);
					userNI.setEnabled(false);
					onCellNI.setEnabled(false);
				}
			});
		}
		return true;
	}

	private boolean setSeverStopUI(){
		if(!getSShell().getDisplay().isDisposed()){
			getSShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					startupBtn.setEnabled(true);
					shutdownBtn.setEnabled(false);
					userNI.setEnabled(true);
					onCellNI.setEnabled(true);
				}
			});
		}
		return true;
	}

	/**
	 * Touches widgets directly, so it must run on the UI thread, as updateServerUI arranges.
	 */
	public boolean updateLabelStatusUI() {
		if (isDatabaseServerStarted()) {
			setLabelStart(databaseServerStstus);
		} else {
			setLabelStop(databaseServerStstus);
		}

		if (isWebServerStarted()) {
			setLabelStart(webServerStstus);
		} else {
			setLabelStop(webServerStstus);
		}

		return true;
	}

	/**
	 * Also enables both switch buttons, which stay disabled from their creation until the first
	 * call.
	 */
	public boolean updateBtnStatusUI() {

		if (isDatabaseServerStarted()) {
			setBtnStop(DbSwitchBtn);
		} else {
			setBtnStart(DbSwitchBtn);
		}
		DbSwitchBtn.setEnabled(true);

		if (isWebServerStarted()) {
			setBtnStop(WebSwitchBtn);
		} else {
			setBtnStart(WebSwitchBtn);
		}
		WebSwitchBtn.setEnabled(true);
		return true;
	}

	/**
	 * Creates a throwaway shell only to parent the warning box. Returns false when that shell
	 * cannot be created, or when a window named windowName already exists, after telling the user
	 * that only one instance may run.
	 */
	public static boolean systemInit() {
		boolean ret = false;
		Shell sShell = null;
		try{
			sShell = new Shell();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (sShell == null) {
			return ret;
		}

		MessageBox mb = new MessageBox(sShell, SWT.ICON_WARNING);
		mb.setText(SString.STR("NORMAL_WARNING"));
		if (Utils.isWindowExist(CentralTool.windowName)) {
			LazyLog.warning("systemInit()", SString.STR("T_ANOTHER_INSTANCE"));
			mb.setMessage(SString.STR("ONE_INSTANCE"));
			mb.open();
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * The order matters. The single-instance check comes first, and the interface lists must be
	 * loaded before createSShell because the combos are filled from them. Without any non-loopback
	 * IPv4 address the program shows an error and exits. The loop then dispatches events until the
	 * main shell is disposed, and finally disposes the display.
	 */
	public static void main(String[] args) {
		CentralTool thisClass;
		boolean ret = true;
		
		try {
			if (false == CentralTool.systemInit()) {
				return;
			}

			Display display = Display.getDefault();
			
			thisClass = new CentralTool();
			if (false == thisClass.loadNetworkCard()) {

				Shell sShell = new Shell();
				MessageBox mb = new MessageBox(sShell, SWT.ICON_WARNING);

				mb.setText(SString.STR("NORMAL_WARNING"));
				LazyLog.warning("systemInit()", SString.STR("T_NO_NETWORK_IF"));
				mb.setMessage(SString.STR("ERROR_NO_NETWORK_CARD"));
				mb.open();
				return;
			}

			thisClass.createSShell(display);

			ret = true;
			thisClass.sShell.open();

			// ret is always true at this point, so only disposal of the shell ends the loop.
			while (ret && !thisClass.sShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}

			if (!display.isDisposed())
				display.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes files and subdirectories depth first, then the directory itself; the result reflects
	 * only that final delete, which fails if anything inside survived. A nonexistent path skips
	 * the walk and returns false. A plain file is deleted directly, since listFiles returns null
	 * for it.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}

		return (path.delete());
	}

	/**
	 * Each of these launchers runs a batch script from the working directory through cmd /c and
	 * returns its Process without waiting. A launch failure is printed and null returned, so
	 * callers must check for null before using the process. stopDatabaseService and
	 * stopCentralAllService run the same script, as do startWebService and startCentralAllService.
	 */
	public static Process stopDatabaseService() {
		try {
			File currentDirFile = new File(".");
			String currentDir = currentDirFile.getCanonicalPath();

			String[] cmd = new String[3];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = currentDir + "/" + "StopService-NT.bat";

			return Runtime.getRuntime().exec(cmd);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Process startDatabaseService() {
		LazyLog.trace("startDatabaseService","startDatabaseService");
		try {
			File currentDirFile = new File(".");
			String currentDir = currentDirFile.getCanonicalPath();

			String[] cmd = new String[3];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = currentDir + "/" + "StartDbService-NT.bat";

			return Runtime.getRuntime().exec(cmd);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Process stopWebService() {
		LazyLog.trace("stopWebService","stopWebService");
		try {
			File currentDirFile = new File(".");
			String currentDir = currentDirFile.getCanonicalPath();

			String[] cmd = new String[3];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = currentDir + "/" + "StopServiceWEB-NT.bat";

			return Runtime.getRuntime().exec(cmd);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public static Process startWebService() {
		try {
			File currentDirFile = new File(".");
			String currentDir = currentDirFile.getCanonicalPath();

			String[] cmd = new String[3];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = currentDir + "/" + "StartService-NT.bat";

			return Runtime.getRuntime().exec(cmd);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Process stopTomcat() {
		try {
			File currentDirFile = new File(".");
			String currentDir = currentDirFile.getCanonicalPath();

			String[] cmd = new String[3];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = currentDir + "/" + "StopServer.bat";

			return Runtime.getRuntime().exec(cmd);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Process stopCentralAllService() {
		LazyLog.trace("stopCentralAllService","stopCentralAllService");
		try {
			File currentDirFile = new File(".");
			String currentDir = currentDirFile.getCanonicalPath();

			String[] cmd = new String[3];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = currentDir + "/" + "StopService-NT.bat";

			return Runtime.getRuntime().exec(cmd);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Process startCentralAllService() {
		LazyLog.trace("startCentralAllService","startCentralAllService");
		try {
			File currentDirFile = new File(".");
			String currentDir = currentDirFile.getCanonicalPath();
			String[] cmd = new String[3];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = currentDir + "/" + "StartService-NT.bat";
			return Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Process startTomcat() {
		try {
			File currentDirFile = new File(".");
			String currentDir = currentDirFile.getCanonicalPath();

			String[] cmd = new String[3];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = currentDir + "/" + "StartServer.bat";

			return Runtime.getRuntime().exec(cmd);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs central_cleanup.exe from the working directory with the process name as its argument,
	 * without waiting; launch errors propagate as IOException.
	 */
	public static void killProcess(String processName) throws IOException {
		File currentDirFile = new File(".");
		String currentDir = currentDirFile.getCanonicalPath();

		String[] cmd = new String[3];
		cmd[0] = "cmd";
		cmd[1] = "/c";
		cmd[2] = currentDir + "\\" + "central_cleanup.exe" + " " + processName;

		Runtime.getRuntime().exec(cmd);
	}

	/**
	 * Each executable name is looked up in the task list separately, and the cleanup tool is run
	 * only for names found.
	 */
	public static void killTomcat() throws IOException {

		if (isProcessRunning("central_tomcat.exe")) {
			killProcess("central_tomcat.exe");
		}

		if (isProcessRunning("central_tomcat_x64.exe")) {
			killProcess("central_tomcat_x64.exe");
		}

	}

	/**
	 * Static helpers that show a modal error or information box on the given shell; open blocks
	 * until the box is dismissed.
	 */
	public static void dbErrorMsg(Shell shell) {
		MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
		mb.setText(SString.STR("NORMAL_ERR"));
		mb.setMessage(SString.STR("DB_ERROR_HEAD") + " " + SString.STR("DB_PORT") + " "
				+ SString.STR("DB_ERROR_TAIL"));
		mb.open();
	}

	public static void transferErrorMsg(Shell shell) {
		MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
		mb.setText(SString.STR("NORMAL_ERR"));
		mb.setMessage(SString.STR("TRANSFER_DATABASE_FAIL"));
		mb.open();
	}

	public static void transferSuccess(Shell shell) {
		MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION);
		mb.setText(SString.STR("NORMAL_MSG"));
		mb.setMessage(SString.STR("TRANSFER_DATABASE_OK"));
		mb.open();
	}

	public Combo getOnCellNI() {
		return onCellNI;
	}

	public Combo getUserNI() {
		return userNI;
	}

	public Button getStartupBtn() {
		return startupBtn;
	}

	public Button getShutdownBtn() {
		return shutdownBtn;
	}

	/**
	 * Builds the main window. It centres the window on the display and the progress window over
	 * it, builds a popup menu with restore and exit items and then the menu bar, adds the groups
	 * and message area, and starts MonitorService last, once every widget exists. Most menu
	 * actions first call askToOpenDatabaseService and go on only when it returns true, that is
	 * with the database up and the web server down.
	 */
	private void createSShell(Display display) {
		sShell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);

		final CentralTool tool = this;
		sShell.setText("OCM Server tool");
		sShell.setImage(new Image(sShell.getDisplay(), getClass().getResourceAsStream("user.bmp")));

		processWin = new ProcessWin(sShell, null);

		menu = new Menu(sShell);
		mi1 = new MenuItem(menu, SWT.PUSH);
		mi1.setText(SString.STR("STR_OPEN_ONCELL_CENTRAL"));
		mi1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sShell.setMinimized(false);
				sShell.setVisible(true);
				sShell.forceActive();
			}
		});

		quit = new MenuItem(menu, SWT.PUSH);
		quit.setText(SString.STR("M_&EXIT"));
		quit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sShell.close();
			}
		});

		Rectangle pDisplayBounds = sShell.getDisplay().getBounds();

		sShell.setSize(new Point(580, 412));
		// Centring arithmetic: on a 1920x1080 display at 0,0 with the 580x412 shell, x = (1920 -
		// 580) / 2 = 670 and y = (1080 - 412) / 2 = 334.
		sShell.setLocation(pDisplayBounds.x + (pDisplayBounds.width - sShell.getSize().x) / 2,
				(pDisplayBounds.y + (pDisplayBounds.height - sShell.getSize().y) / 2));
		sShell.setLayout(null);

		// move to an appropriate location
		Point p = sShell.getLocation();
		// Same centring, measured from this shell's location instead of the display's.
		int x = p.x + (sShell.getSize().x - processWin.sShell.getSize().x) / 2;
		int y = p.y + (sShell.getSize().y - processWin.sShell.getSize().y) / 2;
		processWin.sShell.setLocation(x, y);

		menuBar = new Menu(sShell, SWT.BAR);
		menuBar.setEnabled(true);
		menuBar.setVisible(false);

		MenuItem newSubmenuMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		newSubmenuMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
			}
		});

		newSubmenuMenuItem.setText(SString.STR("M_FILE"));
		Menu menu_1 = new Menu(newSubmenuMenuItem);
		newSubmenuMenuItem.setMenu(menu_1);

		MenuItem menuImport = new MenuItem(menu_1, SWT.NONE);
		menuImport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// Exceptions in these dialog handlers are caught and dropped, so a failing
					// dialog leaves the window as it was with no message.
					if (true != askToOpenDatabaseService(tool)) {
						return;
					}

					ImportSettingDlg dlg = new ImportSettingDlg(sShell);
					dlg.open();
				} catch (Exception e) {
				}
			}
		});
		menuImport.setText(SString.STR("M_IMPORT_DB"));

		MenuItem menuExport = new MenuItem(menu_1, SWT.NONE);
		menuExport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				if (true != askToOpenDatabaseService(tool)) {
					return;
				}

				DirectoryDialog fd = new DirectoryDialog(sShell, SWT.OPEN);
				fd.setMessage(SString.STR("STR_SEL_EXPORT_DEST"));
				fd.setFilterPath("./");
				String savePath = fd.open();
				if (savePath == null) {
					return;
				}

				// The export file always goes into the chosen directory under ExportFileName, and
				// FileOutputStream replaces any existing file of that name.
				String fileName = savePath + File.separator + ExportFileName;
				// exportProcess returns true on failure, so error set here means the export
				// failed.
				boolean error = exportProcess(fileName);
				if (error) {
					MessageBox mb = new MessageBox(getSShell(), SWT.ICON_ERROR);
					mb.setText(SString.STR("NORMAL_MSG"));
					mb.setMessage(SString.STR("STR_EXPORT_FAIL"));
					mb.open();
				} else {
					MessageBox mb = new MessageBox(getSShell());
					mb.setText(SString.STR("NORMAL_MSG"));
					mb.setMessage(SString.STR("STR_EXPORT_SUCC"));
					mb.open();
				}
			}
		});
		menuExport.setText(SString.STR("M_EXPORT_DB"));

		MenuItem menuItem = new MenuItem(menu_1, SWT.SEPARATOR);
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
			}
		});

		MenuItem menuExit = new MenuItem(menu_1, SWT.NONE);
		menuExit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					if (true != askToOpenDatabaseService(tool)) {
						return;
					}

					sShell.dispose();
				} catch (Exception e) {
				}
			}
		});

		menuExit.setText(SString.STR("M_E&XIT"));

		sShell.setMenuBar(menuBar);
		MenuItem submenuItem1 = new MenuItem(menuBar, SWT.CASCADE);
		submenuItem1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
			}
		});
		submenuItem1.setText(SString.STR("M_&TOOL"));
		submenu1 = new Menu(submenuItem1);

		MenuItem menuControlPort = new MenuItem(submenu1, SWT.NONE);
		menuControlPort.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					if (true != askToOpenDatabaseService(tool)) {
						return;
					}

					ControlPortDlg cpd = new ControlPortDlg(sShell);
					cpd.x = sShell.getLocation().x;
					cpd.y = sShell.getLocation().y;

					// Copies every property from the database into a key-to-value map for the
					// dialog; a repeated key keeps its last value.
					HashMap<String, String> ports = new HashMap<String, String>();
					PropertyDAO pdao = new PropertyDAO();
					List<Property> list = pdao.getAll();
					for (Property obj : list) {
						ports.put(obj.getKey(), obj.getValue());
					}
					cpd.setPorts(ports);

					cpd.open();
				} catch (Exception e) {
				}
			}
		});
		menuControlPort.setText(SString.STR("M_&CTRL_PORT_SETTING"));

		MenuItem menuUserPort = new MenuItem(submenu1, SWT.NONE);
		menuUserPort.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					if (true != askToOpenDatabaseService(tool)) {
						return;
					}
					UserPortDlg upd = new UserPortDlg(sShell);
					upd.x = sShell.getLocation().x;
					upd.y = sShell.getLocation().y;

					upd.open();
				} catch (Exception e) {
				}
			}
		});
		menuUserPort.setText(SString.STR("M_&USER_PORT_SETTING"));

		new MenuItem(submenu1, SWT.SEPARATOR);

		MenuItem menuImportOnCell = new MenuItem(submenu1, SWT.PUSH);
		menuImportOnCell.setText(SString.STR("M_&IMPPORT_USER_FORWARD"));
		menuImportOnCell.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				try {
					if (true != askToOpenDatabaseService(tool)) {
						return;
					}

					ImportCSVDlg dlg = new ImportCSVDlg(sShell);
					dlg.x = sShell.getLocation().x;
					dlg.y = sShell.getLocation().y;
					dlg.open();
				} catch (Exception e1) {
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem menuAddOnCell = new MenuItem(submenu1, SWT.NONE);
		menuAddOnCell.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					if (true != askToOpenDatabaseService(tool)) {
						return;
					}

					AddDeviceDlg idd = new AddDeviceDlg(sShell);
					idd.x = sShell.getLocation().x;
					idd.y = sShell.getLocation().y;
					idd.open();
				} catch (Exception e) {
				}
			}
		});
		menuAddOnCell.setText(SString.STR("M_&ADD_USER_FORWARD"));

		MenuItem menuViewOnCell = new MenuItem(submenu1, SWT.NONE);
		menuViewOnCell.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// The view dialog opens without the database prompt that the other items use.
					ViewDeviceDlg dlg = new ViewDeviceDlg(sShell);
					dlg.open();
				} catch (Exception e) {
				}
			}
		});
		menuViewOnCell.setText(SString.STR("M_&VIEW_USER_FORWARD"));

		submenuItem1.setMenu(submenu1);
		
		new MenuItem(submenu1, SWT.SEPARATOR);
		
		MenuItem menuControlPortTesting = new MenuItem(submenu1, SWT.NONE);
		menuControlPortTesting.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					if (true != askToOpenDatabaseService(tool)) {
						return;
					}

					int ipForServerIdx = onCellNI.getSelectionIndex();
					ControlPortsTestingDlg dlg = new ControlPortsTestingDlg(sShell);
					String ipOncell = networkCards.get(ipForServerIdx);
					String[] tmp = ipOncell.split(" ");
					dlg.serverIP = tmp[0];
					dlg.open();
				} catch (Exception e) {
				}
			}
		});
		menuControlPortTesting.setText(SString.STR("M_CTRL_PORT_&TEST"));

		MenuItem submenuItem = new MenuItem(menuBar, SWT.CASCADE);
		submenu = new Menu(submenuItem);
		MenuItem help = new MenuItem(submenu, SWT.PUSH);
		help.setText(SString.STR("M_&ABOUT"));
		help.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					About about = new About(sShell);
					Point p = sShell.getLocation();

					int width = about.sShell.getSize().x;
					int height = about.sShell.getSize().y;

					// Same centring as for the progress window, using the About shell's size.
					int x = p.x + (sShell.getSize().x - width) / 2;
					int y = p.y + (sShell.getSize().y - height) / 2;

					about.sShell.setLocation(x, y);
					about.show();
				} catch (Exception e1) {
				}
			}
		});

		submenuItem.setMenu(submenu);
		submenuItem.setText(SString.STR("M_&HELP"));

		createGroupInterfaceCard();

		createGroupStartStopBtn();

		// Closing the shell, by the title bar or the popup exit item, runs closeHandler.
		sShell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				closeHandler(e);
			}

			public void shellIconified(ShellEvent e) {
			}
		});

		messageTextArea = new IwTextArea(sShell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		messageTextArea.setBounds(new Rectangle(9, 252, 559, 96));

		createGroupServiceStatus();

		// Started last, once the whole window has been built.
		moniService = new MonitorService(this);
		moniService.start();
	}

	/**
	 * Decides whether a database-editing dialog may open; it returns true only when the database
	 * runs and the web server is stopped. Web up with the database down shows a warning and
	 * returns false. With both up it offers to stop the web server, and with both down to start
	 * the database. A yes launches that change asynchronously and still returns false, so the user
	 * reopens the item once the state has changed.
	 */
	public boolean askToOpenDatabaseService(CentralTool tool) {
		 boolean ret = false;
		int style = SWT.APPLICATION_MODAL | SWT.YES | SWT.NO;
		MessageBox mb = new MessageBox(sShell, style);
		mb.setText(SString.STR("NORMAL_WARNING"));

		CheckThread.WaitType waittingType = CheckThread.WaitType.ALL_STOP;
		if ((false == isWebServerStarted() && true == isDatabaseServerStarted())) {
			return true;
		}

		if (true == isWebServerStarted() && false == isDatabaseServerStarted()) {
			MessageBox mb2 = new MessageBox(sShell, SWT.ICON_WARNING);
			mb2.setMessage("There are something worng in OnCell Central Manager!!");
			mb2.open();
			return false;
		}

		if (true == isWebServerStarted() && true == isDatabaseServerStarted()) {
			mb.setMessage("Web service is started\r\nDo you want to stop web service?");
			waittingType = CheckThread.WaitType.WEB_STOP;
		}

		if (false == isWebServerStarted() && false == isDatabaseServerStarted()) {
			mb.setMessage("Database service is stop.\r\nDo you want to start database service?");
			waittingType = CheckThread.WaitType.DB_START;
		}

		if (mb.open() != SWT.YES) {
			return ret;
		}

		if (waittingType == CheckThread.WaitType.WEB_STOP) {
			stopWebServiceProcess(tool);
		}

		if (waittingType == CheckThread.WaitType.DB_START) {
			startDatabaseServiceProcess(tool);
		}

		return false;
	}

	/**
	 * Button and label text toggles; labels also turn red for stopped and green for started, with
	 * a new Color created on each call.
	 */
	private void setBtnStop(Button btn) {
		btn.setText("Stop");
	}

	private void setBtnStart(Button btn) {
		btn.setText("Start");
	}

	private void setLabelStop(Label lb) {
		lb.setBackground(new Color(sShell.getDisplay(), new RGB(255, 0, 0)));
		lb.setText("Stop");
	}

	private void setLabelStart(Label lb) {
		lb.setBackground(new Color(sShell.getDisplay(), new RGB(0, 255, 0)));
		lb.setText("Start");
	}

	/**
	 * Stops the monitor thread and waits for it to finish, then shuts down the Proxool connection
	 * pools and lets the close go ahead by setting doit. A null event skips the pool shutdown. Any
	 * exception is printed.
	 */
	private void closeHandler(ShellEvent e) {
		try {
			moniService.setStopFlag(true);
			moniService.join();
			if (e != null) {
				try {
					ProxoolFacade.shutdown();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				e.doit = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static String ip2String(byte[] ip) {
		if (ip.length != 4)
			return null;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ip.length - 1; i++) {
			sb.append(ip[i] & 0xff);
			sb.append(".");
		}
		sb.append(ip[ip.length - 1] & 0xff);
		return sb.toString();
	}

	/**
	 * Formats hardware address bytes as two upper-case hex digits joined by dashes; %X prints a
	 * negative byte as its unsigned value. Example: {0x00, 0x1A, (byte) 0xB5} gives "00-1A-B5". A
	 * null array, which interfaces without a hardware address return, gives "".
	 */
	public static String mac2String(byte[] mac) {
		if (mac == null)
			return "";

		StringBuilder macaddress = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			macaddress.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
		}
		return macaddress.toString();

	}

	public boolean loadNetworkCard() {
		try {
			networkCards.clear();
			networkCardMAC.clear();
			networkCardsIp.clear();

			Enumeration<NetworkInterface> enu = NetworkInterface.getNetworkInterfaces();
			while (enu.hasMoreElements()) {
				NetworkInterface ni = enu.nextElement();
				Enumeration<InetAddress> ienu = ni.getInetAddresses();
				byte[] mac = ni.getHardwareAddress();
				String macStr = mac2String(mac);

				while (ienu.hasMoreElements()) {
					InetAddress in = ienu.nextElement();
					byte[] ip = in.getAddress();
					String ipStr = ip2String(ip);

					if (ipStr != null) {
						if (ipStr.equals("127.0.0.1"))
							continue;

						// The display text is "ip  ( name ) ", and the port-test menu item
						// recovers the IP by splitting on spaces.
						String niName = "  ( " + ni.getDisplayName() + " ) ";
						networkCards.add(ipStr + niName);

						networkCardMAC.add(macStr);
						networkCardsIp.add(ipStr);
					}
				}
			}
		} catch (SocketException e) {
			LazyLog.warning("showNetworkCard()", e.toString());
		}

		if (networkCards.size() == 0)
			return false;

		return true;

	}

	public Shell getSShell() {
		return sShell;
	}

	/**
	 * Writes every device, device group, group, user, property, user group and service forwarding
	 * into one XML document under fixed section elements, each entity adding itself through
	 * exportXML. The section order in the file follows the addElement calls, not the order in
	 * which the tables are read. Returns true on any exception and false on success; a null
	 * fileName builds the document without writing it.
	 */
	public boolean exportProcess(String fileName) {
		boolean error = false;

		try {
			Document document = DocumentHelper.createDocument();
			Element root = document.addElement("OnCellCentral");
			Element devices = root.addElement("DEVICES");
			Element properties = root.addElement("PROPERTIES");
			Element serviceForwardings = root.addElement("SERVICE_FORWARDINGS");
			Element deviceGroups = root.addElement("DEVICE_GROUPS");
			Element dgroups = root.addElement("D_GROUPS");
			Element users = root.addElement("USERS");
			Element usersGroups = root.addElement("USER_GROUPS");

			DeviceDAO deviceDAO = new DeviceDAO();
			List<?> list = deviceDAO.getAll();
			for (int i = 0; i < list.size(); i++) {
				Device obj = (Device)list.get(i);
				obj.exportXML(devices);
			}

			DeviceGroupDAO dgDAO = new DeviceGroupDAO();
			list = dgDAO.getAll();
			for (int i = 0; i < list.size(); i++) {
				DeviceGroup obj = (DeviceGroup)list.get(i);
				obj.exportXML(deviceGroups);
			}

			GroupDAO groupDAO = new GroupDAO();
			list = groupDAO.getAll();
			for (int i = 0; i < list.size(); i++) {
				com.peldara.iw.model.Group obj = (com.peldara.iw.model.Group)list.get(i);
				obj.exportXML(dgroups);
			}

			UserDAO userDAO = new UserDAO();
			list = userDAO.getAll();
			for (int i = 0; i < list.size(); i++) {
				User obj = (User)list.get(i);
				obj.exportXML(users);
			}

			PropertyDAO pDAO = new PropertyDAO();
			list = pDAO.getAll();
			for (int i = 0; i < list.size(); i++) {
				Property obj = (Property)list.get(i);
				obj.exportXML(properties);
			}

			UserGroupDAO usrGrpDao = new UserGroupDAO();
			list = usrGrpDao.getAll();
			for (int i = 0; i < list.size(); i++) {
				UserGroup obj = (UserGroup)list.get(i);
				obj.exportXML(usersGroups);
			}

			ServiceForwardingDAO sfDAO = new ServiceForwardingDAO();
			list = sfDAO.getAll();
			for (int i = 0; i < list.size(); i++) {
				ServiceForwarding obj = (ServiceForwarding)list.get(i);
				obj.exportXML(serviceForwardings);
			}

			if (null != fileName) {
				XMLWriter writer = new XMLWriter(new FileOutputStream(fileName));
				writer.write(document);
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
		}

		return error;
	}

	/**
	 * Exact, case-sensitive match after trimming, against the names from listRunningProcesses.
	 */
	public static boolean isProcessRunning(String procName) {
		List<String> processes = listRunningProcesses();
		Iterator<String> it = processes.iterator();

		while (it.hasNext()) {
			if (procName.trim().equals(it.next().trim()))
				return true;
		}

		return false;
	}

	/**
	 * Runs tasklist.exe from the working directory in CSV mode without a header and keeps the
	 * first quoted field of each non-blank line. Example: a line starting "\"java.exe\",\"4120\","
	 * yields java.exe. Errors are printed and the names gathered so far are returned.
	 */
	public static List<String> listRunningProcesses() {
		List<String> processes = new ArrayList<String>();

		try {
			File currentDirFile = new File(".");
			String currentDir = currentDirFile.getCanonicalPath();

			String[] cmd = new String[3];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = currentDir + "\\" + "tasklist.exe /fo csv /nh";
			String line;
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while ((line = input.readLine()) != null) {

				if (!line.trim().equals("")) {
					// Dropping the opening quote and cutting at the next quote takes the name
					// whole, even if it contains commas.
					line = line.substring(1);
					processes.add(line.substring(0, line.indexOf("\"")));
				}
			}
			input.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
		return processes;
	}

	/**
	 * Each flag accessor holds that flag's static lock for the read or write, so every thread sees
	 * the latest value.
	 */
	public boolean isServerStart() {
		synchronized (StartFlagLocker) {
			return serverStart;
		}
	}

	public void setServerStart(boolean serverStart) {
		synchronized (StartFlagLocker) {
			this.serverStart = serverStart;
		}
	}

	public boolean isWebServerStarted() {
		synchronized (WebVarLocker) {
			return webServerStarted;
		}
	}

	public void setWebServerStarted(boolean webServerStarted) {
		synchronized (WebVarLocker) {
			this.webServerStarted = webServerStarted;
		}
	}

	public boolean isDatabaseServerStarted() {
		synchronized (DbVarLocker) {
			return DatabaseServerStarted;
		}
	}

	public void setDatabaseServerStarted(boolean databaseServerStarted) {
		synchronized (DbVarLocker) {
			DatabaseServerStarted = databaseServerStarted;
		}
	}
	
	/**
	 * Recreates the progress window if it has been disposed, then centres it over the main shell
	 * and opens it; the position uses the window size read before any recreation.
	 */
	public ProcessWin showWaittingForm() {
		Point p = sShell.getLocation();
		int x = p.x + (sShell.getSize().x - processWin.sShell.getSize().x) / 2;
		int y = p.y + (sShell.getSize().y - processWin.sShell.getSize().y) / 2;
		
		if (processWin.sShell.isDisposed() == true) {
			processWin = new ProcessWin(sShell, SWT.NONE, null);
		}
		
		processWin.sShell.setLocation(x, y);
		processWin.open();
		
		return processWin;
	}
	
	public ProcessWin getProcessWin(){
		return this.processWin;
	}

	public void setProcessWin(ProcessWin processWin) {
		this.processWin = processWin;
	}

	public IwTextArea getTextArea() {
		return messageTextArea;
	}

	/**
	 * Posts the append to the UI thread unless the display is gone, and does nothing for a null
	 * string or a missing text area. Always returns true.
	 */
	public boolean appendStringForTextArea(final String str) {
		final String strIn = str;

		if (!getSShell().getDisplay().isDisposed()) {
			getSShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if ((messageTextArea != null) && (strIn != null))
						messageTextArea.append(strIn);
				}

			});
		}

		return true;
	}

	public void setTextArea(IwTextArea textArea) {
		this.messageTextArea = textArea;
	}

	public void setOnCellNI(Combo onCellNI) {
		this.onCellNI = onCellNI;
	}

	public void setUserNI(Combo userNI) {
		this.userNI = userNI;
	}

	public int getForOnCellComboSelectIndex() {
		return ForOnCellComboSelectIndex;
	}

	public void setForOnCellComboSelectIndex(int forOnCellComboSelectIndex) {
		ForOnCellComboSelectIndex = forOnCellComboSelectIndex;
	}

	public int getForUserComboSelectIndex() {
		return ForUserComboSelectIndex;
	}

	public void setForUserComboSelectIndex(int forUserComboSelectIndex) {
		ForUserComboSelectIndex = forUserComboSelectIndex;
	}
}
