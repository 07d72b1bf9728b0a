package com.eltatec.data;

// ////////////////////////////////////////
// Cette classe regroupe les paramètres d'un challenge pour les passer facilement à une méthode
// ////////////////////////////////////////
public class ServerChallengeParams {

    /**
     * Groups challenge arguments for a single method call; iOfferNum -1 means no existing offer.
     */
    public String sUsername = "";
    public int iTimeControl = 0;
    public int iIncrement = 0;
    public int iOfferNum = -1;

}
