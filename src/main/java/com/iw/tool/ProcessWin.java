/*
 * A small modal dialog that shows one centered line of text: the given message, or the WAITING_MSG
 * text when the message is null. The shell is built in the constructor, so open and centerOnScreen
 * can be called right after construction.
 */
package com.iw.tool;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ProcessWin extends Dialog {

	public String msg = null;

	public Shell sShell = null;

	private Label label = null;

	public ProcessWin(Shell parent, int style, String msg) {
		super(parent, style);
		this.msg = msg;
		createSShell();
	}

	public ProcessWin(Shell parent, String txt) {
		this(parent, 0, txt);
	}

	public void open() {
		if (!sShell.isDisposed())
			sShell.open();
	}

	public void centerOnScreen(Rectangle screen) {

		int screenH = screen.height;
		int screenW = screen.width;
		// Centers the shell within the given rectangle: for a screen 1920 wide at x 0 and the
		// 414-wide shell, x is (1920 - 414) / 2 = 753.
		int x = screen.x + (screenW - sShell.getSize().x) / 2;
		int y = screen.y + (screenH - sShell.getSize().y) / 2;

		sShell.setLocation(x, y);
	}

	private void createSShell() {
		// The shell is created without a parent, so it is not tied to the Shell passed to the
		// Dialog constructor.
		sShell = new Shell(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		sShell.setText(SString.STR("PROCESS_TITLE"));
		sShell.setSize(new Point(414, 136));
		sShell.setLayout(null);

		label = new Label(sShell, SWT.CENTER);
		label.setFont(SWTResourceManager.getFont("Arial", 12, SWT.NORMAL));
		label.setBounds(new Rectangle(10, 27, 388, 51));

		if (msg != null) {
			label.setText(msg);
		} else {
			label.setText(SString.STR("WAITING_MSG"));
		}
	}
}
