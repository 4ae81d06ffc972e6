/*
 * Sends Modbus TCP requests to read holding registers, read input registers and write multiple
 * registers, keeping one socket per server name in a static table shared by all callers. Each
 * request method gets its socket from socketGet, which connects it on first use, and holds that
 * socket's lock for the whole write and read, so replies on one socket cannot interleave. Replies
 * are returned as the PDU starting at the function code, or null when the header's unit or
 * function doesn't match. Any exception closes and drops the socket through socketDelete, so the
 * next call reconnects. With Configuration.verboseLog set, both directions are logged as hex.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

//Client for Modbus TCP/IP

public class Modbus {

	/**
	 * Keyed by server name. A name listed in Configuration.ioServersIndex uses that entry's
	 * address; any other name is used as the host.
	 */
	private static Hashtable <String,Socket> sockets=new Hashtable <String,Socket> ();

    /**
     * Builds a 12-byte request: an MBAP header with transaction and protocol id 0 and length 6
     * (unit, function and four PDU bytes), then the unit, function 3, a big-endian start address
     * and the quantity. The quantity is written with a zero high byte, so only its low 8 bits
     * reach the device.
     */
    public static byte [] readHoldingRegisters (String name,int unit,int address,int quantity){

    	BufferedInputStream in=null;
    	ByteArrayOutputStream out=null;
    	byte header[]=new byte [8];
    	ByteArrayOutputStream pdu=new ByteArrayOutputStream ();
    	int i,bytecount;
    	Socket sock;

    	try {

    		if ((sock=socketGet (name))==null) return null;

    		synchronized (sock){

        		in=new BufferedInputStream (sock.getInputStream ());
        		out=new ByteArrayOutputStream ();

        		//TCP Frame

        		out.write (0);
        		out.write (0);
        		out.write (0);
        		out.write (0);

        		out.write (0);
        		out.write (6);

        		//Application Protocol Header

        		out.write (unit);
        		out.write (3);

        		//PDU

        		out.write (address>>>8);
        		out.write (address&0xff);

        		out.write (0);
        		out.write (quantity);

        		//Write

        		out.writeTo (sock.getOutputStream ());

        		if (Configuration.verboseLog) log (name,"WRITE",out);

        		//Read

        		in.read (header);

        		// header holds the 7-byte MBAP header plus the function code, so index 6 is the
        		// unit and index 7 the function. A normal reply gives a byte count and that many
        		// data bytes; two registers return 03 04 and then four bytes. An exception reply,
        		// with bit 0x80 set in the function, carries one exception code.
        		if (header [6]==(byte)unit)
        		if (header [7]==3){

        			pdu.write (3);
        			pdu.write (bytecount=in.read ()); //bytecount
        			for (i=0;i<bytecount;i++)
        				pdu.write (in.read ());

            		if (Configuration.verboseLog) log (name,"READ",pdu);

                    return pdu.toByteArray ();

        		} else
        		if (header [7]==(byte)0x83){

        			pdu.write (0x83);
        			pdu.write (in.read ());

            		if (Configuration.verboseLog) log (name,"READ",pdu);

        			return pdu.toByteArray ();
        		}

    		}

    		return null;

    	} catch (Exception e) { socketDelete (name); return null; }
    }

    /**
     * Same exchange as readHoldingRegisters, using function 4 and exception reply 0x84.
     */
    public static byte [] readInputRegisters (String name,int unit,int address,int quantity){

    	BufferedInputStream in=null;
    	ByteArrayOutputStream out=null;
    	byte header[]=new byte [8];
    	ByteArrayOutputStream pdu=new ByteArrayOutputStream ();
    	int i,bytecount;
       	Socket sock;


    	try {

    		if ((sock=socketGet (name))==null)  return null;

    		synchronized (sock){

        		in=new BufferedInputStream (sock.getInputStream ());
        		out=new ByteArrayOutputStream ();

        		//TCP Frame

        		out.write (0);
        		out.write (0);
        		out.write (0);
        		out.write (0);

        		out.write (0);
        		out.write (6);

        		//Application Protocol Header

        		out.write (unit);
        		out.write (4);

        		//PDU

        		out.write (address>>>8);
        		out.write (address&0xff);

        		out.write (0);
        		out.write (quantity);

        		//Write

        		out.writeTo (sock.getOutputStream ());

        		if (Configuration.verboseLog) log (name,"WRITE",out);

        		//Read

        		in.read (header);

        		if (header [6]==(byte)unit)
        		if (header [7]==4){

        			pdu.write (4);
        			pdu.write (bytecount=in.read ()); //bytecount
        			for (i=0;i<bytecount;i++)
        				pdu.write (in.read ());

            		if (Configuration.verboseLog) log (name,"READ",pdu);

                    return pdu.toByteArray ();

        		} else
        		if (header [7]==(byte)0x84){

        			pdu.write (0x84);
        			pdu.write (in.read ());

            		if (Configuration.verboseLog) log (name,"READ",pdu);

        			return pdu.toByteArray ();
        		}

    		}

            return null;

    	} catch (Exception e) { socketDelete (name); return null; }
    }

    public static byte [] writeMultipleRegisters (String name,int unit,int address,byte bytes []){

    	BufferedInputStream in=null;
    	ByteArrayOutputStream out=null;
    	byte header[]=new byte [8];
    	ByteArrayOutputStream pdu=new ByteArrayOutputStream ();
    	int i;
       	Socket sock;

    	try {

        	//Invalid data length - must be even and at least 2 bytes

    		if ((bytes.length%2)!=0 || bytes.length<2) return null;
      		if ((sock=socketGet (name))==null) return null;

    		synchronized (sock){

        		in=new BufferedInputStream (sock.getInputStream ());
        		out=new ByteArrayOutputStream ();

        		//TCP Frame

        		out.write (0);
        		out.write (0);
        		out.write (0);
        		out.write (0);

        		out.write (0);
        		// The MBAP length counts the unit, the function, the address (2), the quantity
        		// (2), the byte count and the data, which is 7 plus the data length, so 4 data
        		// bytes give 11. Only its low byte is written, and the same holds for the register
        		// count below.
        		out.write ((bytes.length+7)&0xff);

        		//Application Protocol Header

        		out.write (unit);
        		out.write (0x10);

        		//PDU

        		out.write (address>>>8);
        		out.write (address&0xff);

        		out.write (0);
        		out.write ((bytes.length/2)&0xff);

        		out.write (bytes.length&0xff);

        		// Data bytes are sent as given, so each register's high byte must come first in
        		// bytes.
        		out.write (bytes);

        		//Write

        		out.writeTo (sock.getOutputStream ());

        		if (Configuration.verboseLog) log (name,"WRITE",out);

        		//Read

        		in.read (header);

        		if (header [6]==(byte)unit)
        		if (header [7]==0x10){

        			// A normal reply echoes the start address and register quantity: four bytes
        			// after the function code.
        			pdu.write (0x10);

        			for (i=0;i<4;i++) //address + quantity
        				pdu.write (in.read ());

            		if (Configuration.verboseLog) log (name,"READ",pdu);

                    return pdu.toByteArray ();

        		} else
        		if (header [7]==(byte)0x90){

        			pdu.write (0x90);
        			pdu.write (in.read ());

            		if (Configuration.verboseLog) log (name,"READ",pdu);

        			return pdu.toByteArray ();
        		}

    		}

            return null;

    	} catch (Exception e) { socketDelete (name); return null; }
    }

    /**
     * The table lock covers only lookup and insertion, while connecting runs under the socket's
     * own lock. Two callers for one name therefore share one socket, and only the first one
     * connects. The connect timeout is 3000 ms and the read timeout 6000 ms.
     */
    private static Socket socketGet (String name){

    	Integer serverindex;
    	Socket sock;

    	try {

	    	synchronized (sockets){

	    		if ((sock=sockets.get (name))==null)
    				sockets.put (name,sock=new Socket ());
	    	}

	    	synchronized (sock){

	    		if (!sock.isConnected ()){

	        		// Configured servers take their address from Configuration. Any other name is
	        		// connected as a host on the standard Modbus TCP port 502.
	        		if ((serverindex=Configuration.ioServersIndex.get (name))!=null){

	        			// Only a configured server whose type entry is -3 is connected, and its
	        			// socket is also published in SystemState.ioServersSocket at the same
	        			// index. Any other type drops the entry and returns null.
	        			if (Configuration.ioServersType.elementAt (serverindex.intValue ())==-3){

	        				SystemState.ioServersSocket [serverindex.intValue ()]=sock;

	                    	sock.connect (Configuration.ioServersTCPAddress.elementAt (serverindex.intValue ()),3000);
	    					sock.setSoTimeout (6000);

	        				return sock;

	        			} else {

	        				sockets.remove (name);
	        				return null;
	        			}

	        		} else {

	        			//tcp client with fixed port number

	                	sock.connect (new InetSocketAddress (name,502),3000);
	    				sock.setSoTimeout (6000);

	        			return sock;
	        		}

	    		} else return sock;
	    	}

    	} catch (Exception e) { sockets.remove (name); return null; }
    }

    /**
     * Closes the socket before removing it, so a caller still holding the old socket gets an
     * exception on its next use.
     */
    private static void socketDelete (String name){

    	Socket sock;

    	try {

    		synchronized (sockets){

    			if ((sock=sockets.get (name))!=null){

    				sock.close ();
    				sockets.remove (name);
    			}
    		}

    	} catch (Exception e) { }
    }

    /**
     * Builds a line such as "MODBUS WRITE [name] - 00 00 ", with each byte as two hex digits plus
     * a trailing space. The whole line, including the server name, is upper-cased before going to
     * raldabex.messageLog.
     */
    private static void log (String serverName,String header,ByteArrayOutputStream data){

		byte [] b;
    	StringBuffer sb=new StringBuffer ();
    	String s;
    	int i;

    	b=data.toByteArray ();

    	sb=new StringBuffer ();
    	sb.append ("MODBUS ");
    	sb.append (header);
    	sb.append (" [");
    	sb.append (serverName);
    	sb.append ("] - ");

    	for (i=0;i<b.length;i++){
    		s=Integer.toHexString (b [i]&0xff);
    		if (s.length ()==1) sb.append ('0');
    		sb.append (s);
    		sb.append (' ');
    	}

    	raldabex.messageLog (sb.toString ().toUpperCase ());
    }
}
