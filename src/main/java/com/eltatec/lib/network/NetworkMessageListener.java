/*
 * Message callback: NetworkFactory delivers a message only when its typeFlags share a bit with
 * getFlags().
 */
package com.eltatec.lib.network;

import java.util.EventListener;

public interface NetworkMessageListener extends EventListener
{
    //*** abstract

    abstract public void    networkMessageReceived( EicsMessage _msg );

    abstract  public  int        getFlags();
}
