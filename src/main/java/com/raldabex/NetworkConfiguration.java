package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Properties;

/** WAN and DNS dynamic management object.
 * 
 */
class NetworkConfiguration {
	private final static String interfacesFileName="/etc/network/interfaces";
	private final static String resolvFileName="/etc/resolv.conf";
	private final static String rollbackFileName=".netrollbackdata";
	boolean rollback;
	
	//List of DNS
	String[] dns={"",""};
	
	//List of IPs
	String[] ip={"",""};
	
	//List of masks
	String[] mask={"",""};
	
	//List of default gateways
	String[] router={"",""};
	
	NetworkConfiguration() { }
	
	/**
	 * Returns true only if at least one interface has both address and mask set; any set value
	 * that InetAddress cannot resolve makes it false.
	 */
	private boolean validateNetworkConfiguration() {
		boolean interfacedefined=false;
		try {
			//check IPs and masks
			for(int i=0; i < ip.length; i++) {
				if (ip[i].length() > 6) {
					InetAddress.getByName(ip[i]);
					if (mask[i].length() > 6) {
						InetAddress.getByName(mask[i]);
						interfacedefined=true;
					}
				}
				if (router[i].length() > 6) InetAddress.getByName(router[i]);
			}
			//check DNS
			for(int i=0; i < dns.length; i++) {
				if (dns[i].length() > 6) InetAddress.getByName(dns[i]);
			}
			return interfacedefined;
		} catch (Exception e) {
			return false;
		}
	}
	
	/** Reads current configuration files.
	 * 
	 * @return False if something goes wrong, true otherwise.
	 */
	boolean readNetworkConfigurationFiles() {
		// rollback is true only when a rollback file existed, was old enough and was removed by
		// this read.
		rollback=deleteRollbackData();
		//read resolv.conf file
		try {
			File resolvFile=new File(resolvFileName);
			if (resolvFile.canRead()){
				String fl;
				String[] sa;
				int dnscounter=0;
				BufferedReader fis=new BufferedReader(new FileReader(resolvFile));
				while ((fl=fis.readLine()) != null) {
					// Only lines split by single spaces into exactly two tokens count. The first
					// valid nameserver goes to dns[0], the second to dns[1], and later ones are
					// ignored.
					sa=fl.split(" ");
					if (sa.length == 2) {
						if (sa[0].equalsIgnoreCase("nameserver")) {
							try {
								InetAddress.getByName(sa[1]);
								if (dnscounter == 0) {
									if (ip != null) {
										dnscounter++;
										dns[0]=sa[1];
									}
								} else {
									if (ip != null) {
										dns[1]=sa[1];
										break; //only two DNS server are accepted
									}
								}
							} catch (Exception e) {
								//bad IP
							}
						}//endif
					}//end.if (each line)
				}//endwhile
				fis.close();
			}//end.if (file exist)

			//read interfaces file
			File interfacesFile=new File(interfacesFileName);
			if (interfacesFile.canRead()){
				String fl;
				String[] sa;
				int ethid=-1;
				BufferedReader fis=new BufferedReader(new FileReader(interfacesFile));
				while ((fl=fis.readLine()) != null) {
					if (ethid == -1 ) {
						//reading network interface data
						sa=fl.split(" ");
						// A four-token line whose second token is eth0 or eth1, such as "iface
						// eth0 inet static", selects the slot that the following address, netmask
						// and gateway lines fill.
						if (sa.length == 4) {
							if (sa[1].equals("eth0")) ethid=0;
							else if (sa[1].equals("eth1")) ethid=1;
						}
					} else {
						//reading mask and address data
						try {
							sa=fl.split(" ");
							if (sa.length == 4) {
								if (sa[1].equals("eth0")) ethid=0;
								else if (sa[1].equals("eth1")) ethid=1;
							} else if (sa.length == 2) {
								if (sa[0].equals("address")) {
									InetAddress.getByName(sa[1]);
									ip[ethid]=sa[1];
									// The slot is released once address, mask and gateway are all
									// set, so a new interface line is looked for again.
									if ((mask[ethid].length() > 6) && (router[ethid].length() > 6)) ethid=-1;
								} else if (sa[0].equals("netmask")) {
									InetAddress.getByName(sa[1]);
									mask[ethid]=sa[1];
									if ((ip[ethid].length() > 6) && (router[ethid].length() > 6)) ethid=-1;
								} else if (sa[0].equals("gateway")) {
									InetAddress.getByName(sa[1]);
									router[ethid]=sa[1];
									if ((ip[ethid].length() > 6) && (mask[ethid].length() > 6)) ethid=-1;
								}
							}
						} catch (Exception e) { }//end.try
					}//endif
				}//endwhile
				fis.close();
				// Success depends only on the interfaces file; an unreadable resolv.conf is not an
				// error.
				return true;
			} else {
				return false;
			}//endif
		} catch (Exception e) {
			return false;
		}//end.try
	}//end.readNetworkConfigurationFiles method
	
