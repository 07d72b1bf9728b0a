/*
 * Callback for status messages; NetworkFactory keeps these listeners without duplicates.
 */
package com.eltatec.lib.network;

import java.util.EventListener;

public interface NetworkStatusListener extends EventListener
{
    //*** abstract

    abstract public void    statusChanged( EicsStatusMessage _statusMessage );

}
