package test;

import com.peldara.iw.windowsService.CentralMainService;

/**
 * Runs the Central service without the service wrapper ([SERVICE] service_debug_mode=yes):
 * the same start, and stop when the JVM shuts down.
 */
public class DebugMain {

	public static void main(String[] args) {
		// Set before the hook is added and start runs, because both use it.
		CentralMainService.thisClass = new CentralMainService();
		// Ctrl+C or JVM exit calls stop(0), as the service wrapper would.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				CentralMainService.thisClass.stop(0);
			}
		});
		CentralMainService.thisClass.start(args);
	}
}
