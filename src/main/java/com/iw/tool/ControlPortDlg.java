/*
 * Modal dialog for editing six control port numbers, filled from a map of stored property values
 * and saved through PropertyDAO. The caller sets ports, and optionally x and y, before open.
 * createContents then builds the fields and loads them from the map, and open blocks in the event
 * loop until Save or Cancel disposes the shell. Each field is range-checked when it loses focus,
 * and Save checks that all six parse as integers and are distinct before writing them.
 */
package com.iw.tool;

import com.peldara.iw.db.dao.PropertyDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ControlPortDlg extends Dialog {

	private Text servicePort;
	private Text telnetPort;
	private Text cmdPort;
	private Text dataPort;
	private Text dsciTCP;
	private Text dsciUDP;
	protected Object result;
	protected Shell shell;
	/**
	 * Top-left screen position used in createContents, so it must be set before open.
	 */
	public int x = 0;
	public int y = 0;
	/**
	 * Property name to value; must be set before open, since createContents calls getOrDefault on
	 * it.
	 */
	private HashMap<String, String> ports;

	public ControlPortDlg(Shell parent, int style) {
		super(parent, style);
	}

	public ControlPortDlg(Shell parent) {
		this(parent, 0);
	}

	/**
	 * Blocks the caller in the event loop until the shell is disposed, then returns the result
	 * field.
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Create contents of the dialog
	 */
	protected void createContents() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(308, 263);
		shell.setText(SString.STR("T_CTRL_PORT_SETTING"));
		shell.setLocation(x, y);

		Group group = new Group(shell, SWT.NONE);
		group.setBounds(5, 5, 290, 188);

		final Label managementInformationPortLabel = new Label(group, SWT.NONE);
		managementInformationPortLabel.setBounds(8, 13, 163, 18);
		managementInformationPortLabel.setText(SString.STR("L_MANAGE_INFO_PORT"));

		dsciUDP = new Text(group, SWT.BORDER);
		dsciUDP.setTabs(0);
		dsciUDP.setBounds(195, 13, 71, 18);
		dsciUDP.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent arg0) {
				checkPort(dsciUDP);
			}
		});
		// Five characters allow every value up to 65534; the number itself is still checked in
		// checkPort.
		dsciUDP.setTextLimit(5);

		final Label managementControlPortLabel = new Label(group, SWT.NONE);
		managementControlPortLabel.setBounds(8, 44, 163, 18);
		managementControlPortLabel.setText(SString.STR("L_MSNSGE_CONFIG_PORT"));

		dsciTCP = new Text(group, SWT.BORDER);
		dsciTCP.setTabs(1);
		dsciTCP.setBounds(195, 44, 71, 18);
		dsciTCP.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent arg0) {
				checkPort(dsciTCP);
			}
		});
		dsciTCP.setTextLimit(5);

		final Label telnetPortLabel = new Label(group, SWT.NONE);
		telnetPortLabel.setBounds(8, 75, 163, 18);
		telnetPortLabel.setText(SString.STR("L_TELNET_PORT"));

		telnetPort = new Text(group, SWT.BORDER);
		telnetPort.setBounds(195, 75, 71, 18);
		telnetPort.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent arg0) {
				checkPort(telnetPort);
			}
		});
		telnetPort.setTextLimit(5);

		final Label opmodeDataPortLabel = new Label(group, SWT.NONE);
		opmodeDataPortLabel.setBounds(8, 106, 163, 18);
		opmodeDataPortLabel.setText(SString.STR("L_OPMODE_DATA_PORT"));

		dataPort = new Text(group, SWT.BORDER);
		dataPort.setTabs(2);
		dataPort.setBounds(195, 106, 71, 18);
		dataPort.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent arg0) {
				checkPort(dataPort);
			}
		});
		dataPort.setTextLimit(5);

		final Label opmodeCommandPortLabel = new Label(group, SWT.NONE);
		opmodeCommandPortLabel.setBounds(8, 137, 163, 18);
		opmodeCommandPortLabel.setText(SString.STR("L_OPMODE_CMD_PORT"));

		cmdPort = new Text(group, SWT.BORDER);
		cmdPort.setBounds(195, 137, 71, 18);
		cmdPort.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent arg0) {
				checkPort(cmdPort);
			}
		});
		cmdPort.setTextLimit(5);

		final Label serviceForwardingLabel = new Label(group, SWT.NONE);
		serviceForwardingLabel.setBounds(8, 165, 163, 18);
		serviceForwardingLabel.setText(SString.STR("L_SERVICE_FORWARD_PORT"));

		servicePort = new Text(group, SWT.BORDER);
		servicePort.setBounds(195, 165, 71, 18);
		servicePort.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent arg0) {
				checkPort(servicePort);
			}
		});
		servicePort.setTextLimit(5);
		// The list goes to Utils.setTabSelect in this order, which differs from the top-to-bottom
		// layout order.
		ArrayList<Text> tabSelect = new ArrayList<Text>();
		tabSelect.add(dsciUDP);
		tabSelect.add(dsciTCP);
		tabSelect.add(cmdPort);
		tabSelect.add(telnetPort);
		tabSelect.add(servicePort);
		tabSelect.add(dataPort);
		Utils.setTabSelect(tabSelect);

		Button saveButton = new Button(shell, SWT.NONE);
		saveButton.setBounds(166, 199, 58, 25);
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Index order UDP, TCP, data, command, telnet, service is the order
				// updateControlPorts receives, so it must stay in step with that method.
				int[] ports = new int[6];
				// 1 marks a duplicate and 0 a parse failure, letting the catch pick the message.
				char error = 0;
				try {
					// An empty or non-numeric field throws NumberFormatException, reaching the
					// catch with error still 0.
					ports[0] = Integer.parseInt(dsciUDP.getText());
					ports[1] = Integer.parseInt(dsciTCP.getText());
					ports[2] = Integer.parseInt(dataPort.getText());
					ports[3] = Integer.parseInt(cmdPort.getText());
					ports[4] = Integer.parseInt(telnetPort.getText());
					ports[5] = Integer.parseInt(servicePort.getText());

					// Sorted on a copy so ports keeps field order; sorting puts equal values side
					// by side, e.g. 4000, 4001, 4000 becomes 4000, 4000, 4001 and the first pair
					// flags a duplicate.
					int[] checkPort = new int[6];
					System.arraycopy(ports, 0, checkPort, 0, 6);
					Arrays.sort(checkPort);
					for (int i = 0; i < checkPort.length - 1; i++) {
						if ((checkPort[i] - checkPort[i + 1]) == 0) {
							error = 1;
							throw new Exception();
						}
					}
				} catch (Exception e) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
					mb.setText(SString.STR("NORMAL_WARNING"));
					if (error == 1)
						mb.setMessage(SString.STR("STR_PORT_NUM_DUPLICATE"));
					else
						mb.setMessage(SString.STR("STR_PORT_NUM_INVAILD"));
					mb.open();
					// Leaves the dialog open with nothing saved.
					return;
				}
				PropertyDAO pdao = new PropertyDAO();
				pdao.updateControlPorts(ports);

				MessageBox ok = new MessageBox(shell, SWT.ICON_INFORMATION);
				ok.setText(SString.STR("NORMAL_MSG"));
				ok.setMessage(SString.STR("STR_SAVE_COMPLETE"));
				ok.open();

				// Disposing the shell ends the loop in open.
				shell.dispose();
			}
		});
		saveButton.setText(SString.STR("BTN_SAVE"));

		final Button cancelButton = new Button(shell, SWT.NONE);
		cancelButton.setBounds(237, 199, 58, 25);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				shell.dispose();
			}
		});
		cancelButton.setText(SString.STR("BTN_CANCEL"));

		// A missing key gives an empty field, which Save then rejects as invalid.
		cmdPort.setText(ports.getOrDefault("SERVER_CMD_PORT", ""));
		dataPort.setText(ports.getOrDefault("SERVER_DATA_PORT", ""));
		telnetPort.setText(ports.getOrDefault("SERVER_TELENT_PORT", ""));
		servicePort.setText(ports.getOrDefault("SERVICE_FORWARDING_PORT", ""));
		dsciUDP.setText(ports.getOrDefault("SERVER_INFORMATION_PORT", ""));
		dsciTCP.setText(ports.getOrDefault("SERVER_CONTROL_PORT", ""));
	}

	/**
	 * Accepts 1 to 65534; anything else, empty text included, shows a warning and puts focus back
	 * on the field.
	 */
	private void checkPort(Text text) {
		try {
			int num = Integer.parseInt(text.getText());
			if (num < 1 || num > 65534)
				throw new Exception();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(shell);
			mb.setText(SString.STR("NORMAL_WARNING"));
			mb.setMessage(SString.STR("STR_INVAILD_PORT_NUM") + " " + text.getText());
			mb.open();
			text.setFocus();
		}
	}

	public HashMap<String, String> getPorts() {
		return ports;
	}

	public void setPorts(HashMap<String, String> ports) {
		this.ports = ports;
	}
}
