/*
 * Receives AppMessage objects and reports an integer flag mask through getFlags.
 */
package com.eltatec.lib;

public interface AppMessageListener
{
    void appMessageReceived(AppMessage message);

    int getFlags();
}
