/*
 * Abstract base for ByteTransferInterface replies that hold two RetHeader slots, rh and iwRh, both
 * null until set; ReceiveKeepAlive extends it.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.ByteTransferInterface;

public abstract class IWSelfCmdRet implements ByteTransferInterface {

	private RetHeader rh = null;
	private RetHeader iwRh = null;

	public RetHeader getRh() {
		return rh;
	}

	public void setRh(RetHeader rh) {
		this.rh = rh;
	}

	public RetHeader getIwRh() {
		return iwRh;
	}

	public void setIwRh(RetHeader iwRh) {
		this.iwRh = iwRh;
	}
	
	
}
