/*
 * Keeps an IPv4 filter in memory along with the open sockets of each client address, and closes
 * the sockets of any address the filter rejects. BlockClient ranges arrive from the database or
 * the web and are split by mode into accept and block lists. filterBlockClient checks an address
 * against the list that filterMode selects. All state is static, so every instance shares it, and
 * changing the rules from the web or calling setFilterMode re-checks every tracked address.
 */
package com.peldara.iw.service;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.db.dao.BlockListDAO;
import com.peldara.iw.model.BlockClient;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class BlockAction {
	public static final int NONE = -1;
	public static final int ACCEPT = 0;
	public static final int BLOCK = 1;
	
	private static BlockAction instance = null;
	/**
	 * Starts as -1 (NONE). ACCEPT keeps only addresses inside an accept range, BLOCK cuts
	 * addresses inside a block range, and any other value lets every address through.
	 */
	private static int filterMode = -1;
	private static List<BlockClient> blockList = new ArrayList<BlockClient>();
	private static List<BlockClient> acceptList = new ArrayList<BlockClient>();
	private static List<BlockClient> allList = new ArrayList<BlockClient>(); // all BlockClient include blockList + acceptList
	private static HashMap<String, List<Socket>> allAccessClient = new HashMap<String, List<Socket>>(); // all Access client list (all of routine client)
	
	public static BlockAction getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new BlockAction();
		return instance;
	}
	
	public void addAccessClient(String key, Socket fd) {
		// The key must contain a slash or index 1 is out of bounds; the first socket from an
		// address creates its list.
		List<Socket> socketList = allAccessClient.get(key.split("/")[1]);
		if (socketList == null) {
			socketList = new ArrayList<Socket>();
		}
		socketList.add(fd);
		allAccessClient.put(key.split("/")[1], socketList);
	}

	public void deleteAccessClient(String key) {
		// Sockets are closed only when the filter rejects the address. By then closeSocket has
		// already removed this key, so the lookup finds no list and the method returns early.
		boolean ret = filterBlockClient(key);
		if (!ret) {
			List<Socket> socketList = allAccessClient.get(key);
			if (socketList == null) {
				allAccessClient.remove(key);
				return;
			}
			for (int i=0; i<socketList.size(); i++) {
				if (!socketList.get(i).isClosed()) {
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
	
	public void checkAccessClient() {
		// iterate over a copy: filterBlockClient may remove entries from the map
		for (Object key : new ArrayList<String>(allAccessClient.keySet())) {
			filterBlockClient(key.toString());
		}
	}
	
	public void closeSocket(String key) {
		List<Socket> socketList = allAccessClient.get(key);
		if (socketList == null) {
			allAccessClient.remove(key);
			return;
		}
		for (int i=0; i<socketList.size(); i++) {
			if (!socketList.get(i).isClosed()) {
				try {
 					socketList.get(i).close();
					// Removing at i shifts the later sockets down, so i-- keeps the next one from
					// being skipped. Sockets already closed stay in the list, and the list is
					// dropped with the map entry anyway.
					socketList.remove(i);
					i--;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		allAccessClient.remove(key);
	}
	
	public void eraseSocket(Socket fd) {
		String key = fd.getInetAddress().toString().split("/")[1];
		List<Socket> socketList = allAccessClient.get(key);
		if (socketList == null) {
			allAccessClient.remove(key);
			return;
		}
		// The loop stops right after the removal, because continuing a for-each over a list it has
		// just changed would throw ConcurrentModificationException.
		for (Socket tmpfd : socketList) {
			if (tmpfd.equals(fd)) {
				socketList.remove(tmpfd);
				break;
			}
		}
	}
	
	public List<BlockClient> getWhiteList() {
		return acceptList;
	}
	
	public List<BlockClient> getBlockList() {
		return blockList;
	}
	
	public List<BlockClient> getActionList() {
		return allList;
	}
	
	public boolean filterBlockClient(String tmpIP) {
		long hostIP;
		if (tmpIP.contains("/")) {
			hostIP = getIPtoInt(tmpIP.split("/")[1]);
		} else {
			hostIP = getIPtoInt(tmpIP);
		}
		long from, to;
	
		switch (filterMode) {
		case NONE:
			break;
		case ACCEPT:
			for (int i=0; i<acceptList.size(); i++) {
				from = getIPtoInt(acceptList.get(i).getLan_IP_start());
				to = getIPtoInt(acceptList.get(i).getLan_IP_end());
				if (isIPRange(from, to, hostIP)) {
					return true;
				}
			}
			closeSocket(tmpIP);
			return false;
		case BLOCK:
			for (int i=0; i<blockList.size(); i++) {
				from = getIPtoInt(blockList.get(i).getLan_IP_start());
				to = getIPtoInt(blockList.get(i).getLan_IP_end());
				if (isIPRange(from, to, hostIP)) {
					closeSocket(tmpIP);
					return false;
				}
			}
			break;
		}
		
		return true;
	}
	
	private long getIPtoInt(String tmp) {
		String[] tmpArr = tmp.toString().split("\\.");
		long ip = 0;
		
		for (int i=0; i<4; i++) {
			ip += (parseIp(tmpArr[3-i]) * Math.pow(2, i*8));
		}
		
		return ip;
	}
	
	private Boolean isIPRange(long from, long to, long hostIP) {
		// Steps through every value from from to to, inclusive. When from is greater than to,
		// nothing matches and the result is false.
		for (long i=from; i<=to; i++) {
			if (i == hostIP) {
				return true;
			}
		}
		return false;
	}
	
	public boolean setBlockActionfromDB(List<BlockClient> list) {
		add2Mem(list);
		return true;
	}
	
	public boolean setBlockActionfromWeb(List<BlockClient> list) {
		if (list == null) { return false; }
		
		BlockListDAO blockDAO = new BlockListDAO();
		// Stored rules are replaced wholesale before memory is, and checkAccessClient then applies
		// the new rules to clients already connected.
		blockDAO.delAllBlockAction();
		blockDAO.addBlockActionMutiple(list);
		add2Mem(list);
		checkAccessClient();
		return true;
	}
	
	private void add2Mem(List<BlockClient> list) {
		// Entries whose mode is neither ACCEPT nor BLOCK are kept only in allList.
		allList.clear();
		allList.addAll(list);
		blockList.clear();
		acceptList.clear();
		for (int i=0; i<allList.size(); i++) {
			switch (allList.get(i).getMode()) {
			case ACCEPT:
				acceptList.add(allList.get(i));
				break;
			case BLOCK:
				blockList.add(allList.get(i));
				break;
			default:
				break;
			}
		}
	}
	
	private static int parseIp(String address) {
	    int result = 0;

	    // iterate over each octet
	    for (String part : address.split(Pattern.quote("."))) {

	        // shift the previously parsed bits over by 1 byte
	        result = result << 8;
	        // set the low order bits to the current octet
	        result |= Integer.parseInt(part);
	    }
	    return result;
	}

	public int getFilterMode() {
		return filterMode;
	}
	
	public void setFilterModeFromFile(int filterMode) {
		// Unlike setFilterMode, this neither writes the ini file nor re-checks connected clients.
		BlockAction.filterMode = filterMode;
	}
	
	public void setFilterMode(int filterMode) {
		OcmConfig.setIniData("SERVER", "block_action_mode", Integer.toString(filterMode));
		BlockAction.filterMode = filterMode;
		checkAccessClient();
	}
}
