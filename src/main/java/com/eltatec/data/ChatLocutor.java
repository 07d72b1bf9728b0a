/*
 * Serializable chat participant identified only by its pseudo, whose string form is what the list
 * box shows.
 */
package com.eltatec.data;

import com.eltatec.R;
import com.eltatec.config.Globals;

import java.io.Serializable;

public class ChatLocutor implements Serializable {


    public String pseudo = "";

    public ChatLocutor() {}
    public ChatLocutor(String pseudo)
    {
        this();
        this.pseudo = pseudo;
    }

    // Pour l'affichage dans la listbox
    @Override
    public String toString() {
        // Pseudo "jocker"
        if (pseudo.equals("[EMPTY]")) {
            // The marker pseudo "[EMPTY]" shows as a starred, localised prompt to choose a player
            // instead of a name.
            return "* "+Globals.getResources().getString(R.string.chat_choose_player);
        }
        if (pseudo.equals("[ADD]")) {
            return "* "+Globals.getResources().getString(R.string.chat_add_player);
        }
        // Any other pseudo, such as "bob", is shown unchanged.
        return pseudo;
    }
}
