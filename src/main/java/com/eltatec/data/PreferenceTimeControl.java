package com.eltatec.data;

import android.content.SharedPreferences;

import com.eltatec.R;
import com.eltatec.config.Globals;

import java.io.Serializable;

/**
 * Preference keys are built as mode+"_tc_"+key, with "_time" and "_inc" suffixes for personalized
 * values. A time or increment below 0 means "not defined".
 */
public class PreferenceTimeControl implements Serializable {

    public String mode;
    public String type;
    public String key;
    public int time;
    public int increment;
    public boolean isDefault;
    public boolean isPersonalized = false;

    public PreferenceTimeControl(String _mode, String _type, String _key, int _time, int _increment)
    {
        this.mode = _mode;
        this.type = _type;
        this.key = _key;
        this.time = _time;
        this.increment = _increment;
        this.isDefault = false;
    }

    public PreferenceTimeControl(String _mode, String _type, String _key, int _time, int _increment, boolean _isDefault)
    {
        this(_mode, _type, _key, _time, _increment);
        this.isDefault = _isDefault;
    }

    public PreferenceTimeControl(String _mode, String _type, String _key, int _time, int _increment, boolean _isDefault, boolean _isPersonalized)
    {
        // For a personalized entry the stored values replace the _time and _increment arguments;
        // an unset value reads back as -1.
        this(_mode, _type, _key, _time, _increment, _isDefault);
        this.isPersonalized = _isPersonalized;

        // Si la préférence correspond à un TC personalisée, on initialise le TC avec ses valeurs
        if (this.isPersonalized==true) {
            TimeControl tc = this.getPersonalizedTimeControlInPreferences();
            this.time = tc.time;
            this.increment = tc.increment;
        }
    }




    public String sGetTcShortAff()
    {
        String ret;
        // A personalized entry never saved still holds -1 here, so it gets the "not defined" label
        // instead of a formatted TC.
        if (this.time < 0 || this.increment < 0) {
            // TC "personalisé" non défini !!
            ret = Globals.getResources().getString(R.string.timecontrol_not_defined);
        } else {
            TimeControl tc = new TimeControl(this.time,this.increment);
            ret = tc.toShortString();
        }
        return(ret);
    }

    public boolean isSelectedInPreferences() {
        String prefName = this.mode+"_tc_"+this.key;
        // An entry with no stored flag counts as not selected.
        boolean isSelected = Globals.m_preferences.getBoolean(prefName,false);
        return(isSelected);
    }

    /**
     * Retourne le TC stocké dans les préférences (si la préférence correspond à un TC personalisée)
     * @return
     */
    private TimeControl getPersonalizedTimeControlInPreferences() {
        String prefName;
        int time, increment;
        // Si c'est le TC personalisé, on va chercher les valeurs dans les préférences
        prefName = this.mode+"_tc_"+this.key+"_time";
        // -1 is the sentinel for "never saved", checked by sGetTcShortAff, isValid and
        // getValidTimeControl.
        time = Globals.m_preferences.getInt(prefName, -1);
        // On récupère l'incrément personalisé
        prefName = this.mode+"_tc_"+this.key+"_inc";
        increment = Globals.m_preferences.getInt(prefName, -1);
        return(new TimeControl(time, increment));
    }

    /**
     * On enregistre le TC personnalisé de la préférence dans les préférences
     * ATTENTION, le TC doit être valide (au moins la valeur du temps ou de l'incrément doit être >0)
     */
    public void putPersonalizedTimeControlToPreferences() {
        String prefName;
        // On enregistre le temps personalisé dans les préférences
        SharedPreferences.Editor editor = Globals.m_preferences.edit();
        prefName = this.mode+"_tc_"+this.key+"_time";
        editor.putInt(prefName, this.time);
        // On enregistre l'incrément personalisé
        prefName = this.mode+"_tc_"+this.key+"_inc";
        editor.putInt(prefName, this.increment);
        // commit writes synchronously, so the values can be read back right after this call.
        editor.commit();
    }


    /**
     * Pour vérifier si la préférence a un TC valide (et donc pourrait être utilisé dans une partie)
     * @return
     */
    public boolean isValid() {
        // Either value may be 0, but at least one must be positive; 0+0 or -1 values fail.
        return(this.time > 0 || this.increment > 0);
    }


    /**
     * Pour retourner le TC correct même si on manque d'infos (on colmate les trous)
     * @return
     */
    public TimeControl getValidTimeControl() {
        int iTime, iIncrement;
        iTime = this.time;
        iIncrement = this.increment;

        // TimeControl "personnalisé" non défini, on positionne le TC par défaut
        // (à partir du moment où on a qu'une valeur pour le temps=0 ou pour l'incrément, on l'autorise)
        if (iTime>0 && iIncrement<0) iIncrement = 0;
        if (iIncrement > 0 && iTime<0) iTime = 0;

        TimeControl tc = new TimeControl(iTime,iIncrement);
        return(tc);
    }


    /**
     * ATTENTION : le TC doit être "valide" !
     */
    public int getTcValue() {
        int tcValue;
        int iInc = this.increment;
        // A negative increment counts as 0.
        if (iInc<0){
            iInc=0;
        }
        // Example: time 5 and increment 3 give 50003. The increment must stay below 10000 or it
        // overlaps the time part.
        tcValue = time*10000+iInc;

        return(tcValue);
    }

}
