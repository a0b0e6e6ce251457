/*
 * An empty Thread subclass whose run is inherited unchanged from Thread.
 */
package com.peldara.iw.dsci;

public class ProcessSocket extends Thread {

	public ProcessSocket() {
	}
}
