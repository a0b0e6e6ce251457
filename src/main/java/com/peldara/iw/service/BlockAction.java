/*
 * Tracks open client sockets by IP address and enforces an address filter on them, with all state
 * in static fields shared by every instance. Connections are registered through addAccessClient.
 * filterBlockClient tests an address against accept or block ranges according to filterMode, and
 * closes all of that address's sockets when it is denied. Rule lists are loaded from the database
 * or replaced from the web, then split into accept and block lists. A web update or a mode change
 * re-filters every tracked client.
 */
package com.peldara.iw.service;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.db.dao.BlockListDAO;
import com.peldara.iw.model.BlockClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class BlockAction {
	public static final int BLOCK = 1;
	public static final int ACCEPT = 0;
	public static final int NONE = -1;
	private static BlockAction instance = null;
	/**
	 * Starts at NONE, so every address is allowed until a mode is set.
	 */
	private static int filterMode = NONE;
	private static List<BlockClient> blockList = new ArrayList<BlockClient>();
	private static List<BlockClient> acceptList = new ArrayList<BlockClient>();
	private static List<BlockClient> allList = new ArrayList<BlockClient>();
//	there may be one client make two or more connections
	private static HashMap<String, List<Socket>> allAccessClient = new HashMap<String, List<Socket>>();

	public static BlockAction getInstance() {
        if (instance != null)
            return instance;
        instance = new BlockAction();
        return instance;
    }

//	log the access connection to system
	public void addAccessClient(String key, Socket fd){
		List<Socket> socketList = allAccessClient.get(key.split("/")[1]);
		if(socketList == null){
			socketList = new ArrayList<Socket>();
		}
		socketList.add(fd);
		allAccessClient.put(key.split("/")[1], socketList);
	}

//	when connections end, delete client
//	close socket or remove socket
	public void deleteAccessClient(String key){
		// Acts only when the filter denies the address; an allowed client keeps its sockets and
		// map entry.
		boolean ret = filterBlockClient(key);
		if(!ret){
			List<Socket> socketList = allAccessClient.get(key);
			if(socketList == null){
				allAccessClient.remove(key);
				return;
			}
			for(int i = 0; i < socketList.size(); i++){
				if(!(socketList.get(i).isClosed())){
					try {
						socketList.get(i).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			allAccessClient.remove(key);
		}
	}

	public void checkAccessClient(){
//		filter has set, for loop all client and check
//		iterate over a copy, closing a socket removes the client from the map
		for(Object key: new ArrayList<String>(allAccessClient.keySet())){
			// Map keys have no slash, so the filter parses them as bare addresses.
			filterBlockClient(key.toString());
		}
	}

	//close the connection, and erase the socket
	public void closeSocket(String key){
		List<Socket> socketList = allAccessClient.get(key);
		try{
			if(socketList == null){
				allAccessClient.remove(key);
				return;
			}
//			remove same ip all the socket connect to manager
			for(int i = 0; i < socketList.size(); i++){
				Socket tmpfd = socketList.get(i);
				if(tmpfd == null){
					continue;
				}else if(!(tmpfd.isClosed())){
					try {
						tmpfd.close();
						socketList.remove(i);
						i--;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The entry is dropped even if null or already-closed sockets were left in the list.
			allAccessClient.remove(key);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void eraseSocket(Socket fd){
		InetAddress inetAdd = fd.getInetAddress();
		if(inetAdd != null){
			try{
				// Derives the key the same way as addAccessClient. Only the first equal socket is
				// removed, and an emptied list stays in the map.
				String key = inetAdd.toString().split("/")[1];
				List<Socket> socketList = allAccessClient.get(key);
				if(socketList != null){
					for(int i = 0; i < socketList.size(); i++){
						Socket tmpfd = socketList.get(i);
						if((tmpfd != null) && (tmpfd.equals(fd))){
							socketList.remove(i);
							break;
						}
					}
				}else{
					allAccessClient.remove(key);
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public List<BlockClient> getWhiteList(){
		return acceptList;
	}

	public List<BlockClient> getBlockList(){
		return blockList;
	}

	public List<BlockClient> getActionList(){
		return allList;
	}

	public boolean filterBlockClient(String tmpIP){
		long hostIP;
        if(tmpIP.contains("/")){
        	hostIP = getIPtoInt(tmpIP.split("/")[1]);
        }else{
        	hostIP = getIPtoInt(tmpIP);
        }
        switch(filterMode){
        case NONE:
//        		do nothing, allow access
        	break;
        // Whitelist: the address passes only if some accept range covers it, so an empty accept
        // list denies every client.
        case ACCEPT:
			for (int i = 0; i < acceptList.size(); i++) {
				long from = getIPtoInt(acceptList.get(i).getLan_IP_start());
				long to = getIPtoInt(acceptList.get(i).getLan_IP_end());
				if(isIPRange(from, to, hostIP)){
					return true;
				}
			}
        	closeSocket(tmpIP);	//not allow access, close socket
        	return false;
        // Blacklist: denied if any block range covers it, otherwise allowed.
        case BLOCK:
        	for (int i = 0; i < blockList.size(); i++) {
        		long from = getIPtoInt(blockList.get(i).getLan_IP_start());
				long to = getIPtoInt(blockList.get(i).getLan_IP_end());
				if (isIPRange(from, to, hostIP)){
		        	closeSocket(tmpIP);	//not allow access, close socket
		        	return false;
				}
			}
        	break;
        }
        return true;
	}

	private long getIPtoInt(String tmp){
		String[] tmpArr = tmp.toString().split("\\.");
		long ip = 0;
		for (int i = 0; i < 4; i++) {
			ip += parseIp(tmpArr[3 - i]) * Math.pow(2, (i * 8));
		}
		return ip;
	}

	/**
	 * Steps from from up to to, so it matches from <= hostIP <= to, returns false when from
	 * exceeds to, and takes time proportional to the range width.
	 */
	private Boolean isIPRange(long from, long to, long hostIP){
		for (long i = from; i <= to; i++) {
			if (i == hostIP){
				return true;
			}
		}
		return false;
	}

    /**
     * Loads memory only; nothing is written back and tracked clients are not rechecked.
     */
    public boolean setBlockActionfromDB(List<BlockClient> list){
    	add2Mem(list);
		return true;
    }

    public boolean setBlockActionfromWeb(List<BlockClient> list){
    	if (list == null) return false;
    	// Replaces the stored rules by deleting all rows before inserting the new list.
    	BlockListDAO blockDAO = new BlockListDAO();
//    	delete old database
    	blockDAO.delAllBlockAction();
//  	add to database
    	blockDAO.addBlockActionMutiple(list);
    	add2Mem(list);
//    	block list has been changed, check again
    	checkAccessClient();
		return true;
    }

    /**
     * Rebuilds the lists in place, so lists returned by the getters see the change; entries with
     * another mode stay only in allList.
     */
    private void add2Mem(List<BlockClient> list){
		allList.clear();
		allList.addAll(list);
		blockList.clear();
		acceptList.clear();
		for(int i = 0; i < allList.size(); i++){
			switch(allList.get(i).getMode()){
			case ACCEPT:
				acceptList.add(allList.get(i));
				break;
			case BLOCK:
				blockList.add(allList.get(i));
				break;
			}
		}
    }

    /**
     * Shifts in eight bits per dotted part; getIPtoInt passes a single octet, so the result is
     * that octet's value.
     */
    private static int parseIp(String address) {
		int result = 0;

		for (String part : address.split(Pattern.quote("."))) {
			result <<= 8;
			result |= Integer.parseInt(part);
		}

		return result;
	}

	public int getFilterMode(){
		return filterMode;
	}

    /**
     * Unlike setFilterMode, neither writes the config nor rechecks clients.
     */
    public void setFilterModeFromFile(int filterMode){
    	BlockAction.filterMode = filterMode;
    }

	public void setFilterMode(int filterMode){
		//write to config.ini
		OcmConfig.setIniData("SERVER", "block_action_mode", Integer.toString(filterMode));
    	BlockAction.filterMode = filterMode;
//    	block list has been changed, check again
    	checkAccessClient();
	}
}
