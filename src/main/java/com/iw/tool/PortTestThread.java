/*
 * Checks on a background thread whether each control port from PropertyDAO accepts a TCP
 * connection on serverIP, then posts the results to SWT widgets through display.asyncExec. The
 * caller sets display, txt, btn and pBar before start. The progress bar advances once per port,
 * txt[i] shows the open or closed text for port i, and btn is enabled again when checking ends,
 * including after an exception.
 */
package com.iw.tool;

import com.peldara.iw.db.dao.PropertyDAO;
import com.peldara.iw.model.Property;

import java.net.Socket;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

public class PortTestThread extends Thread {
	public String serverIP = "localhost";
	public Text[] txt = new Text[6];
	public Display display = null;
	public Button btn = null;
	public ProgressBar pBar = null;

	@Override
	public void run() {
		try {
			PropertyDAO dao = new PropertyDAO();
			List<Property> list = dao.getControlPorts();
			int[] portStatus = new int[6];
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Property obj = list.get(i);
					try {
						// A port counts as open only when a plain connect succeeds; a refused
						// connection, an unreachable host or a value that Integer.parseInt rejects
						// all land in the catch and mark it 0.
						Socket socket = new Socket(this.serverIP,
								Integer.parseInt(obj.getValue()));
						socket.close();
						portStatus[i] = 1;
					} catch (Exception e) {
						portStatus[i] = 0;
					}
					// The index is copied into a final local so the Runnable, which runs later on
					// the UI thread, captures this iteration's value.
					final int step = i;
					this.display.asyncExec(new Runnable() {
						@Override
						public void run() {
							if ((PortTestThread.this.pBar != null)
									&& (!PortTestThread.this.pBar.isDisposed())) {
								// Each port adds 16, so the sixth port (step 5) sets 96.
								int value = 16 * (step + 1);
								PortTestThread.this.pBar.setSelection(value);
							}
						}
					});
				}
				// A final copy of the results, so the posted runnables can read it after the loop.
				final int[] pt = new int[6];
				System.arraycopy(portStatus, 0, pt, 0, 6);
				for (int i = 0; i < list.size(); i++) {
					final int j = i;
					this.display.asyncExec(new Runnable() {
						@Override
						public void run() {
							if (pt[j] == 1) {
								if (!PortTestThread.this.txt[j].isDisposed()) {
									PortTestThread.this.txt[j] .setText(SString.STR("NORMAL_OPEN"));
								}
							} else if (!PortTestThread.this.txt[j] .isDisposed()) {
								PortTestThread.this.txt[j] .setText(SString.STR("NORMAL_CLOSE"));
							}
						}
					});
				}
				// Posted after the progress and text updates, so the button is enabled once the
				// results are queued for display.
				this.display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if ((PortTestThread.this.btn != null)
								&& (!PortTestThread.this.btn.isDisposed())) {
							PortTestThread.this.btn.setEnabled(true);
						}

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The display is checked here because the exception may have come before display was
			// set, or after the window was closed.
			if ((this.display != null) && (!this.display.isDisposed())) {
				this.display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if ((PortTestThread.this.btn != null)
								&& (!PortTestThread.this.btn.isDisposed())) {
							PortTestThread.this.btn.setEnabled(true);
						}
					}
				});
			}
		}
	}
}
