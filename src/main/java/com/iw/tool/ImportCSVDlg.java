/*
 * Imports device user ports and service forwarding entries from a text file of comma-separated
 * lines into the database through DeviceDAO and ServiceForwardingDAO, from a small modal SWT
 * dialog. The constructor loads every existing device and forwarding into four maps keyed by port
 * number. importProcess reads the file and sends four-field lines to importDevice and six-field
 * lines to importService, and each of these checks the line's ports against the maps before
 * writing. The maps are updated after each write, so a later line in the same file is checked
 * against ports claimed by earlier ones. The Import button then reports the failed line numbers or
 * success.
 */
package com.iw.tool;

import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.ServiceForwarding;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 由 CSV 檔匯入使用者轉送 (同 AddDeviceDlg 的兩種資料), 每行一筆:
 * 
 * <pre>
 * OnCell 使用者埠:  MAC,data port,command port,telnet port
 * 服務轉送:        MAC,service port,protocol(TCP),device name,device IP,device port
 * </pre>
 * 
 * 空行、# 開頭的行及第一行的標題會略過.
 */
public class ImportCSVDlg extends Dialog {

	/**
	 * Holds the file path: the Browse button fills it, and the Import button reads it as typed.
	 */
	private Text importTxt;
	protected Object result;
	protected Shell shell;
	/**
	 * Screen position applied to the shell in open, so callers set x and y before calling open.
	 */
	public int x;
	public int y;

	/**
	 * Each of the three device maps goes from a port, as a decimal string, to the MAC of the
	 * device using it as its data, command or telnet port.
	 */
	HashMap<String, String> dataMapExist = new HashMap<String, String>();
	HashMap<String, String> cmdMapExist = new HashMap<String, String>();
	HashMap<String, String> telnetMapExist = new HashMap<String, String>();
	/**
	 * Maps a server port, as a decimal string, to the serviceKey of the forwarding using it. A
	 * port here can't be taken by a device, and only the same forwarding may keep it.
	 */
	HashMap<String, String> ServiceMapExist = new HashMap<String, String>();

	public ImportCSVDlg(Shell parent, int style) {
		super(parent, style);

		// The maps are filled once here, so changes other code makes to devices or forwardings
		// while the dialog is open are not seen by the checks.
		DeviceDAO dao = new DeviceDAO();
		List<Device> list = dao.getAll();
		for (Device obj : list) {
			putDevicePorts(obj);
		}

		ServiceForwardingDAO sfDao = new ServiceForwardingDAO();
		List<ServiceForwarding> sfList = sfDao.getAll();
		for (ServiceForwarding obj : sfList) {
			ServiceMapExist.put(String.valueOf(obj.getServerPort()), serviceKey(obj));
		}
	}

