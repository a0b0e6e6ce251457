/*
 * Publishes device-tree data on a background thread. start() launches one FeedThread, which every
 * two seconds builds an AsyncMessage for the feedLoadDeviceTree destination, fills it with three
 * RequestController results and routes it through the message broker. stop() clears the thread's
 * running flag so its loop ends.
 */
package com.peldara.iw.service.feed;

import com.peldara.iw.service.RequestController;

import flex.messaging.MessageBroker;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.util.UUIDUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceTreeFeed implements Serializable {
	
	private static final long serialVersionUID = 3582668097862016476L;
    private FeedThread thread;

    public DeviceTreeFeed() 
    {
    }

    /**
     * A call made while a thread is still held does nothing, so repeated starts do not launch
     * extra feed threads.
     */
    public void start() 
    {   
        if ( thread == null ) {
            thread = new FeedThread();
            thread.start();
        } else
            return;   
        return;
    }
    
    public void stop() 
    {
        if ( thread != null ) {
            thread.running = false;
            thread = null;
            // The pause does not wait for the thread to finish, and the loop sleeps two seconds
            // per pass, so one more message may be sent after stop returns.
            try { Thread.sleep(1000); } catch ( Exception ignore ) {}
        }
        return;
    }
    
    public static class FeedThread extends Thread {
        
        public boolean running = true;

        public void run() 
        {
            MessageBroker msgBroker = MessageBroker.getMessageBroker(null);
            // One client ID is reused for every message this thread sends, while each message gets
            // a fresh message ID.
            String clientID = UUIDUtils.createUUID(false);
            AsyncMessage msg = null;
            while (running) {
            	msg = new AsyncMessage();
                msg.setDestination("feedLoadDeviceTree");
                msg.setClientId(clientID);                   
                try {
                	UUIDUtils.createUUID(false);
                } catch (Exception e) {
                	return;
                }                        
                msg.setMessageId(UUIDUtils.createUUID(false));
                msg.setTimestamp(System.currentTimeMillis());
                // Set data into message.
                List<Object> datas = new ArrayList<Object>();
                datas.add(RequestController.loadDeviceTreeData(0L));
                datas.add(RequestController.getDevicesByGroupName("All Devices"));
                datas.add(RequestController.getAllUserPorts());
                
                msg.setBody(datas);           
                msgBroker.routeMessageToService(msg, null);
                try {Thread.sleep(2000);} catch ( Exception ignore ) {}
            }
        }

    }
    
}
