/*
 * Modal dialog that shows six control ports in read-only fields and hands them to a PortTestThread
 * when Test is pressed. The constructor works out a centered position; open applies it and blocks
 * in the event loop until Close disposes the shell. The test thread receives the server address,
 * display, fields, button and progress bar, so it can report back through these widgets. The
 * button is disabled once the thread starts.
 */
package com.iw.tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ControlPortsTestingDlg extends Dialog {
	private Text cmdPort;
	private Text dataPort;
	private Text servicePort;
	private Text telnetPort;
	private Text dsciTCP;
	private Text dsciUDP;
	protected Object result;
	protected Shell shell;
	private int x, y;
	/**
	 * Address passed to each PortTestThread, so it must be set before Test is pressed.
	 */
	public String serverIP;

	public ControlPortsTestingDlg(Shell parent, int style) {
		super(parent, style);
		// Centers a 290 by 188 area over the parent, e.g. parent at (100, 50) sized 800x600 gives
		// x = 100 + 510 / 2 = 355 and y = 50 + 412 / 2 = 256.
		Point p = parent.getLocation();
		x = p.x + (parent.getSize().x - 290) / 2;
		y = p.y + (parent.getSize().y - 188) / 2;
	}

	public ControlPortsTestingDlg(Shell parent) {
		this(parent, 0);
	}

	public Object open() {
		createContents();
		shell.setLocation(x, y);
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
		shell.setSize(318, 265);
		shell.setText(SString.STR("T_CTRL_PORT_TESTING"));

		final ProgressBar progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setMaximum(96);
		progressBar.setBounds(15, 205, 157, 17);

		final Button testButton = new Button(shell, SWT.NONE);
		testButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					PortTestThread ptt = new PortTestThread();
					ptt.serverIP = serverIP;
					ptt.display = shell.getDisplay();
					// Indices 0 to 5 follow the same UDP, TCP, data, command, telnet, service
					// order that ControlPortDlg saves in.
					ptt.txt[0] = dsciUDP;
					ptt.txt[1] = dsciTCP;
					ptt.txt[2] = dataPort;
					ptt.txt[3] = cmdPort;
					ptt.txt[4] = telnetPort;
					ptt.txt[5] = servicePort;
					ptt.btn = testButton;
					ptt.pBar = progressBar;
					ptt.start();
					// Disabled after the thread starts, so a further click cannot launch a second
					// run; the thread holds the button, so re-enabling is up to it.
					testButton.setEnabled(false);
				} catch (Exception e) {
				}
			}
		});
		testButton.setText(SString.STR("BTN_TEST"));
		testButton.setBounds(178, 203, 58, 25);

		final Button saveButton = new Button(shell, SWT.NONE);
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {

				// This button only closes; disposing the shell ends the loop in open.
				shell.dispose();
			}
		});
		saveButton.setBounds(242, 203, 58, 25);
		saveButton.setText(SString.STR("BTN_CLOSE"));

		final Group group = new Group(shell, SWT.NONE);
		group.setBounds(10, 0, 290, 197);

		final Label managementInformationPortLabel = new Label(group, SWT.NONE);
		managementInformationPortLabel.setBounds(8, 15, 175, 18);
		managementInformationPortLabel.setText(SString.STR("L_MANAGE_INFO_PORT"));

		// Read-only, and none of the six fields is given a value in this class.
		dsciUDP = new Text(group, SWT.READ_ONLY);
		dsciUDP.setTextLimit(5);
		dsciUDP.setTabs(0);
		dsciUDP.setBounds(205, 15, 71, 18);

		final Label managementControlPortLabel = new Label(group, SWT.NONE);
		managementControlPortLabel.setBounds(8, 48, 175, 18);
		managementControlPortLabel.setText(SString.STR("L_MSNSGE_CONFIG_PORT"));

		dsciTCP = new Text(group, SWT.READ_ONLY);
		dsciTCP.setTextLimit(5);
		dsciTCP.setTabs(1);
		dsciTCP.setBounds(205, 48, 71, 18);

		final Label telnetPortLabel = new Label(group, SWT.NONE);
		telnetPortLabel.setBounds(8, 81, 175, 18);
		telnetPortLabel.setText(SString.STR("L_TELNET_PORT"));

		telnetPort = new Text(group, SWT.READ_ONLY);
		telnetPort.setTextLimit(5);
		telnetPort.setBounds(205, 81, 71, 18);

		final Label serviceForwardingLabel = new Label(group, SWT.NONE);
		serviceForwardingLabel.setBounds(8, 175, 175, 18);
		serviceForwardingLabel.setText(SString.STR("L_SERVICE_FORWARD_PORT"));

		servicePort = new Text(group, SWT.READ_ONLY);
		servicePort.setTextLimit(5);
		servicePort.setBounds(205, 175, 71, 18);

		final Label opmodeDataPortLabel = new Label(group, SWT.NONE);
		opmodeDataPortLabel.setBounds(8, 114, 175, 18);
		opmodeDataPortLabel.setText(SString.STR("L_OPMODE_DATA_PORT"));

		dataPort = new Text(group, SWT.READ_ONLY);
		dataPort.setBounds(205, 114, 71, 18);
		dataPort.setTextLimit(5);
		dataPort.setTabs(2);

		final Label opmodeCommandPortLabel = new Label(group, SWT.NONE);
		opmodeCommandPortLabel.setBounds(8, 147, 175, 18);
		opmodeCommandPortLabel.setText(SString.STR("L_OPMODE_CMD_PORT"));

		cmdPort = new Text(group, SWT.READ_ONLY);
		cmdPort.setBounds(205, 147, 71, 18);
		cmdPort.setTextLimit(5);
	}
}
