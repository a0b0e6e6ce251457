/*
 * Runs a selector loop over device connections that other code registers, each with a kind as its
 * attachment (1 command, 2 data, 3 forwarding, per the comments). When a channel is readable, its
 * first packet gives the device MAC, and the worker waits for that device's UDP thread. The worker
 * then looks up a stored host port in the database or the device model, and allocates and persists
 * one if none is found. Last, it asks its ReadWriteThreadNIO to open a host server socket for that
 * port and channel. KeyMACAddress, connectionType and deviceBehind pass state for the current key
 * between helper calls, so keys must be handled one at a time on this thread. Setting stopFlag
 * ends the loop and stops the read/write thread.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.parser.ServiceForwardingParser;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * Reads the identification data of registered device connections,
 * allocates the matching host port and hands the connection over
 * to the read/write thread.
 */

public class AcceptWorkerNIO extends Thread {
	public Socket client = null;
	public boolean stopFlag = false;
	public int connectionType;
	public AcceptThread acceptThread = null;
    private byte serviceUniqueId = (byte) -1;
	private Selector selectModel;
	/**
	 * Reused for every read; getReconnectionDsPort parses from its backing array, so it must still
	 * hold the packet just read.
	 */
	private ByteBuffer OnCellBuffer = ByteBuffer.allocate(1024);
	/**
	 * Key for the current connection: the device MAC, or the forwarding record's port identify
	 * once a kind 3 packet is parsed.
	 */
	private String KeyMACAddress;
	private int readLen = 0;
	private Device device = null;
	/**
	 * Forwarding record parsed from the current kind 3 packet, read by later helper calls for the
	 * same key.
	 */
	private ServiceForwarding deviceBehind = null;
	private byte[] mac = new byte[6];
	/**
	 * Started by run and told to stop when run's loop ends; it receives each channel once a host
	 * port is known.
	 */
	private ReadWriteThreadNIO readWriteThread = new ReadWriteThreadNIO();

	AcceptWorkerNIO(AcceptThread acceptThread) {
		this.acceptThread = acceptThread;
	}

	/**
	 * Returns the index 0 command port for kind 1 and the index 0 data port for kind 2; a null
	 * device or any other kind gives 0.
	 */
	public int getPortByKind(int kind, Device device) {
		int dsport = 0;
		if (device == null)
			return 0;
		// kind 1: command port, kind 2: data port
		switch (kind) {
		case 1:
			dsport = device.getCmdPort(0);
			break;
		case 2:
			dsport = device.getDataPort(0);
			break;
		default:
			dsport = 0;
		}
		return dsport;
	}

