/*
 * Emulates many network devices, each as its own thread, that register with a central server over
 * a TLS connection and answer its commands. main builds one emulator per device number, giving
 * each a MAC, LAN address, name and socket-number base derived from its index. It then calls
 * initCmd to prebuild the reply packets and starts the thread. run calls startGo, which connects,
 * sends the six-byte MAC and feeds every read to parserCommand until the link drops; it then flags
 * the helper connections and, unless stop is set, retries after five seconds. On prepare and
 * start-operation commands, parserCommand also launches further helper connections.
 */
package com.torrinix;

import com.peldara.iw.dsci.SimpleBlockingServer;
import com.peldara.iw.dsci.header.DSCI_UDP_Header;
import com.peldara.iw.dsci.header.IWUdpHeader;
import com.peldara.iw.dsci.packet.EnumSearchRet;
import com.peldara.iw.dsci.packet.GetIfConfigRet;
import com.peldara.iw.dsci.packet.GetKernelInfoRet;
import com.peldara.iw.dsci.packet.GetWanInfoRet;
import com.peldara.iw.dsci.packet.NetInterface;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import tlschannel.ClientTlsChannel;
import tlschannel.TlsChannel;

/**
 * One instance per emulated device: the instance fields hold its identity and per-connection
 * state, while the static fields are settings shared by all instances and set by main.
 */
public class EmulateDSCIUDP extends Thread {
	/**
	 * port is used for registration in startGo; dataPort and cmdPort are used by the opmode
	 * connections, servicePort by service forwarding, and consolePort by the enable-telnet
	 * command.
	 */
	int port = 63201;
	int dataPort = 63211;
	int cmdPort = 63251;
	int servicePort = 63204;
	int consolePort = 63203;
	public boolean enableSerialOpmode = true;
	public boolean startScok = false;
	public String serverIP;
	public boolean stop = false;
	
	/**
	 * Running socket number: main sets a per-device base, and it rises for the registration
	 * connection, for each tcp and tcp1 setup and for each service-forwarding connection, which
	 * takes its number from it.
	 */
	public int socketCount = 0;
	/* MAC */
	public int[] mac = null;
	
	public int[] lanip = null;
	public int[] lanmac = null;
	public byte[] lanmacB = null;
	public int serialNum = 0;
	public String serverName = null;

	public int ConnectionCount = 0;
	public int[] gateWayTmp = { 192, 168, 0, 254 };

	public boolean allStart = false;

	public long startTime = System.currentTimeMillis();
	/**
	 * Reset after every command whose outer header parsed without an exception.
	 */
	public long startCmdGap = System.currentTimeMillis();

	/* udp emulation process */
	public static boolean keyin = false;
	public static String ip = "192.168.127.150";
	public static int emuDeviceNumber = 1;
	/**
	 * Service-forwarding connections opened per start-operation command; main copies it into each
	 * instance.
	 */
	public static int serviceForwardingNumber = 1;

	/**
	 * Each service-forwarding connection is opened this many times in a row.
	 */
	public static int debugServiceForwardReconnectCount = 1;
	public static boolean enableOpmode = true;
	public static int ConnCount = 1;
	/**
	 * Number of data and command connection pairs opened per start-operation command, with a
	 * 2-second pause after each pair.
	 */
	public static int debugReconnectionOpmode = 1;

	/**
	 * Reply packets built once by initCmd; parserCommand writes their bytes on each matching
	 * command.
	 */
	EnumSearchRet enumSearch = new EnumSearchRet();
	GetKernelInfoRet kernelInfo = new GetKernelInfoRet();
	GetIfConfigRet ifconfig = new GetIfConfigRet();

	GetWanInfoRet waninfo = new GetWanInfoRet();

	IWUdpHeader iwHeader = new IWUdpHeader();

	SocketChannel channel = null; // the info channel; a restart closes it
	public byte[] config = null; // the config last imported into the device

