/*
 * Pair of a number string and a sentence string, set once in the constructor and read through the
 * two getters.
 */
package com.eltatec.data;

public class DTellSentence {

    private String sNumero = "";
    private String sSentence = "";

    public DTellSentence(String sNumero, String sSentence)
    {
        this.sNumero = sNumero;
        this.sSentence = sSentence;
    }

    public String sGetNumero() {
        return(this.sNumero);
    }

    public String sGetSentence() {
        return(this.sSentence);
    }
}
