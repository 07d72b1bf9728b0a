package com.eltatec.data;

import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.EicsMessage;
import com.eltatec.managers.UserInfoManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Serializable challenge or seek offer; cOfferType is OFFER_TYPE_MATCH, OFFER_TYPE_SEEK, or ' '
 * when the server type was not recognised.
 */
public class ServerChallenge implements Serializable {

    /**
     * Keep this value fixed so serialized instances stay readable after field changes.
     */
    private static final long serialVersionUID = 1L;

    public static final char OFFER_TYPE_MATCH = 'C';
    public static final char OFFER_TYPE_SEEK = 'S';

    public int iNum = -1;
    public char cOfferType = ' ';
    public String sChallengerPseudo = "";
    public int iChallengerEloSpe = 0;
    public int iChallengedEloSpe = 0;
    public boolean bChallengerComputer = false;
    public boolean bRated = false;
    public int iTimeControl = 0;
    public int iIncrement = 0;
    public boolean bRatingChangeInfos = false;
    public ServerRatingForecast ratingForecast = null;
    public ServerRatingForecast ratingForecastSpe = null;
    public boolean bRemoved = false;  // Permet de gérer les challenges "matchés", "invalides", etc
    public boolean bMatchingMyCriteria = false; // True si la demande correspond à mes critères d'ouverture de parties
    public boolean bNotificationSent = false; // Permet de savoir si une notification a été envoyée
    public char cGameType = ' ';
    public char cSpecificGameType = ' ';


    /**
     * Retourne une chaine unique permettant d'identifier la demande
     * @return
     */
    public String sGetUniqueString() {
        // Example: a challenge numbered 12 for 5+3 gives "C_12_<pseudo>_5_3". The number alone is
        // not used, so a reused number with other settings counts as a new offer.
        String ret = "";
        ret = this.cOfferType+"_"+this.iNum+"_"+this.sChallengerPseudo+"_"+this.iTimeControl+"_"+this.iIncrement;
        return(ret);
    }

    /**
     * Retourne l'elo de l'offre sous la forme d'une chaine
     * @return
     */
    public String sGetChallengerEloAff() {
        String sElo;
        // The elo is shown only if it is above 0 and membership is active, otherwise "----".
        // Values below 1000 get a leading space so four-digit columns align, e.g. 850 gives "
        // 850".
        if (iChallengerEloSpe>0 && UserInfoManager.isMembershipActive()) {
            if (iChallengerEloSpe<1000) {
                sElo = " "+String.valueOf(iChallengerEloSpe);
            } else {
                sElo = String.valueOf(iChallengerEloSpe);
            }
        } else {
            sElo = "----";
        }
        return(sElo);
    }

    /**
     * Retourne le timecontrol sous la forme d'une chaine
     * @return
     */
    public String sGetTimeControlAff() {
        // Example: 5 and 3 give "5'+3"; with increment 0 the "+" part is dropped, giving "5'".
        String sIncrementInfo = (this.iIncrement > 0) ? "+"+this.iIncrement : "";
        return this.iTimeControl + "\'" + sIncrementInfo;
    }