	EmulateDSCITCP tcp = new EmulateDSCITCP();
	EmulateDSCITCP tcp1 = new EmulateDSCITCP();

	EchoServerSocket dataChannel = null;
	EchoServerSocket cmdChannel = null;

	/**
	 * Hold every helper connection started by start-operation, so stopAllservice can flag them
	 * when the registration link ends.
	 */
	Vector<EchoServerSocket> emuOpmodeConnectionVector = new Vector<EchoServerSocket>();
	Vector<EchoServerSocket> emuServiceForwardingVector = new Vector<EchoServerSocket>();

	EmulateDSCIUDP() {
	}

	/**
	 * Prebuilds the replies, so it must run after mac, lanip, lanmac and serverName are set; a
	 * null serverName throws at getBytes. The kernel-info, ifconfig, wan-info and iw reply packets
	 * are each given the object returned by enumSearch.getData().
	 */
	public void initCmd() {
		// enum search
		enumSearch.getHeader().opcode = 129;
		enumSearch.getHeader().length = 40;

		enumSearch.getData().apid = -2147470080L;
		enumSearch.getData().hwid = 0x3510;
		enumSearch.getData().setMac(mac);
		
		enumSearch.setLan1IP(lanip); 
		enumSearch.setLan1Mac(lanmac);
		enumSearch.setLan2IP(new int[] { 0, 0, 0, 0 });
		enumSearch.setLan2Mac(new int[] { 0, 0, 0, 0, 0, 0 });

		// getKernelInfo
		kernelInfo.getHeader().opcode = 150;
		kernelInfo.getHeader().length = 36;
		kernelInfo.setData(enumSearch.getData());
		// firmware ver. 01 01 00 00 , bigEdian
		kernelInfo.setFirmwareVersion(Integer.reverseBytes(0x01010000));
		kernelInfo.setFlag(0);
		// serial Number , bigEdian
		kernelInfo.setSerialNumber(Integer.reverseBytes(serialNum));
		kernelInfo.setBiosVersion(Short.reverseBytes((short) 0x0001));
		kernelInfo.setDsciVersion(Short.reverseBytes((short) 0x0003));
		// getIfConfig
		ifconfig.getHeader().opcode = 166;
		ifconfig.getHeader().length = 40;
		ifconfig.setData(enumSearch.getData());
		// The ifconfig reply lists one interface: the gateway from gateWayTmp, the address from
		// lanip and a /24 mask.
		ifconfig.setTotalItem(1);
		ifconfig.setReserved(0);
		NetInterface n = new NetInterface();
		n.setFlag(0);
		n.setGetWay(gateWayTmp);
		n.setInterfaceID(1);
		n.setIPaddress(lanip);
		n.setNetMask(new int[] { 255, 255, 255, 0 });
		// only one.
		ArrayList<NetInterface> list = new ArrayList<>();
		list.add(n);
		ifconfig.setIfs(list);

		// get wan info.
		waninfo.getHeader().opcode = 240;
		waninfo.getHeader().length = 71;
		waninfo.setData(enumSearch.getData());
		waninfo.getIwHeader().opcode = 0;
		waninfo.getIwHeader().length = 43;
		waninfo.setServerName(serverName.getBytes());
		waninfo.setRssi(-50);
		waninfo.setSignalLevel(1);
		waninfo.setType(10);

		// reply header for iw packets
		iwHeader.getHeader().opcode = 240;
		iwHeader.getHeader().length = 28;
		iwHeader.setData(enumSearch.getData());
		iwHeader.getIwHeader().length = 0;
	}

