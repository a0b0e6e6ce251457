/*
 * A modal SWT dialog for editing four port ranges: data, command, service forwarding and telnet.
 * The constructor loads every stored property into portMap, and createContents fills eight
 * start/end text fields from it. Saving runs each check in a fixed order: numeric parsing, start
 * not above end, no overlap between any two ranges, then the 1 to 65535 limit. Only then does it
 * write all eight values through PropertyDAO.updateAllPort, optionally clearing registered ports
 * in those ranges. Callers set x and y before open, which blocks in the event loop until the shell
 * is disposed.
 */
package com.iw.tool;

import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.PropertyDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.model.Property;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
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

public class UserPortDlg extends Dialog {
	/**
	 * Start/end field pairs, one pair per range; the first letter picks the range (d data, c
	 * command, s service forwarding, t telnet).
	 */
	private Text sEnd;
	private Text tEnd;
	private Text cEnd;
	private Text dEnd;
	private Text sStart;
	private Text tStart;
	private Text cStart;
	private Text dStart;

	protected Object result;
	protected Shell shell;

	/**
	 * Screen position applied to the shell in createContents, so it must be set before open is
	 * called.
	 */
	public int x;
	public int y;

	/**
	 * Property key to value, read once at construction; a key that is missing shows as an empty
	 * field.
	 */
	HashMap<String, String> portMap = new HashMap<String, String>();