    /**
     * Crée un challenge à partir d'un message reçu
     * @param msg
     * @return
     */
    public static ServerChallenge createFromEicsMessage(EicsMessage msg) {
        ServerChallenge challenge = new ServerChallenge();

        // On peut être sur challenge ou une recherche de partie
        switch (msg.hmap.getChar("chtype")) {
            case 'C':
                challenge.cOfferType = OFFER_TYPE_MATCH;
                break;
            case 'S':
                challenge.cOfferType = OFFER_TYPE_SEEK;
                break;
        }

        // Autre info de la demande
        challenge.iNum = msg.hmap.getInt("num");
        // Only the exact value "rated" counts as rated.
        challenge.bRated = msg.hmap.get("rated").equals("rated") ? true : false;
        challenge.sChallengerPseudo = msg.hmap.getString("challenger");
        // Here the computer flag must equal "(C)" exactly, while the list parser only checks that
        // the attributes contain it.
        challenge.bChallengerComputer = msg.hmap.getString("challengerIsComputer").equals("(C)") ? true : false;
        challenge.iChallengerEloSpe = msg.hmap.getInt("challengerEloSpe");
        challenge.iChallengedEloSpe = msg.hmap.getInt("challengedEloSpe");
        challenge.iTimeControl = msg.hmap.getInt("timecontrol");
        challenge.iIncrement = msg.hmap.getInt("increment");
        challenge.cSpecificGameType = msg.hmap.getChar("specificGameType");
        challenge.cGameType = msg.hmap.getChar("type");

        // On récupère le forecast de points
        challenge.bRatingChangeInfos = true;
        challenge.ratingForecast = new ServerRatingForecast();
        challenge.ratingForecast.ifWin = msg.hmap.getInt("win",0);
        challenge.ratingForecast.ifDraw = msg.hmap.getInt("draw",0);
        challenge.ratingForecast.ifLoss = msg.hmap.getInt("loss",0);
        challenge.ratingForecast.sterr = msg.hmap.getFloat("rd",0.0f);
        challenge.ratingForecastSpe = new ServerRatingForecast();
        challenge.ratingForecastSpe.ifWin = msg.hmap.getInt("winSpe",0);
        challenge.ratingForecastSpe.ifDraw = msg.hmap.getInt("drawSpe",0);
        challenge.ratingForecastSpe.ifLoss = msg.hmap.getInt("lossSpe",0);
        challenge.ratingForecastSpe.sterr = msg.hmap.getFloat("rdSpe",0.0f);

        return(challenge);
    }

    /**
     * Crée un challenge à partir d'un AppHashMap représentant un challenge dans la liste des challenges
     * @param map
     * @return
     */
    public static ServerChallenge createFromOffersListHashmap(AppHashMap map) {
        ServerChallenge challenge = new ServerChallenge();
        // On peut être sur challenge ou une recherche de partie
        switch (map.getChar("chtype")) {
            case 'C':
                challenge.cOfferType = OFFER_TYPE_MATCH;
                break;
            case 'S':
                challenge.cOfferType = OFFER_TYPE_SEEK;
                break;
        }

        // Autre info du challenge
        challenge.iNum = map.getInt("num");
        challenge.bRated = map.get("rated").equals("rated") ? true : false;
        // On extrait de l'attribut challenger, le présence du cpu via (C)
        UsernameWithAttr uwa = Utils.separatePseudoFromAttr(map.getString("challenger"));
        challenge.sChallengerPseudo = uwa.sPseudo;
        challenge.bChallengerComputer = uwa.sAttributes.contains("(C)") ? true : false;
        challenge.iChallengerEloSpe = map.getInt("challengerEloSpe");
        challenge.iChallengedEloSpe = map.getInt("challengedEloSpe");
        challenge.iTimeControl = map.getInt("timecontrol");
        challenge.iIncrement = map.getInt("increment");
        challenge.cGameType = map.getChar("type");
        challenge.cSpecificGameType = map.getChar("specificGameType");
        challenge.bRatingChangeInfos = false;

        return (challenge);
    }


    /**
     * Dit si une demande matche un des temps fournis
     * @param filterTimeControls
     * @return
     */
    public boolean matchAnyTimeControl(HashMap<Character, ArrayList<TimeControl>> filterTimeControls)
    {
        // Si pas de temps pour ce type de partie, on prend ceux du type 's'
        ArrayList<TimeControl> tcs = filterTimeControls.get((filterTimeControls.get(cGameType)==null) ? 's' : cGameType);
        for (TimeControl tc : tcs) {
            if (tc.equals(iTimeControl, iIncrement)) {
                return(true);
            }
        }
        return(false);

    }

    /**
     * Comparateur permettant de trier la liste des challenges par cGameType et par TC
     */
    public static Comparator<ServerChallenge> comparatorByGameTypeAndTc = new Comparator<ServerChallenge>() {
        @Override
        public int compare(ServerChallenge ch1, ServerChallenge ch2) {
            if (ch1.cGameType>ch2.cGameType) return(1);
            if (ch1.cGameType<ch2.cGameType) return(-1);
            int iTCLineCompare = TimeControl.getValueForSort(ch1.iTimeControl,ch1.iIncrement);
            int iTCRefCompare = TimeControl.getValueForSort(ch2.iTimeControl,ch2.iIncrement);
            if (iTCLineCompare>iTCRefCompare) return(1);
            if (iTCLineCompare<iTCRefCompare) return(-1);
            return(0);
        }
    };

}
