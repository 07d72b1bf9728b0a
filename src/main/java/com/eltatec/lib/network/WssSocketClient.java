/*
 * WebSocket client that passes server text to a Network. Incoming text is buffered and split on a
 * delimiter character, and each trimmed, non-empty segment goes to the Network for processing.
 * Before authentication, a login prompt is answered with an identification string instead. Below
 * API 24 it checks the TLS host name itself, and an abnormal close is reported to the Network as a
 * failed connection.
 */
package com.eltatec.lib.network;

import android.os.Build;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

class WssSocketClient extends WebSocketClient
{
    //*** attributes

    Network         nw                = null;
    /**
     * Number sent in the login reply; it stays 4 with the Draft constructor.
     */
    int             m_iServerImplNum  = 4;

    /**
     * Text not yet ended by a delimiter; it carries partial segments across onMessage calls.
     */
    String         m_sReceivedDataBuffer;

    //*** constructor

    public WssSocketClient( Network _nw, URI _serverUri, Draft _draft )
    {
        super( _serverUri, _draft );
        m_sReceivedDataBuffer = "";
        nw = _nw;
    }

    public WssSocketClient( Network _nw, URI _serverURI, int _iServerImplNum )
    {
        super( _serverURI );
        m_sReceivedDataBuffer = "";
        m_iServerImplNum = _iServerImplNum;
        nw = _nw;
    }

    //*** implements

    protected void onSetSSLParameters( SSLParameters _sslParameters )
    {
        // the library's default SSL parameter setup is only applied from API 24 on; below it, onOpen checks the host name
        if (Build.VERSION.SDK_INT >= 24)
        {
            super.onSetSSLParameters( _sslParameters );
        }
    }

    @Override
    public  void onOpen( ServerHandshake _handshakedata )
    {
        m_sReceivedDataBuffer = "";
        // Checks the default HostnameVerifier against the TLS session; a mismatch closes with
        // TLS_ERROR.
        if ( ( Build.VERSION.SDK_INT < 24 ) && ( getSocket() instanceof SSLSocket )
             && !HttpsURLConnection.getDefaultHostnameVerifier().verify( getURI().getHost(), ( (SSLSocket) getSocket() ).getSession() ) )
        {
            closeConnection( CloseFrame.TLS_ERROR, "host name not verified" );
        }
    }

    @Override
    public  void onClose( int _code, String _reason, boolean _remote )
    {
        // An existing logout reason is kept, and only a non-normal close records
        // server_connection_failed. Closing is forwarded in every case.
        if ( ( nw.getLogoutReason() == null ) && ( _code != CloseFrame.NORMAL ) )
        {
            nw.setLogoutReason( new ConnectionEndReason( "auth_error", "server_connection_failed" ) );
        }

        nw.closeConnection();
    }

    @Override
    public  void onError( Exception _ex )
    {
        System.err.println( "an error occurred:" + _ex );
        _ex.printStackTrace();
    }

    @Override
    public  void onMessage( String _message)
    {
        m_sReceivedDataBuffer += _message;

        String  sTokenDelimiter = "¤";

        // While unauthenticated, a buffer containing 'login:' gets the reply '::android_4::' by
        // default. The whole buffer is then discarded, including any text after the prompt.
        if ( nw.isAuthentified() == false )
        {
            String   sTokenLogin = "login:";

            if ( m_sReceivedDataBuffer.contains( sTokenLogin ) )
            {
                String  sReturn = "::android_" + Integer.toString( m_iServerImplNum ) + "::";

                send( sReturn );
                m_sReceivedDataBuffer = "";
                return;
            }
        }

        int iToken = m_sReceivedDataBuffer.indexOf( sTokenDelimiter );

        while ( iToken != -1 )
        {
            String  sSubstr = m_sReceivedDataBuffer.substring( 0, iToken );

            // The delimiter is dropped, and text after the last one waits for more data.
            m_sReceivedDataBuffer = m_sReceivedDataBuffer.substring( iToken + 1 );

            sSubstr = sSubstr.trim();
            nw.setLastMessageReceivedTime( ( new Date() ).getTime() );
            if ( sSubstr.isEmpty() == false ) // an empty segment stops the processing
            {
                nw.processMessage( sSubstr );

                iToken = m_sReceivedDataBuffer.indexOf( sTokenDelimiter );
            }
            else
            {
                iToken = -1;
            }
        }
    }

    @Override
    public  void onMessage( ByteBuffer _message )
    {
    }

}