	/**
	 * Create the dialog.
	 */
	public UserPortDlg(Shell parent, int style) {
		super(parent, style);

		// Any failure while loading is swallowed, so the dialog still opens with whatever entries
		// were read before it, possibly none.
		try {
			PropertyDAO pDAO = new PropertyDAO();
			for (Property obj : pDAO.getAll()) {
				portMap.put(obj.getKey(), obj.getValue());
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Create the dialog.
	 */
	public UserPortDlg(Shell parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// The shell only exists after createContents, so it has to run before shell.open; the loop
		// then dispatches events until Save or Cancel disposes the shell.
		createContents();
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
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(391, 259);

		shell.setText(SString.STR("T_USER_PORT_SETTING"));
		shell.setLocation(x, y);

		Group group = new Group(shell, SWT.NONE);
		group.setBounds(10, 10, 365, 179);

		Label dataPortRangeLabel = new Label(group, SWT.NONE);
		dataPortRangeLabel.setText(SString.STR("L_DATA_PORT_RANGE"));
		dataPortRangeLabel.setBounds(10, 30, 120, 18);

		Label commandPortRangeLabel = new Label(group, SWT.NONE);
		commandPortRangeLabel.setText(SString.STR("L_CMD_PORT_RANGE"));
		commandPortRangeLabel.setBounds(10, 67, 120, 18);

		Label serviceForwardingRangeLabel = new Label(group, SWT.NONE);
		serviceForwardingRangeLabel.setText(SString.STR("L_FORWARDING_PORT_RANGE"));
		serviceForwardingRangeLabel.setBounds(10, 98, 154, 18);

		Label telnetPortRangeLabel = new Label(group, SWT.NONE);
		telnetPortRangeLabel.setText(SString.STR("L_TELNET_PORT_RANGE"));
		telnetPortRangeLabel.setBounds(10, 129, 110, 18);

		dStart = new Text(group, SWT.BORDER);
		// Five characters fit 65535 but also allow values such as 99999, which only the later
		// portValid check rejects.
		dStart.setTextLimit(5);

		dStart.setBounds(170, 28, 71, 18);
		dStart.setText(portMap.getOrDefault("DATA_PORT_START", ""));

		dEnd = new Text(group, SWT.BORDER);
		dEnd.setTextLimit(5);

		dEnd.setBounds(275, 28, 71, 18);
		dEnd.setText(portMap.getOrDefault("DATA_PORT_END", ""));

		cStart = new Text(group, SWT.BORDER);
		cStart.setTextLimit(5);

		cStart.setBounds(170, 62, 71, 18);
		cStart.setText(portMap.getOrDefault("CMD_PORT_START", ""));

		cEnd = new Text(group, SWT.BORDER);
		cEnd.setTextLimit(5);
		cEnd.setBounds(275, 62, 71, 18);
		cEnd.setText(portMap.getOrDefault("CMD_PORT_END", ""));

		sStart = new Text(group, SWT.BORDER);
		sStart.setTextLimit(5);

		sStart.setBounds(170, 96, 71, 18);
		sStart.setText(portMap.getOrDefault("SERVICE_PORT_START", ""));

		sEnd = new Text(group, SWT.BORDER);
		sEnd.setTextLimit(5);

		sEnd.setBounds(275, 96, 71, 18);
		sEnd.setText(portMap.getOrDefault("SERVICE_PORT_END", ""));

		tStart = new Text(group, SWT.BORDER);
		tStart.setTextLimit(5);

		tStart.setBounds(170, 130, 71, 18);
		tStart.setText(portMap.getOrDefault("TELNET_PORT_START", ""));

		tEnd = new Text(group, SWT.BORDER);
		tEnd.setTextLimit(5);
		tEnd.setBounds(275, 130, 71, 18);
		tEnd.setText(portMap.getOrDefault("TELNET_PORT_END", ""));

		// Field order here matches the on-screen reading order of the start/end pairs.
		ArrayList<Text> tabSelect = new ArrayList<Text>();
		tabSelect.add(dStart);
		tabSelect.add(dEnd);
		tabSelect.add(cStart);
		tabSelect.add(cEnd);
		tabSelect.add(sStart);
		tabSelect.add(sEnd);
		tabSelect.add(tStart);
		tabSelect.add(tEnd);

		// Only adds a focus listener that selects all text on focus; it does not change the tab
		// order itself.
		Utils.setTabSelect(tabSelect);

		// Dash labels sit between each start field at x 170 and end field at x 275.
		Label separatorLabel = new Label(group, SWT.NONE);
		separatorLabel.setText("----");
		separatorLabel.setBounds(250, 35, 20, 12);

		Label separatorLabel1 = new Label(group, SWT.NONE);
		separatorLabel1.setText("----");
		separatorLabel1.setBounds(250, 66, 26, 12);

		Label separatorLabel2 = new Label(group, SWT.NONE);
		separatorLabel2.setText("----");
		separatorLabel2.setBounds(250, 100, 26, 12);

		Label separatorLabel3 = new Label(group, SWT.NONE);
		separatorLabel3.setText("----");
		separatorLabel3.setBounds(250, 134, 26, 12);

		Label fromLabel = new Label(group, SWT.NONE);
		fromLabel.setText(SString.STR("STR_FROM"));
		fromLabel.setBounds(187, 10, 35, 12);

		Label toLabel = new Label(group, SWT.NONE);
		toLabel.setText(SString.STR("STR_TO"));
		toLabel.setBounds(299, 10, 26, 12);

		// Declared final so the save listener can read its checked state; its own listener does
		// nothing, so the state matters only at save time.
		final Button removeButton = new Button(group, SWT.CHECK);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
			}
		});
		removeButton.setText(SString.STR("STR_REMOVE_REGIST_PORT"));
		removeButton.setBounds(10, 155, 161, 16);

		Button saveButton = new Button(shell, SWT.NONE);
		saveButton.addSelectionListener(new SelectionAdapter() {

			// Returns false when the text is not an integer (after a warning and refocusing the
			// field) and also for zero or negative values, which give no message.
			public boolean checkInt(Text start) {
				try {
					int sValue = Integer.parseInt(start.getText());
					if (sValue <= 0)
						return false;
				} catch (Exception e) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
					mb.setText(SString.STR("NORMAL_WARNING"));
					mb.setMessage(SString.STR("STR_PORT_NUM_INVAILD"));
					mb.open();
					start.setFocus();
					return false;
				}

				return true;
			}

			// Equal start and end is accepted, so a single-port range such as 5000 to 5000 passes.
			public boolean checkStartEnd(Text txtStart, int start, int end) {
				if (start > end) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
					mb.setText(SString.STR("NORMAL_WARNING"));
					mb.setMessage(SString.STR("STR_PORT_RANGE_INVALID"));
					mb.open();
					txtStart.setFocus();
					return false;
				}

				return true;
			}

			// Returns false when the two port ranges overlap.
			public boolean checkRange(int dsValue, int deValue, int csValue, int ceValue) {

				// The four branches cover the first range lying inside, overlapping the low end,
				// overlapping the high end, or enclosing the second. For example, data 1000-2000
				// against command 1500-2500 hits the second branch and returns false, and
				// 1000-2000 against 2000-3000 also returns false because a shared endpoint counts.
				// 1000-2000 against 3000-4000 matches no branch and returns true.
				if (dsValue >= csValue && deValue <= ceValue)
					return false;
				else if (dsValue <= csValue && deValue <= ceValue && deValue >= csValue)
					return false;

				else if (dsValue >= csValue && dsValue <= ceValue && deValue >= ceValue)
					return false;

				else if (dsValue <= csValue && deValue >= ceValue)
					return false;

				return true;

			}

			public void widgetSelected(SelectionEvent event) {
				try {

					// Every field is checked before any parse below, so those parseInt calls
					// cannot fail on bad text.
					if (!checkInt(dStart))
						return;
					if (!checkInt(dEnd))
						return;
					if (!checkInt(cStart))
						return;
					if (!checkInt(cEnd))
						return;
					if (!checkInt(tStart))
						return;
					if (!checkInt(tEnd))
						return;
					if (!checkInt(sStart))
						return;
					if (!checkInt(sEnd))
						return;

					int dataStartValue = Integer.parseInt(dStart.getText());
					int dataEndValue = Integer.parseInt(dEnd.getText());
					int cmdStartValue = Integer.parseInt(cStart.getText());
					int cmdEndValue = Integer.parseInt(cEnd.getText());
					int serviceStartValue = Integer.parseInt(sStart.getText());
					int sserviceEndValue = Integer.parseInt(sEnd.getText());
					int telnetStartValue = Integer.parseInt(tStart.getText());
					int telnetEndValue = Integer.parseInt(tEnd.getText());

					// Pairs are ordered telnet, data, command, service; updateAllPort receives
					// this order and the removal calls below index into it, so changing the order
					// changes which range each receives.
					int[] ports = { telnetStartValue, telnetEndValue, dataStartValue, dataEndValue,
							cmdStartValue, cmdEndValue, serviceStartValue, sserviceEndValue };

					// Ranges are checked for start not above end before the overlap test, which
					// assumes each start is not above its end.
					if (!checkStartEnd(dStart, dataStartValue, dataEndValue))
						return;
					if (!checkStartEnd(cStart, cmdStartValue, cmdEndValue))
						return;
					if (!checkStartEnd(sStart, serviceStartValue, sserviceEndValue))
						return;
					if (!checkStartEnd(tStart, telnetStartValue, telnetEndValue))
						return;

					// One warning box is shared by all six overlap checks; focus goes to the start
					// field of the first range in the failing pair.
					MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
					mb.setText(SString.STR("NORMAL_WARNING"));
					mb.setMessage(SString.STR("STR_PORT_NUMBER_CONFLICT"));

					// All six distinct pairs of the four ranges are tested, stopping at the first
					// conflict.
					if (!checkRange(dataStartValue, dataEndValue, cmdStartValue, cmdEndValue)) {
						mb.open();
						dStart.setFocus();
						return;
					} else if (!checkRange(dataStartValue, dataEndValue, serviceStartValue,
							sserviceEndValue)) {
						mb.open();
						dStart.setFocus();
						return;
					} else if (!checkRange(dataStartValue, dataEndValue, telnetStartValue,
							telnetEndValue)) {
						mb.open();
						dStart.setFocus();
						return;
					} else if (!checkRange(cmdStartValue, cmdEndValue, serviceStartValue,
							sserviceEndValue)) {
						mb.open();
						cStart.setFocus();
						return;
					} else if (!checkRange(cmdStartValue, cmdEndValue, telnetStartValue, telnetEndValue)) {
						mb.open();
						cStart.setFocus();
						return;
					} else if (!checkRange(serviceStartValue, sserviceEndValue, telnetStartValue,
							telnetEndValue)) {
						mb.open();
						sStart.setFocus();
						return;
					}

					// Runs after the overlap checks, so an out-of-range value only gets its own
					// message when no range conflicts first.
					if (!Utils.portValid(dataStartValue, SString.STR("STR_DATA_PORT"),
							getParent().getShell(), dStart))
						return;
					if (!Utils.portValid(dataEndValue, SString.STR("STR_DATA_PORT"),
							getParent().getShell(), dEnd))
						return;
					if (!Utils.portValid(cmdStartValue, SString.STR("STR_CMD_PORT"),
							getParent().getShell(), cStart))
						return;
					if (!Utils.portValid(cmdEndValue, SString.STR("STR_CMD_PORT"), getParent()
							.getShell(), cEnd))
						return;
					if (!Utils.portValid(serviceStartValue, SString.STR("STR_FORWARDING_PORT"),
							getParent().getShell(), sStart))
						return;
					if (!Utils.portValid(sserviceEndValue, SString.STR("STR_FORWARDING_PORT"),
							getParent().getShell(), sEnd))
						return;
					if (!Utils.portValid(telnetStartValue, SString.STR("STR_DATA_PORT"),
							getParent().getShell(), tStart))
						return;
					if (!Utils.portValid(telnetEndValue, SString.STR("STR_DATA_PORT"), getParent()
							.getShell(), tEnd))
						return;

					PropertyDAO pDAO = new PropertyDAO();

					// Nothing below runs unless this returns true; on false the dialog stays open
					// with no message.
					boolean ret = pDAO.updateAllPort(ports);

					// Registered ports are cleared only when the property update succeeded and the
					// checkbox is ticked, and each of the four ranges is passed as its pair from
					// ports.
					if (ret && removeButton.getSelection()) {
						DeviceDAO ddao = new DeviceDAO();

						ddao.removePorts("TELNET_PORT", ports[0], ports[1]);
						ddao.removePorts("DATA_PORT", ports[2], ports[3]);
						ddao.removePorts("CMD_PORT", ports[4], ports[5]);

						ServiceForwardingDAO dbd = new ServiceForwardingDAO();
						dbd.removePorts(ports[6], ports[7]);
					}

					// The dialog closes only after a successful update, once the confirmation box
					// has been dismissed.
					if (ret) {
						MessageBox ok = new MessageBox(shell, SWT.ICON_INFORMATION);
						ok.setText(SString.STR("NORMAL_MSG"));
						ok.setMessage(SString.STR("STR_SAVE_COMPLETE"));
						ok.open();
						shell.dispose();
					}
				} catch (Exception e) {
					// Any exception from the DAOs is only printed, and the dialog stays open.
					e.printStackTrace();
				}
			}

		});
		saveButton.setBounds(242, 195, 58, 25);
		saveButton.setText(SString.STR("BTN_SAVE"));

		Button cancelButton = new Button(shell, SWT.NONE);
		// Closes without saving; the values loaded into portMap stay as they were.
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				shell.dispose();
			}
		});
		cancelButton.setBounds(317, 195, 58, 25);
		cancelButton.setText(SString.STR("BTN_CANCEL"));

	}
}
