// Stand-in for SWT's Windows-only org.eclipse.swt.internal.win32.OS (not in the GTK SWT jar),
// only the member com.iw.tool.Utils.isWindowExist calls. There are no Windows windows on Linux:
// FindWindow finds none (returns 0).
package org.eclipse.swt.internal.win32;

public class OS {

	/**
	 * Both arguments are ignored here; SWT on Windows calls the Win32 FindWindow.
	 */
	public static long FindWindow(TCHAR lpClassName, TCHAR lpWindowName) {
		return 0;
	}
}
