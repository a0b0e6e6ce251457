// Stand-in for the Java Service Wrapper (Tanuki Software) class org.tanukisoftware.wrapper.WrapperManager,
// only the members Central calls. No native wrapper: the listener runs in this JVM, start(args) at once,
// stop(exitCode) when the JVM shuts down (shutdown hook) or when stop() is called.
package org.tanukisoftware.wrapper;

public final class WrapperManager {

	public static final int WRAPPER_CTRL_LOGOFF_EVENT = 202;

	private static WrapperListener listener = null;

	private WrapperManager() {
	}

	/**
	 * No control event ever reaches listener.controlEvent here, unlike the real wrapper.
	 */
	public static void start(WrapperListener wrapperListener, String[] args) {
		listener = wrapperListener;
		Runtime.getRuntime().addShutdownHook(new Thread("WrapperManager-shutdown") {
			public void run() {
				stopListener(0);
			}
		});
		Integer exitCode = wrapperListener.start(args);
		if (exitCode != null) {
			stop(exitCode.intValue());
		}
	}

	public static void stop(int exitCode) {
		stopListener(exitCode);
		System.exit(exitCode);
	}

	/** Not a Windows service: runs as a plain process. */
	public static boolean isLaunchedAsService() {
		return false;
	}

	/** wrapper.ignore_user_logoffs is not set (the wrapper's default). */
	public static boolean isIgnoreUserLogoffs() {
		return false;
	}

	private static synchronized void stopListener(int exitCode) {
		if (listener == null) {
			return;
		}
		WrapperListener l = listener;
		listener = null;
		l.stop(exitCode);
	}
}
