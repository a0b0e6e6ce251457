/*
 * Decodes a type-length-value byte record into a ServiceForwarding object. Each entry is a
 * one-byte id and a one-byte length, followed by the value. The id selects which field is set: IP,
 * port, name, description, MAC, protocol or unique id. At most seven entries are read, and an
 * exception or an entry whose length runs past the input yields null instead of the object.
 */
package com.peldara.iw.model.parser;

import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.ServiceForwarding;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * <P>Description: Implement in Java for parse the service forwarding message.
 */
public class ServiceForwardingParser {
    /**
     * Entry ids tested by the switch in parser. The DLOCIP_ID_ constants below carry the same
     * numbers, and id 7 is matched by its literal value.
     */
    public static final int IP = 1;
    public static final int PORT = 2;
    public static final int DEVICE_NAME = 3;
    public static final int DESC = 4;
    public static final int MAC = 5;
    public static final int PROTOCOL = 6;

    public static final int DLOCIP_ID_IP_ADDR = 1;
    public static final int DLOCIP_ID_PORT_NO = 2;
    public static final int DLOCIP_ID_DEV_NAME = 3;
    public static final int DLOCIP_ID_DEV_DESC = 4;
    public static final int DLOCIP_ID_MAC_ADDR = 5;
    public static final int DLOCIP_ID_PROTOCOL = 6;
    public static final int DLOCIP_ID_ID = 7;

    /**
     * Input shorter than two bytes cannot hold even one id/length header, so null is returned at
     * once.
     */
    public ServiceForwarding parser(byte[] data) {
        if (data.length < 2) {
            return null;
        }
        ServiceForwarding obj = new ServiceForwarding();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        int read = 0;
        int id = 0;
        int len = 0;
        String value = null;
        // Scratch space for string and MAC values; one length byte can never ask for more than
        // this buffer holds.
        byte[] buffer = new byte[1024];
        // Caps the loop at seven entries, one per known id. Reading past the end of data throws
        // EOFException, which the catch below turns into null.
        int parserTime = 7;
        try {
            while (parserTime-- > 0) {
                id = dis.readByte();
                read++;
                len = dis.readByte();
                read++;
                // read counts header bytes only. For example, after the first header read is 2, so
                // a first entry with len 10 needs at least 12 bytes of input.
                if (read + len > data.length) {
                    return null;
                }
                switch (id) {
                    case IP: {
                        String ip = PacketUtil.joinIP(PacketUtil.readByte(4, dis));
                        obj.setIp(ip);
                        break;
                    }
                    case PORT: {
                        // The port arrives low byte first, while readChar reads big-endian, so the
                        // bytes are swapped. For example, bytes 0x50 0x00 read as 0x5000 and
                        // become 0x0050, which is 80.
                        int port = Character.reverseBytes(dis.readChar());
                        obj.setSocketPort(port);
                        break;
                    }
                    case DEVICE_NAME: {
                        dis.read(buffer, 0, len);
                        value = new String(buffer, 0, len);
                        obj.setName(value);
                        break;
                    }
                    case DESC: {
                        dis.read(buffer, 0, len);
                        value = new String(buffer, 0, len);
                        obj.setDesc(value);
                        break;
                    }
                    case MAC: {
                        byte[] mac = new byte[6];
                        dis.read(buffer, 0, len);
                        // Only the first six bytes become the MAC; the same address is then
                        // recorded as the parent MAC as well.
                        System.arraycopy(buffer, 0, mac, 0, 6);
                        obj.setMac(PacketUtil.getMac(mac));
                        obj.setParentMac(obj.getMacAddress());
                        break;
                    }
                    case PROTOCOL: {
                        byte b = dis.readByte();
                        int protocol = (int) b;
                        obj.setProtocol(protocol);
                        break;
                    }
                    case 7:
                        // The unique id is a single byte.
                        obj.setUniqueId(dis.readByte());
                        break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

}
