/*
 * Holds one parsed message: its id, the sender for unwrapped MSG messages, the category and
 * function taken from its rule, and the parsed fields in hmap.
 */
package com.eltatec.lib.network;

import com.eltatec.lib.AppHashMap;

public class EicsMessage {
    private static final long serialVersionUID = 1L;
	public String id = "";
	public String cat = "";
	public int catId = 0;
	public String preExecFunc = "";
	public String from = "";//--sender for private messages 
	public AppHashMap hmap = new AppHashMap();
	public int typeFlags = 0;
    
    public EicsMessage(){}
    
    public String toDebugString() {
    	return id + "/"  + hmap.toString();
    }
}
