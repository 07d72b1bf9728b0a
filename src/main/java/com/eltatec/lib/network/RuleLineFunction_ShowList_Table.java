/*
 * More than two values get isOnline, value and date; otherwise only value and date.
 */
package com.eltatec.lib.network;

class RuleLineFunction_ShowList_Table implements RuleLineFunction
{
    //*** implements

    public  String[]   execute( EicsMessage _msg, String[] _aLiens )
    {
        if ( _aLiens.length > 2 )
        {
            return new String[]{ "isOnline", "value", "date" };
        }
        else
        {
            return new String[]{ "value", "date" };
        }
    }
}
