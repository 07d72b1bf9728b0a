/*
 * Starts from three names and checks the third value, the one labelled returnCode. 'sent' appends
 * num, 'formulablocks' appends formula, and any other code keeps the three names. At least three
 * values are required.
 */
package com.eltatec.lib.network;

class RuleLineFunction_Multimatch_Table implements RuleLineFunction
{
    //*** implements

    public  String[]   execute( EicsMessage _msg, String[] _aLiens )
    {
        String[]    aRes = new String[ 3 ];

        aRes[ 0 ] = "timecontrol";
        aRes[ 1 ] = "increment";
        aRes[ 2 ] = "returnCode";

        switch ( _aLiens[ 2 ] )
        {
            case "sent" :
                aRes = new String[]{ "timecontrol", "increment", "returnCode", "num" };
                break;

            case "formulablocks" :
                aRes = new String[]{ "timecontrol", "increment", "returnCode", "formula" };
                break;
        }

        return aRes;
    }
}
