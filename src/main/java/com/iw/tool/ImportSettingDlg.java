/*
 * Shows a modal SWT dialog where the user picks an exported XML file and loads its settings into
 * the database. createContents builds the widgets, and open then runs the event loop until the
 * shell is disposed. The Import button passes the typed or browsed path to importProcess. That
 * method parses the file with dom4j and writes each section through the DAOs, some tables replaced
 * outright and others merged by key, then reports success or failure in a message box.
 */
package com.iw.tool;

import com.peldara.iw.db.DbUtil;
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

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportSettingDlg extends Dialog {

	private Text importTxt;
	protected Object result;
	protected Shell shell;
	
	/**
	 * Set only by the one-argument constructor; the two-argument one leaves both at 0, placing the
	 * dialog at the screen's top-left.
	 */
	private int x;
	private int y;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public ImportSettingDlg(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 */
	public ImportSettingDlg(Shell parent) {
		this(parent, 0);
		
		// center the location of dialog
		Point p = parent.getLocation();	
		// Centers the 471x155 shell on the parent, e.g. parent at (100,50) sized 1071x555 gives x
		// = 100 + 600/2 = 400 and y = 50 + 400/2 = 250.
		this.x = p.x + (parent.getSize().x - 471) / 2;
		this.y = p.y + (parent.getSize().y - 155) / 2;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		
		// The shell exists only after createContents, so it must run before setLocation.
		createContents();
		shell.setLocation(this.x, this.y);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, which Cancel or closing the window does;
		// importing leaves the dialog open.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		// APPLICATION_MODAL keeps the user from working in other windows of the application while
		// this dialog is open; the size matches the centering constants.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(471, 155);
		shell.setText( SString.STR("T_IMPORT_SETTINGS") );
		
		Group importFileGroup = new Group(shell, SWT.NONE);
		importFileGroup.setBounds(10, 10, 446, 69);
		importFileGroup.setText( SString.STR("T_IMPORT_SETTINGS") );
		
		Label filePathLabel_1_1 = new Label(importFileGroup, SWT.NONE);
		filePathLabel_1_1.setBounds(10, 27, 52, 12);
		filePathLabel_1_1.setText( SString.STR("L_FILE_PATH") );
		
		importTxt = new Text(importFileGroup, SWT.BORDER);
		importTxt.setBounds(68, 24, 304, 18);
		
		Button browseButton_1_1 = new Button(importFileGroup, SWT.NONE);
		browseButton_1_1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				fd.setText("Open");
				fd.setFilterPath("./");
				fd.setFileName("OnCellCentralExport");
				String[] filterExt = { "*.xml" };
				fd.setFilterExtensions(filterExt);
				// A cancelled file dialog returns null, so the text field keeps its previous path.
				String selected = fd.open();

				if (selected != null) {
					importTxt.setText(selected);
				}
			}
		});
		browseButton_1_1.setBounds(378, 21, 58, 25);
		browseButton_1_1.setText( SString.STR("BTN_BROWSE") );
		
		Button okButton = new Button(shell, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The path is used as typed; an empty or wrong path gives a missing file and the
				// failure message.
				String fileName = importTxt.getText();
				System.out.println(fileName);
				importProcess(fileName);
			}
		});
		okButton.setText( SString.STR("BTN_IMPORT") );
		okButton.setBounds(331, 85, 58, 25);
		
		Button cancelButton = new Button(shell, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				shell.dispose();
			}
		});
		cancelButton.setText( SString.STR("BTN_CANCEL") );
		cancelButton.setBounds(398, 85, 58, 25);
		
	}
	
	public void importProcess(String fileName) {
		// Starts as true so that a null name or a missing file, which skip the whole import, still
		// end in the failure message.
		boolean error = true;
		Document document = null;
		try {
			if (null != fileName) {
				File file = new File(fileName);
				if (file.exists()) {
					// read in the xml tree
					SAXReader xmlReader = new SAXReader();
					// do not resolve external entities or DTDs
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					document = xmlReader.read(file);

					// get all devices
					List<?> devices = document
							.selectNodes("//OnCellCentral/DEVICES/DEVICE");
					// get all properties
					List<?> properties = document
							.selectNodes("//OnCellCentral/PROPERTIES/PROPERTY");
					// get all serviceForwardings
					List<?> serviceForwardings = document
							.selectNodes("//OnCellCentral/SERVICE_FORWARDINGS/VIRTUAL_SOCKET");
					// get all device groups
					List<?> deviceGroups = document
							.selectNodes("//OnCellCentral/DEVICE_GROUPS/DEVICE_GROUP");
					// get all dynamic groups
					List<?> dGroups = document
							.selectNodes("//OnCellCentral/D_GROUPS/D_GROUP");
					// get all users
					List<?> users = document
							.selectNodes("//OnCellCentral/USERS/LOGIN_USER");
					
					List<?> userGroups = document
							.selectNodes("//OnCellCentral/USER_GROUPS/USER_GROUP");

					DbUtil dbutil = new DbUtil();
					// This connection is closed only when every section imports without an
					// exception.
					dbutil.getConnection();

					GroupDAO grpDao = new GroupDAO();

					// The group table is emptied first, so a group found by time id must have
					// appeared earlier in the same file; e.g. two D_GROUP nodes with one time id
					// give one add followed by one update.
					grpDao.cleanTable();
					// insert device dynamic group
					for (int i = 0; i < dGroups.size(); i++) {
						com.peldara.iw.model.Group obj = new com.peldara.iw.model.Group();
						obj.importFromXML((Node) dGroups.get(i));
						com.peldara.iw.model.Group obj2 = grpDao.getGroupByTimeId(obj
								.getTime_id());
						if (obj2 == null)
							grpDao.add(obj);
						else {
							grpDao.updateGroup(obj);
						}

					}

					// insert device
					DeviceDAO deviceDao = new DeviceDAO();
					// Devices are replaced outright: the table is emptied and every node inserted
					// with no duplicate check.
					dbutil.cleanTable("DEVICE");
					for (int i = 0; i < devices.size(); i++) {
						Node node = (Node) devices.get(i);
						Device obj = new Device();
						obj.importFromXML(node);
						deviceDao.addDevice(obj);
					}

					// add properties
					for (int i = 0; i < properties.size(); i++) {
						Property obj = new Property();
						obj.importFromXML((Node) properties.get(i));
						PropertyDAO dao = new PropertyDAO();
						if (dao.getByKey(obj.getKey()) == null)
							dao.add(obj.getKey(), obj.getValue());
						else
							dao.update(obj.getKey(), obj.getValue());
					}

					// add virtual socket table
					// clean table
					dbutil.cleanTable("VIRTUALSOCKET");
					for (int i = 0; i < serviceForwardings.size(); i++) {
						ServiceForwarding obj = new ServiceForwarding();
						obj.importFromXML((Node) serviceForwardings.get(i));
						ServiceForwardingDAO dao = new ServiceForwardingDAO();
						dao.add(obj);
					}

					// add device group
					DeviceGroupDAO devdao = new DeviceGroupDAO();
					dbutil.cleanTable("DEVICE_GROUP");
					for (int i = 0; i < deviceGroups.size(); i++) {
						DeviceGroup obj = new DeviceGroup();
						obj.importFromXML((Node) deviceGroups.get(i));
						// Device-group links are rebuilt after clearing, and a repeated MAC and
						// group time id pair in the file is inserted only once.
						if (!devdao.findDeviceGroup(obj.getMacAddress(),
								obj.getGroupTimeId()))
							devdao.add(obj.getMacAddress(), obj.getGroupTimeId());
					}

					// add users
					for (int i = 0; i < users.size(); i++) {
						User user = new User();
						user.importFromXML((Node) users.get(i));

						UserDAO dao = new UserDAO();
						User usrfind = dao.getUserByTimeId(user.getUserTimeId());
						if (usrfind != null)
							dao.updateUserProFile(user);
						else
							dao.addUser(user);
					}
					
					
					UserGroupDAO userGrpDao = new UserGroupDAO();
					// User-group links are cleared and then rebuilt from the file's pairs.
					dbutil.cleanTable("USER_GROUP");
					userGrpDao.cleanTable();
					for(int i=0; i<userGroups.size(); i++)
					{
						UserGroup userGrp = new UserGroup();
						userGrp.importFromXML((Node) userGroups.get(i));
						userGrpDao.addUserGroup(userGrp.getUserTimeId(), userGrp.getGroupTimeId());
					}

					dbutil.close();
					error = false;
				}
			}
		} catch (Exception e) {
			// Any exception in any section lands here, and this method undoes none of the tables
			// already written.
			e.printStackTrace();
			error = true;
		}
		if (error) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
			mb.setText( SString.STR("NORMAL_WARNING") );
			mb.setMessage( SString.STR("STR_IMPORT_FAIL") );
			mb.open();
		} else {
			MessageBox mb = new MessageBox(shell);
			mb.setText( SString.STR("NORMAL_MSG") );
			mb.setMessage( SString.STR("STR_IMPORT_SUCCESS") );
			mb.open();
		}
	}
}
