/*
 * Emulates many devices talking to one central server. main builds one EmulateDSCIUDP thread per
 * emulated device, with an address, mac and name derived from its index, and starts it. Each
 * thread connects to port 63201, sends its 6-byte mac, starts two EmulateDSCITCP links, then
 * answers requests with reply packets prebuilt by initCmd. IW sub-command 3 opens echo channels
 * for serial op-mode and service forwarding as EchoServerSocket threads kept in two vectors. When
 * the read loop ends, the thread sets stop on both TCP links and clears alive on every echo
 * channel.
 */
package com.torrinix;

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
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class EmulateDSCIUDP extends Thread{
	
	/**
	 * 63201 carries requests; dataPort and cmdPort receive the op-mode echo channel pairs, and
	 * servicePort receives one echo channel per forwarded service.
	 */
	int port = 63201;
	int dataPort = 63211; // Serial
	int cmdPort = 63251;
	int servicePort = 63204;
	

	public boolean enableSerialOpmode = true;
	
	public boolean startScok = false;
	
	public String serverIP ;
	
	

	private boolean first = true;
	
	public boolean stop = false;
	
	public int socketCount = 0;
	
	/**
	 * The int arrays feed the packet setters, while lanmacB is the same address as bytes and is
	 * written as the greeting on every socket.
	 */
	public int[] mac = null;
	public int[] lanip = null;
	

	public int[] lanmac = null;
	public byte [] lanmacB = null;
	
	public int serialNum = 0;
	
	public String serverName = null;
	

	/**
	 * One-based device index that main sets to j*254+i; it appears in every log line.
	 */
	public int ConnectionCount = 0;
	
	
	public int[] gateWayTmp = {192,168,0,254};
	
	public boolean allStart = false;
	
	public long startTime = System.currentTimeMillis();
	/**
	 * Time the last command finished handling; the log text reports the gap since then.
	 */
	public long startCmdGap = System.currentTimeMillis();
	/** key in */
	public static boolean keyin = false;
	/**
	 * The statics are shared by all instances and set once in main before any device starts;
	 * debugReconnectionOpmode is the number of data/cmd channel pairs opened per sub-command 3.
	 */
	public static String ip = "192.168.127.1";
	public static int emuDeviceNumber = 1;
	public static int serviceForwardingNumber = 1;
	public static int debugServiceForwardReconnectCount = 1;
	public static boolean enableOpmode = true;
	public static int ConnCount =1;
	public static int debugReconnectionOpmode= 1;

	EnumSearchRet enumSearch = new EnumSearchRet();
	GetKernelInfoRet kernelInfo = new GetKernelInfoRet();
	GetIfConfigRet ifconfig = new GetIfConfigRet();
	GetWanInfoRet waninfo = new GetWanInfoRet();
	IWUdpHeader iwHeader = new IWUdpHeader();
	
	EmulateDSCITCP tcp = new EmulateDSCITCP();
	EmulateDSCITCP tcp1 = new EmulateDSCITCP();
	EchoServerSocket dataChannel = null;
	EchoServerSocket cmdChannel = null;
	/**
	 * The vectors keep every started channel so stopAllservice can flag them, since dataChannel
	 * and cmdChannel hold only the latest pair.
	 */
	Vector<EchoServerSocket> emuOpmodeConnectionVector = new Vector<EchoServerSocket>();
		
	Vector<EchoServerSocket> emuServiceForwardingVector = new Vector<EchoServerSocket>();

		
	EmulateDSCIUDP(){
		
	}
	
	
	/**
	 * Must run after mac, lanip, lanmac, serialNum and serverName are set, since a null serverName
	 * throws at getBytes. The other three replies reuse enumSearch's identity data, so one
	 * device's packets agree on their identity fields.
	 */
	public void initCmd(){
	
		
		enumSearch.getHeader().opcode = 129;
		enumSearch.getHeader().length = EnumSearchRet.Length;
		enumSearch.getData().apid = -2147470080L;
		enumSearch.getData().hwid = 13584;
		enumSearch.getData().setMac(mac);
		enumSearch.setLan1IP(lanip);
		enumSearch.setLan1Mac(lanmac);
		enumSearch.setLan2IP(new int[] {0,0,0,0});
		enumSearch.setLan2Mac(new int[] {0,0,0,0,0,0});
		kernelInfo.getHeader().opcode = 150;
		kernelInfo.getHeader().length = 36;
		kernelInfo.setData(enumSearch.getData());
		// Values are byte-swapped before being stored, e.g. serialNum 1 becomes 0x01000000.
		kernelInfo.setFirmwareVersion(Integer.reverseBytes(0x01010000));		
		kernelInfo.setFlag(0);		
		kernelInfo.setSerialNumber(Integer.reverseBytes(serialNum));
		kernelInfo.setBiosVersion(Short.reverseBytes((short) 1));
		kernelInfo.setDsciVersion(Short.reverseBytes((short) 3));
		
		ifconfig.getHeader().opcode = 166;
		ifconfig.getHeader().length = 40;
		ifconfig.setData(enumSearch.getData());
		ifconfig.setTotalItem(1);
		ifconfig.setReserved(0);
		NetInterface n = new NetInterface();
		n.setFlag(0);
		n.setGetWay(gateWayTmp);
		n.setInterfaceID(1);
		n.setIPaddress(lanip);
		n.setNetMask(new int[]{255,255,255,0});
		ArrayList list = new ArrayList();
		list.add(n);
		ifconfig.setIfs(list);
		
		waninfo.getHeader().opcode = 240;
		waninfo.getHeader().length = 71;
		waninfo.setData(enumSearch.getData());
		waninfo.getIwHeader().opcode = 0;
		waninfo.getIwHeader().length = 43;
		waninfo.setServerName(serverName.getBytes());
		waninfo.setRssi(-50);
		waninfo.setSignalLevel(1);
		waninfo.setType(10);
		
		iwHeader.getHeader().opcode = 240;
		iwHeader.getHeader().length = 28;
		iwHeader.setData(enumSearch.getData());
		iwHeader.getIwHeader().length = 0;
		
	}
	

	/**
	 * Chunks shorter than 8 bytes are ignored. The outer opcode picks a prebuilt reply, and
	 * opcodes not listed send nothing. An exception skips the startCmdGap update.
	 */
	private void parserCommand(byte[] buffer, int len, DataOutputStream dos) {
		if (len < 8) return ;
		byte[] data = new byte[len];
		System.arraycopy(buffer, 0, data, 0, len);
		
		DSCI_UDP_Header header = new DSCI_UDP_Header();
		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);
		
		StringBuffer strBuf = new StringBuffer();
		
		try {
			if (!header.readBytes(dis)) return;
			
			boolean isIWCode = false;
			DSCI_UDP_Header iw = null;
			int iwOPCode = 0;
			
			// 112 is 0x70, so these messages reach the 0x70 case below; for other opcodes iwOPCode
			// stays 0 and is never used.
			if (header.opcode == 112){
				dis.readInt(); // IP
				dis.readInt(); // MAC
				dis.readInt(); // MAC
				iw = new DSCI_UDP_Header();
				iw.readBytes(dis);
				iwOPCode = iw.opcode;
				isIWCode = true;
			}
			
			strBuf.append("[");
			strBuf.append(System.currentTimeMillis());
			strBuf.append("], OnCell#");
			strBuf.append(ConnectionCount);
			strBuf.append(" ,DSCI UDP Code: ");
			strBuf.append(Integer.toHexString(header.opcode));
			if(isIWCode){
				strBuf.append(", iw: "); 
				strBuf.append(iwOPCode);
			}
			strBuf.append(" ,");
			strBuf.append("cmd: "); 
			strBuf.append(System.currentTimeMillis()-startCmdGap);
			switch(header.opcode){
			case 0x01: //EnumSearch:
				dos.write(enumSearch.get());
				break;
			case 0x16: //Get Kernel Info:			
				dos.write(kernelInfo.get());
				break;
				
			case 0x26://Get IF Config:
				
				dos.write(ifconfig.get());
				break;
			case 0x70://Get & Set IW Status: 
				switch(iwOPCode){
				case 0: //IW => Get WAN Info:
					dos.write(waninfo.get());
					break;					
				case 1:
					
					iwHeader.getIwHeader().opcode = 1;
					dos.write(iwHeader.getBytes());
					
					tcp.serverIP = serverIP;
					tcp.mac = lanmacB;
					tcp.ConnectionCount = ConnectionCount;
					socketCount++;
					tcp.startTime = System.currentTimeMillis();
					tcp.udpThread = this;
					tcp.start();

					System.out.println("["+System.currentTimeMillis()+"], OnCell#"+ConnectionCount+" ,[UDP] completed."+(System.currentTimeMillis()-startTime));
					break;					
		
				case 3:
					iwHeader.getIwHeader().opcode = 3;
					dos.write(iwHeader.getBytes());	
					
					// Each pass starts one data and one cmd channel, then sleeps 2 s, so this
					// request thread stops reading for 2 s per pair.
					if (enableSerialOpmode  && debugReconnectionOpmode > 0){
						for(int i = 0; i < debugReconnectionOpmode; i++){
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
					
					// The greeting is the 6-byte mac, then tag, length, value fields. For i=0 and
					// serverName "OnCell#1", the name "OnCell#1hello0" is 14 bytes, so tags 3 and
					// 4 carry length 14. writeByte keeps only the low 8 bits of a length.
					if (serviceForwardingNumber > 0){
						for(int i=0 ;i < serviceForwardingNumber; i++){
							for(int j = 0; j < debugServiceForwardReconnectCount; j++){
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								DataOutputStream datao = new DataOutputStream(bos);
								datao.write(lanmacB);
								StringBuffer tmp = new StringBuffer();
								tmp.append(serverName);
								tmp.append("hello");
								tmp.append(i);
								datao.writeByte(01);//TagRegistCH
								datao.writeByte(04);//Len
								datao.write(new byte[]{(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01}); //TcpIP
								datao.writeByte(02);//TagSrcPort
								datao.writeByte(02);
								// writeChar writes 2 bytes in big-endian order, matching the
								// length 2 above; port 10+i gives 10 for the first service.
								datao.writeChar(10+i);//SerPort
								datao.writeByte(03);//TagHostName
								datao.writeByte(tmp.toString().getBytes().length);
								datao.write(tmp.toString().getBytes());//HostNameValue
								datao.writeByte(04);//TagServiceName
								datao.writeByte(tmp.toString().getBytes().length);
								datao.write(tmp.toString().getBytes());//ServiceValue
								datao.writeByte(05);//TagMac
								datao.writeByte(06);//Len
								datao.write(lanmacB);
								datao.writeByte(06);//TagRegCH
								datao.writeByte(01);//Len
								datao.writeByte(01);//value
								datao.writeByte(07);//TagHostNameCH
								datao.writeByte(01);
								datao.writeByte(00);
								datao.close();
								
								EchoServerSocket echoServer = new EchoServerSocket();
								echoServer.ip = serverIP;
								// The whole greeting becomes the channel's mac, so
								// EchoServerSocket resends it on every reconnect.
								echoServer.mac = bos.toByteArray();
								echoServer.port = servicePort;
								// scoketNumber only labels the echo thread's connect-failure
								// message.
								echoServer.scoketNumber = socketCount;
								echoServer.start();
								emuServiceForwardingVector.add(echoServer);
								System.out.println("serviceForwardingNumber( "+i+"-re: "+j+")");
								socketCount++;
							}
						}
					}
										
					allStart = true;
					
					break;
				default:
					iwHeader.getIwHeader().opcode = iwOPCode;
					dos.write(iwHeader.getBytes());					
					break;
				}
				break;
				
				
			}		
			startCmdGap = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only clears alive. Each echo thread ends after its current read returns or times out, within
	 * about 5 s, while clear just drops the references.
	 */
	public void stopAllservice(Vector<EchoServerSocket> serviceVector){
		Iterator<EchoServerSocket> itTmp = serviceVector.iterator();
		if(serviceVector.size() > 0){
			for(EchoServerSocket channel : serviceVector){
				if(channel == null) continue;
				channel.alive = false;
			}
		}
		serviceVector.clear();
	}
	

	/**
	 * The read loop ends on end of stream or a socket error and ignores timeouts, which lets it
	 * notice stop about every 5 s. A failed connect skips straight to the cleanup at the end.
	 */
	public void startGo() {

		byte[] buffer = new byte[512];
		try {
			Socket sck = new Socket(serverIP, port);
			// socketCount counts this socket, the two links below and later echo channels,
			// starting from the offset main reserved.
			this.socketCount++;

			sck.setSoTimeout(5000);
			DataInputStream dis = new DataInputStream(sck.getInputStream());
			DataOutputStream dos = new DataOutputStream(sck.getOutputStream());
			
			dos.write(lanmacB);
			dos.flush();	
			
			if(sck.isConnected()){
				System.out.println("["+System.currentTimeMillis()+"], OnCell#"+
						ConnectionCount+" " +
								",[UDP] is connected."+
								(System.currentTimeMillis()-startTime));
			}

			tcp.serverIP	= serverIP;
			tcp.mac = lanmacB;
			
			tcp.ConnectionCount = this.ConnectionCount;
			this.socketCount++;
			tcp.startTime = System.currentTimeMillis();
			tcp.udpThread = this;
			tcp.start();//start tcp thread.
			
			tcp1.serverIP	= serverIP;
			tcp1.mac = lanmacB;
			tcp1.ConnectionCount = this.ConnectionCount;
			this.socketCount++;
			tcp1.startTime = System.currentTimeMillis();
			tcp1.udpThread = this;
			tcp1.start();//start tcp thread.

			int len ;
			while(!stop){
				try{
					len = dis.read(buffer);
					if (len <= 0) break;
					parserCommand(buffer, len, dos);
				}catch(Exception e){
					if (e instanceof SocketTimeoutException){
						
					}
					else if (e instanceof SocketException){
						stop = true;
					}
				}
			}
			
			
		} catch (IOException e) {
			System.out.println("OnCell#"+ConnectionCount+" can't open");
		}
		
		// This cleanup runs both after the read loop ends and after a failed connect.
		tcp.stop = true;
		tcp1.stop = true;
		stopAllservice(emuOpmodeConnectionVector);
		stopAllservice(emuServiceForwardingVector);
		
	}
		
	@Override
	public void run() {
		startGo();
	}
	
	/**
	 * Prints each byte as hex followed by a space, then ends the line.
	 */
	private static void printk(byte[] buf){
		for(int i =0 ; i < buf.length; i++){
			System.out.print(PacketUtil.toHex(buf[i]) + " ");
		}
		System.out.println();
	}
	
	
	public static void main(String[] args) throws IOException {

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		// With keyin false the static defaults are used and only printed.
		if (keyin){

			ip = br.readLine();
			System.out.print("OnCell Central IP:");

			System.out.print("OnCell emulation number: ");
			emuDeviceNumber = Integer.parseInt(br.readLine());
			System.out.print("service forwarding Number: ");
			serviceForwardingNumber = Integer.parseInt(br.readLine());

			System.out.print("Reconnection count : ");
			ConnCount = 0;
			ConnCount = Integer.parseInt(br.readLine());			


		}
		else{
			System.out.println("OnCell Central IP:"+ip);
			System.out.println("OnCell emulation number: "+emuDeviceNumber);
			System.out.println("service forwarding Number: "+serviceForwardingNumber);
			System.out.println("Reconnection count : "+ConnCount);
		}
		
		
		
		int iLimit = 254;
		int socketCountNum = 0;
		int count = ConnCount;

		
		List<EmulateDSCIUDP> emuList = new ArrayList<EmulateDSCIUDP>();
		
		// Each of the ConnCount rounds starts a fresh set of devices, 3 s apart, and every device
		// stays in emuList until shutdown.
		while(count-->0){

			
			// Devices are grouped 254 per third address octet, and the last group gets the
			// remainder. For example, 300 devices make j=0 with 254 devices at 192.168.0.1..254
			// and j=1 with 46 devices at 192.168.1.1..46.
			for(int j = 0 ; j <= emuDeviceNumber/254 ; j++){
				if(j== emuDeviceNumber/254){
					iLimit = emuDeviceNumber%254;
				}
				else{
					iLimit = 254;
				}
				for (int i = 1; i <= iLimit; i++) {
					System.out.println("["+System.currentTimeMillis()+"], OnCell#"+i +" ,try to connect.");
					EmulateDSCIUDP emu = new EmulateDSCIUDP();
					emu.serverIP = ip;
					// The mac's last two bytes are the group and the index, so addresses differ
					// across groups even though serialNum i repeats in each group.
					emu.mac = new int[] { 0, 1, 2, 3, 0+j,i};
					emu.lanip = new int[] { 192, 168, 0+j, i};
					emu.lanmac = emu.mac;
					emu.lanmacB = new byte[] { 0, 1, 2, 3, (byte) (0+j), (byte)i};
					emu.serialNum = i;
					emu.serverName = "OnCell#"+(j*254+i);
					
					serviceForwardingNumber = serviceForwardingNumber;
					emu.enableSerialOpmode = enableOpmode;
					emu.gateWayTmp = new int[] {192,168,0,254};
					
					emu.socketCount = socketCountNum;
					
					
					emu.ConnectionCount = j*254+i;
					
					if(enableOpmode){
						// Reserves a block of socket numbers for this device before the next one
						// starts, e.g. with 1 forwarded service and op-mode on, the next device
						// starts 5 higher.
						socketCountNum += serviceForwardingNumber + 4;
					}
					else{
						socketCountNum += serviceForwardingNumber + 2;
					}
					
					
					// initCmd needs the fields set above, so it must come before start.
					emu.initCmd();			
					emu.start();

					
					emuList.add(emu);
				}
	
	
			}
			
			if(ConnCount<=0)
				break;
			
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			boolean allProcStart = false;
			System.out.println("waiting all start.");
		}

		

		System.out.println("Press enter to stop.");
		br.readLine();
		
		Iterator<EmulateDSCIUDP> emuIt = emuList.iterator();
		
		while(emuIt.hasNext()){
			EmulateDSCIUDP emu = emuIt.next();
			// stop is read by each device's read loop, which exits within one 5 s timeout and then
			// stops that device's links and channels.
			emu.stop = true;
		}
		emuList.clear();
		
		System.out.println("Stop all connection.");
		br.close();
	}
}