	public void run() {
		readWriteThread.start();
		try {
			// The selector is created here, so channels can only be registered after run has
			// started.
			selectModel = Selector.open();
		} catch (IOException e1) {
			LazyLog.warning(this, e1.toString());
			e1.printStackTrace();
		}
		int printOne = selectModel.keys().size();
		int keysAdded = 0;
		while (stopFlag == false) {
			try {
				// The 200 ms timeout brings control back regularly, so stopFlag is checked. It
				// also bounds how long a register call from another thread waits on a select in
				// progress.
				if ((keysAdded = selectModel.select(200)) <= 0) {
					continue;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				Set<SelectionKey> readKeys = selectModel.selectedKeys();

				Iterator<SelectionKey> iterator = readKeys.iterator();
				if (printOne < selectModel.keys().size() && selectModel.keys().size() > 0) {
					printOne++;
				}
				while (iterator.hasNext()) {
					int dsport = 0;
					SelectionKey selectionKey = (SelectionKey) iterator.next();
					// The key must be removed from the selected set, or the selector reports it
					// again on the next pass.
					iterator.remove();

					SocketChannel OnCellChannel = (SocketChannel) selectionKey.channel();
					// on cell have three type(from data Socket is 2, from cmd
					// Socket is 1, from relay
					// Socket is 3);
					int kindString = (Integer) selectionKey.attachment();
					setConnectionType(kindString);
					if (selectionKey.isAcceptable()) {

					}
					if (selectionKey.isReadable() == true) {
						try {
							// Clearing first makes the packet start at index 0, where bytes 0-5
							// give the MAC.
							OnCellBuffer.clear();

							int readLen = OnCellChannel.read(OnCellBuffer);
							// A negative count means the peer closed, so the channel is closed,
							// which also cancels its key. A read of 6 bytes or fewer is ignored,
							// and the channel stays registered.
							if (readLen < 0) {
								OnCellChannel.close();
							} else if (readLen > 6) {
								// get this cell device's MAC address;
								byte[] mac = new byte[6];
								System.arraycopy(OnCellBuffer.array(), 0, mac, 0, 6);
								setKeyMACAddress(PacketUtil.getMac(mac));
								// check UDP thread is alive
								if (isDeviceOccur(selectionKey, getConnectionType())) {
									// fix cht bug
									fixChtBug(getKeyMACAddress(), getConnectionType());
									// The stored port is looked up first; requirePortForHost
									// allocates only when this gives 0.
									dsport = getReconnectionDsPort(dsport, getConnectionType());
									dsport = requirePortForHost(dsport, getConnectionType());
									LazyLog.warning(this, "==============Open Host Port: "+dsport);
									if (dsport != 0) {
										// Only forwarding connections carry a unique id; other
										// kinds pass -1.
										byte uqueId = getConnectionType() == 3 ? deviceBehind.getUniqueId() : (byte) -1;
										readWriteThread.openHostServerSocket(getConnectionType(),getKeyMACAddress(), dsport,OnCellChannel, uqueId);
									}
								}
							}
						} catch (IOException e) {
							// A read or hand-off failure closes only this channel; the loop goes
							// on with the other keys.
							LazyLog.warning(this, e.toString());
							try {
								OnCellChannel.close();
							} catch (Exception ee) {
								LazyLog.warning(this, ee.toString());
							}
						}
						continue;
					}
					if (selectionKey.isWritable() == true) {

					}

				}
			} catch (Exception e) {
			}
		}
		readWriteThread.setStop(true);
	}

	/**
	 * Puts the channel in non-blocking mode, which a selector requires, turns on keep-alive and
	 * registers it for reads with the kind as attachment. It needs the selector opened by run, and
	 * any failure is only logged.
	 */
	public void addOnCelltransmissionSocket(SocketChannel OnCellChannel, int kind) {
		try {
			OnCellChannel.configureBlocking(false);
			OnCellChannel.socket().setKeepAlive(true);
			SelectionKey mainKey = OnCellChannel.register(selectModel, SelectionKey.OP_READ, Integer.valueOf(kind));
			mainKey.interestOps(SelectionKey.OP_READ);
			LazyLog.warning(this, "===================addOnCelltransmissionSocket success port is "
					+ Integer.toString(OnCellChannel.socket().getPort()));
		} catch (Exception e) {
			LazyLog.warning(this, "===================addOnCelltransmissionSocket error" + e.toString());
		}
	}

	/**
	 * Registers the channel for reads without changing its blocking mode, so the caller must
	 * already have made it non-blocking, or register throws IllegalBlockingModeException.
	 */
	public synchronized void putOnCellSocketConnection(SocketChannel sock, int connectionType) {
		try {
			sock.register(selectModel, SelectionKey.OP_READ, Integer.valueOf(connectionType));
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Polls once a second, up to ten times, for the UDP thread of the current key MAC. It returns
	 * true at once if the thread exists, and false with a warning if it never appears. The polling
	 * sleeps on the selector thread, so other ready channels wait meanwhile.
	 */
	public boolean isDeviceOccur(SelectionKey selectKey, int connectionType) throws IOException {
		boolean found = false;
		if (DeviceStore.getInstance().getUDPThread(getKeyMACAddress()) == null) {
			try {
				int tryTime = 0;
				while (tryTime++ < 10) {
					Thread.sleep(1000);
					if (DeviceStore.getInstance().getUDPThread(getKeyMACAddress()) != null) {
						found = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!found) {
				LazyLog.warning(this, "AcceptThreadWorkerNIO fail by no Management information Thread: "
						+ ServerConfig.getKindStr(connectionType) + " MAC is :" + getKeyMACAddress());

				return false;
			}
		}
		return true;
	}

	/**
	 * Sends cmdPoolAccess(0x10) for kind 1 and cmdPoolAccess(0x11) for kind 2 to the MAC's UDP
	 * thread; any failure is ignored.
	 */
	public void fixChtBug(String keyMac, int connectionType) {
		switch (connectionType) {
		case 1:
			try {
				DeviceStore.getInstance().getUDPThread(keyMac).cmdPoolAccess(0x10);
			} catch (Exception e) {
			}
			break;
		case 2:
			try {
				DeviceStore.getInstance().getUDPThread(keyMac).cmdPoolAccess(0x11);
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * For kind 3 it parses the forwarding record from byte 6 of the buffer, keeps its unique id,
	 * and looks up a stored row by MAC, IP, socket port and protocol. A found row supplies the
	 * port and is updated with the new name, description and socket port. A new record keeps its
	 * own server port and gets its MAC as parent. In both cases the key becomes the record's port
	 * identify. For other kinds the port comes from the database device or, failing that, the UDP
	 * thread's device model. When nothing is found, the incoming dsport comes back unchanged.
	 */
	public int getReconnectionDsPort(int dsport, int connectionType) {
		
		if (connectionType==3) {
			ServiceForwardingParser dbp = new ServiceForwardingParser();

			int readLen = OnCellBuffer.array().length;

			byte[] data = new byte[readLen - 6];

			System.arraycopy(OnCellBuffer.array(), 6, data, 0, readLen - 6);

			deviceBehind = dbp.parser(data);
			if(deviceBehind!=null) {				
				serviceUniqueId=deviceBehind.getUniqueId();
				ServiceForwardingDAO dao = new ServiceForwardingDAO();
				ServiceForwarding obj = dao.getDevice(deviceBehind.getMacAddress(),deviceBehind.getIp(), deviceBehind.getSocketPort(), deviceBehind.getProtocol());
				if(obj!=null) {
					dsport = obj.getServerPort();
					obj.setDesc(deviceBehind.getDesc());
					obj.setName(deviceBehind.getName());
					obj.setSocketPort(deviceBehind.getSocketPort());
					dao.update(obj);
					deviceBehind=obj;
				} else {
					dsport = deviceBehind.getServerPort();
					deviceBehind.setParentMac(deviceBehind.getMacAddress());
				}
				setKeyMACAddress(deviceBehind.getPortIdentify());
				
			}
			
		} else {
			DeviceDAO dao = new DeviceDAO();
			device = dao.getDevice(getKeyMACAddress());
			if (device != null) {
				dsport = getPortByKind(connectionType, device);
			} else {
				ProcessThreadUDP pt = DeviceStore.getInstance().getUDPThread(getKeyMACAddress());
				if (pt != null) {
					Device checkDevice = pt.getDeviceModel();
					dsport = getPortByKind(connectionType, checkDevice);
				}
			}
		}
		return dsport;
	}

	/**
	 * When dsport is 0, it asks ServerConfig for a port under the current key and, unless the
	 * answer is -1, persists it: in the CMD_PORT or DATA_PORT column for kinds 1 and 2, or as a
	 * new forwarding row with the current key as parent for kind 3. A nonzero dsport is only
	 * marked as in use, under the forwarding identify for kind 3 or the MAC otherwise.
	 */
	public int requirePortForHost(int dsport, int connectionType) {
		if (dsport == 0) {
			String key = null;
			dsport = ServerConfig.getInstance().requirePort(getKeyMACAddress(), connectionType);
			if (dsport != -1) {
				switch (connectionType) {
				case 1:
					DeviceDAO dao = new DeviceDAO();
					dao.updatePort("CMD_PORT", getKeyMACAddress(), dsport);
					break;
				case 2:
					dao = new DeviceDAO();
					dao.updatePort("DATA_PORT", getKeyMACAddress(), dsport);
					break;
				case 3:				
					ServiceForwardingDAO dbDAO = new ServiceForwardingDAO();
					deviceBehind.setParentMac(this.getKeyMACAddress());
					deviceBehind.setServerPort(dsport);
					dbDAO.add(deviceBehind);
					break;
				default:
					break;
				}
			}
		} else {
			if (connectionType==3) {
				ServerConfig.getInstance().markPort(deviceBehind.getPortIdentify(), dsport, connectionType);
			} else
				ServerConfig.getInstance().markPort(this.getKeyMACAddress(), dsport, connectionType);
		}

		return dsport; 
	}

	/**
	 * Starts a ClientAcceptWorkThread for the port under the MAC key, or the forwarding identify
	 * for kind 3. It first stops any thread already in the accept thread's map under that key,
	 * checking its dead flag every 500 ms up to ten times, then puts the new thread in the map.
	 * Nothing starts when dsport is 0 or below, or when acceptThread is null.
	 */
	public void createReadWriteThread(int dsport, int connectionType) {
		if (dsport > 0) {
			String mapKey=this.getKeyMACAddress();
			if (connectionType==3) {
				mapKey=deviceBehind.getPortIdentify();
			}
			ClientAcceptWorkThread proxyThread = new ClientAcceptWorkThread(acceptThread, client, dsport);
			if (acceptThread == null) {
				LazyLog.warning(this, "acceptThread is empty!!");	
			} else {
				if (acceptThread.getThreadsMap().containsKey(mapKey)) {
					LazyLog.warning(this, "Conflic happen(create thread), kind: "+ServerConfig.getKindStr(connectionType) + " port: "+mapKey);
					ClientAcceptWorkThread rwt= (ClientAcceptWorkThread) acceptThread.getThreadsMap().get(mapKey);
					if (rwt != null) {
						rwt.setStop(true);
						int tryTime = 0;
						while (tryTime++ < 10) {
							if (rwt.dead == false) {
								try {
									Thread.sleep(500);
								} catch (Exception e) {
								}
							} else {
								break;
							}
						}
					}
				}

				if (connectionType == 3) {
					proxyThread.setMode(1);
					proxyThread.setUniqueId(serviceUniqueId);
				}
				proxyThread.setKind(connectionType);
				proxyThread.setConnectionIdKey(mapKey);
				proxyThread.start();
				acceptThread.getThreadsMap().put(mapKey, proxyThread);
			}
		}
	}

	public String getKeyMACAddress() {
		return KeyMACAddress;
	}

	public void setKeyMACAddress(String keyMACAddress) {
		KeyMACAddress = keyMACAddress;
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	public synchronized boolean isStopFlag() {
		return stopFlag;
	}

	/**
	 * The loop in run checks this flag after each select, which waits at most 200 ms.
	 */
	public synchronized void setStopFlag(boolean stopFlag) {
		LazyLog.warning(this, "============Accept Worker thread stop");
		this.stopFlag = stopFlag;
	}

	public synchronized Selector getSelectModel() {
		return selectModel;
	}

	public synchronized void setSelectModel(Selector selectModel) {
		this.selectModel = selectModel;
	}

}
