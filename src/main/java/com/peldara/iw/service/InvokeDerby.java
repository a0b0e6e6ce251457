/*
 * Runs a Derby network server on port 1527 on all interfaces in its own thread, polling the stop
 * flag once a second; it sets dead after shutdown or any exception.
 */
package com.peldara.iw.service;

import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;

public class InvokeDerby extends Thread
{
	public boolean stop 				= false;
	public boolean dead					= false;
	
	public InvokeDerby()
	{
		
	}
	

	@Override
	public void run() 
	{
		try {
			NetworkServerControl serverControl = null;
			serverControl = new NetworkServerControl(InetAddress.getByName("0.0.0.0"), 1527);
			serverControl.start(null);
			while (stop == false)
			{
				Thread.sleep(1000);
			}
			serverControl.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dead = true;
	}
}
