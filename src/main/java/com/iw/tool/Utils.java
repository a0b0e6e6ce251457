/*
 * Static helpers for the dialogs: Windows window lookup by title, select-all-on-focus for text
 * fields, and checks of port, IPv4 and MAC text; the port check that takes a shell also warns the
 * user and refocuses the control.
 */
package com.iw.tool;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Utils {

	public static boolean isWindowExist(String windowName) {

		// Looks up a top-level window by exact title with no class filter, through SWT's internal
		// win32 bindings; a non-zero handle means a match.
		long hWnd = OS.FindWindow(null, new TCHAR(0, windowName, true));

		if (hWnd != 0)
			return true;
		return false;
	}

	public static void setTabSelect(List<?> list) {
		for (int i = 0; i < list.size(); i++) {
			// Every element must be a Text; any other type throws ClassCastException here, at
			// registration time.
			Text textField = (Text) list.get(i);

			textField.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent evt) {
					try {
						Text text = (Text) evt.getSource();
						text.selectAll();
					} catch (ClassCastException e) {

					}

				}
			});

		}

	}

	/**
	 * Accepts 1 to 65535; text that is not a number, including null, is caught and gives false.
	 */
	public static boolean portValid(String port) {
		try {
			int value = Integer.parseInt(port);
			if (value < 1 || value > 65535)
				return false;
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the same 1 to 65535 range as the String overload, but on failure it shows a warning
	 * naming msg and moves focus to obj.
	 */
	public static boolean portValid(int port, String msg, Shell shell, Control obj) {
		boolean show = false;

		if (port < 1 || port > 65535) {
			show = true;
		}

		if (show) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
			mb.setMessage(SString.STR("STR_THE_VALUE_OF") + " " + msg + " "
					+ SString.STR("STR_IS_INVAILD"));
			mb.setText(SString.STR("NORMAL_WARNING"));
			mb.open();
			obj.setFocus();

			return false;
		}

		return true;
	}

	public static boolean ipValid(String ip)
	{
		try {
			String[] digits = ip.split("\\.");
			if (digits.length != 4)
				return false;
			for (String num : digits) {
				int value = Integer.parseInt(num);
				if (value < 0 || value > 255)
					return false;
			}
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Expects six colon-separated parts in 17 characters and tests the first two characters of
	 * each as hex digits; a part shorter than two characters throws, which is caught as false.
	 */
	public static boolean macValid(String mac) {
		if (mac.length() != 17)
			return false;

		String[] digi = mac.split(":");
		if (digi.length != 6)
			return false;

		for (String part : digi) {
			char[] chs = part.toCharArray();

			try {
				int value = Integer.parseInt(String.valueOf(chs[0]), 16);

				if (value < 0 || value > 15)
					return false;

				value = Integer.parseInt(String.valueOf(chs[1]), 16);

				if (value < 0 || value > 15)
					return false;

			} catch (Exception e) {
				return false;
			}

		}
		return true;
	}

}
