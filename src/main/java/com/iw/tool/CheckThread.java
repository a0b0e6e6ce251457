/*
 * Runs a service start or stop request on a background thread, then polls once a second until the
 * services reach the wanted state or the wait runs out. run picks the action from the WaitType and
 * calls the static CentralTool start or stop method. It then calls one of the wait methods, which
 * records the outcome in executeSuccess and returns a status line. When a waiting form is used, it
 * is shown at the start and hidden at the end through Display.asyncExec, so widget access runs on
 * the UI thread while the polling stays off it.
 */
package com.iw.tool;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CheckThread extends Thread {
	public enum WaitType {
		ALL_START, ALL_STOP, DB_START, DB_START_NO_CHECK, DB_STOP, WEB_START, WEB_STOP
	};

	private ProcessWin processWin = null;
	private Text txtMsg = null;
	private WaitType type;
	private Display display = null;
	private boolean withWaittingForm = false;
	private Shell shell = null;
	private CentralTool tool;
	/**
	 * Number of one-second polls each wait method makes, so the default of 60 gives roughly a
	 * minute before giving up.
	 */
	private int waitStartTime = 60;
	/**
	 * Set only when a wait method's final check confirms the wanted state; read by callers through
	 * isExecSuccess once the thread is done.
	 */
	private boolean executeSuccess = false;

	/**
	 * Takes the display from the given shell and always shows the waiting form.
	 */
	public CheckThread(CentralTool tool, Combo dbCombo, Combo webServerCombo, Button startButton, Button closeButton,
			Shell shell, ProcessWin pw, Text txt, WaitType type) {
		this.processWin = pw;
		this.txtMsg = txt;
		this.type = type;
		this.display = shell.getDisplay();
		this.shell = shell;
		withWaittingForm = true;
		this.tool = tool;
	}

	public CheckThread(CentralTool tool, WaitType type) {
		this.type = type;
		this.tool = tool;
		this.shell = tool.getSShell();
		this.display = shell.getDisplay();
		this.processWin = tool.getProcessWin();
		this.txtMsg = tool.getTextArea();
		withWaittingForm = true;
	}

	/**
	 * withWaitForm false skips showing the form and also skips appending the result message to the
	 * text area.
	 */
	public CheckThread(CentralTool tool, WaitType type, boolean withWaitForm) {
		this.withWaittingForm = withWaitForm;
		this.type = type;
		this.tool = tool;
		this.shell = tool.getSShell();
		this.display = shell.getDisplay();
		this.processWin = tool.getProcessWin();
		this.txtMsg = tool.getTextArea();
	}

	private void showWaittingForm() {
		// Queued to the UI thread because widgets may only be touched there; this method returns
		// at once and the polling goes on.
		display.asyncExec(new Runnable() {
			public void run() {
				Shell sShell = tool.getSShell();
				// a disposed window has to be recreated before its size can be read
				if (processWin.sShell.isDisposed())
					processWin = new ProcessWin(sShell, 0, null);

				Point p = sShell.getLocation();
				// Centers the form over the main window, e.g. main at (100, 100) sized 800x600 and
				// form 300x100 gives x = 100 + 250 = 350 and y = 100 + 250 = 350.
				int x = p.x + (sShell.getSize().x - processWin.sShell.getSize().x) / 2;
				int y = p.y + (sShell.getSize().y - processWin.sShell.getSize().y) / 2;

				// An already visible form is neither moved nor reopened.
				if (processWin.sShell.isVisible())
					return;

				processWin.sShell.setLocation(x, y);
				processWin.open();
			}
		});
	}

	public boolean isExecSuccess() {
		return executeSuccess;
	}

	public void run() {
		// Cleared first so that a path which never reaches a wait method reports false.
		executeSuccess = false;
		if (withWaittingForm)
			showWaittingForm();
		String msg = "";

		if (WaitType.ALL_START == type) {
			LazyLog.trace(this, "WaitType.ALL_START");
			// When the ports are taken nothing is started and only the failure text is reported.
			if (false == tool.checkAllServicePortAviable()) {
				msg = "Socket port is not available!!\n";
			} else {
				CentralTool.startCentralAllService();
				msg = waitAllStart(waitStartTime);
			}
		}

		if (WaitType.ALL_STOP == type) {
			LazyLog.trace(this, "WaitType.ALL_STOP");
			DbUtil.destoryConnectionPool();
			CentralTool.stopCentralAllService();
			msg = waitAllStop(waitStartTime);
		}

		if (WaitType.DB_START == type) {
			LazyLog.trace(this, "WaitType.DB_START");
			if (false == tool.checkDataBasePortAviable()) {
				msg = "Socket port is not available!!\n";
			} else {
				CentralTool.startDatabaseService();
				msg = waitDbStart(waitStartTime);
			}
		}

		if (WaitType.WEB_STOP == type) {
			LazyLog.trace(this, "WaitType.WEB_STOP");
			CentralTool.stopWebService();
			msg = waitWebStop(waitStartTime);
		}

		// With any other WaitType no branch runs, msg stays empty and the form is just hidden.
		printMessageAndCloseWaittingForm(msg);
	}

	private void printMessageAndCloseWaittingForm(String msg) {
		final String message = msg;
		if (display == null)
			return;
		if (!withWaittingForm)
			return;

		if (!display.isDisposed()) {
			// Posted after the runnable from showWaittingForm, so it runs after the form was
			// opened and sees the processWin that runnable may have recreated.
			display.asyncExec(new Runnable() {
				public void run() {
					if (processWin != null)
						if (!processWin.sShell.isDisposed())
							processWin.sShell.setVisible(false);
					if (txtMsg != null && message.length() > 0)
						txtMsg.append(message);
				}
			});

		}
	}

	/** ******************************* Wait service stop ******************************* */
	private String waitAllStop(int waitTime) {
		String msg = "";

		boolean dbStart = tool.isDatabaseServerStarted();
		boolean webStart = tool.isWebServerStarted();
		int tryTime = 0;
		// State is sampled before the sleep, so even services already down cost one second before
		// the break; an interrupt is printed and polling continues.
		while (tryTime++ < waitTime) {
			dbStart = tool.isDatabaseServerStarted();
			webStart = tool.isWebServerStarted();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (true != dbStart && true != webStart) {
				break;
			}
		}

		// Rechecked after the loop because the last sample can be a second old; only this check
		// decides the result.
		dbStart = tool.isDatabaseServerStarted();
		webStart = tool.isWebServerStarted();
		if (dbStart == false && webStart == false) {
			executeSuccess = true;
			msg = " Server is stopped.\n";
		} else {
			msg = " Cound not stop Server! Please stop those windows service(OnCell Central Manager*)\n";
		}
		return msg;
	}

	private String waitWebStop(int waitTime) {
		String msg = "";

		boolean webStart = tool.isWebServerStarted();
		int tryTime = 0;
		// Same polling scheme as waitAllStop, watching the web server alone.
		while (tryTime++ < waitTime) {
			webStart = tool.isWebServerStarted();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (true != webStart) {
				break;
			}
		}

		webStart = tool.isWebServerStarted();
		if (webStart) {
			msg = " Cound not stop web service!\n";
		} else {
			executeSuccess = true;
			msg = " Web service is stopped.\n";
		}
		return msg;
	}

	/** ******************************* Wait service start ******************************* */

	private String waitAllStart(int waitTime) {
		boolean dbStart = tool.isDatabaseServerStarted();
		boolean webStart = tool.isWebServerStarted();
		int tryTime = 0;
		String msg = "";
		while (tryTime++ < waitTime) {
			dbStart = tool.isDatabaseServerStarted();
			webStart = tool.isWebServerStarted();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Breaks only when both are up; if either never starts, all waitTime polls run.
			if (true == dbStart && true == webStart) {
				break;
			}
		}
		dbStart = tool.isDatabaseServerStarted();
		webStart = tool.isWebServerStarted();
		if (dbStart && webStart) {
			executeSuccess = true;
			msg = " Server is started.\n";
		} else
			msg = " Could not start Server.\n";
		return msg;
	}

	private String waitDbStart(int waitTime) {
		String msg = "";
		boolean dbStart = tool.isDatabaseServerStarted();
		// A database already running returns at once without any sleep.
		if (dbStart) {
			executeSuccess = true;
			msg = " Database service is started.\n";
			return msg;
		}

		int tryTime = 0;
		while (tryTime++ < waitTime) {
			dbStart = tool.isDatabaseServerStarted();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (true == dbStart) {
				break;
			}
		}

		dbStart = tool.isDatabaseServerStarted();
		if (dbStart) {
			executeSuccess = true;
			msg = " Database service is started.\n";
		} else {
			msg = " Start Database service failed!\n";
		}
		return msg;
	}

	public int getWaitStartTime() {
		return waitStartTime;
	}

	/**
	 * Read by run when it starts its branch, so set it before start.
	 */
	public void setWaitStartTime(int waitStartTime) {
		this.waitStartTime = waitStartTime;
	}

}
