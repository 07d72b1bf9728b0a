/*
 * Builds its key from module and id read from _msg.hmap, not from _aLiens. present_company gets
 * pseudo, adjourned_games gets seven names, and anything else gets an empty array.
 */
package com.eltatec.lib.network;

class RuleLineFunction_Notify_Table implements RuleLineFunction
{
    //*** implements

    public  String[]   execute( EicsMessage _msg, String[] _aLiens )
    {
        String[]    aRes = new String[ 0 ];

        String    sLiensSum = _msg.hmap.getString( "module" ) + "-" + _msg.hmap.getString( "id" );

        switch ( sLiensSum )
        {
            case "player-present_company" :
                aRes = new String[]{ "pseudo" };
                break;

            case "player-adjourned_games" :
                aRes = new String[]{ "num", "opponent", "status", "rated", "type", "timecontrol", "increment" };
                break;
        }

        return aRes;
    }
}
