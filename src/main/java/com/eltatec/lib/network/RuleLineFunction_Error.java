/*
 * Chooses field names for an error from its first two values joined by a hyphen, so at least two
 * values are needed. Example: 'command' and 'rights' give 'command-rights', which maps to module,
 * id and command. 'identify-ip_filtered' adds emailadmin, the listed identify refusals add pseudo,
 * and any other pair gets only module and id.
 */
package com.eltatec.lib.network;

class RuleLineFunction_Error implements RuleLineFunction
{
    //*** implements

    public  String[]       execute( EicsMessage _msg, String[] _aLiens )
    {
        String[]    aRes = new String[ 0 ];

        String  sLiensSum = _aLiens[ 0 ] + "-" + _aLiens[ 1 ];

        switch ( sLiensSum )
        {
            case "command-not_found" :
            case "command-bad_param" :
            case "command-quota_reached":
            case "command-regonly":
            case "command-rights":
                aRes = new String[]{ "module", "id", "command" };
                break;

            case "identify-ip_filtered":
                aRes = new String[]{ "module", "id", "emailadmin" };
                break;

            case "identify-not_registered" :
            case "identify-player_already_logged" :
            case "identify-player_on_maintenance" :
            case "identify-player_banned" :
            case "identify-player_already_logged_refuse" :
            case "identify-player_has_arrived_both" :
                aRes = new String[]{ "module", "id", "pseudo" };
                break;

            default:
                aRes = new String[]{ "module", "id" };
                break;
        }

        return aRes;
    }
}
