/*
 * Holds a port number with an enable flag that starts false.
 */
package com.peldara.iw.proxy;

class OnePort {
	public OnePort(int port) {
		this.port=port;
	}
	boolean enable = false;
	int port = 0;
}
