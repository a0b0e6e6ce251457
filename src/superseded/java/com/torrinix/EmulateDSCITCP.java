/*
 * Emulates a device's TCP control link: it connects to serverIP on port 63202, sends mac first,
 * then answers each received chunk in parserCommand. Function codes 0 and 1 get fixed status
 * replies. Code 112 is either a keepalive, answered with random signal and mode bytes, or an
 * embedded sub-command handled by processSelfCommand. serverIP and mac must be set before start,
 * and udpThread is needed only for the connect log line. Setting stop ends the read loop on its
 * next pass.
 */
package com.torrinix;

import com.peldara.iw.dsci.header.tcp.FunHeader;
import com.peldara.iw.dsci.header.tcp.GetChallengeRet;
import com.peldara.iw.dsci.header.tcp.RetHeader;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;

public class EmulateDSCITCP extends Thread {
	

	int port = 63202;
	
	

	boolean stop = false;
	

	public String serverIP= null;

	
	public byte[] mac = null;
	
	
	public int ConnectionCount;
	public long startTime = System.currentTimeMillis();
	public EmulateDSCIUDP udpThread = null;	
	
	
	public EmulateDSCITCP(){
		
	}
	
	public void startGo(){
		byte[] buffer = new byte[512];
		try {
			Socket sck = new Socket(serverIP, port);
			// udpThread is read only for this timing line, so leaving it null just skips the log.
			if(sck.isConnected() && udpThread!=null){
				System.out.println("["+System.currentTimeMillis()+"], OnCell#"+ConnectionCount+" ,[TCP] is connected."+
						"UDP > TCP "+ (System.currentTimeMillis()-udpThread.startTime)+
								" ,Start: "+(System.currentTimeMillis()-startTime));
			}
			

			sck.setSoTimeout(5000);
			DataInputStream dis = new DataInputStream(sck.getInputStream());
			DataOutputStream dos = new DataOutputStream(sck.getOutputStream());			
			// mac must be set before start; a null array throws here and the thread ends through
			// the catch below.
			dos.write(mac);
			dos.flush();

			int len ;
			while(!stop){
				try{
					// -1 at end of stream leaves the loop; a 5000 ms timeout only rechecks stop,
					// and any other exception ends the link.
					len = dis.read(buffer);
					if (len > 0){
						parserCommand(buffer, len, dos);
					}

					if (len >= 0) continue;
					else break;
				}catch(SocketTimeoutException e){
					continue;
				}catch(Exception e){
					break;
				}
				
			}
			sck.close();
		} catch (Exception e) {
			
			e.printStackTrace();
			System.out.println("dead...");
		}
	}

	/**
	 * Treats each read chunk as exactly one message, so the header is parsed from the chunk's
	 * first bytes; an unreadable header sends nothing.
	 */
	private void parserCommand(byte[] buffer, int len, DataOutputStream dos) {
		byte[] data = new byte[len];
		byte[] data2 = new byte[len];
		System.arraycopy(buffer, 0, data, 0, len);
		System.arraycopy(buffer, 0, data2, 0, len);
		FunHeader fun = new FunHeader();
		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);
		try {
			byte[] retByte = null;
			if (!fun.readBytes(dis)){
				return;
			}
			RetHeader retH = new RetHeader();
			retH.setCode(fun.getCode());
			Random ran = null;
			switch (fun.getCode()){
			case 0:
				retH.setDataLength(4);
				retH.setStatus(1);
				
				GetChallengeRet chRet = new GetChallengeRet();
				chRet.setHeader(retH);
				// The reply's data length of 4 matches the single next-ID value carried after the
				// header.
				chRet.setNextID(1234);
				dos.write(chRet.getBytes());
				
				

				break;
			case 1:
				retH.setDataLength(0);
				retH.setStatus(1);
				dos.write(retH.getBytes());
				break;
			case 20:
				System.out.println(data.toString());
				break;
			case 112:
				// A chunk of at most 4 bytes is a bare keepalive; the six-byte reply is code 112,
				// three zero bytes, rssi 0..99 and mode 1..7.
				if(len <= 4){ // normal keepalive have no data					
					ran = new Random();
					Byte rssi = (byte)ran.nextInt(100);
					Byte mode = (byte)(ran.nextInt(7)+1);
					byte[] b = {112,0,0,0,rssi,mode};
					try{
						dos.write(b);
					}
					catch(Exception ee){
						break;
					}
					
				}
				else{
					
					// dis is already past the outer header, so the inner header is read from the
					// remaining bytes of the same chunk.
					processSelfCommand(retH, dis, dos);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one reply whose outer header wraps an inner header and payload. Sub-code 0 returns
	 * mac, or nothing if mac is null. Sub-code 9 returns capability 1 as a 4-byte value. Any other
	 * sub-code is answered as code 19 with two random bytes, 1..100 and 1..7.
	 */
	public void processSelfCommand(RetHeader retH, DataInputStream dis,
			DataOutputStream dos)  {
		ByteArrayOutputStream bos = null;
		FunHeader iwHeader = new FunHeader();
		RetHeader iwRh = new RetHeader();
	
		iwHeader.readBytes(dis);
		
		retH.setDataLength(4);
		retH.setStatus(1);
		
		
		// prepare ret header
		iwRh.setStatus(1);
		iwRh.setCode(iwHeader.getCode());
		
		try {
			switch (iwHeader.getCode()) {
			case 0:
				if (mac != null) {
	
					iwRh.setDataLength(mac.length);
	
					bos = prepareOutputByeStream(retH, iwRh);
	
					bos.write(mac);
	
					
				}
				break;
			case 9:
				int capbility = 1;
				
				iwRh.setDataLength(4);

				bos = prepareOutputByeStream(retH, iwRh);
				
				iwRh.setCode(iwHeader.getCode());
				
				byte[] retCap = PacketUtil.IntToByteArray(capbility);
				iwRh.setDataLength(retCap.length);
				bos.write(retCap);
				
				System.out.println("["+System.currentTimeMillis()+"], OnCell#"+ConnectionCount+" ,[TCP] is registed."+ (System.currentTimeMillis()-startTime));
				break;
			default:
				iwRh.setCode(19);
				
				iwRh.setDataLength(2);
				
				bos = prepareOutputByeStream(retH, iwRh);
				DataOutputStream dosTmp = new DataOutputStream(bos);
	
				Random ran = new Random();
				dosTmp.writeByte((ran.nextInt(100) + 1));
				dosTmp.writeByte((ran.nextInt(7) + 1));
	
				dosTmp.close();
				break;
			}
			// bos stays null only when sub-code 0 arrives without a mac, and then no reply is
			// written.
			if (bos != null) {
				dos.write(bos.toByteArray());
				bos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private ByteArrayOutputStream prepareOutputByeStream(RetHeader retH,
			RetHeader iwRh)  throws IOException{
		// The outer length is 4 plus the inner payload length, e.g. 10 for a 6-byte mac; the
		// stream capacity is only an initial size.
		retH.setDataLength(4 + iwRh.getDataLength());
		ByteArrayOutputStream bos = new ByteArrayOutputStream(
				4 + retH.getDataLength());
		bos.write(retH.getBytes());

		bos.write(iwRh.getBytes());
		return bos;
	}
	
	
	@Override
	public void run() {
		startGo();
	}
	
	
}
