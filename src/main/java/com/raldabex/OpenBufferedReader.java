/*
 * Reads "##"-terminated frames instead of lines; readLine is rerouted to the frame reader, and an
 * overload passes each frame, with a server index and label, to raldabex.messageLog when either
 * Configuration log flag is set.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

class OpenBufferedReader
extends BufferedReader
{	
	public OpenBufferedReader(Reader in, int sz)
	{
		super(in, sz);
		
	}	
	
	public OpenBufferedReader(Reader in)
	{
		super(in);	
	}	
	

	// Reads one frame up to and including the "##" terminator; returns null if the stream ends first
	public String readOpenFrame() throws IOException
	{
		String openFrame = "";
		boolean endOfFrame = false;
		
		while (true)
	    {
	    	int ch = this.read();
	    	if (ch==-1)
	    	{
	    		break;
	    	}
	    	else
	    	{
	    		if(ch=='#')
	    		{
	    	    	// A lone '#' is kept with the character after it, so "a#b##" returns "a#b##";
	    	    	// a '#' at end of stream yields null.
	    	    	ch = this.read();
	    	    	if (ch==-1)
	    	    	{
	    	    		break;
	    	    	}
	    	    	
	    	    	if (ch=='#')
	    	    	{
	    	    		openFrame+="##";
	    	    		endOfFrame=true;
	    	    		break;
	    	    	}
	    	    	else
	    	    	{
	    	    		openFrame+= "#";    	    		
	    	    		openFrame+= Character.toString((char)ch);
	    	    	}  	    	    	
	    		}
	    		else
	    		{
	    			openFrame+= Character.toString((char)ch);     		
	    		}  		    		
	    	}
	    }
		
		// Text read before end of stream without "##" is discarded.
		if (endOfFrame){	return openFrame;}
		else		{	return null;}
	
	}

	
	public String readOpenFrame(int serverIndex,String log) throws IOException
	{
		String frame = this.readOpenFrame();
		
		if (Configuration.verboseLog || Configuration.eventsLog)
		{
			 raldabex.messageLog("MONITOR OWN " + log + ": " + serverIndex + " - "+frame);
		}	
		return frame;
	}
	
	@Override
	public String readLine() throws IOException
	{
		// Returned frames include the "##" terminator.
		return readOpenFrame();
	}
}
