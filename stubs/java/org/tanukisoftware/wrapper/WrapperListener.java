// Stand-in for the Java Service Wrapper (Tanuki Software) interface org.tanukisoftware.wrapper.WrapperListener:
// the served wrapper 3.2.3 lacks WrapperManager.isIgnoreUserLogoffs(); see WrapperManager (stand-in) in this folder.
package org.tanukisoftware.wrapper;

public interface WrapperListener {

	Integer start(String[] args);

	int stop(int exitCode);

	void controlEvent(int event);
}
