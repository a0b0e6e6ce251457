/*
 * Static helpers shared by the packet code: server addresses and ports read from the SERVER
 * section of the ini through OcmConfig, MAC and IP text formatting, int and byte conversions, and
 * MD5 hashing. The two bind IPs are loaded lazily by the first getIP call, which also refreshes
 * the status port. After that they are cached for the life of the class. getServerPort, by
 * contrast, rereads the ini on every call.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PacketUtil {
    
    /**
     * Stays null until getIP has run, and also if the ini read failed.
     */
    private static String forOncell = null;
    private static String forUser = null;
    /**
     * Set to true after the first load attempt even when that attempt threw, so a failed load is
     * never retried.
     */
    private static boolean isInitialIpAddress = false;
    private static Object loadIpLock = new Object();
    
    private static String systemStstusPort=null;
	/**
	 * Overwritten by each getSystemStstusPort call.
	 */
	private static int systemStstusPortInt=63206;
    
    public static String server_cmd_port = null;
    public static boolean restartCentralFlag=false;
    
    public final static int FOR_ONCELL = 1;
    public final static int FOR_USER = 2;
    public final static int Cantral_cmd = 1;
    public static boolean setReStartFlag(boolean flag)
	{
		// true writes "1" and false writes "-1" to SERVER/restart_flag. The method returns
		// whatever OcmConfig.setIniData reports.
		String restartFlag="-1";
		if (flag)
			restartFlag="1";
		boolean ret=false;
		ret=OcmConfig.setIniData("SERVER", "restart_flag", restartFlag);
		return ret;
	}
    
    private static String getBindIp(int type) {
        // Any type other than FOR_USER (2) falls through to the OnCell address, including
        // FOR_ONCELL (1) and 0.
        if (type == FOR_USER) {
            return forUser;
        } else {
            return forOncell;
        }
    }

    public static String getIP(int type) {
        if (isInitialIpAddress) {
            return PacketUtil.getBindIp(type);
        }
        synchronized (loadIpLock) {
            // Checked again under the lock, so that threads that queued on it while the first
            // thread loaded do not reload.
            if (isInitialIpAddress) {
                return PacketUtil.getBindIp(type);
            }
            try {
                forUser = OcmConfig.getIniData("SERVER", "server_ip_user");
                forOncell = OcmConfig.getIniData("SERVER", "server_ip_oncell");
                
                // If web_status_port is not numeric, parseInt throws inside this call. The catch
                // below handles it, and the IPs read above are kept.
                getSystemStstusPort();
                
                LazyLog.config(PacketUtil.class.getName(),"For OnCell ip="+forOncell+" ,For User ip="+forUser);
                System.out.println("For OnCell ip="+forOncell+" ,For User ip="+forUser);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isInitialIpAddress = true;
        }
        return getBindIp(type);
    }

    public static String getServerPort()
	{
    	try {
            
            // The file is reread on each call. A missing key gives "63210". If getIniData throws,
            // the previous value of the public field is returned, which is null on the first call.
            server_cmd_port = OcmConfig.getIniData("SERVER", "server_cmd_port");
            if(server_cmd_port==null){
            	server_cmd_port = "63210";
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
		return server_cmd_port;
	}

    /**
     * Reads length unsigned bytes; positions with no data available stay 0.
     * 
     * @param length
     * @param dis
     * @return
     */
    public static int[] readByte(int length, DataInputStream dis) {
        // Each position tests available() separately and still loops length times. With length 4
        // and only 2 bytes ready, the result is [a, b, 0, 0], and a real 0 byte cannot be told
        // apart from a missing one.
        int[] buffer = new int[length];
        for (int i = 0; i < length; i++) {
            try {
                if (dis.available() != 0) {
                    buffer[i] = dis.readUnsignedByte();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * Turn unsigned byte into IP format
     * 
     * @param arrayInt
     *            int type array
     * @return
     */
    public static String joinIP(int[] arrayInt) {
        StringBuffer sb = new StringBuffer();
        for (int digit : arrayInt) {
            sb.append(digit);
            sb.append(".");
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

    /**
     * Turn unsigned byte into MAC format
     * 
     * @param arrayInt
     * @return
     */
    public static String joinMac(int[] arrayInt) {
        StringBuffer sb = new StringBuffer();
        for (int digit : arrayInt) {
            // Lowercase hex, padded to two digits: [0, 26, 255] gives "00:1a:ff". A value above
            // 255 prints more than two digits.
            String dig = Integer.toHexString(digit);
            if (dig.length() == 1) {
                dig = "0" + dig;
            }
            sb.append(dig);
            sb.append(":");
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

    /**
     * IP byte[] To String in network byte order
     * 
     * @param ip
     * @return
     */
    public static String ip2String(byte[] ip) {
        if (ip.length != 4) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ip.length - 1; i++) {
                // & 0x0ff turns a signed byte into 0..255, so (byte)-64 prints as 192.
                sb.append(ip[i] & 0x0ff);
                sb.append(".");
            }
            sb.append(ip[ip.length - 1] & 0x0ff);
            return sb.toString();
        }
    }

    /**
     * Byte to hex value
     * 
     * @param b
     *            byte
     * @return
     */
    public static String toHex(byte b) {
        // >> binds tighter than &, so the first index is 0xf & (b >> 4), which masks off the sign
        // extension. For b = (byte)0xAB: b >> 4 is 0xFFFFFFFA, masked to 10 for 'a', and b & 0xf
        // is 11 for 'b', giving "ab".
        return "" + "0123456789abcdef".charAt(0xf & b >> 4)
                + "0123456789abcdef".charAt(b & 0xf);
    }
    
    /**
     * Byte array to mac address
     * 
     * @param mac
     *            byte array(length = 6)
     * @return String mac address list(split by : )
     */
    public static String getMac(byte[] mac) {
        if (mac.length != 6) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (byte b : mac) {
            sb.append(PacketUtil.toHex(b));
            sb.append(":");
        }
        // This cut is safe without a check because exactly six bytes were appended.
        sb.delete(sb.length() - 1, sb.length());
        return sb.toString();
    }
    
    /**
     * Returns the 16-byte digest, or null if MD5 is not available.
     */
    public static byte[] getMD5(byte[] data) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		md.update(data);
		return md.digest();
	}
    
    public static byte[] IntToByteArray(int foo){  
    	byte[] mybyte = new byte[4];  
    	// Big-endian order. Shifting left and then arithmetic-shifting right by 24 isolates each
    	// byte, so 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
    	mybyte[0] = (byte)(foo >> 24);  
    	mybyte[1] = (byte)(foo << 8 >> 24);  
    	mybyte[2] = (byte)(foo << 16 >> 24);  
    	mybyte[3] = (byte)(foo << 24 >> 24);  
    	return mybyte;  
    }
    
    public static int IntArrayToInt(int[] foo){
    	int value=0;
    	// This is the inverse of IntToByteArray for four values in 0..255, such as readByte
    	// returns. [0x12, 0x34, 0x56, 0x78] gives 0x12345678, and a first value of 128 or more
    	// gives a negative int. The array needs at least four elements.
    	int height=((foo[0]<<24) | (foo[1]<<16));
    	int low=((foo[2]<<8) | foo[3]);
    	value=height|low;
    	return value;
    }
    
    //This is official, but the other is bug 
    public static String getMD5(String str) {
        try {
            // pick up Java digest algorithm
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 1. calculate hash
            byte[] array = md.digest(str.getBytes());
            // 2. turn array to hex
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits, and substring(1, 3) keeps the last two:
                // 0x0a becomes "10a" and then "0a". The result is therefore always 32 characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    // Hex digits are not zero-padded, so the result can be shorter than 32 chars
    public static String getMD5_Wrong(String src) {
		
		
		byte[] defaultBytes;
		StringBuffer hexString = new StringBuffer();
		
		try {
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on different machines.
			defaultBytes = src.getBytes();
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(defaultBytes);
			byte messageDigest[] = algorithm.digest();
			
			for (int i = 0; i < messageDigest.length; i++) {
				// Any exception is swallowed by the empty catch, so the method returns an empty
				// string if MD5 is not available.
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
		}
		catch (Exception nsae) {
		}
		return hexString.toString();

    }
    
    
    public static String getCurrentDir() {
    	File file;
    	String path = null;
    	try {
    		file = new File(".");
    		// Resolves the working directory. If that throws, path stays null and the method falls
    		// back to "c:/"; otherwise "/" is appended.
    		path = file.getCanonicalPath();
		} catch (Exception e) {
		}

    	if(path != null){
    		path += "/";
    	}else {
    		path = "c:/";
    	}
    	return path;
    }
    
    public static int getSystemStstusPort() {
        try {
            
        	// A missing key falls back to "63206". If getIniData throws, the string keeps its
        	// previous value, and if that value is null, the parseInt below throws
        	// NumberFormatException to the caller.
        	systemStstusPort = OcmConfig.getIniData("SERVER", "web_status_port");
            if(systemStstusPort==null){
            	systemStstusPort = "63206";
            	systemStstusPortInt=63206;
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
        systemStstusPortInt=Integer.parseInt(systemStstusPort);
        return systemStstusPortInt;
    }
    public static void setSystemStstusPort(int Port) {
       
        // Only the string changes here; systemStstusPortInt does not. The next getSystemStstusPort
        // call reads the ini again and replaces both.
        systemStstusPort=String.valueOf(Port);
    }
}
