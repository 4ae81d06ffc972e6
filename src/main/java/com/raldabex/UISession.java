/*
 * Collects id.attr/value pairs plus an optional page and cookie, then renders them as one
 * JSON-style object string. Callers fill it with set, page and cookie in any order and read the
 * result with toString. Entries and the cookie are URL-encoded with '+' turned back into spaces,
 * while the page is written as given.
 */
package com.raldabex;

import java.net.URLEncoder;
import java.util.Vector;

public class UISession {

	private class namevalue {
		public namevalue(String name, String value) {
			this.name=name;
			this.value=value;
		}
		String name;
		String value;
	}
	/**
	 * Kept in insertion order; a repeated id.attr is stored again, not replaced.
	 */
	Vector<namevalue> ui;
	String cookie=null;
	String page=null;
	
	public UISession(){
		ui= new Vector<namevalue>();
	}
	
	public UISession(String cookie){
		ui= new Vector<namevalue>();
		this.cookie=cookie==null?null:new String(cookie);
	}
	
	public void set(String id, String attr,String value){
		// An empty id or attr drops the pair without error.
		if(id.length()>0 && attr.length()>0)
			ui.add(new namevalue(id+"."+attr, value));
	}
	
	public void page(String page){
		this.page=page==null?null:new String(page);
	}
	
	public void cookie(String cookie){
		this.cookie=cookie==null?null:new String(cookie);
	}
	
	@Override
	public String toString(){
		StringBuffer buffer=new StringBuffer("{");
		StringBuffer uibuffer=new StringBuffer();
		
		for(int i=0 ; i<ui.size() ; i++){
			try{
				namevalue k=ui.get(i);
				if(uibuffer.length()>0)
					uibuffer.append(',');
				// For example, value "a b&c" encodes to "a+b%26c" and is written as "a b%26c".
				uibuffer.append("\"").append(k.name).append("\":\"").append(URLEncoder.encode(k.value, "UTF-8").replace('+', ' ')).append("\""); 
			}catch (Exception e) {}
		}
		
		if(page!=null){
			buffer.append("\"page\":\"").append(page).append('"');
		}
		
		if(cookie!=null){
			if(page!=null)
				buffer.append(", ");
			buffer.append("\"cookie\":\"");
			try{ buffer.append(URLEncoder.encode(cookie, "UTF-8").replace('+', ' ')); }catch (Exception e) {}
			buffer.append('"');
		}
			
		// The ", " is added only when page or cookie was written first, so the object never starts
		// with a separator.
		if(uibuffer.length()>0){
			if(page!=null || cookie!=null)
				buffer.append(", ");
			buffer.append("\"ui\":{").append(uibuffer).append('}');
		}
			
		buffer.append("}");
		
		return buffer.toString();
	}
}
