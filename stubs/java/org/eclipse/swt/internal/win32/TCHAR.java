// Stand-in for SWT's Windows-only org.eclipse.swt.internal.win32.TCHAR (not in the GTK SWT jar),
// only the member com.iw.tool.Utils.isWindowExist calls: a null-terminated UTF-16 string.
package org.eclipse.swt.internal.win32;

public class TCHAR {

	public char[] chars;

	public TCHAR(int codePage, String string, boolean terminate) {
		int length = string.length();
		chars = new char[terminate ? length + 1 : length];
		string.getChars(0, length, chars, 0);
	}
}
