package com.eltatec.lib.network;

/**
 * "Are you there" keep-alive state of one connection. After nonewsDelaySecs without any message
 * the client pings, after warnDelaySecs it warns, after endpointDelaySecs it closes the
 * connection.
 */
class Ayt {
	public int nonewsDelaySecs = 20;
	public int warnDelaySecs = 40;
	public int endpointDelaySecs = 60;
	public long lastSentTime = 0;
	public boolean endPointReached = false;
	public boolean warnSent = false;
}
