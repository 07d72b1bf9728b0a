package com.eltatec.data;

import java.io.Serializable;

/**
 * Serializable chat line; type is one of the TYPE_ constants and locutorType one of the
 * LOCUTOR_TYPE_ constants.
 */
public class ChatMessage implements Serializable {



    // Type du message
    public final static int TYPE_NONE = 0;
    public final static int TYPE_RECEIVED = 1;
    public final static int TYPE_SENT = 2;

    // Type de la personne avec qui on discute
    public final static int LOCUTOR_TYPE_NORMAL = 0;
    public final static int LOCUTOR_TYPE_KIBITZ = 1;

    public int type = TYPE_NONE;
    public int locutorType = LOCUTOR_TYPE_NORMAL;
    public String from = "";
    public String to = "";
    public String message = "";

    public ChatMessage() {}
    public ChatMessage(String message,int type, int locutorType, String locutorPseudo)
    {
        this();
        this.type = type;
        this.locutorType = locutorType;
        // On retient l'emetteur ou le destinataire selon le sens du message
        if (type==TYPE_RECEIVED) {
            this.from = locutorPseudo;
        } else {
            if (type==TYPE_SENT) {
                this.to = locutorPseudo;
            }
        }
        this.message = message;
    }
}
