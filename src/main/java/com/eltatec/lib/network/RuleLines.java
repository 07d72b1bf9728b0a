/*
 * String-keyed HashMap of arbitrary values; serialVersionUID is fixed because HashMap is
 * Serializable.
 */
package com.eltatec.lib.network;

import java.util.HashMap;

class RuleLines extends HashMap<String,Object>
{
    private static final long serialVersionUID = 1L;

    //*** constructor

    public    RuleLines()
    {
        super();
    }

}
