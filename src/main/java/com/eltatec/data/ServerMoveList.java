/*
 * Pairs one move string with an int time value; it has no logic.
 */
package com.eltatec.data;

import java.io.Serializable;

public class ServerMoveList implements Serializable {

    private static final long serialVersionUID = 1L;

    public int iTime;
    public String sMove;

}
