/*
 * Keeps the single current Network in a static field and fronts it for the rest of the app.
 * Commands, logout and error logs go to it and are dropped when there is none, and getCurrentLogin
 * then returns an empty string. Callbacks from a Network, both status changes and parsed messages,
 * are accepted only from the current instance. Seek and challenge commands are built from saved
 * preferences. A background HTTP probe reports its result through the same command channel, and
 * all of this state is static and shared.
 */
package com.eltatec.lib.network;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.eltatec.config.Globals;
import com.eltatec.data.PreferenceTimeControl;
import com.eltatec.data.TimeControl;
import com.eltatec.lib.Utils;
import com.eltatec.managers.NetworkStatusManager;
import com.eltatec.managers.UserInfoManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class NetworkFactory
{
    //*** static

    static public Network nw = null;

    static private  ArrayList<  NetworkStatusListener   > m_networkStatusListenerList  = new ArrayList<  NetworkStatusListener   >();
    /**
     * Each listener receives only the messages whose typeFlags share a bit with its getFlags()
     * mask.
     */
    static private  ArrayList<  NetworkMessageListener  > m_networkMessageListenerList = new ArrayList<  NetworkMessageListener  >();

    /**
     * Record of one error already sent. The checksum covers the whole normalised message, while
     * error keeps only the first 620 characters that were sent.
     */
    static private  class   ErrorLoggued
    {
        public String   error    = "";
        public long     time     = 0;
        public String   checksum = "";
    }

    /**
     * Errors sent in the last 30 seconds, used to suppress repeats.
     */
    static private  ArrayList<  ErrorLoggued    > m_vtErrorLogged = new ArrayList<  ErrorLoggued    >();

    static public   Network    createNewNetwork()
    {
        // The previous instance is destroyed before it is replaced, so only one Network is live at
        // a time.
        if ( nw != null )
        {
            nw.destroy();

            nw = null;
        }
        nw = new Network();

        return nw;
    }

    static public   boolean isNetworkActive()
    {
        return ( nw != null ) && ( nw.isConnected() );
    }

    static public   void    closeNetwork()
    {
        if ( nw != null )
        {
            nw.closeConnection();
            nw = null;
        }
    }

    static public   String  getCurrentLogin()
    {
        String  sRes = "";

        if ( nw != null )
        {
            sRes = nw.getLogin();
        }

        return sRes;
    }

    static public   void    sendCommand( String _sCommand )
    {
        if ( nw != null )
            nw.sendCommand( _sCommand );
    }

    static public   void    sendLogError( String    _sError )
    {
        if ( nw == null )
        {
            return;
        }

        // Line breaks become '/' so the whole error goes out as a single log command.
        _sError = _sError.replaceAll( "\n", "/" );
        _sError = _sError.replaceAll( "\r", "/" );

        long        iCurTime = new Date().getTime();
        // The hash is taken before truncation, so two errors that differ only after character 620
        // are both logged.
        String      sCheckSum = Utils.md5( _sError );

        boolean     bInsertError = true;

        // Entries older than 30000 ms (30 s) are removed during the scan, and ii steps back so the
        // element shifted into that slot is still checked. A checksum match ends the loop, so any
        // later stale entries wait for a later call.
        for ( int ii = 0; ii < m_vtErrorLogged.size(); ++ii )
        {
            ErrorLoggued    errorLogged = m_vtErrorLogged.get( ii );

            //  on supprime les anciennes entrees.
            if ( ( iCurTime - errorLogged.time ) > 30000 )
            {
                m_vtErrorLogged.remove( ii );
                ii--;
                continue;
            }

            if ( errorLogged.checksum.equals( sCheckSum ) )
            {
                bInsertError = false;
                break;
            }
        }

        if ( bInsertError )
        {
            String  sPackageName    = "??";

            try
            {
                // versionName tags the log line; if the package lookup fails, the tag stays '??'.
                sPackageName = Globals.getAppContext().getPackageManager().getPackageInfo( Globals.getAppContext().getPackageName(), 0 ).versionName;
            }
            catch ( PackageManager.NameNotFoundException e   )
            {
                //  nothing to do.
            }

            String sRemainingError      = "";

            // Long errors are split at 620 characters: the next 620 follow in a second command
            // marked [...], and anything beyond is dropped. Example: a 1500-character error sends
            // characters 0–619, then 620–1239, and the last 260 are lost.
            if ( _sError.length() > 620 )
            {
                sRemainingError = _sError.substring( 620 );
                _sError = _sError.substring( 0, 620 );
            }

            String  sRequest = "log android_" + sPackageName + " [ERROR]";

            nw.sendCommand( sRequest + " " + _sError );

            // The entry is recorded only after sending, so the same checksum is suppressed for the
            // next 30 seconds.
            ErrorLoggued    errorLogged = new ErrorLoggued();

            errorLogged.time     = new Date().getTime();
            errorLogged.error    = _sError;
            errorLogged.checksum = sCheckSum;

            m_vtErrorLogged.add( errorLogged );

            if ( sRemainingError != "" )
            {
                if ( sRemainingError.length() > 620 )
                {
                    sRemainingError = sRemainingError.substring( 0, 620 );
                }

                nw.sendCommand( sRequest + " [...] " + sRemainingError );
            }
        }
    }

    /**
     * Each game type whose 'challenges_gametype_<type>' preference is on contributes its selected,
     * valid time controls as 'time+increment'. A '/<variant>' suffix is added when the type has a
     * challenge variant. Example: time 5, increment 3 gives '5+3', or '5+3/V' with variant V. The
     * entries are joined by spaces, and the result is empty when nothing qualifies.
     */
    static private  String   getTimeControlsStrFromChallengesSelected()
    {
        ArrayList<  String  >   listTCs   = new ArrayList<  String  >();

        String[]    aGameTypes = Globals.aGetGameTypes();

        for ( String gameType : aGameTypes )
        {
            if ( Globals.m_preferences.getBoolean( "challenges_gametype_" + gameType, false ) )
            {
                String  sChallengeVariantType = Globals.getChallengeVariantType( gameType );

                for ( PreferenceTimeControl pltc : Globals.aGetTimeControlsList( gameType ) )
                {
                    if ( pltc.isSelectedInPreferences() )
                    {
                        if ( pltc.isValid() )
                        {
                            TimeControl    tc = pltc.getValidTimeControl();

                            if ( sChallengeVariantType.isEmpty() )
                            {
                                listTCs.add( tc.time + "+" + tc.increment );
                            }
                            else
                            {
                                listTCs.add( tc.time + "+" + tc.increment + "/" + sChallengeVariantType );
                            }
                        }
                    }
                }
            }
        }

        return TextUtils.join( " ", listTCs );
    }

    /**
     * Non-members always get an empty filter. Otherwise 'elo_choice_opponent' decides: 'all' gives
     * 0-9999, 'nextto' gives '+-' plus the near width (default +-100), 'interval' gives min-max
     * (default 0-3000), 'sup' gives '>myelo', and any other value gives an empty string.
     */
    static private  String   getRatingIntervalStrFromRatingRuleSelected()
    {
        if ( !UserInfoManager.isMembershipActive() )
        {
            return "";
        }

        switch ( Globals.m_preferences.getString( "elo_choice_opponent", "all" ) )
        {
            case "all" :
                return "0-9999";

            case "nextto" :
                return "+-" + Globals.m_preferences.getInt( "elo_near_opponent", 100 );

            case "interval" :
                return Globals.m_preferences.getInt( "elo_min_opponent", 0 ) + "-" + Globals.m_preferences.getInt( "elo_max_opponent", 3000 );

            case "sup" :
                return ">myelo";
        }

        return "";
    }

    /**
     * Guests send only the time controls; everyone else also appends the rating filter, so a
     * member using 'nextto' with width 150 sends 'seek <controls> +-150'.
     */
    static public   void    sendSeek()
    {
        String sTimeControls = getTimeControlsStrFromChallengesSelected();

        if ( UserInfoManager.isPlayerGuest() )
        {
            sendCommand( "seek " + sTimeControls );
        }
        else
        {
            String  sEloInterval = getRatingIntervalStrFromRatingRuleSelected();

            sendCommand( "seek " + sTimeControls + " " + sEloInterval );
        }
    }

    /**
     * Uses the same time-control list as sendSeek but adds no rating filter.
     */
    static public   void    sendChallenge( String _sAdvName )
    {
        String sTimeControls = getTimeControlsStrFromChallengesSelected();

        NetworkFactory.sendCommand( "match " + _sAdvName + " multi " + sTimeControls );
    }

    static public   void    logout()
    {
        if ( nw != null )
        {
            nw.logout();
        }
    }

    /**
     * Status messages from a replaced or closed Network are ignored.
     */
    static public   void    changeStatus( Network _nw, EicsStatusMessage _msg )
    {
        if ( _nw != nw )
            return;

        NetworkStatusManager.msgReceived( _msg );
    }

    static  public  void    testHttpConnection()
    {
        TestHttpConnectionTask  task = new TestHttpConnectionTask();

        task.execute();
    }

    static  public  void    addNetworkStatusListener( NetworkStatusListener _listener )
    {
        if ( m_networkStatusListenerList.contains( _listener ) == false )
        {
            m_networkStatusListenerList.add( _listener );
        }
    }

    static  public  void    removeNetworkStatusListener( NetworkStatusListener _listener )
    {
        if ( m_networkStatusListenerList.contains( _listener ) == true )
        {
            m_networkStatusListenerList.remove( _listener );
        }
    }

    /**
     * Example: typeFlags CHAT|GAMES = 5 and a listener mask GAMES = 4 give 5 & 4 = 4 > 0, so the
     * message is delivered. A mask of NONE never matches.
     */
    static  public  void    sendNetworkMessage( Network _nw, EicsMessage _msg )
    {
        if ( _nw != nw )
            return;

        for ( NetworkMessageListener messageListener : m_networkMessageListenerList )
        {
            if ( ( _msg.typeFlags & messageListener.getFlags() ) > 0 )
            {
                messageListener.networkMessageReceived( _msg );
            }
        }
    }

    static  public  void    addNetworkMessageListener( NetworkMessageListener _listener )
    {
        if ( m_networkMessageListenerList.contains( _listener ) == false )
        {
            m_networkMessageListenerList.add( _listener );
        }
    }

    static  public  void    removeNetworkMessageListener( NetworkMessageListener _listener )
    {
        if ( m_networkMessageListenerList.contains( _listener ) == true )
        {
            m_networkMessageListenerList.remove( _listener );
        }
    }

    /**
     * Probes plain web access and counts it as a success only when the test file's body, once
     * trimmed, is exactly '1'.
     */
    private static class    TestHttpConnectionTask extends AsyncTask<Void, Void, Boolean>
    {
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected Boolean doInBackground( Void... params )
        {
            Boolean     result = false;

            Boolean     bit7or8Enabled = false;
            URL         url            = null;
            HttpURLConnection   connection = null;
            InputStream         inputStream = null;

            try
            {
                // Any IOException, from building the URL through the read, leaves the result
                // false.
                url = new URL( Globals.getWebsiteUrl() + "/common/gamezone/testnetwork.txt" );

                connection = (HttpURLConnection) url.openConnection();
                inputStream = connection.getInputStream();

                byte[]  abBuf = new byte[ 100 ];

                // One read of up to 100 bytes. Unfilled bytes stay zero, and trim() strips them
                // with the whitespace, so a body of '1' still compares equal.
                inputStream.read( abBuf );

                String  sResponse = new String( abBuf ).trim();

                connection.disconnect();

                if ( sResponse.equals( "1" ) )
                {
                    result = true;
                }
            }
            catch ( IOException e )
            {
                // the test result stays false
            }
            finally
            {
                if ( inputStream != null )
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch ( IOException e )
                    {
                        //  nothing to do.
                    }
                }

                if ( connection != null )
                {
                    connection.disconnect();
                }
            }

            return result;
        }

        /**
         * Runs after the probe and sends 'log test_http_web_conn|true' or '|false'. If no network
         * exists by then, sendCommand drops the report.
         */
        protected void onPostExecute( Boolean result )
        {
            super.onPostExecute( result );

            String  sResult = result ? "true" : "false";

            NetworkFactory.sendCommand( "log test_http_web_conn|" + sResult );
        }

    };
}
