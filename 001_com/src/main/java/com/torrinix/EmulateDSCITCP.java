package com.torrinix;

import com.peldara.iw.dsci.SimpleBlockingServer;
import com.peldara.iw.dsci.header.tcp.FunHeader;
import com.peldara.iw.dsci.header.tcp.GetChallengeRet;
import com.peldara.iw.dsci.header.tcp.RetHeader;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.util.Random;

import javax.net.ssl.SSLContext;

import tlschannel.ClientTlsChannel;
import tlschannel.TlsChannel;

//
// Prove DSCI client
//

public class EmulateDSCITCP extends Thread
{

    int port = 63202;
    boolean stop = false;
    public String serverIP = null;
    public byte[] mac = null;
    public int ConnectionCount;
    public long startTime = System.currentTimeMillis();
    public EmulateDSCIUDP udpThread = null;

    public void startGo()
    {
        try
        {

            SSLContext sslContext = null;
            try
            {
                sslContext = SimpleBlockingServer.authenticatedContext("TLSv1.2");
            }
            catch (GeneralSecurityException e)
            {
                e.printStackTrace();
            }

            try (SocketChannel rawChannel = SocketChannel.open())
            {
                rawChannel.connect(new InetSocketAddress(serverIP, port));
                rawChannel.configureBlocking(true);
                rawChannel.socket().setKeepAlive(true);

                ClientTlsChannel.Builder builder = ClientTlsChannel.newBuilder(rawChannel, sslContext);
                try (TlsChannel tlsChannel = builder.build())
                {

                    tlsChannel.write(ByteBuffer.wrap(mac));

                    ByteBuffer res = ByteBuffer.allocate(10000);
                    while (!stop)
                    {
                        try
                        {
                            int l = tlsChannel.read(res);

                            if (l > 0)
                            {
                                parserCommand(res.array(), l, tlsChannel);
                                // each command is parsed from the start of the buffer
                                res.clear();
                            }

                            if (l < 0)
                            {
                                break;
                            }
                        }
                        catch (Exception ee)
                        {
                        }
                    }
                }// tlsChannel
            } // rawchannel

        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("dead...");
        }
    }

    private void parserCommand(byte[] buffer, int len, TlsChannel tlsChannel)
    {
        byte[] data = new byte[len];
        byte[] data2 = new byte[len];
        System.arraycopy(buffer, 0, data, 0, len);
        System.arraycopy(buffer, 0, data2, 0, len);

        FunHeader fun = new FunHeader();
        ByteArrayInputStream bai = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bai);

        try
        {
            if (fun.readBytes(dis) == false)
            {
                return;
            }
            RetHeader retH = new RetHeader();
            retH.setCode(fun.getCode());
            switch (fun.getCode())
            {
            case 0:
                retH.setDataLength(4);
                retH.setStatus(1);
                GetChallengeRet chRet = new GetChallengeRet();
                chRet.setHeader(retH);
                chRet.setNextID(1234);
                tlsChannel.write(ByteBuffer.wrap(chRet.getBytes()));
                break;
            case 1:
                // we have no data here
                retH.setDataLength(0);
                retH.setStatus(1);
                tlsChannel.write(ByteBuffer.wrap(retH.getBytes()));
                break;
            case 20:
                System.out.println(data.toString());
                break;
            case 112:
                if (len <= 4)
                {
                    Random ran = new Random();
                    Byte rssi = (byte) ran.nextInt(100);
                    Byte mode = (byte) (ran.nextInt(7) + 1);
                    byte b[] =
                    { 112, 0, 0, 0, rssi, mode };
                    try
                    {
                        tlsChannel.write(ByteBuffer.wrap(b));
                    }
                    catch (Exception ex)
                    {

                    }
                }
                else
                {
                    // self
                    processSelfCommand(retH, dis, tlsChannel);
                }
                break;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void processSelfCommand(RetHeader retH, DataInputStream dis, TlsChannel channel)
    {

        ByteArrayOutputStream bos = null;
        FunHeader iwHeader = new FunHeader();
        RetHeader iwRh = new RetHeader();

        iwHeader.readBytes(dis);
        retH.setDataLength(4);
        retH.setStatus(1);
        iwRh.setStatus(1);
        iwRh.setCode(iwHeader.getCode());
        try
        {
            switch (iwHeader.getCode())
            {
            case 0:
                if (mac != null)
                {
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
                System.out.println("[" + System.currentTimeMillis() + "], OnCell#" + ConnectionCount + " ,[TCP] is registed." + (System.currentTimeMillis() - startTime));
                break;
            default:
                iwRh.setCode(0x13);
                iwRh.setDataLength(2);
                bos = prepareOutputByeStream(retH, iwRh);
                DataOutputStream dosTmp = new DataOutputStream(bos);
                Random ran = new Random();
                dosTmp.writeByte(ran.nextInt(100) + 1);
                dosTmp.writeByte(ran.nextInt(7) + 1);
                dosTmp.close();
                break;

            }
            if (bos != null)
            {
                channel.write(ByteBuffer.wrap(bos.toByteArray()));
                bos.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private ByteArrayOutputStream prepareOutputByeStream(RetHeader retH, RetHeader iwRh) throws IOException
    {
        retH.setDataLength(iwRh.getDataLength() + 4);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(retH.getDataLength() + 4);
        bos.write(retH.getBytes());
        bos.write(iwRh.getBytes());
        return bos;
    }

    public void run()
    {
        this.startGo();
    }

}
