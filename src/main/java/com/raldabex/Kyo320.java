/*
 * Drives an alarm panel over one of two links chosen at construction: a TCP socket when an address
 * is given, or a named serial port reached through user.readComm and user.writeComm, exchanging
 * bytes as uppercase hex text. Each request method builds a fixed or computed frame and sends it,
 * wrapped by encrypt on the network or as hex text on the port. It then calls wait until that
 * frame's first six bytes come back, and for reads takes a fixed-size answer through read that
 * ckscheck must accept. Command methods first send the PIN through writePin and seal their frames
 * with crcfiller or an 8-bit sum. On the network path connect must run before any request, since
 * the streams it opens are shared by every method, and the synchronized methods keep one exchange
 * at a time on them.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

//Kyo320 alarm panel driver

class Kyo320{

	/**
	 * A non-null address selects the network path in every method; otherwise commport names the
	 * serial port.
	 */
	private InetSocketAddress address=null;
	private String commport;
	/**
	 * Set by connect; until then network requests throw on the null streams, and their catch
	 * blocks turn that into null or false.
	 */
	private Socket sock=null;
	private BufferedInputStream bin=null;
	private BufferedOutputStream bout=null;

	public Kyo320 (InetSocketAddress address){

		this.address=address;
		commport=null;
	}

	public Kyo320 (String port){

		commport=new String (port);
		address=null;
	}

	//---------------------------------------------------------------------------------------
	// Connect to panel
	//---------------------------------------------------------------------------------------

	boolean connect (){
			
		// Only the network link opens anything; with a serial port this returns false without
		// touching the port. The connect timeout is 3000 ms, and reads then time out after 6000
		// ms, so a silent panel ends wait or read with an exception instead of blocking.
		if (address!=null)
		try {
			
			sock=new Socket ();
			sock.connect (address,3000);
			sock.setSoTimeout (6000);
			bin=new BufferedInputStream (sock.getInputStream());
			bout=new BufferedOutputStream (sock.getOutputStream());
			return true;

		} catch (Exception e) { return false; }

		return false;
	}

	//---------------------------------------------------------------------------------------
	// Disconnect from panel
	//---------------------------------------------------------------------------------------

	void disconnect (){

		// Also swallows the NullPointerException thrown when connect never created a socket.
		try { sock.close(); } catch (Exception e) { }
	}

	//---------------------------------------------------------------------------------------
	// Read an answer from panel
	//---------------------------------------------------------------------------------------

	private byte []read (int len){

		// Returns exactly len bytes or null. On the network it reads byte by byte until len bytes
		// arrive, returns null if the stream ends first, and passes the bytes through decrypt,
		// which returns them unchanged.
		try {

			int i,b;
			byte bytes[]=new byte [len];

			if (address!=null) try {

				for (i=0;i<len;i++){

					if ((b=bin.read())==-1) return null;
					bytes [i]=(byte)(b&0xff);
				}

				return decrypt (bytes);

			} catch (Exception e) {

				return null;

			} else {

				// The port answers as text with two hex digits per byte, so "0A1F" with len 2
				// gives 0x0A, 0x1F. A shorter string makes substring throw and a bad digit makes
				// parseInt throw, and both end in null. These bytes do not pass through decrypt.
				String str=user.readComm (commport,len);

				if (str!=null && str.length ()>0)
					try {
					
					for (i=0;i<len;i++)
						bytes [i]=(byte)(Integer.parseInt (str.substring (i*2,i*2+2),16)&0xff);
					
					return bytes;

				} catch (Exception e) { }

				return null;
			}

		} catch (Exception e) { return null; }
	}

	//---------------------------------------------------------------------------------------
	// Wait for particular buffer
	//---------------------------------------------------------------------------------------

	private boolean wait (byte []data){

		// Returns true right after the last byte of the match, so the next read starts at the byte
		// that follows it. It returns false on end of stream, a failed or malformed port read, or
		// any exception such as a timeout. On the network it matches the plain frame, not the
		// wrapped form encrypt sends. Example: data 42 00 00 00 00 42 and input 42 42 00 00 00 00
		// 42. The second 42 fails at position 1 but equals data[0], so matching resumes at
		// position 1 and succeeds.
		String b;
		int pointer=0;
		byte hex;
		StringBuffer sb=new StringBuffer ();

		try {

			if (address!=null) while (true){

				// On the network the bytes come raw from the socket; a closed stream ends with false.
				int r=bin.read ();
				if (r==-1) return false;

				if ((byte)r==data [pointer]){

					if (pointer>=data.length-1) return true;
					pointer++;

				} else pointer=((byte)r==data [0])?1:0;
			} else {

				// Reads one byte at a time until the bytes of data have arrived consecutively; a
				// mismatch restarts matching, with that byte as the first when it equals data's first.
				while (true){

					b=user.readComm (commport,1);
					if (b==null) return false;
					// Each port read must return exactly two hex characters.
					if (b.length ()!=2) return false;
					sb.append (b);

					hex=(byte)(Integer.parseInt (b,16)&0xff);

					if (hex==data [pointer]){

						if (pointer>=data.length-1) return true;
						pointer++;

					} else pointer=(hex==data [0])?1:0;
				}

			}

		} catch (Exception e) { return false; }
	}

	//---------------------------------------------------------------------------------------
	// Read the last warning from panel
	//---------------------------------------------------------------------------------------

	synchronized byte[] readWarning (){

		// Sends the request, waits for it to reappear, then takes a 9-byte answer whose last byte
		// must equal the 8-bit sum of the other eight. A null from read makes ckscheck throw, and
		// the catch turns that into null.
		byte reqframe[]={0x42,0,0,0,0,0x42};
		byte ret[];

		try {

			if (address!=null){
			
				bout.write (encrypt (reqframe));
				bout.flush();
				}
			else {
				// This string is reqframe written in hex, so the two must change together.
				user.writeComm (commport,"420000000042");
				}
			
			if (!wait (reqframe)) return null;
			ret=read (9);

			if (ckscheck (ret)) return ret;
			else return null;

		} catch (Exception e) { return null; }
	}

	//---------------------------------------------------------------------------------------
	// Read the zone status from panel (first block)
	//---------------------------------------------------------------------------------------

	synchronized byte[] readZoneStatus1 (){

		// Same exchange as readWarning, with a 130-byte answer.
		byte reqframe[]={0x3d,0,0,0,0,0x3d};
		byte ret[];

		try {

			if (address!=null){
			
				bout.write (encrypt (reqframe));
				bout.flush();
				}
			else {
				user.writeComm (commport,"3D000000003D");
				}
			
			if (!wait (reqframe)) return null;
			ret=read (130);

			if (ckscheck (ret)) return ret;
			else return null;

		} catch (Exception e) { return null; }
	}

	//---------------------------------------------------------------------------------------
	// Read the zone status from panel (second block)
	//---------------------------------------------------------------------------------------

	synchronized byte[] readZoneStatus2 (){

		// Same exchange as readZoneStatus1 with a different request frame.
		byte reqframe[]={0x40,0,0,0,0,0x40};
		byte ret[];

		try {

			if (address!=null){
			
				bout.write (encrypt (reqframe));
				bout.flush();
				}
			else {
				user.writeComm (commport,"400000000040");
				}
			
			if (!wait (reqframe)) return null;
			ret=read (130);

			if (ckscheck (ret)) return ret;
			else return null;

		} catch (Exception e) { return null; }
	}

	//---------------------------------------------------------------------------------------
	// Read the partition status from panel
	//---------------------------------------------------------------------------------------

	synchronized byte[] readPartitionStatus (){

		// The answer is 21 bytes; the hex string below spells the same six bytes.
		byte reqframe[]={(byte)0xf5,0x13,(byte)0xe1,0,0x32,0x1b};
		byte ret[];

		try {

			if (address!=null){
			
				bout.write (encrypt (reqframe));
				bout.flush();
				}
			else {
				user.writeComm (commport,"F513E100321B");
				}
			
			if (!wait (reqframe)) return null;
			ret=read (21);

			if (ckscheck (ret)) return ret;
			else return null;

		} catch (Exception e) { return null; }
	}

	//---------------------------------------------------------------------------------------
	// Read the partition alarm memory from panel
	//---------------------------------------------------------------------------------------

	synchronized byte[] readPartitionAlarmMemory (){

		// The answer is 5 bytes: four data bytes and the checksum.
		byte reqframe[]={(byte)0xf5,0x03,(byte)0xe1,0,0x1e,(byte)0xf7};
		byte ret[];

		try {

			if (address!=null){
			
				bout.write (encrypt (reqframe));
				bout.flush();
				}
			else {
				user.writeComm (commport,"F503E1001EF7");
				}
			
			if (!wait (reqframe)) return null;
			ret=read (5);

			if (ckscheck (ret)) return ret; 
			else return null;

		} catch (Exception e) { return null; }
	}

	//---------------------------------------------------------------------------------------
	// Command a partition on the panel
	//---------------------------------------------------------------------------------------

	boolean commandPartition (int partition,int mode,String code){

		// Wraps the single number in a one-element Vector and delegates, so it gets the same
		// checks and locking.
		Vector <Integer> av=new Vector <Integer> ();
		av.add (Integer.valueOf (partition));

		return commandPartition (av,mode,code);
	}

	synchronized boolean commandPartition (Vector <Integer> partitions,int mode,String code){

		int i,partition;
		// Six fixed header bytes come first, then one byte per partition 1..32 at indexes 6..37,
		// all starting at 1. The last two bytes, at 38 and 39, receive the CRC from crcfiller.
		byte reqframe[]={(byte)0xa8,0x1f,(byte)0xe4,(byte)0xe3,(byte)0xab,0x39,
			1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,
			1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,
			0,0};
		StringBuffer sb;
		String b;

		try {

			if (mode>=0 && mode<=4)
			for (i=0;i<partitions.size();i++){

				partition=partitions.elementAt (i).intValue();
				// Inside the loop, any number outside 1..32 returns false before anything is sent.
				// Partition p lands at index p+5, so partition 1 goes to index 6 and partition 32
				// to index 37.
				if (partition<1 || partition>32) return false;
				reqframe [partition+5]=(byte)mode;
			}

			// The alarm memory of the same partitions is reset first. That call sends its own PIN
			// frame, so the PIN is sent again just below, before this frame.
			commandPartitionAlarmMemoryReset (partitions,code);

			if (!writePin (code)) return false;
			// The CRC covers only the 32 partition bytes, indexes 6..37.
			crcfiller (reqframe,6);
			
			if (address==null){
				// For the serial link each byte becomes two uppercase hex digits, with a single
				// digit padded by '0', so 0x0F becomes "0F" and 0xA8 becomes "A8".
				sb=new StringBuffer (reqframe.length*2);
				for (i=0;i<reqframe.length;i++){
					b=Integer.toHexString (reqframe [i]&0xff).toUpperCase ();
					if (b.length ()==1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport,sb.toString());

			} else {
				bout.write (encrypt (reqframe));
				bout.flush();
			}

			// Success only requires the 6-byte header to come back.
			return (wait (Arrays.copyOf (reqframe,6)));

		} catch (Exception e) { return false; }
	}

	//---------------------------------------------------------------------------------------
	// Reset partition alarm memory on the panel
	//---------------------------------------------------------------------------------------

	synchronized boolean commandPartitionAlarmMemoryReset (Vector <Integer> partitions,String code){

		int i,p;
		// Six header bytes, then a 4-byte bitmask for 32 partitions at indexes 6..9, then two CRC
		// bytes.
		byte reqframe[]={(byte)0xa8,0x03,(byte)0xe1,0,0x6e,(byte)0xfa,0,0,0,0,0,0};
		StringBuffer sb;
		String b;

		try {

			for (i=0;i<partitions.size();i++){

				p=partitions.elementAt (i).intValue()-1;
				// Partition n sets bit (n-1)%8 of byte 6+(n-1)/8. Partition 10 gives n-1=9, so
				// byte 7 gets bit 1 (0x02), and partition 1 sets bit 0 of byte 6.
				reqframe [(p/8)+6]|=1<<(p%8);
			}

			// Nothing is sent unless the PIN exchange succeeds.
			if (writePin (code)){

				crcfiller (reqframe,6);
				
				if (address==null){
					sb=new StringBuffer (reqframe.length*2);
					for (i=0;i<reqframe.length;i++){
						b=Integer.toHexString (reqframe [i]&0xff).toUpperCase ();
						if (b.length ()==1) sb.append ('0');
						sb.append (b);
					}
					user.writeComm (commport,sb.toString());

				} else {
					bout.write (encrypt (reqframe));
					bout.flush();
				}

				return (wait (Arrays.copyOf (reqframe,6)));

			} else return false;

		} catch (Exception e) { return false; }
	}

	//---------------------------------------------------------------------------------------
	// Command a zone on the panel
	//---------------------------------------------------------------------------------------

	synchronized boolean commandZone (int zone,int mode,String code){

		byte reqframe[];
		int i,checksum=0;
		StringBuffer sb;
		String b;

		try {

			// A zone outside 1..344, or a mode other than 0 or 1, returns false before the PIN is
			// sent.
			if (zone<1 || zone>344 || !(mode==0 || mode==1)) return false;
			if (!writePin (code)) return false;
			zone--;

			// The zero-based zone goes low byte first: zone 300 becomes 299 = 0x012B, giving bytes
			// 2B 01.
			reqframe=new byte []{0x41,(byte)(zone&0xff),(byte)((zone>>>8)&0xff),(byte)mode,0,0};

			// Byte 5 is the 8-bit sum of bytes 0..4. "+" binds tighter than "&", and sign-extended
			// negative bytes do not change the sum mod 256. For zone 300 and mode 1:
			// 41+2B+01+01+00 = 6E, so the frame is 41 2B 01 01 00 6E.
			for (i=0;i<reqframe.length-1;i++)
				checksum=(checksum+reqframe [i]&0xff)&0xff;

			reqframe [5]=(byte)checksum;
			
			if (address==null){
				sb=new StringBuffer (reqframe.length*2);
				for (i=0;i<reqframe.length;i++){
					b=Integer.toHexString (reqframe [i]&0xff).toUpperCase ();
					if (b.length ()==1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport,sb.toString());

			} else {
				bout.write (encrypt (reqframe));
				bout.flush();
			}

			return (wait (Arrays.copyOf (reqframe,6)));

		} catch (Exception e) { return false; }
	}

	//---------------------------------------------------------------------------------------
	// Command an output on the panel
	//---------------------------------------------------------------------------------------

	synchronized boolean commandOutput (int out,int mode,String code){

		byte reqframe[];
		int i,checksum=0;
		StringBuffer sb;
		String b;

		try {

			// Only outputs 1..118 and modes 0 or 1 are accepted. Output n is sent zero-based in a
			// single byte, with a zero high byte.
			if (out<1 || out>118 || !(mode==0 || mode==1)) return false;
			if (!writePin (code)) return false;

			reqframe=new byte []{0x43,(byte)(out-1),0,(byte)mode,0,0};

			for (i=0;i<reqframe.length-1;i++)
				checksum=(checksum+reqframe [i]&0xff)&0xff;

			reqframe [5]=(byte)checksum;
			
			if (address==null){
				sb=new StringBuffer (reqframe.length*2);
				for (i=0;i<reqframe.length;i++){
					b=Integer.toHexString (reqframe [i]&0xff).toUpperCase ();
					if (b.length ()==1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport,sb.toString());

			} else {
				bout.write (encrypt (reqframe));
				bout.flush();
			}

			return (wait (Arrays.copyOf (reqframe,6)));

		} catch (Exception e) { return false; }
	}

	//---------------------------------------------------------------------------------------
	// Write a PIN code to the panel
	//---------------------------------------------------------------------------------------

	private boolean writePin (String code){

		// Sends a 14-byte frame of six fixed bytes, six PIN digit bytes and a CRC over the digits,
		// and returns true once the first six bytes come back. A null code throws and yields
		// false.
		int i;
		byte reqframe[]={(byte)0xa8,0x05,(byte)0xff,(byte)0x9b,(byte)0x85,(byte)0xcc,0,0,0,0,0,0,0,0};
		StringBuffer sb;
		String b;

		try {

			// Each character minus 48 gives its digit value, so '7' becomes 7. Unused positions up
			// to six get 0xff, so "1234" becomes 01 02 03 04 FF FF.
			for (i=0;i<code.length();i++) reqframe [i+6]=(byte)(code.charAt (i)-48);
			for (i=code.length();i<6;i++) reqframe [i+6]=(byte)0xff;

			crcfiller (reqframe,6);
			
			if (address==null){
				sb=new StringBuffer (reqframe.length*2);
				for (i=0;i<reqframe.length;i++){
					b=Integer.toHexString (reqframe [i]&0xff).toUpperCase ();
					if (b.length ()==1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport,sb.toString());

			} else {
				bout.write (encrypt (reqframe));
				bout.flush();
			}

			return (wait (Arrays.copyOf (reqframe,6)));

		} catch (Exception e) { return false; }
	}

	//---------------------------------------------------------------------------------------
	// Check the checksum contained in the answer
	//---------------------------------------------------------------------------------------

	private boolean ckscheck (byte data[]){

		// The answer passes when its last byte equals the sum of all earlier bytes mod 256, for
		// example 01 02 03 06. A null array throws NullPointerException out to the caller's catch.
		int i,checksum=0;

		for (i=0;i<data.length-1;i++)
			checksum=(checksum+data [i]&0xff)&0xff;

		if ((data [data.length-1]&0xff)==checksum) return true; else return false;

	}

	//---------------------------------------------------------------------------------------
	// Encode CRC16 into frame to be sent to panel
	//---------------------------------------------------------------------------------------

	private void crcfiller (byte []data,int from){

		// Computes a CRC-16 with polynomial 0x8005 and start value 0xffff, shifting each byte in
		// most significant bit first, with no reflection or final XOR. It covers data[from] up to,
		// but not including, the last two bytes, which receive the result.
		int i,crc=0xffff,b,buffer;

		for (i=0;i<data.length-from-2;i++){

			b=data [i+from]&0xff;
			buffer=b*256;

			for (b=0;b<8;b++){

				if (((crc^buffer)&0x8000)>0){

					crc=(crc<<1)&0xffff;
					crc^=0x8005;

				} else crc=(crc<<1)&0xffff;

				buffer=(buffer<<1)&0xffff;
			}

		}

		// The result is stored low byte first, so a CRC of 0x1234 writes 34 then 12.
		data [data.length-2]=(byte)(crc&0xff);
		data [data.length-1]=(byte)((crc>>>8)&0xff);
	}

	//---------------------------------------------------------------------------------------
	// Encrypt and decrypt frames
	//---------------------------------------------------------------------------------------

	private byte []encrypt (byte data[]){

		// Wraps the frame without altering its bytes. The layout is 0x7e, a big-endian length of
		// data.length+4, the bytes 0 and 7, the frame, a big-endian 16-bit sum of everything from
		// index 1 through the frame's last byte, and finally 0x7f. A 6-byte frame becomes 14 bytes
		// with length bytes 00 0A.
		byte ret []=null;
		int i,p,checksum=0;

		try {

			ret=new byte [data.length+8];
			p=data.length+4;

			ret [0]=0x7e;
			ret [ret.length-1]=0x7f;
			ret [1]=(byte)((p>>>8)&0xff);
			ret [2]=(byte)(p&0xff);
			ret [3]=0;
			ret [4]=7;

			System.arraycopy (data,0,ret,5,data.length);

			for (i=1;i<ret.length-3;i++) checksum=(checksum+(ret [i]&0xff))&0xffff;
			ret [ret.length-3]=(byte)((checksum>>>8)&0xff);
			ret [ret.length-2]=(byte)(checksum&0xff);

			return ret;

		} catch (Exception e) { return null; }
	}

	private byte []decrypt (byte data[]){

		// Returns the same array; only read's network path calls it.
		return data;
	}

}
