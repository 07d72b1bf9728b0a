/*
 * Bundles a pre-exec flag, a RuleLines map, an execution category and an int of type flags, all
 * public and set in the constructor.
 */
package com.eltatec.lib.network;

class Rule
{
    public Boolean  bHasPreExec  = false;
    public RuleLines    ruleLines    = null;
    public int          execCategory = 0;
    public int          typeFlags    = 0;

    public Rule( Boolean _bHasPreExec, RuleLines _ruleLine, int _execCategory, int _typeFlags )
    {
        bHasPreExec  = _bHasPreExec;
        ruleLines    = _ruleLine;
        execCategory = _execCategory;
        typeFlags    = _typeFlags;
    }
}
