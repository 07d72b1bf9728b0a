/*
 * Plain bean describing one challenge (avatar, pseudo, elo and rate of play), with a getter and
 * setter per field and a constructor that sets all four at once.
 */
package com.eltatec.data;

public class Challenge {

    private int avatar;
    private String pseudo;
    private int elo;
    private String rate_of_play;

    public int getAvatar() {
        return avatar;
    }
    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }

    public String getPseudo() {
        return pseudo;
    }
    public void setPseudo(String pseudo) {
        this.pseudo = pseudo;
    }

    public int getElo() {
        return elo;
    }
    public void setElo(int elo) {
        this.elo = elo;
    }

    public String getRate_of_play() {
        return rate_of_play;
    }
    public void setRate_of_play(String rate_of_play) {
        this.rate_of_play = rate_of_play;
    }

    /**
     * The arguments are stored as given, with _img becoming the avatar.
     */
    public Challenge(String _pseudo, int _elo, String _rate_of_play, int _img)
    {
        this.avatar = _img;
        this.pseudo = _pseudo;
        this.elo = _elo;
        this.rate_of_play = _rate_of_play;
    }
}
