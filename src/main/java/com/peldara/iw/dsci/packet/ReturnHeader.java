/*
 * A packet made of a DSCI_UDP_Header followed by a DS_DATA body. getBytes writes the header bytes
 * and then the body bytes, and readBytes reads them back in the same order.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.ByteTransferInterface;
import com.peldara.iw.dsci.header.DSCI_UDP_Header;
import com.peldara.iw.dsci.header.DS_DATA;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReturnHeader implements ByteTransferInterface{

    /**
     * Both parts start as fresh instances, so getBytes and readBytes work without the setters
     * being called.
     */
    protected DSCI_UDP_Header header=new DSCI_UDP_Header();
    protected DS_DATA dsData=new DS_DATA();

    public DSCI_UDP_Header getHeader() {
        return this.header;
    }

    public void setHeader(DSCI_UDP_Header header) {
        this.header = header;
    }

    public DS_DATA getData() {
        return this.dsData;
    }

    public void setData(DS_DATA data) {
        this.dsData = data;
    }

    public byte[] getBytes(){
        
        // The initial capacity of 8 is only a starting size, since the buffer grows as needed.
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards. On
        // IOException, whatever bytes were already written are returned.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.write(header.getBytes());
            dos.write(dsData.getBytes());
            dos.flush();
            bos.close();
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }
    
    public boolean readBytes(DataInputStream dis) {
        try {
            // The header must be read before the body. A false result or an exception from either
            // part returns false, and any parts already read stay in the fields.
            if (!this.header.readBytes(dis)) {
                return false;
            }
            if (!this.dsData.readBytes(dis)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
