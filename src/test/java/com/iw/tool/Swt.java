package com.iw.tool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives the tool's SWT windows in tests (GTK, under Xvfb): presses buttons as a click does and answers the
 * MessageBoxes the tool opens (they block in gtk_dialog_run) with OK/Yes, keeping their messages.
 */
final class Swt {
	/** Messages of the MessageBoxes answered so far. */
	static final List<String> messages = new ArrayList<String>();
	private static Display display;
	private static MessageBox last;

	private Swt() {
	}

	/** A parent shell; from now on MessageBoxes are answered. */
	static Shell shell() {
		// The answering timer is installed once per display and then runs for the rest of the JVM.
		if (display == null) {
			display = Display.getDefault();
			// MessageBox.open blocks inside gtk_dialog_run, but that nested loop still runs
			// timers, so polling every 50 ms reaches the open box.
			display.timerExec(50, new Runnable() {
				public void run() {
					Object d = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
					// Comparing with last answers a box only once, even if it is still open at the
					// next tick.
					if (d instanceof MessageBox && d != last) {
						last = (MessageBox) d;
						messages.add(last.getMessage());
						try {
							Field f = MessageBox.class.getDeclaredField("handle");
							f.setAccessible(true);
							// Boxes with a Yes button get Yes; all others get OK.
							int answer = (last.getStyle() & SWT.YES) != 0 ? SWT.YES : SWT.OK;
							// Emitting "response" on the dialog's GTK handle ends gtk_dialog_run
							// as a button click would.
							OS.g_signal_emit_by_name(f.getLong(last), Converter.wcsToMbcs("response", true), answer);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
					}
					// timerExec fires only once, so the timer reschedules itself on every tick.
					display.timerExec(50, this);
				}
			});
		}
		// Cleared for each new shell, so lastMessage only sees the current test's boxes.
		messages.clear();
		return new Shell(display);
	}

	/** The last MessageBox's message, or null. */
	static String lastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/** The controls of class c under root, in the order they were created. */
	static <T extends Control> List<T> all(Composite root, Class<T> c) {
		List<T> found = new ArrayList<T>();
		for (Control child : root.getChildren()) {
			if (c.isInstance(child))
				found.add(c.cast(child));
			if (child instanceof Composite)
				found.addAll(all((Composite) child, c));
		}
		return found;
	}

	/** Presses the button labelled text (the first one under root). */
	static void press(Composite root, String text) {
		for (Button b : all(root, Button.class))
			if (b.getText().equals(text)) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no button " + text);
	}

	/** Runs the event loop until done or ms passed; returns done. */
	static boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		// When nothing is queued, sleep 20 ms rather than spin. An interrupt ends the wait as not
		// done.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return false;
				}
		// Checked once more, so a condition met right at the deadline still counts.
		return done.getAsBoolean();
	}

	/** Runs what is queued on the event loop. */
	static void drain() {
		while (display.readAndDispatch())
			;
	}

	/** A private field of the tool's code (widgets it keeps to itself). */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the owner's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
