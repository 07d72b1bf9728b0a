/*
 * Chooses names for a finger row from its first value. 'rating' gets nine names ending in
 * best_elo, 'observing' and 'playing' get a game number and both players, 'created' gets two date
 * names, and the listed simple keys get variable and value. Any other value yields an empty array,
 * because there is no default case.
 */
package com.eltatec.lib.network;

class RuleLineFunction_Finger_Table implements RuleLineFunction
{
    //*** implements

    public  String[]   execute( EicsMessage _msg, String[] _aLiens )
    {
        String[]    aRes = new String[ 0 ];

        switch ( _aLiens[ 0 ] )
        {
            case "rating" :
                aRes = new String[]{ "variable", "type", "elo", "rd", "win", "loss", "draw", "total", "best_elo" };
                break;

            case "observing" :
            case "playing" :
                aRes = new String[]{ "variable", "num", "white", "black" };
                break;

            case "created" :
                aRes = new String[]{ "variable", "dateAff", "date8" };
                break;

            case "admintype" :
            case "introduction" :
            case "idle" :
            case "playerstate" :
            case "adminlevel" :
            case "timesealstate" :
            case "totaltimeonline" :
            case "onfor" :
            case "inlist" :
                aRes = new String[]{ "variable", "value" };
                break;
        }

        return aRes;
    }

}
