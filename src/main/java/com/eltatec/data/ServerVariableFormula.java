/*
 * Holds a formula name and its lines, and answers whether play against a computer is allowed. It
 * is refused only when the formula is "f9" and the "f9" line contains "!computer"; no formula, or
 * any other formula, allows it.
 */
package com.eltatec.data;

import com.eltatec.lib.AppHashMap;

import java.io.Serializable;

public class ServerVariableFormula implements Serializable {

    public String formula = "";
    public AppHashMap lines = new AppHashMap();

    public boolean testAllowPlayVsComputer () {
        if (!testHasFormula()) return true;
        if (formula.equals("f9") && lines.getString("f9").contains("!computer")) return false;
        return true;
    }

    public boolean testHasFormula () {
        return !formula.isEmpty();
    }

}
