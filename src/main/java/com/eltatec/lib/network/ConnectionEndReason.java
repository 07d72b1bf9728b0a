/*
 * Holds a reason text for a connection ending, plus an optional type label that defaults to empty.
 */
package com.eltatec.lib.network;

class ConnectionEndReason {
	public String reason;
	public String type = "";

	public ConnectionEndReason(String reason){
		this.reason = reason;
	}

	public ConnectionEndReason(String reason, String type){
		this.reason = reason;
		this.type = type;
	}
}