	public ImportCSVDlg(Shell parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Builds the widgets, shows the shell and runs the SWT event loop until the shell is disposed
	 * by the Close button or the window trim, so the call blocks until the dialog closes.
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
	 * Create contents of the dialog
	 */
	protected void createContents() {
		// APPLICATION_MODAL keeps the application's other windows from taking input while the
		// dialog is open.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(471, 155);
		// Strips the mnemonic marker from the menu label string so the title shows plain text.
		shell.setText(SString.STR("M_&IMPPORT_USER_FORWARD").replace("&", ""));

		Group importFileGroup = new Group(shell, SWT.NONE);
		importFileGroup.setBounds(10, 10, 446, 69);
		importFileGroup.setText(SString.STR("M_&IMPPORT_USER_FORWARD").replace("&", ""));

		Label filePathLabel = new Label(importFileGroup, SWT.NONE);
		filePathLabel.setBounds(10, 27, 52, 12);
		filePathLabel.setText(SString.STR("L_FILE_PATH"));

		importTxt = new Text(importFileGroup, SWT.BORDER);
		importTxt.setBounds(68, 24, 304, 18);

		Button browseButton = new Button(importFileGroup, SWT.NONE);
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				fd.setText("Open");
				fd.setFilterPath("./");
				String[] filterExt = { "*.csv", "*.*" };
				fd.setFilterExtensions(filterExt);
				// open returns null when the user cancels, and in that case the typed path is
				// kept.
				String selected = fd.open();

				if (selected != null) {
					importTxt.setText(selected);
				}
			}
		});
		browseButton.setBounds(378, 21, 58, 25);
		browseButton.setText(SString.STR("BTN_BROWSE"));

		Button okButton = new Button(shell, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				List<Integer> failLines = importProcess(importTxt.getText());
				MessageBox mb;
				// null means the file could not be read or an exception stopped the import, so no
				// line numbers are shown. Otherwise the list prints as, for example, [3, 7]. The
				// dialog stays open after either message.
				if (failLines == null || failLines.size() > 0) {
					mb = new MessageBox(shell, SWT.ICON_WARNING);
					mb.setText(SString.STR("NORMAL_WARNING"));
					String msg = SString.STR("STR_IMPORT_FAIL");
					if (failLines != null) {
						msg += " " + failLines;
					}
					mb.setMessage(msg);
				} else {
					mb = new MessageBox(shell, SWT.ICON_INFORMATION);
					mb.setText(SString.STR("NORMAL_MSG"));
					mb.setMessage(SString.STR("STR_IMPORT_SUCCESS"));
				}
				mb.open();
			}
		});
		okButton.setText(SString.STR("BTN_IMPORT"));
		okButton.setBounds(331, 85, 58, 25);

		Button cancelButton = new Button(shell, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				shell.dispose();
			}
		});
		cancelButton.setText(SString.STR("BTN_CLOSE"));
		cancelButton.setBounds(398, 85, 58, 25);
	}

	/**
	 * 匯入 CSV 檔, 回傳失敗的行號 (檔案讀不到時回傳 null)
	 */
	public List<Integer> importProcess(String fileName) {
		List<Integer> failLines = new ArrayList<Integer>();
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line;
			// lineNo counts every physical line, blank and comment lines included, so the reported
			// numbers match the file as seen in an editor.
			int lineNo = 0;
			while ((line = br.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// The limit -1 keeps trailing empty fields, so mac,4001,4002, gives four fields
				// with an empty last one instead of three. The field count decides the record
				// type.
				String[] fields = line.split(",", -1);
				for (int i = 0; i < fields.length; i++) {
					fields[i] = fields[i].trim();
				}
				// title line
				if (lineNo == 1 && !Utils.macValid(fields[0])) {
					continue;
				}

				boolean ret = false;
				// Any other field count, for example 5, leaves ret false, and the line is reported
				// as failed.
				if (fields.length == 4) {
					ret = importDevice(fields);
				} else if (fields.length == 6) {
					ret = importService(fields);
				}
				if (!ret) {
					failLines.add(lineNo);
				}
			}
		} catch (Exception e) {
			// Any exception, including one from a DAO call in the middle of the file, returns null
			// and drops the line numbers gathered so far.
			e.printStackTrace();
			return null;
		}
		return failLines;
	}

	private boolean importDevice(String[] fields) {
		// MACs are lower-cased so that map lookups, the DAO lookup and stored records all compare
		// in one case.
		String mac = fields[0].toLowerCase();
		if (!Utils.macValid(mac)) {
			return false;
		}
		// Ports go into the set as reparsed integers, so 04001 and 4001 count as the same port. A
		// port repeated within the line makes add return false and fails the line, for example
		// mac,4001,4001,4003. portValid runs first, so parseInt only sees values it accepted.
		HashSet<String> ports = new HashSet<String>();
		for (int i = 1; i < 4; i++) {
			if (!Utils.portValid(fields[i]) || !ports.add(String.valueOf(Integer.parseInt(fields[i])))) {
				return false;
			}
		}
		// A port already held by this same MAC passes, so re-importing a device with its current
		// ports works. Any port used by a service forwarding fails the line.
		for (String port : ports) {
			if (usedByOtherDevice(port, mac) || ServiceMapExist.get(port) != null) {
				return false;
			}
		}

		DeviceDAO dao = new DeviceDAO();
		Device dev = dao.getDevice(mac);
		boolean ret;
		if (dev != null) {
			// The device's old ports are dropped from the maps before its new ones are put back at
			// the end, so ports it gives up become free for later lines.
			removeDevicePorts(dev);
			dev.setDataPort(Integer.parseInt(fields[1]), 0);
			dev.setCmdPort(Integer.parseInt(fields[2]), 0);
			dev.setTelnetPort(Integer.parseInt(fields[3]));
			ret = dao.updateDevice(dev);
		} else {
			dev = new Device();
			dev.setMacAddress(mac);
			dev.setDataPort(Integer.parseInt(fields[1]), 0);
			dev.setCmdPort(Integer.parseInt(fields[2]), 0);
			dev.setTelnetPort(Integer.parseInt(fields[3]));
			ret = dao.addDevice(dev);
		}
		// The maps are updated whatever the DAO call returned.
		putDevicePorts(dev);
		return ret;
	}

	private boolean importService(String[] fields) {
		String mac = fields[0].toLowerCase();
		// Checks the MAC, both ports and the IP before any parsing, so the parseInt calls below
		// see only validated ports.
		if (!Utils.macValid(mac) || !Utils.portValid(fields[1]) || !Utils.portValid(fields[5])
				|| !Utils.ipValid(fields[4])) {
			return false;
		}
		// only TCP is offered (AddDeviceDlg)
		if (!fields[2].equalsIgnoreCase("TCP")) {
			return false;
		}

		ServiceForwarding record = new ServiceForwarding();
		record.setParentMac(mac);
		record.setMac(mac);
		record.setServerPort(Integer.parseInt(fields[1]));
		// Protocol is stored as 1 for the TCP accepted above, and serviceKey uses this number.
		record.setProtocol(1);
		record.setName(fields[3]);
		record.setIp(fields[4]);
		record.setSocketPort(Integer.parseInt(fields[5]));

		String sport = String.valueOf(record.getServerPort());
		// The server port must not be any device's port, whichever MAC owns it.
		if (dataMapExist.get(sport) != null || cmdMapExist.get(sport) != null || telnetMapExist.get(sport) != null) {
			return false;
		}
		String exist = ServiceMapExist.get(sport);
		// A server port already in use is accepted only for the same forwarding, meaning the same
		// parent MAC, protocol, IP and socket port. Re-importing a row with a new name passes.
		if (exist != null && !exist.equals(serviceKey(record))) {
			return false;
		}

		ServiceForwardingDAO dao = new ServiceForwardingDAO();
		// Looks up the existing forwarding by parent MAC, IP, socket port and protocol. When one
		// is found, its old server port key is removed from the map so a changed port frees the
		// old one, and only its name and server port are updated.
		ServiceForwarding model = dao.getDevice(record.getParentMac(), record.getIp(), record.getSocketPort(),
				record.getProtocol());
		boolean ret;
		if (model != null) {
			ServiceMapExist.remove(String.valueOf(model.getServerPort()));
			model.setName(record.getName());
			model.setServerPort(record.getServerPort());
			ret = dao.update(model);
		} else {
			ret = dao.add(record);
		}
		// Recorded whatever the DAO returned, so later lines see this port as taken.
		ServiceMapExist.put(sport, serviceKey(record));
		return ret;
	}

	/**
	 * True when any of the three device maps holds the port for a different MAC. A port that is
	 * free in all of them, or held by mac itself, gives false.
	 */
	private boolean usedByOtherDevice(String port, String mac) {
		String dupMac = dataMapExist.get(port);
		if (dupMac != null && !dupMac.equals(mac)) {
			return true;
		}
		dupMac = cmdMapExist.get(port);
		if (dupMac != null && !dupMac.equals(mac)) {
			return true;
		}
		dupMac = telnetMapExist.get(port);
		return dupMac != null && !dupMac.equals(mac);
	}

	/**
	 * Records the device's data, command and telnet ports in the maps under its MAC, replacing any
	 * earlier holder of the same port number.
	 */
	private void putDevicePorts(Device dev) {
		dataMapExist.put(String.valueOf(dev.getDataPort(0)), dev.getMacAddress());
		cmdMapExist.put(String.valueOf(dev.getCmdPort(0)), dev.getMacAddress());
		// telnet port 0 = none
		if (dev.getTelnetPort() != 0) {
			// Skipping 0 keeps every device without a telnet port from claiming port 0 in the map.
			telnetMapExist.put(String.valueOf(dev.getTelnetPort()), dev.getMacAddress());
		}
	}

	/**
	 * Removes the ports by number without checking which MAC holds them. Removing telnet port 0
	 * finds nothing, since putDevicePorts never stores it.
	 */
	private void removeDevicePorts(Device dev) {
		dataMapExist.remove(String.valueOf(dev.getDataPort(0)));
		cmdMapExist.remove(String.valueOf(dev.getCmdPort(0)));
		telnetMapExist.remove(String.valueOf(dev.getTelnetPort()));
	}

	private static String serviceKey(ServiceForwarding obj) {
		return obj.getParentMac() + "," + obj.getProtocol() + "," + obj.getIp() + "," + obj.getSocketPort();
	}
}
