/*
 * Bit flag constants; ALL sets the low 24 bits, including PLAYERSLIST.
 */
package com.eltatec.lib;

public class AppMessageFlags
{
    public static final int NONE = 0;

    public static final int PLAYERSLIST = 1 << 0;

    public static final int ALL = 0xFFFFFF;
}
