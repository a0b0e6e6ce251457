/*
 * Emulates a device that connects to a server over TLS, sends its MAC bytes and then answers the
 * server's commands. startGo opens the channel and loops on reads. While a transfer announced by a
 * code 2 or 5 command is still incomplete, the bytes read go to receiveData; otherwise each read
 * is parsed by parserCommand as one command starting at the buffer's beginning. Code 112 commands
 * carry an inner header that processSelfCommand handles. Its replies are built by
 * prepareOutputByeStream as an outer code 112 header followed by an inner header and a payload.
 */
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
    /**
     * Set by the inner restart command (code 4), and the read loop tests it before each read.
     */
    boolean stop = false;
    public String serverIP = null;
    public byte[] mac = null;
    /**
     * ConnectionCount and startTime are used only in the registration log line, which prints the
     * milliseconds elapsed since this object was built.
     */
    public int ConnectionCount;
    public long startTime = System.currentTimeMillis();
    /**
     * Must be set before inner commands 1, 2 and 4 arrive, because they read or change its config,
     * serverName and channel.
     */
    public EmulateDSCIUDP udpThread = null;
    int receiveCode = 0; // IW code of the bytes that follow a header: 2 config import, 5 firmware image
    /**
     * Total byte count of the current transfer, or 0 when none is in progress; 0 makes the size
     * check in startGo send reads to parserCommand.
     */
    int receiveLength = 0;
    /**
     * Collects transfer bytes across reads until receiveLength is reached, and is reset after each
     * completed transfer.
     */
    ByteArrayOutputStream received = new ByteArrayOutputStream();

    public void startGo()
    {
        try
        {

            SSLContext sslContext = null;
            try
            {
                // If the context cannot be built, the error is printed and the code goes on with a
                // null context.
                sslContext = SimpleBlockingServer.authenticatedContext("TLSv1.2");
            }
            catch (GeneralSecurityException e)
            {
                e.printStackTrace();
            }

            try (SocketChannel rawChannel = SocketChannel.open())
            {
                rawChannel.connect(new InetSocketAddress(serverIP, port));
                // In blocking mode a read waits for data instead of returning 0 at once.
                rawChannel.configureBlocking(true);
                rawChannel.socket().setKeepAlive(true);

                ClientTlsChannel.Builder builder = ClientTlsChannel.newBuilder(rawChannel, sslContext);
                try (TlsChannel tlsChannel = builder.build())
                {

                    // The MAC bytes are the first thing sent after the handshake, before any
                    // command is answered.
                    tlsChannel.write(ByteBuffer.wrap(mac));

                    ByteBuffer res = ByteBuffer.allocate(10000);
                    while (!stop)
                    {
                        try
                        {
                            int l = tlsChannel.read(res);

                            // Example: a code 5 command announces 5000 bytes and its own read
                            // carries 1000 of them. received.size() is then 1000, which is below
                            // 5000, so the following reads go to receiveData until all 5000 bytes
                            // have arrived.
                            if (l > 0 && received.size() < receiveLength)
                            {
                                receiveData(res.array(), l, tlsChannel);
                                res.clear();
                            }
                            else if (l > 0)
                            {
                                parserCommand(res.array(), l, tlsChannel);
                                // each command is parsed from the start of the buffer
                                res.clear();
                            }

                            // A negative count means the server closed the stream; leaving the
                            // loop closes both channels through try-with-resources.
                            if (l < 0)
                            {
                                break;
                            }
                        }
                        catch (Exception ee)
                        {
                            // Any failure while reading or handling ends the session instead of
                            // retrying.
                            ee.printStackTrace();
                            break;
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

    /**
     * Parses one outer FunHeader from the start of the read and dispatches on its code. The input
     * is copied to exactly len bytes, so the stream ends where this read's data ends.
     */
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
            // If no header can be read, the bytes are dropped and no reply is sent.
            if (fun.readBytes(dis) == false)
            {
                return;
            }
            RetHeader retH = new RetHeader();
            retH.setCode(fun.getCode());
            switch (fun.getCode())
            {
            // Code 0 answers with a header announcing 4 data bytes and a GetChallengeRet that
            // carries next ID 1234.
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
                // A code 112 read of at most four bytes gets a raw six-byte answer: 112, three
                // zero bytes, a random value from 0 to 99 and one from 1 to 7. Longer reads carry
                // an inner header for processSelfCommand.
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

    /**
     * Reads the inner header from dis, which sits just after the outer header, and builds at most
     * one reply in bos, written once at the end. Code 1 writes its first part itself, and codes 2,
     * 5 and 4 reply elsewhere or not at all.
     */
    public void processSelfCommand(RetHeader retH, DataInputStream dis, TlsChannel channel)
    {

        ByteArrayOutputStream bos = null;
        FunHeader iwHeader = new FunHeader();
        RetHeader iwRh = new RetHeader();

        iwHeader.readBytes(dis);
        // prepareOutputByeStream overwrites this length with the inner length plus 4.
        retH.setDataLength(4);
        retH.setStatus(1);
        iwRh.setStatus(1);
        iwRh.setCode(iwHeader.getCode());
        try
        {
            switch (iwHeader.getCode())
            {
            // Code 0 returns the MAC bytes; when no MAC is set, nothing is sent.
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
                // The capability value 1 goes out as the bytes returned by
                // PacketUtil.IntToByteArray.
                byte[] retCap = PacketUtil.IntToByteArray(capbility);
                iwRh.setDataLength(retCap.length);
                bos.write(retCap);
                System.out.println("[" + System.currentTimeMillis() + "], OnCell#" + ConnectionCount + " ,[TCP] is registed." + (System.currentTimeMillis() - startTime));
                break;
            case 1: // config export: the config's length (little-endian), then the config
                // Uses the last imported config if there is one; otherwise builds a minimal config
                // with a section named after udpThread's serverName and a mac line.
                byte[] conf = udpThread.config != null ? udpThread.config
                        : ("[" + udpThread.serverName + "]\r\nmac=" + PacketUtil.getMac(mac) + "\r\n").getBytes();
                iwRh.setDataLength(4);
                bos = prepareOutputByeStream(retH, iwRh);
                // The length is byte-swapped before conversion; for example, 300 (0x0000012C)
                // becomes 0x2C010000.
                bos.write(PacketUtil.IntToByteArray(Integer.reverseBytes(conf.length)));
                channel.write(ByteBuffer.wrap(bos.toByteArray()));
                Thread.sleep(200); // the header is read on its own
                // After the pause, bos is replaced so that the final write below sends only the
                // config bytes.
                bos = new ByteArrayOutputStream();
                bos.write(conf);
                break;
            case 2: // config import: the config's length, then the config
            case 5: // firmware upgrade: the image's length, then the image
                // Both codes start a transfer: the four bytes after the inner header give its
                // total length, and any of its bytes that came in this same read are passed on at
                // once.
                receiveCode = iwHeader.getCode();
                receiveLength = dis.readInt();
                if (receiveCode == 5)
                {
                    sendIwReply(5, upgradeReport(0, 0, 2), channel); // receiving
                }
                // available() counts only what remains of this read, because dis wraps a copy of
                // exactly len bytes.
                byte[] rest = new byte[dis.available()];
                dis.readFully(rest);
                receiveData(rest, rest.length, channel);
                break;
            case 4: // restart: the device closes its channels and registers again
                // The read loop ends at its next check.
                stop = true;
                udpThread.channel.close();
                break;
            // Any other inner code is answered with inner code 0x13 and two random bytes, one from
            // 1 to 100 and one from 1 to 7.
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
            // Cases that send nothing at this point leave bos null.
            if (bos != null)
            {
                channel.write(ByteBuffer.wrap(bos.toByteArray()));
                bos.close();
            }
        }
        catch (IOException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /** takes the config or image bytes; when all have arrived, the device answers as an OnCell does */
    private void receiveData(byte[] buffer, int len, TlsChannel channel) throws IOException
    {
        // Only the bytes still missing are kept, so bytes past the end of a transfer in the same
        // read are dropped; for example, with receiveLength 5000 and 4800 held, a read of 500
        // keeps 200.
        received.write(buffer, 0, Math.min(len, receiveLength - received.size()));
        if (received.size() < receiveLength)
        {
            return;
        }
        if (receiveCode == 2)
        {
            // The imported config replaces udpThread.config, so a later export (inner code 1)
            // returns it.
            udpThread.config = received.toByteArray();
            sendIwReply(2, new byte[0], channel); // status 1: imported
        }
        else
        {
            // The final report gives 100 percent, the full length and status 0; the report sent
            // when the transfer began gave 0 percent, index 0 and status 2.
            sendIwReply(5, upgradeReport(100, receiveLength, 0), channel); // upgrade OK
        }
        // Clearing the length sends the next read back to parserCommand.
        receiveLength = 0;
        received.reset();
    }

    private byte[] upgradeReport(int percent, int receivedIndex, int status)
    {
        // Packs six bytes: a percent byte, the index as four bytes in ByteBuffer's default
        // big-endian order, and a status byte.
        return ByteBuffer.allocate(6).put((byte) percent).putInt(receivedIndex).put((byte) status).array();
    }

    /**
     * Sends payload under an inner header with code iwCode inside an outer code 112 header, both
     * with status 1.
     */
    private void sendIwReply(int iwCode, byte[] payload, TlsChannel channel) throws IOException
    {
        RetHeader retH = new RetHeader();
        RetHeader iwRh = new RetHeader();
        retH.setCode(112);
        retH.setStatus(1);
        iwRh.setCode(iwCode);
        iwRh.setStatus(1);
        iwRh.setDataLength(payload.length);
        ByteArrayOutputStream bos = prepareOutputByeStream(retH, iwRh);
        bos.write(payload);
        channel.write(ByteBuffer.wrap(bos.toByteArray()));
    }

    /**
     * Writes the outer header, with its length set to the inner length plus 4, then the inner
     * header, and returns the stream for the caller to append the payload; an inner length of 4
     * gives an outer length of 8.
     */
    private ByteArrayOutputStream prepareOutputByeStream(RetHeader retH, RetHeader iwRh) throws IOException
    {
        retH.setDataLength(iwRh.getDataLength() + 4);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(retH.getDataLength() + 4);
        bos.write(retH.getBytes());
        bos.write(iwRh.getBytes());
        return bos;
    }

    /**
     * The thread runs one session, and it ends when startGo returns.
     */
    public void run()
    {
        this.startGo();
    }

}
