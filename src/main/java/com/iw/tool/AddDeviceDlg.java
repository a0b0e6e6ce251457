/*
 * Modal SWT dialog with two tabs for entering device port records and service-forwarding records,
 * checking them against stored records and against rows already added in this session, then saving
 * them through the DAOs. The constructor loads every stored device and forwarding record into maps
 * keyed by port number, and open() builds the widgets and runs the event loop until the shell is
 * disposed. Each tab's Add button validates the input fields with checkMac and checkPort and, on
 * success, appends a table row and a model object to importItems or importServiceItems. Save
 * writes only the list of the tab currently selected, updating a matching stored record or adding
 * a new one.
 */
package com.iw.tool;

import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.ServiceForwarding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class AddDeviceDlg extends Dialog {

	private Text telnetPort;
	/**
	 * These two values serve both as the type argument of checkMac and as the tab indexes compared
	 * with tabFolder.getSelectionIndex() in the save handler, so they must match the order in
	 * which the tabs are created.
	 */
	protected static final int OnCell = 0;
	protected static final int ServiceForwarding = 1;
	private Text deviceName;
	private Table tableService;
	private Text deviceIP;
	private Text servicePort;
	private Text devicePort;
	private Combo protocol;
	private Text oncellMac;
	private Text cmdPort;
	private Text dataPort;
	private Text mac;
	private Table table;
	protected Object result;
	protected Shell shell;
	/**
	 * Screen position applied to the shell in open(); callers set x and y before calling open().
	 */
	public int x;
	public int y;
	
	/**
	 * Rows added in this session and not yet saved: the Add handlers append, the Delete menu item
	 * removes, and Save iterates them. Neither list is cleared after saving.
	 */
	List<Device> importItems = new ArrayList<Device>();
	List<ServiceForwarding> importServiceItems = new ArrayList<ServiceForwarding>();
	/**
	 * Port number as a decimal string mapped to the MAC of the stored device using it. These maps
	 * are filled only in the constructor, so records saved while the dialog is open are not added
	 * to them.
	 */
	HashMap<String, String> dataMapExist = new HashMap<String, String>();
	HashMap<String, String> cmdMapExist = new HashMap<String, String>();
	HashMap<String, String> telnetMapExist = new HashMap<String, String>();
	/**
	 * Service port mapped to "parentMac,protocol,ip,socketPort"; the service Add handler only
	 * tests whether a key is present.
	 */
	HashMap<String, String> ServiceMapExist = new HashMap<String, String>();
	
	public AddDeviceDlg(Shell parent, int style) {
		super(parent, style);
		
		//初始化时将其它的资料初期
		DeviceDAO dao = new DeviceDAO();
		List<Device> list = dao.getAll();
		for (Device obj : list) {
			// Only index 0 of the data and command ports is read. When two stored devices share a
			// port, the device later in the list overwrites the earlier one's MAC.
			dataMapExist.put(String.valueOf(obj.getDataPort(0)), obj.getMacAddress());
			cmdMapExist.put(String.valueOf(obj.getCmdPort(0)), obj.getMacAddress());
			telnetMapExist.put(String.valueOf(obj.getTelnetPort()), obj.getMacAddress());
		}
		
		ServiceForwardingDAO sfDao = new ServiceForwardingDAO();
		List<ServiceForwarding> sfList = sfDao.getAll();
		for (ServiceForwarding obj : sfList) {
			String onCellMac = obj.getParentMac();
			String deviceIP = obj.getIp();
			String devicePort = String.valueOf(obj.getSocketPort());
			String protocol = String.valueOf(obj.getProtocol());
			String value = onCellMac + "," + protocol + "," + deviceIP + "," + devicePort;
			ServiceMapExist.put(String.valueOf(obj.getServerPort()), value);
		}
	}

	public AddDeviceDlg(Shell parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Blocks until the shell is disposed, either by the Close button or the window trim, and then
	 * returns the result field.
	 */
	public Object open() {
		createContents();
		shell.setLocation(x, y);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Returns true when txt holds an integer from 1 to 65535 that no other device uses; otherwise
	 * it shows a warning, focuses txt and returns false. A stored port may repeat only when its
	 * owner MAC equals txtMac's text exactly as typed, case included, which lets the same device
	 * keep its ports.
	 */
	public boolean checkPort(Text txt, String field, Text txtMac) {
		String dupMac = "";
		try {
			// Non-numeric or empty text throws NumberFormatException here. Its message is neither
			// null nor "dup", so it ends up as the "invalid" warning.
			int nValue = Integer.parseInt(txt.getText());
			if (nValue < 1 || nValue > 65535) {
				// Out of range, for example 70000 or 0: the message is null, so the catch shows
				// the "invalid" warning.
				throw new Exception();
			}
			dupMac = cmdMapExist.get(txt.getText());
			if (cmdMapExist.get(txt.getText())!= null &&!dupMac.equals(txtMac.getText())) {
				throw new Exception(("dup"));
			}
			dupMac = dataMapExist.get(txt.getText());
			if (dupMac != null&&dataMapExist.get(txt.getText())!= null && !dupMac.equals(txtMac.getText())) {
				throw new Exception(("dup"));
			}
			//telnet端口有可能为0，不能做检查
			dupMac = telnetMapExist.get(txt.getText());
			if (dupMac != null&&!txt.getText().equals("0")&& telnetMapExist.get(txt.getText())!= null && !dupMac.equals(txtMac.getText())) {
				throw new Exception(("dup"));
			}
			
			// Compares against the rows added in this session. The exemption uses dupMac as left
			// by the telnet-map lookup, so a session row clashes unless the telnet map assigns
			// this port to the entered MAC.
			for (Device obj : importItems) {
				if ((nValue ==obj.getDataPort(0) || nValue ==obj.getCmdPort(0)||(nValue ==obj.getTelnetPort()&&nValue!=0))&&!(dupMac!=null&&dupMac.equals(txtMac.getText()))
						) {
					throw new Exception(("dup"));
				}
			}
			return true;
		} catch (Exception e) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
			mb.setText(SString.STR("STR_WARNING"));
			if((e.getMessage()!=null)){
				if(e.getMessage().equals("dup")){
					mb.setMessage(field + " " + SString.STR("L_PORT") + " "
							+ SString.STR("STR_PORT_NUM_DUPLICATE"));
				}else{
					mb.setMessage(field + " " + SString.STR("L_PORT") + " "
							+ SString.STR("STR_PORT_NUM_INVAILD"));
				}
			}else{
				mb.setMessage(field + " " + SString.STR("L_PORT") + " "
						+ SString.STR("STR_PORT_NUM_INVAILD"));
			}
			
			mb.open();
			txt.setFocus();
			return false;
		}
	}

	/**
	 * Returns 0 if valid, 1 if Utils.macValid rejects the text, and 2 if type is OnCell and a
	 * session row already has the same MAC after lowercasing. Stored devices are not checked here,
	 * because saving updates an existing device instead of adding one.
	 */
	public int checkMac(Text txt, int type) {
		if (!Utils.macValid(txt.getText())) {
			return 1;
		}
		if(type==OnCell){
			for (Device obj : importItems) {
				if (obj.getMacAddress().equals(txt.getText().toLowerCase())) {
					return 2;
				}
			}
		}
		
		return 0;
	}

	/**
	 * Create contents of the dialog
	 */
	protected void createContents() {
		// APPLICATION_MODAL blocks input to the other windows while this dialog is open.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(706, 368);
		shell.setText(SString.STR("STR_ADD_ONCELL_USER_PORT"));

		TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
		tabFolder.setBounds(10, 10, 680, 287);

		// Tab - Import Device
		final TabItem importDeviceTab = new TabItem(tabFolder, SWT.NONE);
		importDeviceTab.setText(SString.STR("STR_ONCELL_USER_PORTS"));

		final Composite composite = new Composite(tabFolder, SWT.NONE);
		importDeviceTab.setControl(composite);

		Button addButton = new Button(composite, SWT.NONE);

		addButton.setText(SString.STR("STR_ADD"));
		addButton.setBounds(504, 25, 58, 25);

		table = new Table(composite, SWT.BORDER 
				 |SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setBounds(10, 54, 613, 198);

		TableColumn newColumnTableColumn = new TableColumn(table, SWT.NONE);
		newColumnTableColumn.setWidth(158);
		newColumnTableColumn.setText(SString.STR("T_DEVICE_MAC"));

		TableColumn newColumnTableColumn_1 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_1.setWidth(115);
		newColumnTableColumn_1.setText(SString.STR("T_USER_DATA_PORT"));

		TableColumn newColumnTableColumn_2 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_2.setWidth(120);
		newColumnTableColumn_2.setText(SString.STR("T_USER_CMD_PORT"));
		
		// Context menu of the device table. Delete and Copy both act on the first selected row
		// only.
		Menu menu = new Menu(table);
		table.setMenu(menu);

		new Menu(table);
		table.setMenu(menu);

		MenuItem newItemMenuItem = new MenuItem(menu, SWT.NONE);
		newItemMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {	
				if (table.getSelectionCount() == 0) {
					return;
				}
				TableItem [] item = table.getSelection();
				// Column 0 is shown in upper case, while importItems holds lowercase MACs, so the
				// text is lowercased before matching. Because checkMac rejects duplicate MACs, at
				// most one entry matches.
				String mac = item[0].getText().toLowerCase();
				
				for(int i=0;i<importItems.size();i++){					
					Device dev = importItems.get(i);
					if(dev.getMacAddress().equals(mac)){
						importItems.remove(i);
						break;
					}
				}
				table.remove(table.getSelectionIndex());
			}
		});
		newItemMenuItem.setText(SString.STR("STR_DELETE"));

		MenuItem newItemMenuItem_1 = new MenuItem(menu, SWT.NONE);
		newItemMenuItem_1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent arg0) {
				if (table.getSelectionCount() == 0) {
					return;
				}
				TableItem [] items = table.getSelection();			
				Clipboard cb = new Clipboard(shell.getDisplay());
				TextTransfer textTransfer = TextTransfer.getInstance();
				// Copies only column 0, the uppercase MAC, to the clipboard as plain text. The
				// Clipboard is disposed right away because it holds a native resource.
				cb.setContents(new Object[] {items[0].getText()}, new Transfer[]{textTransfer});
				cb.dispose();
						
			}
		});
		newItemMenuItem_1.setText(SString.STR("M_COPY"));

		TableColumn newColumnTableColumn_9 = new TableColumn(table, SWT.NONE);
		newColumnTableColumn_9.setWidth(100);
		newColumnTableColumn_9.setText(SString.STR("T_USER_TELNET_PORT"));

		new TableColumn(table, SWT.NONE);
		// Validates in order MAC, data, command and telnet port, stopping at the first failure. A
		// failure shows a message and focuses that field.
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
			
				Text fCmd = cmdPort;
				Text fData = dataPort;
				Text fmac = mac;
				Text ftelPort = telnetPort;
				MessageBox mb;
				int result = checkMac(fmac,OnCell);
				if (result != 0) {
					mb = new MessageBox(shell, SWT.ICON_WARNING);
					mb.setText(SString.STR("NORMAL_WARNING"));
					if (result == 1) {
						mb.setMessage(SString.STR("STR_MAC_INVAILD_EXAMPLE"));
					} else {
						mb.setMessage(SString.STR("STR_MAC_DUPLICATE"));
					}
					mb.open();
					fmac.setFocus();
					return;
				}
								
				if(!checkPort(fData,"Data",fmac)) {
					return;
				}
				if(!checkPort(fCmd,"Command",fmac)) {
					return;
				}
				if(!checkPort(ftelPort,"Telnet",fmac)) {
					return;
				}
				// Parsing cannot fail here because each checkPort call has already passed. After
				// sorting, any equal pair ends up adjacent: data 4001, command 4001 and telnet 0
				// sort to [0, 4001, 4001], and i=1 finds the match.
				int recordPorts[]={Integer.parseInt(fData.getText()),Integer.parseInt(fCmd.getText()),Integer.parseInt(ftelPort.getText())};
				
				Arrays.sort(recordPorts);
				for(int i = 0;i<recordPorts.length-1;i++){
					if(recordPorts[i]-recordPorts[i+1]==0){
						 mb = new MessageBox(shell, SWT.ICON_WARNING);
						 mb.setText(SString.STR("NORMAL_WARNING"));
						 mb.setMessage(SString.STR("STR_PORT_CANT_SAME"));
						 mb.open();
						 return;
					}
				}
				
				// The row shows the MAC in upper case, but the model stores it in lower case,
				// which the delete handler relies on.
				TableItem newItemTableItem = new TableItem(table, SWT.BORDER);
				newItemTableItem.setText(0, fmac.getText().toUpperCase());
				newItemTableItem.setText(1, fData.getText());
				newItemTableItem.setText(2, fCmd.getText());
				newItemTableItem.setText(3, ftelPort.getText());
				Device dev = new Device();
				dev.setMacAddress(fmac.getText().toLowerCase());
				// Only port slot 0 is set, matching the slot the constructor and checkPort read.
				dev.setDataPort(Integer.parseInt(fData.getText()), 0);
				dev.setCmdPort(Integer.parseInt(fCmd.getText()), 0);
				dev.setTelnetPort(Integer.parseInt(ftelPort.getText()));
				importItems.add(dev);
			}
		});

		mac = new Text(composite, SWT.BORDER);
		// 17 characters fit six two-digit groups plus five separators. The port fields allow 5
		// digits, so values such as 99999 can be typed and are rejected later by the range check.
		mac.setTextLimit(17);
		mac.setBounds(10, 28, 151, 20);

		dataPort = new Text(composite, SWT.BORDER);
		dataPort.setTextLimit(5);
		dataPort.setBounds(167, 28, 112, 20);

		cmdPort = new Text(composite, SWT.BORDER);
		cmdPort.setTextLimit(5);
		cmdPort.setBounds(285, 28, 112, 20);

		Label macLabel = new Label(composite, SWT.NONE);

		macLabel.setText(SString.STR("T_DEVICE_MAC"));
		macLabel.setBounds(10, 10, 101, 12);

		Label dataPortLabel = new Label(composite, SWT.NONE);

		dataPortLabel.setText(SString.STR("T_USER_DATA_PORT"));
		dataPortLabel.setBounds(167, 10, 85, 12);

		Label commandPortLabel = new Label(composite, SWT.NONE);

		commandPortLabel.setText(SString.STR("T_USER_CMD_PORT"));
		commandPortLabel.setBounds(285, 10, 112, 12);

		Label userTelnetPortLabel = new Label(composite, SWT.NONE);

		userTelnetPortLabel.setText(SString.STR("T_USER_TELNET_PORT"));
		userTelnetPortLabel.setBounds(413, 10, 91, 12);

		telnetPort = new Text(composite, SWT.BORDER);
		telnetPort.setTextLimit(5);
		telnetPort.setBounds(413, 28, 85, 20);

		final TabItem serviceForwardingTabItem = new TabItem(tabFolder, SWT.NONE);
		serviceForwardingTabItem.setText(SString.STR("T_SERVICE_FORWARDING"));

		final Composite composite_1 = new Composite(tabFolder, SWT.NONE);
		serviceForwardingTabItem.setControl(composite_1);

		Label oncellMacLabel = new Label(composite_1, SWT.NONE);

		oncellMacLabel.setText(SString.STR("T_DEVICE_MAC"));
		oncellMacLabel.setBounds(10, 10, 91, 12);

		oncellMac = new Text(composite_1, SWT.BORDER);
		oncellMac.setTextLimit(17);
		oncellMac.setBounds(10, 28, 108, 20);

		servicePort = new Text(composite_1, SWT.BORDER);
		servicePort.setTextLimit(5);
		servicePort.setBounds(124, 28, 80, 20);

		Label protocolLabel = new Label(composite_1, SWT.NONE);

		protocolLabel.setText(SString.STR("T_PROTOCOL"));
		protocolLabel.setBounds(205, 10, 59, 12);

		// Read-only with a single entry, so the selection is always index 0.
		protocol = new Combo(composite_1, SWT.READ_ONLY);

		protocol.add(SString.STR("NORMAL_TCP"));
		protocol.select(0);
		protocol.setBounds(205, 28, 59, 20);

		Label portLabel = new Label(composite_1, SWT.NONE);

		portLabel.setText(SString.STR("NORMAL_PORT"));
		portLabel.setBounds(510, 10, 80, 12);

		Label servicePortLabel = new Label(composite_1, SWT.NONE);

		servicePortLabel.setText(SString.STR("T_SERVICE_PORT"));
		servicePortLabel.setBounds(124, 10, 80, 12);

		Label ethernetDeviceIpLabel = new Label(composite_1, SWT.NONE);

		ethernetDeviceIpLabel.setText(SString.STR("T_ETH_DEVICE_IP"));
		ethernetDeviceIpLabel.setBounds(389, 10, 97, 12);

		deviceName = new Text(composite_1, SWT.BORDER);
		deviceName.setTextLimit(30);
		deviceName.setBounds(269, 28, 108, 20);

		deviceIP = new Text(composite_1, SWT.BORDER);
		// 15 characters fit the longest dotted IPv4 address, 255.255.255.255.
		deviceIP.setTextLimit(15);
		deviceIP.setBounds(389, 28, 115, 20);

		devicePort = new Text(composite_1, SWT.BORDER);
		devicePort.setTextLimit(5);
		devicePort.setBounds(510, 28, 62, 20);

		Button addButton_1 = new Button(composite_1, SWT.NONE);
		// Validates in order MAC format, service port, device port, a session duplicate of the
		// service port, and finally the IP. checkMac with type ServiceForwarding checks only the
		// format, so the MAC may repeat.
		addButton_1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				
				String mac = oncellMac.getText().toLowerCase();
				int sport = 0;
				int dport = 0;
				// A single MessageBox is reused for every failure; each path sets its own message
				// before opening it.
				MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
				mb.setText(SString.STR("NORMAL_WARNING"));
				if (checkMac(oncellMac,ServiceForwarding) != 0) {
					mb.setMessage(SString.STR("STR_DEVICE_INVAILD"));
					mb.open();
					oncellMac.setFocus();
					return;
				}

				try {
					sport = Integer.parseInt(servicePort.getText());
					if (sport < 1 || sport > 65535)
						throw new Exception();
					//判断服务转发的端口与onecell的用户端口不能相同
					String exist = dataMapExist.get(servicePort.getText());
					
					if(exist!=null){
						// The catch shows any non-null exception message as is, including the one
						// from parseInt. Only the explicit range exception, which has a null
						// message, gets STR_SERVICE_PORT_INVAILD.
						throw new Exception(SString.STR("STR_SERVICE_PORT_CONF"));
					}
					exist = cmdMapExist.get(servicePort.getText());
					
					if(exist!=null){
						throw new Exception(SString.STR("STR_SERVICE_PORT_CONF"));
					}
					exist = ServiceMapExist.get(servicePort.getText());
					
					if(exist!=null){
						throw new Exception(SString.STR("STR_SERVICE_PORT_CONF"));
					}
				} catch (Exception e) {
					if(e.getMessage()!=null){
						mb.setMessage(e.getMessage());
					}else{
						mb.setMessage(SString.STR("STR_SERVICE_PORT_INVAILD"));
					}
					
					mb.open();
					servicePort.setFocus();
					return;
				}
				try {
					dport = Integer.parseInt(devicePort.getText());
					if (dport > 65535 || dport < 1) {
						throw new Exception();
					}
				} catch (Exception e) {
					mb.setMessage(SString.STR("STR_PORT_INVAILD"));
					mb.open();
					devicePort.setFocus();
					return;
				}
				// check service forwarding port is duplicate
				for(ServiceForwarding obj : importServiceItems){
					if(obj.getServerPort()==sport){
						mb.setMessage(SString.STR("STR_SERVICE_PORT_DUPLICATE"));
						mb.open();
						return;
					}
				}
				if(!Utils.ipValid(deviceIP.getText())){
					mb.setMessage(SString.STR("STR_ETH_DEVICE_IP_INVAILD"));
					mb.open();
					return;
				}
				TableItem item = new TableItem(tableService, SWT.BORDER);
				item.setText(0, mac.toUpperCase());
				item.setText(1, servicePort.getText());
				item.setText(2, protocol.getText());
				item.setText(3, deviceName.getText());
				item.setText(4, deviceIP.getText());
				item.setText(5, devicePort.getText());

				ServiceForwarding record = new ServiceForwarding();
				record.setParentMac(mac.toLowerCase());
				// Parent MAC and MAC both take the entered MAC; mac is already lowercase from the
				// first line of the handler.
				record.setMac(mac.toLowerCase());
				
				record.setServerPort(sport);
				// Protocol code 1 when the combo text equals "TCP", otherwise 2.
				if(protocol.getText().equals("TCP")){
					record.setProtocol(1);
				}else{
					record.setProtocol(2);
				}
				
				record.setIp(deviceIP.getText());
				record.setName(deviceName.getText());
				record.setSocketPort(dport);
				importServiceItems.add(record);
			}
		});
		addButton_1.setText(SString.STR("BTN_ADD"));
		addButton_1.setBounds(604, 25, 58, 25);

		tableService = new Table(composite_1, SWT.BORDER);
		tableService.setLinesVisible(true);
		tableService.setHeaderVisible(true);
		tableService.setBounds(10, 54, 652, 195);

		TableColumn newColumnTableColumn_3 = new TableColumn(tableService, SWT.NONE);
		newColumnTableColumn_3.setWidth(111);
		newColumnTableColumn_3.setText(SString.STR("T_DEVICE_MAC"));

		TableColumn newColumnTableColumn_4 = new TableColumn(tableService, SWT.NONE);
		newColumnTableColumn_4.setWidth(82);
		newColumnTableColumn_4.setText(SString.STR("T_SERVICE_PORT"));

		TableColumn newColumnTableColumn_5 = new TableColumn(tableService, SWT.NONE);
		newColumnTableColumn_5.setWidth(61);
		newColumnTableColumn_5.setText(SString.STR("T_PROTOCOL"));

		TableColumn newColumnTableColumn_6 = new TableColumn(tableService, SWT.NONE);
		newColumnTableColumn_6.setWidth(115);
		newColumnTableColumn_6.setText(SString.STR("T_ETH_DEVICE_NAME"));

		TableColumn newColumnTableColumn_7 = new TableColumn(tableService, SWT.NONE);
		newColumnTableColumn_7.setWidth(127);
		newColumnTableColumn_7.setText(SString.STR("T_ETH_DEVICE_IP"));

		TableColumn newColumnTableColumn_8 = new TableColumn(tableService, SWT.NONE);
		newColumnTableColumn_8.setWidth(79);
		newColumnTableColumn_8.setText(SString.STR("T_PORT"));
		
		Label ethernetDeviceNameLabel = new Label(composite_1, SWT.NONE);
		
		ethernetDeviceNameLabel.setText(SString.STR("T_ETH_DEVICE_NAME"));
		ethernetDeviceNameLabel.setBounds(269, 10, 114, 12);

		Button saveButton = new Button(shell, SWT.NONE);
		// Saves only the list of the selected tab. ret holds the result of the last DAO call only,
		// so with an empty list it stays false and no message appears.
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {

				boolean ret = false;
				if(tabFolder.getSelectionIndex() == OnCell){
					for(Device obj:importItems){
						// Devices are looked up by MAC. An existing device gets only its port slot
						// 0 and telnet port overwritten, keeping its other fields; an unknown MAC
						// is added as a whole.
						DeviceDAO dao = new DeviceDAO();
						Device dev = dao.getDevice(obj.getMacAddress());
						if(dev!=null){
							dev.setDataPort(obj.getDataPort(0), 0);
							dev.setCmdPort(obj.getCmdPort(0), 0);
							dev.setTelnetPort(obj.getTelnetPort());
							ret = dao.updateDevice(dev);
						}else{
							ret = dao.addDevice(obj);
						}
					}
				}else if(tabFolder.getSelectionIndex() == ServiceForwarding){
					ServiceForwardingDAO dao = new ServiceForwardingDAO();
					for(ServiceForwarding obj:importServiceItems){
						// A stored record matches on MAC, IP, socket port and protocol. On a match
						// only the name and server port are overwritten.
						ServiceForwarding model = dao.getDevice(obj.getMacAddress(), obj.getIp(),obj.getSocketPort(), obj.getProtocol());
						if(model!=null){
							model.setName(obj.getName());
							model.setServerPort(obj.getServerPort());
							ret = dao.update(model);
						}else{
							ret = dao.add(obj);
						}
					}
				}
				if(ret){
					MessageBox mbox = new MessageBox(shell, SWT.ICON_INFORMATION);
					mbox.setText(SString.STR("NORMAL_MSG"));
					mbox.setMessage(SString.STR("STR_SAVE_COMPLETE"));
					mbox.open();
				}
				
			}
		});
		saveButton.setText(SString.STR("BTN_SAVE"));
		saveButton.setBounds(524, 303, 58, 25);

		Button cancelButton = new Button(shell, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				
				// Disposing the shell ends the loop in open(); rows not yet saved are discarded.
				shell.dispose();

			}
		});
		cancelButton.setText(SString.STR("BTN_CLOSE"));
		cancelButton.setBounds(588, 303, 58, 25);
		
		Button viwButton = new Button(shell, 0);
		// Opens ViewDeviceDlg with this shell as parent. Any exception is printed and the dialog
		// stays open.
		viwButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					ViewDeviceDlg dlg = new ViewDeviceDlg(shell,SWT.NONE);
					dlg.open();	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		viwButton.setBounds(10, 303, 58, 25);
		viwButton.setText(SString.STR("BTN_VIEW"));
	}
}