	String getJSON() {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"dns\":[\"");
		sb.append(dns[0]);
		sb.append("\",\"");
		sb.append(dns[1]);
		sb.append("\"]");
		sb.append(",\"address\":[\"");
		sb.append(ip[0]);
		sb.append("\",\"");
		sb.append(ip[1]);
		sb.append("\"]");
		sb.append(",\"mask\":[\"");
		sb.append(mask[0]);
		sb.append("\",\"");
		sb.append(mask[1]);
		sb.append("\"]");
		sb.append(",\"router\":[\"");
		sb.append(router[0]);
		sb.append("\",\"");
		sb.append(router[1]);
		sb.append("\"]");
		// rollback is emitted as the string "true" or "false", not as a JSON boolean.
		sb.append(",\"rollback\":\"");
		sb.append(rollback ? "true" : "false");
		sb.append("\"");
		sb.append("}");
		return sb.toString();
	}
	
	/** Creates and write to system configuration files.
	 * 
	 * @return False if an error occurs, true otherwise
	 */
	boolean writeNetworkFiles() {
		//validate configuration
		if (!validateNetworkConfiguration()) return false;
		
		//create interfaces file
		try {
			FileWriter fw=new FileWriter(interfacesFileName);
			fw.write("#Generated by RALDABEX 2.10.0 Build 0069");
			fw.write("\n\n");
			fw.write("auto lo");
			for(int i=0; i < ip.length; i++){
				if (ip[i].length() > 6) {
					fw.write(" eth");
					fw.write(Integer.toString(i));
				}
			}
			fw.write("\n");
			fw.write("iface lo inet loopback");
			fw.write("\n\n");
			for(int i=0; i < ip.length; i++){
				if ((ip[i].length() > 6) && (mask[i].length() > 6)) {
					fw.write("iface eth");
					fw.write(Integer.toString(i));
					fw.write(" inet static\n");
					fw.write("address ");
					fw.write(ip[i]);
					fw.write('\n');
					fw.write("netmask ");
					fw.write(mask[i]);
					fw.write('\n');
					// The gateway line is optional; address and netmask are written only as a
					// pair.
					if(router[i].length() > 6) {
						fw.write("gateway ");
						fw.write(router[i]);
						fw.write('\n');
					}
				}//endif
			}//end.for
			fw.close();
			
			//create resolv.conf file
			fw=new FileWriter(resolvFileName);
			fw.write("#Generated by RALDABEX 2.10.0 Build 0069");
			fw.write("\n\n");
			for(int i=0; i < dns.length; i++){
				if (dns[i].length() > 6) {
					fw.write("nameserver ");
					fw.write(dns[i]);
					fw.write('\n');
				}//endif
			}//end.for
			fw.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}//end.writeNetworkFiles method

	/**
	 * Stops network layer (non-Windows systems only)
	 */
	void stopNetwork() {
		//the command to be executed
		String[] cmda={"/etc/init.d/networking","stop"};
		try {
			java.lang.Runtime rt;
			// On Windows rt stays null, so exec throws and the catch turns the call into a no-op.
			if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) rt=Runtime.getRuntime();
			else rt=null;
			Process proc=rt.exec(cmda);
			BufferedReader brerr=new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader brout=new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while(brout.readLine() != null) ;
			proc.destroy();
			brerr.close();
			brout.close();
		} catch (Exception e) {
			//exception occurs: nothing happen, call fails mostly because we are on windows console
		}//end.try
	}//end.stopNetwork method
	
	/**
	 * Starts network layer (non-Windows systems only)
	 */
	void startNetwork()	{
		//the command to be executed
		String[] cmda={"/etc/init.d/networking","start"};
		try {
			java.lang.Runtime rt;
			if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) rt=Runtime.getRuntime();
			else rt=null;
			Process proc=rt.exec(cmda);
			BufferedReader brerr=new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader brout=new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while(brout.readLine() != null) ;
			proc.destroy();
			brerr.close();
			brout.close();
		} catch (Exception e) {
			//exception occurs: nothing happen, call fails mostly because we are on windows console
		}//end.try
	}//end.startNetwork method
	
	/** Removes rollback data file.
	 * 
	 * @return False in case of error, true otherwise
	 */
	boolean deleteRollbackData() {
		//delete rollback data file
		try {
			File f=new File(rollbackFileName);
			// 60*100 is 6000 ms, so a rollback file counts only once it is over 6 seconds old; a
			// newer one is kept and false is returned.
			if ((f.canRead()) && (f.lastModified() < (System.currentTimeMillis()-(60*100)))){
				f.delete();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}//end.try
	}//end.deleteRollbackData method
	
	/** Reads rollback data into class data members.
	 * 
	 * @return False in case of error, true otherwise
	 */
	boolean readRollbackData() {
		Properties rollback=new Properties();
		//read rollback data file
		try {
			File f=new File(rollbackFileName);
			// 60*5000 is 300000 ms (5 minutes): data is loaded only from a file older than that. A
			// missing file has lastModified 0, passes this test, and then fails on open, returning
			// false.
			if (f.lastModified() < (System.currentTimeMillis()-(60*5000))){
				FileInputStream fis=new FileInputStream(f);
				rollback.load(fis);
				fis.close();
				// Keys absent from the file become "", which the rest of the class treats as not
				// set.
				for(int i=0; i < ip.length; i++) ip[i]=rollback.getProperty("address"+(i+1),"");
				for(int i=0; i < mask.length; i++) mask[i]=rollback.getProperty("mask"+(i+1),"");
				for(int i=0; i < router.length; i++) router[i]=rollback.getProperty("router"+(i+1),"");
				for(int i=0; i < dns.length; i++) dns[i]=rollback.getProperty("dns"+(i+1),"");
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}//end.try
	}//end.readRollbackData method
	
	/** Writes rollback data from class data members.
	 * 
	 * @return False in case of error, true otherwise
	 */
	boolean writeRollbackData() {
		Properties rollback=new Properties();
		//write rollback data file
		try {
			File f=new File(rollbackFileName);
			// The first snapshot is kept: once a rollback file is readable nothing is overwritten,
			// and true is still returned.
			if (!f.canRead()){
				// Keys are 1-based: ip[0] is stored as address1, ip[1] as address2.
				for(int i=0; i < ip.length; i++) rollback.put("address"+(i+1),ip[i]);
				for(int i=0; i < mask.length; i++) rollback.put("mask"+(i+1),mask[i]);
				for(int i=0; i < router.length; i++) rollback.put("router"+(i+1),router[i]);
				for(int i=0; i < dns.length; i++) rollback.put("dns"+(i+1),dns[i]);
				FileOutputStream fos=new FileOutputStream(rollbackFileName);
				rollback.store(fos,"Generated by RALDABEX 2.10.0 Build 0069");
				fos.close();
				return true;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}//end.try
	}//end.writeRollbackData method
}//end.class
