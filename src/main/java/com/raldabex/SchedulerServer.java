/*
 * Runs one thread per scheduler group that raises user.SchedulerEvent for each named schedule at
 * its interval. Each outer pass reads the group's name-to-interval map from
 * Configuration.schedulerGroups under its lock. It picks a tick length from the common divisor of
 * the intervals, clamped between 50 ms and one minute, then ticks until
 * Configuration.schedulerGroupsRefresh changes and rebuilds. The thread ends when the group is
 * missing or empty, on any exception, on a large clock jump, or when quit is set.
 */
package com.raldabex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class SchedulerServer extends Thread {
	/**
	 * Wall-clock time of the latest tick, set at the start of every loop.
	 */
	public long heartbeat=0;
	public boolean quit;
	public String group=null;
	
	public SchedulerServer(String group) {
		this.group=new String(group);
	}
	
	/**
	 * Euclid's algorithm, e.g. gcd(60000, 1500) = 1500.
	 */
	private static long gcd(long a, long b)
	  {
	    if (b==0) return a;
	    return gcd(b,a%b);
	  }
	
	public void run() {
		class pollingdetails {
			String name;
			int interval;
			long timestamp;
			
			pollingdetails(String name, int interval){
				this.name=new String(name);
				this.interval=interval;
				this.timestamp=0;
			}
		}
		
		Hashtable<String,Integer> scheds;
		long sleepmillis,divisor,t=-1;
		Vector<pollingdetails> pollingvector=new Vector<pollingdetails>();
		// Set to -1 only here, so after a reload the previous tick length still feeds the gcd.
		sleepmillis=-1;
		long shedrefreshts=0;
		
		raldabex.messageLog("Scheduler - started ["+group+"]");
	    while (!quit) {
	    	try {
	    		  pollingvector.clear();
			      synchronized (Configuration.schedulerGroups) {
			    	  scheds=Configuration.schedulerGroups.get(group);
			    	  if ((scheds==null) || (scheds.size()<=0)) {
			    		  quit=true;
			    		  break;
			    	  }
			    	  Enumeration<String> esched=scheds.keys();
			    	  while (esched.hasMoreElements()) {
			    		  String sched=esched.nextElement();
			    		  int interval=scheds.get(sched).intValue();
			    		  pollingvector.add(new pollingdetails(sched,interval));
			    		  // The first schedule sets the tick. An interval of a minute or more
			    		  // ticks every 60000 ms; a shorter one ticks at its own length, but never
			    		  // below 50 ms.
			    		  if (sleepmillis==-1) {
			    			  if (interval>=60*1000) {
			    				  sleepmillis=60*1000;
			    			  } else if (interval>=50) {
			    				  sleepmillis=interval;
			    			  } else {
			    				  sleepmillis=50;
			    			  }
			    		  } else {
			    			  // Later schedules shrink the tick to the gcd. For example, tick 1500
			    			  // and interval 1000 give 500. A gcd under 50 is raised to 50.
			    			  divisor=gcd(interval,sleepmillis);
			    			  if (divisor<sleepmillis) { 
			    				  if (divisor>=50) {
			    					  sleepmillis=divisor;
			    				  } else {
			    					  sleepmillis=50;
			    				  }
			    			  }
			    		  }
			    	  }
			    	  // With t at 0 the first wait is negative, so the first tick runs at once.
			    	  t=0;
			    	  shedrefreshts=Configuration.schedulerGroupsRefresh;
			      }
			      
			      // When the refresh counter moves, the outer loop reloads. Timestamps restart at
			      // 0, so every schedule fires on the first tick after a reload.
			      while (!quit && (shedrefreshts==Configuration.schedulerGroupsRefresh)) {
					  heartbeat=System.currentTimeMillis();
					  // smart sleep (compensation)
					  long t1 = (t + sleepmillis) - heartbeat;
					  if (t1 > 60*1000) {
						  raldabex.errorLog("Scheduler - Exception in thread loop ["+group+"] - off-scale time adjustment");
						  quit=true;
					  } else if (t1 > 0) {
						  Thread.sleep(t1);
						  t += sleepmillis;
					  } else {
						  t = heartbeat;
					  }
					  for (int i=0; i<pollingvector.size(); ++i) {
						  pollingdetails item=pollingvector.elementAt(i);
						  // The next due time counts from this tick, not from the previous due
						  // time.
						  if (item.timestamp<=t) {
							  item.timestamp=t+item.interval;
							  user.SchedulerEvent(group,item.name);
						  }
					  }
				  }
		        } catch (Exception e) {
		        	raldabex.errorLog("Scheduler - Exception in thread loop ["+group+"] - "+e.getLocalizedMessage());
		        	quit=true;
		        } 
	    }
	    raldabex.errorLog("Scheduler - quit ["+group+"]");
	}
}