	/**
	 * Handles one read's worth of bytes. It parses the outer header from offset 0 and, for opcode
	 * 112, skips 12 bytes of time before parsing an inner iw header; it then writes the matching
	 * reply to dos. Reads under 8 bytes and unknown outer opcodes get no reply. Any exception,
	 * including a failed write, is printed and swallowed, so the read loop in startGo keeps going.
	 */
	private void parserCommand(final byte[] buffer, final int len,
			final TlsChannel dos) {
		if (len < 8)
			return;
		// Copies only the bytes read, because buffer is the reused 1024-byte array and may hold
		// older data past len.
		byte[] data = new byte[len];
		System.arraycopy(buffer, 0, data, 0, len);

		DSCI_UDP_Header header = new DSCI_UDP_Header();
		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);

		DSCI_UDP_Header iw = null;
		StringBuffer strBuf = new StringBuffer();
		boolean isIWCode = false;
		int iwOPCode = 0;
		try {
			// When readBytes reports failure, nothing is sent and startCmdGap is kept.
			if (header.readBytes(dis)) {
				if (header.opcode == 112) {
					// read present time.
					dis.readInt();
					dis.readInt();
					dis.readInt();

					// iw direction.
					iw = new DSCI_UDP_Header();
					iw.readBytes(dis);
					iwOPCode = iw.opcode;
					isIWCode = true;
				}

				strBuf.append("[").append(System.currentTimeMillis()).append("]");
				strBuf.append(", OnCell#").append(ConnectionCount);
				strBuf.append(" ,DSCI UDP Code: ").append(
						Integer.toHexString(header.opcode));

				if (isIWCode) {
					strBuf.append(", iw: ").append(iwOPCode);
				}
				strBuf.append(" ,");
				strBuf.append("cmd: ").append(
						System.currentTimeMillis() - startCmdGap);

				switch (header.opcode) {
				case 1: // enum search
					dos.write(ByteBuffer.wrap(enumSearch.get()));
					break;
				case 22: // get kernel info
					dos.write(ByteBuffer.wrap(kernelInfo.get()));
					break;
				case 38: // get if config
					dos.write(ByteBuffer.wrap(ifconfig.get()));
					break;
				case 112: // iw packet
					// The inner opcode picks the reply; unknown inner opcodes are acknowledged by
					// echoing them back in iwHeader.
					switch (iwOPCode) {
					case 0: // get wan info
						dos.write(ByteBuffer.wrap(waninfo.get()));
						break;
					case 1: // prepare
						iwHeader.getIwHeader().opcode = 1;
						dos.write(ByteBuffer.wrap(iwHeader.getBytes()));

						// go TCP.
						tcp.serverIP = serverIP;
						tcp.mac = lanmacB;
						tcp.ConnectionCount = ConnectionCount;
						socketCount++;
						tcp.startTime = System.currentTimeMillis();
						tcp.udpThread = this;
						tcp.start();

						System.out.println("["
								+ System.currentTimeMillis()
								+ "], OnCell#"
								+ ConnectionCount
								+ " ,[UDP] completed."
								+ (System.currentTimeMillis() - startTime));

						break;

					case 3: // start operation
						iwHeader.getIwHeader().opcode = 3;
						dos.write(ByteBuffer.wrap(iwHeader.getBytes()));
						// for service forwarding connection.
						
						if (enableSerialOpmode
								&& debugReconnectionOpmode > 0 ) {
							int i = 0;
							for (i = 0; i < debugReconnectionOpmode; i++) {
								// opmode.
								dataChannel = new EchoServerSocket();
								dataChannel.ip = serverIP;
								dataChannel.mac = lanmacB;
								dataChannel.port = dataPort;
								dataChannel.start();
								emuOpmodeConnectionVector.add(dataChannel);

								cmdChannel = new EchoServerSocket();
								cmdChannel.ip = serverIP;
								cmdChannel.mac = lanmacB;
								cmdChannel.port = cmdPort;
								cmdChannel.start();
								emuOpmodeConnectionVector.add(cmdChannel);
								
								Thread.sleep(2000);
							}
						}

						if (serviceForwardingNumber > 0) {
							int i = 0;
							int j = 0;

							// Opens serviceForwardingNumber × debugServiceForwardReconnectCount
							// connections, one at the default 1 × 1. Each gets its own payload
							// passed through the mac field: the 6-byte MAC followed by tag,
							// length, value records.
							for (i = 0; i < serviceForwardingNumber; i++) {
								for (j = 0; j < debugServiceForwardReconnectCount; j++) {
									// connect service forwarding
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									DataOutputStream datao = new DataOutputStream(
											bos);

									datao.write(lanmacB); // mac
									StringBuffer tmp = new StringBuffer();
									// With serverName "OnCell#3" and i = 0, the name is
									// "OnCell#3hello0", 14 bytes; it is written with a one-byte
									// length under both tag 3 and tag 4.
									tmp.append(serverName).append("hello").append(i);
									datao.writeByte(1); // mapping local
									datao.writeByte(4); // mapping local

									datao.write(new byte[] { 1, 1, 1, 1 });

									datao.writeByte(2); // proto
									datao.writeByte(2); // proto
									// writeChar writes two bytes, high byte first, so i = 0 gives
									// 0x00 0x0A and i = 1 gives 0x00 0x0B, matching the length 2
									// written just before.
									datao.writeChar(10 + i); // proto value

									datao.writeByte(3); // name
									datao.writeByte(tmp.toString().getBytes().length); // name length
									datao.write(tmp.toString().getBytes());

									datao.writeByte(4); // desname
									datao.writeByte(tmp.toString().getBytes().length);
									datao.write(tmp.toString().getBytes());

									datao.writeByte(5); // server mac
									datao.writeByte(6); // mac length
									datao.write(lanmacB);

									datao.writeByte(6); // index
									datao.writeByte(1);
									datao.writeByte(1);

									datao.writeByte(7); // forward dest
									datao.writeByte(1);
									datao.writeByte(0);

									datao.close();
									
									EchoServerSocket echoServer = new EchoServerSocket();
									echoServer.ip = serverIP;
									echoServer.mac = bos.toByteArray();
									echoServer.port = servicePort;
									// The connection takes socketCount before the increment, so
									// successive connections are numbered upward from the current
									// count.
									echoServer.scoketNumber = socketCount;
									echoServer.start();
									emuServiceForwardingVector.add(echoServer);
									System.out.println("serviceForwardingNumber( "+i+"-re: "+j+")");
									socketCount++;
								}
							}
						}
						// allStart is set only after start-operation handling has launched every
						// helper without an exception.
						allStart = true;

						break;
					case 2: // enable telnet: open the console channel once
						iwHeader.getIwHeader().opcode = 2;
						dos.write(ByteBuffer.wrap(iwHeader.getBytes()));
						// Unlike the other helpers, the console connection is not kept in a
						// vector, so stopAllservice never flags it.
						EchoServerSocket console = new EchoServerSocket();
						console.ip = serverIP;
						console.mac = lanmacB;
						console.port = consolePort;
						console.reconnect = false;
						console.start();
						break;
					default:
						iwHeader.getIwHeader().opcode = iwOPCode;
						dos.write(ByteBuffer.wrap(iwHeader.getBytes()));
						break;
					}
					break;
				default:
					break;
				}
				startCmdGap = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets alive to false on every non-null helper, then empties the vector so the next
	 * registration starts with an empty list.
	 */
	public void stopAllservice(Vector<EchoServerSocket> serviceVector){
		serviceVector.iterator();
		if(serviceVector.size()>0){
			for(EchoServerSocket channel : serviceVector){
				if(channel == null)
					continue;
				
				channel.alive = false;
			}
		}
		serviceVector.clear();
	}
	
	/**
	 * Runs one registration session and returns when the link ends or fails. A connect failure is
	 * thrown before the inner try, so it goes to the outer catch and skips the shutdown of tcp,
	 * tcp1 and the helpers.
	 */
	public void startGo() throws NoSuchAlgorithmException {
		SSLContext sslContext = null;

		ByteBuffer buffer = ByteBuffer.allocate(1024);

		try {
			sslContext = SimpleBlockingServer
					.authenticatedContext("TLSv1.2");
			// SocketChannel gets turned to TlsChannel after handshake
			try (SocketChannel rawChannel = SocketChannel.open()) {
				// Keeps the raw channel in the field so main can close it from its own thread,
				// which makes the blocking read below fail and ends the loop.
				channel = rawChannel;
				tcp = new EmulateDSCITCP(); // each registration opens a new control channel
				rawChannel.connect(new InetSocketAddress(serverIP, port));
				socketCount++;
				
				ClientTlsChannel.Builder builder = ClientTlsChannel
						.newBuilder(rawChannel, sslContext);

				try (TlsChannel tlsChannel = builder.build()) {
					
					// send the mac first
					tlsChannel.write(ByteBuffer.wrap(lanmacB));

					if (tlsChannel.isOpen()) {

						System.out.println("["
								+ System.currentTimeMillis()
								+ "], OnCell#"
								+ ConnectionCount
								+ " ,[UDP] is connected."
								+ (System.currentTimeMillis() - startTime));
					}

					// go TCP.
					tcp.serverIP = serverIP;
					tcp.mac = lanmacB;
					tcp.ConnectionCount = ConnectionCount;
					socketCount++;
					tcp.startTime = System.currentTimeMillis();
					tcp.udpThread = this;

					tcp1.serverIP = serverIP;
					tcp1.mac = lanmacB;
					tcp1.ConnectionCount = ConnectionCount;
					socketCount++;
					tcp1.startTime = System.currentTimeMillis();
					tcp1.udpThread = this;

					// Each read returns at most 1024 bytes and is parsed as one command from
					// offset 0. A read of -1 (end of stream) or 0 ends the session; a
					// SocketTimeoutException keeps waiting, and any other exception ends it.
					while (!stop) {
						try {
							buffer.clear();
							int len = tlsChannel.read(buffer);// will wait

							if (len > 0) {
								parserCommand(buffer.array(), len, tlsChannel);
							}

							if (len <= 0)
								break;
						} catch (Exception ex) {
							if (ex instanceof SocketTimeoutException) {
								// timeout: keep waiting
							} else {
								break; // the channel dropped
							}
						}
					} // while
				} catch (IOException nc) {
					System.out.println("OnCell#" + ConnectionCount
							+ " can't open");
				}// try/catch

				// closeService

				tcp.stop = true;
				tcp1.stop = true;

				stopAllservice(emuOpmodeConnectionVector);
				stopAllservice(emuServiceForwardingVector);
				
			} // try
		} catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
		} // try
	}

	/**
	 * Registers, then, while stop is false, waits 5 s and registers again. An interrupt during the
	 * sleep ends the thread.
	 */
	@Override
	public void run() {
		try {
			startGo();
			while (!stop) { // dropped while not stopped: register again, as at the start
				Thread.sleep(5000);
				startGo();
			}
		} catch (NoSuchAlgorithmException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the bytes as hex, separated by spaces, on one line.
	 */
	private static void printk(byte[] buf) {
		for (int i = 0; i < buf.length; i++) {
			System.out.print(PacketUtil.toHex(buf[i]) + " ");
		}
		System.out.println();
	}

	/**
	 * Builds ConnCount rounds of emuDeviceNumber emulators, 3 s apart, then waits for Enter and
	 * stops them all. The system properties central.ip and central.devices override the defaults;
	 * when keyin is true, the settings are read from standard input instead.
	 */
	public static void main(String[] args) throws IOException {

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		ip = System.getProperty("central.ip", ip); // setting: Central's DSCI address and emulated devices
		emuDeviceNumber = Integer.getInteger("central.devices", emuDeviceNumber);

		if (keyin) {
			ip = br.readLine();

			System.out.print("OnCell Central IP:");

			System.out.print("OnCell emulation number: ");
			EmulateDSCIUDP.emuDeviceNumber = Integer.parseInt(br.readLine());

			System.out.print("service forwarding Number: ");
			EmulateDSCIUDP.serviceForwardingNumber = Integer.parseInt(br
					.readLine());

			System.out.print("Reconnection count : ");
			EmulateDSCIUDP.ConnCount = 0;
			EmulateDSCIUDP.ConnCount = Integer.parseInt(br.readLine());


		} else {
			System.out.println("OnCell Central IP:" + ip);
			System.out.println("OnCell emulation number: "
					+ emuDeviceNumber);
			System.out
					.println("service forwarding Number: "
							+ serviceForwardingNumber);
			System.out.println("Reconnection count : " + ConnCount);
		}
		int i = 1;
		int j = 0;
		int iLimit = 254;
		int socketCountNum = 0;
		int count = ConnCount;
		List<EmulateDSCIUDP> emuList = new ArrayList<EmulateDSCIUDP>();
		// Devices are made in blocks of 254, with j as the block. For 300 devices, j = 0 gives i =
		// 1..254 and j = 1 gives 300 % 254 = 46, so i = 1..46. For exactly 254 devices, the last
		// block gets 254 % 254 = 0 devices.
		while (count-- > 0){
			for (j = 0; j <= emuDeviceNumber / 254; j++) {
				if (j == emuDeviceNumber / 254) { // at last run
					iLimit = emuDeviceNumber % 254;
				} else {
					iLimit = 254;
				}

				for (i = 1; i <= iLimit; i++) {
					System.out.println("[" + System.currentTimeMillis()
							+ "], OnCell#" + i + " ,try to connect.");
					EmulateDSCIUDP emu = new EmulateDSCIUDP();

					emu.serverIP = ip;
					emu.mac = new int[] { 0x00, 0x01, 0x02, 0x03, 0x00 + j, i };
					
					emu.lanip = new int[] { 192, 168, 0 + j, i };
					emu.lanmac = emu.mac;
					emu.lanmacB = new byte[] { 0x00, 0x01, 0x02, 0x03,
							(byte) (0x00 + j), (byte) (i) };
					emu.serialNum = i;
					emu.serverName = "OnCell#" + (j * 254 + i);
					emu.serviceForwardingNumber = EmulateDSCIUDP.serviceForwardingNumber;
					emu.enableSerialOpmode = EmulateDSCIUDP.enableOpmode;
					emu.gateWayTmp = new int[] { 192, 168, 0, 254 };
					emu.socketCount = socketCountNum;
					emu.ConnectionCount = j * 254 + i;
					// Advances the socket-number base for the next device by
					// serviceForwardingNumber + 4, or + 2 without opmode. With the default of one
					// forwarding connection, devices start at 0, 5, 10 and so on.
					if (EmulateDSCIUDP.enableOpmode) {
						socketCountNum += EmulateDSCIUDP.serviceForwardingNumber + 4;
					} else {
						socketCountNum += EmulateDSCIUDP.serviceForwardingNumber + 2;
					}
					
					// initCmd must come before start, because the thread replies with the packets
					// it builds.
					emu.initCmd();
					emu.start();
					emuList.add(emu);
				}
			}
			
			if(ConnCount <=0)
				break;							
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
						
			System.out.println("waiting all start.");
		}

		System.out.println("Press enter to stop.");
		br.readLine();
		
		Iterator<EmulateDSCIUDP> emuIt = emuList.iterator();
		while (emuIt.hasNext()) {
			EmulateDSCIUDP emu = emuIt.next();
			emu.stop = true;
			emu.channel.close(); // the device drops and does not register again
		}
		
		emuList.clear();
		System.out.println("Stop all connection.");
		br.close();
	}

}
