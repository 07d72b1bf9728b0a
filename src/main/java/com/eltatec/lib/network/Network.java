/*
 * Runs one client session with a game server over a WebSocket: connect() builds a ws or wss URI
 * from Globals and starts an 8-second connect timeout, and server text then arrives through
 * processMessage. Each parsed message may name a handler method of this class, which is invoked by
 * reflection before EicsMessageProcess handles the message; these handlers drive the login
 * handshake, track the current game and record why the connection ends. When CONNECTED arrives,
 * queued commands are flushed, session settings are sent and a keep-alive timer starts that pings
 * the server and closes the link after too long without data. Every reported close goes through
 * onCloseHandler, which resets the flags, stops the timers, clears the queue and reports the
 * recorded reason through NetworkFactory.
 */
package com.eltatec.lib.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.eltatec.config.Globals;
import com.eltatec.lib.Utils;
import com.eltatec.managers.UserInfoManager;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Network
{
    private Boolean m_debug = false;
    /**
     * Set through setLastMessageReceivedTime; the AYT timer measures silence from it, and starting
     * at construction time keeps the first check from seeing a huge gap.
     */
    private volatile long m_iLastMessageReceivedTime = (new Date()).getTime();

    private String      m_sHost          = Globals.getGamingZoneHost();
    private int         m_iPort          = Globals.getGamingZonePort();
    private Boolean     m_bSsl           = Globals.getGamingZoneSsl();
    private int         m_iServerImplNum = Globals.getServerImplNum();
    private String      m_sLogin         = "";
    private String      m_sPassword      = "";
    private String      m_sAuthToken     = "";
    /**
     * These start as m_debug, which is false, and are later set by REGISTERED and reset by
     * TEMPLOGIN.
     */
    private Boolean     m_bIsVip         = m_debug;
    private Boolean     m_bIsMembershipActive = m_debug;
    private String      m_sGuestGeneratedLogin = "";
    private volatile Boolean m_mt_bConnected   = m_debug;
    private volatile Boolean m_bAuthentified   = m_debug;
    /**
     * Counts LOGIN prompts answered since connect(); only the first one gets a reply.
     */
    private int         m_iNbLogins     = 0;

    /**
     * Commands from sendCommand wait here until authentication, are sent oldest first by
     * processSendCommandQueue, and are discarded on close.
     */
    private volatile Stack<String> m_vtCommands = new Stack<String>();

    private Vector<String>  m_vtErrorLogged  = new Vector<String>();

    /**
     * Keep-alive state, replaced by a fresh Ayt each time the AYT timer starts and reset when a
     * "!" reply arrives.
     */
    private Ayt                     m_clAyt                = new Ayt();
    /**
     * Written by handlers and timers before a close and read by onCloseHandler to fill the reason
     * and type of connection_closed; cleared by connect().
     */
    private volatile ConnectionEndReason m_oLogOutReason       = null;

    /**
     * Number of the game being tracked, or -1 when none.
     */
    private int                     m_iIsPlaying           = -1;

    private Timer                     m_aytTimer  = null;
    private Timer                     m_socketConnectTimer  = null;
    private Timer                     m_disconnectTimer  = null;

    private volatile WssSocketClient    wssSocketClient         = null;

    /**
     * Lets the anonymous TimerTask bodies reach this instance.
     */
    private Network                  _this    = this;

    public  String  getLogin() {

        return m_sLogin;
    }

    public void setLoginAndPass(String login, String pass)
    {
        m_sLogin = login;
        m_sPassword = pass;
    }

    public void connect()
    {
        // Resetting the count lets the LOGIN handler answer once on this new connection.
        m_iNbLogins          = 0;

        EicsStatusMessage oMsg = new EicsStatusMessage("auth_step");
        oMsg.hmap.put("step", "connection");
        _this.dispatchStatusMsg(oMsg);

    // Cleared so a reason left from an earlier session is not reported for this one.
    _this.m_oLogOutReason = null;

    try
    {
      wssSocketClient  = new WssSocketClient(_this, new URI( (m_bSsl ? "wss://" : "ws://") + m_sHost + ":" + m_iPort), _this.m_iServerImplNum);
      wssSocketClient.setTcpNoDelay(true);
            wssSocketClient.setConnectionLostTimeout(0);
      // The timeout starts before connect() so a handshake that never completes still ends after 8
      // seconds.
      _this.startSocketConnectTimer();
      wssSocketClient.connect();

    }catch(URISyntaxException e)
    {
      // Passing true reports connection_closed even though no socket was created.
      _this.m_oLogOutReason = new ConnectionEndReason("auth_error", "server_connection_failed");
      closeConnection(true);
    }

    }

    public void processMessage(String message)
    {
        processMessage(message, "");
    }

    public void processMessage(String message, String comment)
    {

        // Text that cannot be parsed yields null and is dropped.
        EicsMessage oMsg = Eics.tryGetMessageFromString(message);
        if(oMsg != null) {

        if (!oMsg.preExecFunc.isEmpty()) {

            try {
              // preExecFunc names a public method of this class taking an EicsMessage, such as
              // parsemsg_Authentify; an unknown name makes getMethod throw NoSuchMethodException,
              // which the catch absorbs, and the message is still processed below.
              Method meth = this.getClass().getMethod(oMsg.preExecFunc, EicsMessage.class);
              if (meth != null) {
                meth.invoke(this, oMsg);
              }else
                System.out.println("preExecFunc null"+oMsg.preExecFunc);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          // Runs after the pre-exec handler, so state it sets, like m_oLogOutReason, is already in
          // place.
          EicsMessageProcess.processMessage(oMsg);
        }

    }

    public void parsemsg_Exit(EicsMessage oMsg)
    {
        switch (oMsg.id) {
            case "EXIT":
                // Only the reason is recorded; this method does not close the socket.
                m_oLogOutReason = new ConnectionEndReason("exit");
                break;
            default:
                break;
        }
    }

    public void parsemsg_VariableSetTo(EicsMessage oMsg)
    {
        switch (oMsg.id) {
            case "VARIABLE_SETTO": {
                String variable = oMsg.hmap.getString("variable");
                String newvalue = oMsg.hmap.getString("newvalue");
                // When the server confirms "open" is 1, as after "set open 1" at login, the offers
                // list is requested again.
                if(variable.equals("open") && newvalue.equals("1")) {
                    this.sendInternal("offers");
                }
                break;
            }
            default:
                break;
        }
    }

    public void parsemsg_AuthError(EicsMessage oMsg)
    {
        switch (oMsg.id) {
            case "ERROR": {
                String module = oMsg.hmap.getString("module");
                // Only errors from the identify module set a reason; an id not listed below leaves
                // the reason unchanged.
                if(module.equals("identify")) {
                    String errorId = oMsg.hmap.getString("id");
                    switch (errorId) {
                        case "player_has_arrived_both":
                            // Reported as its own reason type instead of auth_error.
                            _this.m_oLogOutReason = new ConnectionEndReason("both_logged");
                            break;
                        case "ip_filtered":
                        case "ip_toomuchconnection":
                        case "pseudo_notalpha":
                        case "pseudo_too_long":
                        case "pseudo_too_short":
                        case "server_full":
                        case "bad_password":
                        case "not_registered":
                        case "player_connectedwithanotheraccount":
                        case "player_on_maintenance":
                        case "player_timeseal_forbidden":
                        case "player_membership_expired":
                        case "player_banned":
                            _this.m_oLogOutReason = new ConnectionEndReason("auth_error", errorId);
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public void parsemsg_Ayt(EicsMessage oMsg)
    {
    switch (oMsg.id)
    {

    case "?":
      // A server "?" is answered with "!" so the server sees this client is alive.
      _this.sendInternal("!");
      break;

    case "!":  // received reply from server, last sent command reached server
        // Clearing these lets a later silence raise a fresh warning and signal-lost event.
        _this.m_clAyt.lastSentTime      = 0;
        _this.m_clAyt.endPointReached   = false;
        _this.m_clAyt.warnSent          = false;
    }

    }

    public void parsemsg_Logout(EicsMessage oMsg)
    {

        // Server logout messages map to reason types; both idle variants share "idle".
        switch(oMsg.id) {
            case "AYT_LOGOUT":
                m_oLogOutReason = new ConnectionEndReason("ayt");
                break;
            case "NUKED":
                m_oLogOutReason = new ConnectionEndReason("nuked");
                break;
            case "IDLE_CONNECTED_LOGOUT":
            case "IDLE_NOTCONNECTED_LOGOUT":
                m_oLogOutReason = new ConnectionEndReason("idle");
                break;
            default:
                break;
        }

    }

    public void parsemsg_Game(EicsMessage oMsg)
    {
        switch(oMsg.id) {
            case "PZB_START":
            case "GAME_CREATING":
            case "GAME_CONTINUING":
            case "GAME_RUNNINGCONTINUING":
                // A missing numGame gives -1, and because status uses > 0, game number 0 also
                // counts as not playing.
                m_iIsPlaying = oMsg.hmap.getInt("numGame", -1);
                UserInfoManager.setPlayingStatus(m_iIsPlaying > 0);
                break;
            case "PZB_END":
            case "GAME_END":
                // Only the end of the game being tracked clears the state; the end of any other
                // game number leaves it as is.
                if (m_iIsPlaying == oMsg.hmap.getInt("numGame", -1))
                {
                    m_iIsPlaying = -1;
                    UserInfoManager.setPlayingStatus(false);

                    //on remet offers en service
                    this.sendInternal("offers");

                }
                break;

        }
    }

    public void parsemsg_Authentify(EicsMessage oMsg)
    {
        switch (oMsg.id) {
          case "CONNECTED":
            // Stopping the connect timer here keeps its 8-second timeout from closing a live
            // session.
            synchronized( m_mt_bConnected ) { m_mt_bConnected  = true; }
            stopSocketConnectTimer();
            m_bAuthentified = true;

            // "??" is sent as the version if the package lookup fails.
            String versionName = "??";
            try {
              PackageInfo pInfo = Globals.getAppContext().getPackageManager().getPackageInfo(Globals.getAppContext().getPackageName(), 0);
              versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {}

            String lang = Locale.getDefault().getLanguage();
            if(lang == null) {
              lang = "EN";
            }

            UserInfoManager.setPlayingStatus(false);
            UserInfoManager.setNewRating(oMsg.hmap.getString("eloSpeWithType", " "));

            final String deviceName = Utils.getDeviceName();
            // Queued commands go out first, in queue order, ahead of the session settings.
            processSendCommandQueue();
            sendInternal("set ayt 1");
            sendInternal("set open 1");
            sendInternal("set discowait 1");
            sendInternal("log interface android_" + versionName);
            sendInternal("log site " + Globals.getAndroidSiteCode());
            sendInternal("set lang " + lang);
            sendInternal("log system android " + Build.VERSION.RELEASE);
            sendInternal("log device " + deviceName);
            sendInternal("offers");

            // The AYT timer starts only after authentication, so silence before login is never
            // judged.
            startAytTimer();

            EicsStatusMessage oMsg2 = new EicsStatusMessage("auth_step");
            oMsg2.hmap.put("step", "connected");
            // Empty unless a TEMPLOGIN message has set a guest name.
            oMsg2.hmap.put("pseudo", m_sGuestGeneratedLogin);
            oMsg2.hmap.put("isVip", m_bIsVip ? "true" : "false");
            oMsg2.hmap.put("isMembershipActive", m_bIsMembershipActive ? "true" : "false");
            oMsg2.hmap.put("elo", oMsg.hmap.getString("elo"));
            oMsg2.hmap.put("eloSpeWithType", oMsg.hmap.getString("eloSpeWithType"));
            oMsg2.hmap.put("isComputer", oMsg.hmap.getString("isComputer"));

            dispatchStatusMsg(oMsg2);

            break;
        case "REGISTERED":

            // Membership "v" gives VIP and an active membership, "m" an active membership only,
            // and any other value neither.
            m_bIsVip = oMsg.hmap.getString("membership").equals("v");
            m_bIsMembershipActive = (oMsg.hmap.getString("membership").equals("v") || oMsg.hmap.getString("membership").equals("m"));

            EicsStatusMessage oMsg3 = new EicsStatusMessage("auth_step");
            oMsg3.hmap.put("step", "registered");
            oMsg3.hmap.put("pseudo", oMsg.hmap.getString("pseudo"));
            oMsg3.hmap.put("isVip", m_bIsVip ? "true" : "false");
            oMsg3.hmap.put("isMembershipActive", m_bIsMembershipActive ? "true" : "false");
            dispatchStatusMsg(oMsg3);



            break;
        case "LOGIN":
                // Only the first LOGIN prompt per connect() is answered; any later prompt is
                // ignored.
                if(m_iNbLogins > 0) break;
                if(m_sLogin.length() == 0) {
                    // With no login set, "_null_" is sent instead of a name.
                    sendInternal("_null_");
                }else {
                    // For example, login "bob" with token "abc" sends "bob/abc"; an empty or null
                    // token sends just "bob".
                    sendInternal(m_sLogin + ((m_sAuthToken != null) && (m_sAuthToken.length() > 0) ? ("/" + m_sAuthToken) : ""));

                    EicsStatusMessage oMsg4 = new EicsStatusMessage("auth_step");
                    oMsg4.hmap.put("step", "login");
                    dispatchStatusMsg(oMsg4);
                }
                m_iNbLogins++;

                // A login longer than five characters that starts with "guest", such as "guest12",
                // injects a synthetic TEMPLOGIN message through processMessage; the login "guest"
                // alone fails the length test.
                if(m_sLogin.length() > 5 && m_sLogin.substring(0, 5).equals("guest")) {
                    String s="TEMPLOGIN";
                    s+="\u00a6"+m_sLogin;
                    processMessage(s);
                }

                break;
            case "TEMPLOGIN":
                m_bIsVip = false;
                m_bIsMembershipActive = false;
                // This generated name is later sent as pseudo in the connected step.
                m_sGuestGeneratedLogin = oMsg.hmap.getString("templogin");

                EicsStatusMessage oMsg5 = new EicsStatusMessage("auth_step");
                oMsg5.hmap.put("step", "templogingenerated");
                oMsg5.hmap.put("pseudo", m_sGuestGeneratedLogin);
                dispatchStatusMsg(oMsg5);

                break;
            case "PASSWORD":
                // The stored password is sent as is, with no encoding.
                sendInternal(m_sPassword);

                EicsStatusMessage oMsg6 = new EicsStatusMessage("auth_step");
                oMsg6.hmap.put("step", "password");
                dispatchStatusMsg(oMsg6);

                break;
        }
    }

    private void sendInternal(String sCmd)
    {
    try
    {
        if(wssSocketClient != null) {
            // Each line becomes its own frame, so "a\nb" sends "a" then "b"; with no socket
            // nothing is sent, and send errors are ignored.
            String lcmds[] = sCmd.split("\n");

                        for (String scmd : lcmds) {
                            wssSocketClient.send(scmd);
                        }
        }
    }catch(Exception e)
    {
    }
    }

    public void sendCommand(String sCmd)
    {
        synchronized(m_vtCommands) {

            // Every command is queued; it is sent now only when authenticated, otherwise at the
            // CONNECTED flush.
            m_vtCommands.add(sCmd);
        }
        if(m_bAuthentified) processSendCommandQueue();
    }

    public boolean isAuthentified()
    {
        return m_bAuthentified;
    }

    public boolean isConnected()
    {
        // Reads under the same lock that the CONNECTED handler and onCloseHandler take when
        // writing.
        synchronized( m_mt_bConnected ) {
            return m_mt_bConnected;
        }
    }

    public void setLastMessageReceivedTime(long lastMessageReceivedTime)
    {
        m_iLastMessageReceivedTime = lastMessageReceivedTime;
    }

    public void logout()
    {
        EicsStatusMessage oMsg = new EicsStatusMessage("disconnecting");
        _this.dispatchStatusMsg(oMsg);

        // The reason is set before "exit" goes out so the later close reports "exit"; the timer
        // then forces the close after 5 seconds if the server has not closed first.
        m_oLogOutReason = new ConnectionEndReason("exit");
        sendInternal("exit");
        startDisconnectTimer();
    }

    public ConnectionEndReason getLogoutReason()
    {
        return m_oLogOutReason;
    }

    public void setLogoutReason(ConnectionEndReason logOutReason)
    {
        m_oLogOutReason = logOutReason;
    }

    private void processSendCommandQueue()
    {
        synchronized(m_vtCommands) {
            while (!m_vtCommands.isEmpty()) {

                // remove(0) takes the oldest entry, so commands leave in the order they were
                // added; the lock is held while sending, so sendCommand on another thread waits.
                sendInternal(m_vtCommands.remove(0));
            }
        }
    }

    private void dispatchStatusMsg(EicsStatusMessage oMsg)
    {
        // All status events go to NetworkFactory with this instance as the source.
        NetworkFactory.changeStatus(_this, oMsg);
    }

    private void startDisconnectTimer()
    {
        stopDisconnectTimer();
        m_disconnectTimer = new Timer();
        m_disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // true makes connection_closed fire even when the socket is already gone.
                closeConnection(true);
            }
        }, 5000);
    }

    private void stopDisconnectTimer()
    {
        if(m_disconnectTimer != null) {
            m_disconnectTimer.cancel();
            m_disconnectTimer = null;
        }
    }

    //timer rapportant les signaux de vie envoyés au serveur
    private void startAytTimer()
    {
        stopAytTimer();
        m_clAyt = new Ayt();

        long jdeb = 0;
        // The timer ticks every fifth of the no-news delay, but no faster than every 2000 ms: a
        // 20-second delay gives 4000 ms, and a 5-second delay gives 1000 ms, raised to 2000.
        long jfin = 1000L * m_clAyt.nonewsDelaySecs / 5;
        long interval = (jfin < jdeb + 2000 ? 2000 : jfin - jdeb);

        m_aytTimer = new Timer();
        m_aytTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                long nowMs = (new Date()).getTime();
                long deltaMsecs = nowMs - _this.m_iLastMessageReceivedTime;

                // Nothing happens until the silence reaches the no-news delay; the endpoint delay
                // is checked before the warning delay, and shorter silences just send a ping.
                boolean bNoNews = (deltaMsecs >= _this.m_clAyt.nonewsDelaySecs * 1000L);
                if (bNoNews) {
                    // on a pas reçu de news depuis T sécondes
                    if (deltaMsecs >= _this.m_clAyt.endpointDelaySecs * 1000L) // perte de signal
                    {
                        if (!_this.m_clAyt.endPointReached)
                        {
                            EicsStatusMessage oMsg = new EicsStatusMessage("connection_signal_lost");
                            // Whole seconds of silence: 12500 ms gives "12", since the long
                            // division already truncates.
                            oMsg.hmap.put("since", Integer.toString((int) Math.floor(deltaMsecs / 1000)));
                            _this.dispatchStatusMsg(oMsg);

                            // Set before closing so later ticks do not report signal loss again.
                            _this.m_clAyt.endPointReached          = true;

                            //perte signal
                            _this.m_oLogOutReason = new ConnectionEndReason("signal_lost");
                            // The one-argument close reports only if a socket existed, so a timer
                            // tick after an earlier close stays silent.
                            _this.closeConnection();
                        }
                    } else if (deltaMsecs >= _this.m_clAyt.warnDelaySecs * 1000L) // avec de la chance on s'en sort
                    {
                        if ((!_this.m_clAyt.endPointReached) && (!_this.m_clAyt.warnSent)) {

                            EicsStatusMessage oMsg = new EicsStatusMessage("connection_signal_warn");
                            oMsg.hmap.put("since", Integer.toString((int) Math.floor(deltaMsecs / 1000)));
                            _this.dispatchStatusMsg(oMsg);

                            _this.m_clAyt.warnSent          = true;
                            // The warning is sent once per silence, together with a ping that may
                            // bring a "!" back.
                            _this.sendInternal("?");
                        }
                    } else  // ping
                    {

                        // lastSentTime records the ping time and is reset to 0 when "!" arrives.
                        _this.m_clAyt.lastSentTime = nowMs;
                        _this.sendInternal("?");
                    }
                }
            }
        }, 0, interval);
    }


    private void stopAytTimer()
    {
        if(m_aytTimer != null) {
            m_aytTimer.cancel();
            m_aytTimer = null;
        }
    }

    private void startSocketConnectTimer() {

        stopSocketConnectTimer();
        m_socketConnectTimer = new Timer();
        m_socketConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Fires only while a socket exists; CONNECTED stops this timer, so a finished
                // handshake never reaches this code.
                if(_this.wssSocketClient != null) {
                    _this.m_oLogOutReason = new ConnectionEndReason("timeout");
                    _this.closeConnection(true);
                }
            }
        }, 8000);
    }

    private void stopSocketConnectTimer() {
      if(m_socketConnectTimer != null) {
        m_socketConnectTimer.cancel();
        m_socketConnectTimer = null;
      }
    }

    public void closeConnection()
    {
        closeConnection(false);
    }

    public void closeConnection(boolean triggerEvenIfWssNull)
    {
        // Noted before the field is cleared so the handler decision below knows whether a socket
        // existed.
        boolean bWasCreated = (wssSocketClient != null);
        try
        {
            if(wssSocketClient != null) {
                // Any error while closing is ignored, and the field is cleared only when close()
                // returns normally.
                wssSocketClient.close();
                wssSocketClient = null;
            }
        }catch(Exception e) 
        {
        }

        // Without the flag, a close with no socket reports nothing, which avoids a second
        // connection_closed.
        if(bWasCreated || triggerEvenIfWssNull)
            _this.onCloseHandler();
    }

    private void onCloseHandler()
    {
        synchronized( _this.m_mt_bConnected ) { _this.m_mt_bConnected = false; }
        _this.m_bAuthentified = false;

        synchronized(_this.m_vtCommands) {
            // Pending commands are dropped, so nothing queued before a close is sent on the next
            // connection.
            _this.m_vtCommands.removeAllElements();
        }

                _this.stopAytTimer();
                _this.stopSocketConnectTimer();
        // All three timers stop, so no ping, timeout or forced close outlives the connection.
        _this.stopDisconnectTimer();

        EicsStatusMessage oMsg = new EicsStatusMessage("connection_closed");
        // With no recorded reason, connection_closed carries no reason or type keys.
        if(_this.m_oLogOutReason != null){
            oMsg.hmap.put("reason", _this.m_oLogOutReason.reason);
            oMsg.hmap.put("type", _this.m_oLogOutReason.type);
        }
        _this.dispatchStatusMsg(oMsg);
    }

    private void testPzBattles()
    {
        // Feeds two canned multi-line messages, a start then an end, through processMessage as
        // though the server had sent them.
        processMessage("PZB_START\u00a699\u00a6Testb1\u00a60\u00a6---\u00a60\u00a6player2\u00a60\u00a6---\u00a60\u00a61\u00a6t\u00a6w\u00a610\u00a6600000\u00a60\u00a6+0\u00a6+0\u00a6+0\u00a60.00\n" +
                "|1\u00a62\u00a61\u00a60\u00a60\u00a62\u00a63850\u00a61\u00a60\u00a60\u00a61\u00a63500\n" +
                "|2\u00a62\u00a61\u00a60\u00a60\u00a62\u00a65481\u00a61\u00a60\u00a60\u00a60\u00a61500\n" +
                "|3\u00a62\u00a61\u00a60\u00a60\u00a62\u00a64500\u00a61\u00a60\u00a60\u00a60\u00a62000\n" +
                "|4\u00a62\u00a61\u00a61\u00a60\u00a62\u00a68000\u00a61\u00a60\u00a60\u00a60\u00a65700\n" +
                "|5\u00a62\u00a61\u00a61\u00a60\u00a62\u00a62000\u00a61\u00a61\u00a61\u00a60\u00a610430\n" +
                "|6\u00a63\u00a61\u00a61\u00a61\u00a60\u00a61000\u00a61\u00a61\u00a61\u00a60\u00a65400\n" +
                "|7\u00a62\u00a61\u00a61\u00a61\u00a60\u00a61000\u00a61\u00a61\u00a61\u00a60\u00a63600\n" +
                "=6\u00a63\u00a61\u00a61\u00a60\u00a61\n");
        processMessage("PZB_END\u00a699\u00a6Testb1\u00a60\u00a6player2\u00a60\u00a6c\u00a63\u00a6180000\u00a6w\u00a6win_W__\u00a62\u00a60\n" +
                "|1\u00a6w\u00a60\u00a62kr1bnr/ppp2ppp/2n1q3/4p3/2P3b1/3P1N2/PP2BPPP/RNBQ1RK1 b - - 2 8\u00a6e4 Ng5 Bxe2 Nxe6 Bxd1 Nxd8 Nxd8 Rxd1\n" +
                "|2\u00a6w\u00a60\u00a65r1k/1p3p1p/4p1p1/P2b4/1R1b1B2/2rB4/5PPP/3R2K1 b - - 2 26\u00a6Bc5 Be5+ f6 Bxc3 Bxb4 Bxb4\n" +
                "|3\u00a6w\u00a60\u00a6r4r2/5pp1/p2k2Bp/2p5/1bP3b1/5NP1/PP4P1/2KR3R b - - 0 21\u00a6Kc6 Be4+ Kc7 Bxa8\n" +
                "|4\u00a6w\u00a60\u00a6rnb1k2r/1pp1qppp/p2b3n/4P3/5P2/8/PPP1Q1PP/RNB1KBNR b KQkq - 2 7\u00a6Bg4 exd6 Bxe2 dxe7 Bxf1 Kxf1\n" +
                "|5\u00a6b\u00a60\u00a6r2q1rk1/pp1nbp1p/n1pp2p1/6B1/1PP1P1b1/P1N2N2/4BPPP/RQ3RK1 w - - 1 15\u00a6Qd3 Bxg5 Nxg5 Bxe2 Nxe2 Qxg5\n" +
                "|6\u00a6b\u00a60\u00a6r2q1rk1/pp1nbp1p/n1pp2p1/6B1/1PP1P1b1/P1N2N2/4BPPP/RQ3RK1 w - - 1 15\u00a6Qd3 Bxg5 Nxg5 Bxe2 Nxe2 Qxg5\n" +
                "|7\u00a6b\u00a60\u00a6r2q1rk1/pp1nbp1p/n1pp2p1/6B1/1PP1P1b1/P1N2N2/4BPPP/RQ3RK1 w - - 1 15\u00a6Qd3 Bxg5 Nxg5 Bxe2 Nxe2 Qxg5\n" +
                "|8\u00a6b\u00a60\u00a6r2q1rk1/pp1nbp1p/n1pp2p1/6B1/1PP1P1b1/P1N2N2/4BPPP/RQ3RK1 w - - 1 15\u00a6Qd3 Bxg5 Nxg5 Bxe2 Nxe2 Qxg5\n" +
                "|9\u00a6b\u00a60\u00a6r2q1rk1/pp1nbp1p/n1pp2p1/6B1/1PP1P1b1/P1N2N2/4BPPP/RQ3RK1 w - - 1 15\u00a6Qd3 Bxg5 Nxg5 Bxe2 Nxe2 Qxg5\n" +
                "|10\u00a6b\u00a60\u00a6r2q1rk1/pp1nbp1p/n1pp2p1/6B1/1PP1P1b1/P1N2N2/4BPPP/RQ3RK1 w - - 1 15\u00a6Qd3 Bxg5 Nxg5 Bxe2 Nxe2 Qxg5\n" +
                "|11\u00a6b\u00a60\u00a6r2q1rk1/pp1nbp1p/n1pp2p1/6B1/1PP1P1b1/P1N2N2/4BPPP/RQ3RK1 w - - 1 15\u00a6Qd3 Bxg5 Nxg5 Bxe2 Nxe2 Qxg5\n" +
                "|12\u00a6b\u00a60\u00a6r2q1rk1/pp1nbp1p/n1pp2p1/6B1/1PP1P1b1/P1N2N2/4BPPP/RQ3RK1 w - - 1 15\u00a6Qd3 Bxg5 Nxg5 Bxe2 Nxe2 Qxg5\n" +
                "|13\u00a6b\u00a60\u00a6r2q1rk1/pp1nbp1p/n1pp2p1/6B1/1PP1P1b1/P1N2N2/4BPPP/RQ3RK1 w - - 1 15\u00a6Qd3 Bxg5 Nxg5 Bxe2 Nxe2 Qxg5\n" +
                "|14\u00a6b\u00a61\u00a63k3r/5p2/p2p4/1pp1pqP1/8/1PPP1N2/P2Q2K1/5R2 w - - 0 32\u00a6Kf2 Rh2+ Ke1 Rxd2\n");
    }

    public void destroy()
    {
        // A replaced network closes its socket; with the field cleared first, its close handler
        // reports nothing for the new session.
        stopAytTimer();
        stopSocketConnectTimer();
        stopDisconnectTimer();
        // Unlike closeConnection, no status message goes out here, and the flags and the command
        // queue are left as they are.
        WssSocketClient oldClient = wssSocketClient;
        wssSocketClient = null;
        if (oldClient != null) {
            oldClient.close();
        }
    }

}
