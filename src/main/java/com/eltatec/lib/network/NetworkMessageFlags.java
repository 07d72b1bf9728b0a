/*
 * Bit-mask constants for message categories. Each named flag is a distinct power of two, so flags
 * combine with | and are tested with &, as NetworkFactory.sendNetworkMessage does against each
 * listener's mask.
 */
package com.eltatec.lib.network;

public class NetworkMessageFlags
{
    public  static  final   int NONE = 0;
    public  static  final   int CHAT = 1;
    public  static  final   int CHALLENGES = 2;
    public  static  final   int GAMES = 4;
    public  static  final   int FINGER = 8;
    public  static  final   int HISTORY = 16;
    public  static  final   int VARIABLES = 32;
    public  static  final   int IVARIABLES = 64;
    public  static  final   int PLAYERSLIST = 128;
    public  static  final   int GAMESLIST = 256;
    public  static  final   int NOTIFY = 512;
    public  static  final   int LISTS = 1024;
    public  static  final   int ANNOUNCES = 2048;
    public  static  final   int NEWS = 4096;
    public  static  final   int UEVENTS = 8192;
    public  static  final   int TOURNAMENTS = 16384;
    public  static  final   int GENERAL = 32768;
    public  static  final   int MISC = 65536;
    public  static  final   int SUBSCRIPTION = 131072;
    /**
     * Sets the low 24 bits, covering every flag above (the highest, 131072, is bit 17).
     */
    public  static  final   int ALL = 0x00FFFFFF; // 16 millions
}
