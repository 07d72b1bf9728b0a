package com.eltatec.data;

/**
 * type selects the rule in isInInterval; min and max serve "all" and "interval", near serves
 * "nextto".
 */
public class OpponentEloSettings {

    public String type = ""; // all, sup, nextto, interval
    public int min = 0;
    public int max = 0;
    public int near = 0; // In case or "nextTo"



    /**
     * Pour une formule donnée, dit si un oponent correspond à l'élo recherché
     * @param myElo
     * @param opponentElo
     * @return
     */
    public Boolean isInInterval(int myElo, int opponentElo)
    {
        // Bounds are inclusive except for "sup", which needs a strictly higher elo. An unknown or
        // empty type gives false, and a null type throws in the String switch.
        Boolean ret = false;

        switch (type) {
            case "all":
                ret = true;
                if (opponentElo < min || opponentElo > max) {
                    ret = false;
                }
                break;
            case "sup":
                ret = true;
                if (opponentElo <= myElo) {
                    ret = false;
                }
                break;
            case "nextto":
                ret = true;
                // Example: myElo 1500 and near 100 accept 1400 to 1600.
                if (opponentElo < (myElo - near) || opponentElo > (myElo + near)) {
                    ret = false;
                }
                break;
            case "interval":
                ret = true;
                if (opponentElo < min || opponentElo > max) {
                    ret = false;
                }
                break;
        }
        return(ret);
    }
}
