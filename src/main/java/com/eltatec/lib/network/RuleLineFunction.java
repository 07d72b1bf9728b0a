/*
 * Picks field names for a message from its values or parsed fields.
 */
package com.eltatec.lib.network;

interface RuleLineFunction
{
    abstract  public  String[]    execute( EicsMessage _msg, String[] _aLiens );
}
