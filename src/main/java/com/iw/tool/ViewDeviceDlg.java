/*
 * Shows a window with two tabs that list stored devices and service forwarding entries, each read
 * through its DAO when the window is built. open() calls createContents() to build the shell,
 * tables and rows, then places and shows the shell and pumps display events until the shell is
 * disposed. Each table has a right-click menu whose one item copies the first column of the
 * selected row to the system clipboard. The close button disposes the shell, which ends the event
 * loop in open().
 */
package com.iw.tool;

import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.ServiceForwarding;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ViewDeviceDlg extends Dialog {

	protected Object result;
	protected Shell shell;
	
	/**
	 * Screen position used by open(); these are public, so a caller can change them after
	 * construction and before open().
	 */
	public int x;
	public int y;
	
	int style = SWT.NONE;
	private Table serviceForwardingTable;
	private Table oncellTable;

	public ViewDeviceDlg(Shell parent, int style) {
		super(parent, style);
		this.style = style;
		// Places the window 50 pixels right of the parent's top-left corner; for a parent at (200,
		// 100) this gives (250, 100).
		x = parent.getLocation().x + 50;
        y = parent.getLocation().y;
	}
	
	public ViewDeviceDlg(Shell parent) {
		this(parent, SWT.NONE);
		// Overwrites the offset set by the delegated constructor, so this form opens exactly at
		// the parent's corner: (200, 100) stays (200, 100).
		x = parent.getLocation().x;
        y = parent.getLocation().y;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// Must run first, because shell is only created inside createContents().
		createContents();
		shell.setLocation(x, y);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, either by the close button or by the
		// window's own close control.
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
		try {
			// SHELL_TRIM gives the window a title bar, close box and resizable border.
			shell = new Shell(getParent(), SWT.SHELL_TRIM);
			shell.setLayout(new GridLayout());
			shell.setSize(598, 438);
			shell.setText(SString.STR("STR_VIEW_USER_FORWARDING_PORT"));
	
			TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
			// Lets the tab folder fill the shell and take all extra space when the window is
			// resized, leaving the close button its natural size.
			tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
			// Tabs appear in creation order, so this tab comes first even though its table is
			// built later.
			TabItem oncellTabItem = new TabItem(tabFolder, SWT.NONE);
			oncellTabItem.setText(SString.STR("STR_ONCELL_USER_PORT"));
	
			TabItem serviceforwardingTabItem = new TabItem(tabFolder, SWT.NONE);
			serviceforwardingTabItem.setText(SString.STR("STR_SERVIC_EFORWARDING"));
	
			// FULL_SELECTION highlights the whole row, not just the first cell.
			serviceForwardingTable = new Table(tabFolder, SWT.BORDER | SWT.FULL_SELECTION);
			serviceForwardingTable.setLinesVisible(true);
			serviceForwardingTable.setHeaderVisible(true);
			serviceforwardingTabItem.setControl(serviceForwardingTable);
	
			// Column index follows creation order, not the variable suffixes: MAC 0, service port
			// 1, protocol 2, name 3, IP 4, port 5, matching the setText indices used when rows are
			// filled.
			TableColumn newColumnTableColumn_3 = new TableColumn(serviceForwardingTable, SWT.NONE);
			newColumnTableColumn_3.setText(SString.STR("T_DEVICE_MAC"));
			newColumnTableColumn_3.setWidth(109);
			
			TableColumn newColumnTableColumn_4 = new TableColumn(serviceForwardingTable, SWT.NONE);
			newColumnTableColumn_4.setWidth(75);
			newColumnTableColumn_4.setText(SString.STR("T_SERVICE_PORT"));
	
			TableColumn newColumnTableColumn_8 = new TableColumn(serviceForwardingTable, SWT.NONE);
			newColumnTableColumn_8.setWidth(56);
			newColumnTableColumn_8.setText(SString.STR("T_PROTOCOL"));
	
			TableColumn newColumnTableColumn_5 = new TableColumn(serviceForwardingTable, SWT.NONE);
			newColumnTableColumn_5.setWidth(159);
			newColumnTableColumn_5.setText(SString.STR("T_ETH_DEVICE_NAME"));
	
			TableColumn newColumnTableColumn_6 = new TableColumn(serviceForwardingTable, SWT.NONE);
			newColumnTableColumn_6.setWidth(91);
			newColumnTableColumn_6.setText(SString.STR("T_ETH_DEVICE_IP"));
	
			TableColumn newColumnTableColumn_7 = new TableColumn(serviceForwardingTable, SWT.NONE);
			newColumnTableColumn_7.setWidth(76);
			newColumnTableColumn_7.setText(SString.STR("T_PORT"));
			
			//======================= Service Forwarding Copy Mac
			Menu serviceForwardingMenu = new Menu(serviceForwardingTable);
			serviceForwardingTable.setMenu(serviceForwardingMenu);
			
			Menu menu4 = new Menu(serviceForwardingTable);
			serviceForwardingTable.setMenu(serviceForwardingMenu);
	
			MenuItem copyMenu = new MenuItem(serviceForwardingMenu, SWT.NONE);
			copyMenu.addSelectionListener(new SelectionAdapter() {
	
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					// Skips the copy when nothing is selected, because items[0] would otherwise
					// fail.
					if (serviceForwardingTable.getSelectionCount() != 0) {
	
						TableItem[] items = serviceForwardingTable.getSelection();
						Clipboard cb = new Clipboard(shell.getDisplay());
						TextTransfer textTransfer = TextTransfer.getInstance();
						// getText() with no index returns column 0, the upper-cased MAC, so only
						// that cell is copied.
						cb.setContents(new Object[] { items[0].getText() },
								new Transfer[] { textTransfer });
						// Each Clipboard holds native resources, so it is disposed as soon as the
						// contents are set.
						cb.dispose();
	
					}
				}
			});
			
			copyMenu.setText(SString.STR("M_COPY_MAC"));
	
			oncellTable = new Table(tabFolder, SWT.BORDER | SWT.FULL_SELECTION);
					
			oncellTable.setLinesVisible(true);
			oncellTable.setHeaderVisible(true);
			oncellTabItem.setControl(oncellTable);
	
			// Columns here are MAC 0, data port 1 and command port 2; the telnet column is added
			// further down as index 3.
			TableColumn newColumnTableColumn = new TableColumn(oncellTable,	SWT.NONE);
			newColumnTableColumn.setWidth(109);
			newColumnTableColumn.setText(SString.STR("T_DEVICE_MAC"));
	
			TableColumn newColumnTableColumn_1 = new TableColumn(oncellTable, SWT.NONE);
			newColumnTableColumn_1.setWidth(100);
			newColumnTableColumn_1.setText(SString.STR("T_USER_DATA_PORT"));
				
			
			TableColumn newColumnTableColumn_2 = new TableColumn(oncellTable, SWT.NONE);
			newColumnTableColumn_2.setWidth(115);
			newColumnTableColumn_2.setText(SString.STR("T_USER_CMD_PORT"));
	
			Menu onCellMenu = new Menu(oncellTable);
			oncellTable.setMenu(onCellMenu);
			oncellTable.setMenu(onCellMenu);
			
			//========== Oncell User Port Copy Mac
					
			MenuItem onCellCopyMenu = new MenuItem(onCellMenu, SWT.NONE);
			onCellCopyMenu.addSelectionListener(new SelectionAdapter() {
	
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same guard and copy as the service forwarding menu, applied to this table.
					if (oncellTable.getSelectionCount() != 0) {
	
						TableItem[] items = oncellTable.getSelection();
						Clipboard cb = new Clipboard(shell.getDisplay());
						TextTransfer textTransfer = TextTransfer.getInstance();
						cb.setContents(new Object[] { items[0].getText() },	new Transfer[] { textTransfer });
						cb.dispose();
	
					}
				}
			});
			onCellCopyMenu.setText(SString.STR("M_COPY_MAC"));
						
			// Created after the menu but still the fourth column, which the row loop fills with
			// setText(3, ...).
			TableColumn newColumnTableColumn_9 = new TableColumn(oncellTable, SWT.NONE);
			newColumnTableColumn_9.setWidth(100);
			newColumnTableColumn_9.setText(SString.STR("T_USER_TELNET_PORT"));
			new TableColumn(oncellTable, SWT.NONE);
			
			
			Button closeButton = new Button(shell, SWT.NONE);
			closeButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			closeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {		
					// Disposing the shell makes isDisposed() true, so the loop in open() exits and
					// open() returns.
					shell.dispose();
				}
			});
			closeButton.setText(SString.STR("BTN_CLOSE"));
	
			DeviceDAO dao = new DeviceDAO();
			List<Device> list = dao.getAll();
			// Adds one row per device in the order getAll() returns; no rows are added when the
			// list is empty.
			for (Device obj : list) {
				TableItem item = new TableItem(oncellTable, SWT.BORDER);
				// setText(String) fills column 0.
				item.setText(obj.getMacAddress().toUpperCase());
				// Shows only the entry at index 0 of the device's data and command ports.
				item.setText(1, String.valueOf(obj.getDataPort(0)));
				item.setText(2, String.valueOf(obj.getCmdPort(0)));
				item.setText(3, String.valueOf(obj.getTelnetPort()));
			}
	
			ServiceForwardingDAO sDao = new ServiceForwardingDAO();
			List<ServiceForwarding> sfList = sDao.getAll();
			// Adds one row per service forwarding entry, filling all six columns by index.
			for (ServiceForwarding obj : sfList) {
				TableItem newItemTableItem = new TableItem(serviceForwardingTable, SWT.BORDER);
				newItemTableItem.setText(0, obj.getParentMac().toUpperCase());
				newItemTableItem.setText(1, String.valueOf(obj.getServerPort()));
				newItemTableItem.setText(2, obj.getProtocolStr());
				newItemTableItem.setText(3, obj.getName());
				newItemTableItem.setText(4, obj.getIp());
				newItemTableItem.setText(5, String.valueOf(obj.getSocketPort()));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
