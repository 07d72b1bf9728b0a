/*
 * Joins the first two values with a hyphen. has_arrived and has_departed add pseudo, registered
 * and ip to module and id. The four other listed player events add only pseudo, and anything else
 * gets module and id alone.
 */
package com.eltatec.lib.network;

class RuleLineFunction_Notify implements RuleLineFunction
{
    //*** implements

    public  String[]   execute( EicsMessage _msg, String[] _aLiens )
    {
        String[]    aRes = new String[ 0 ];

        String  sLiensSum = _aLiens[ 0 ] + "-" + _aLiens[ 1 ];

        switch ( sLiensSum )
        {
            case "player-has_arrived" :
            case "player-has_departed" :
                aRes = new String[]{ "module", "id", "pseudo", "registered", "ip" };
                break;

            case "player-arrival" :
            case "player-departure" :
            case "player-notify_arrival_adjourned" :
            case "player-my_arrival_noted_by" :
                aRes = new String[]{ "module", "id", "pseudo" };
                break;

            default:
                aRes = new String[]{ "module", "id" };
                break;
        }

        return aRes;
    }
}
