/*
 * Translation lookup whose constructor ignores its argument and whose get overloads all return an
 * empty string.
 */
package com.eltatec.data;

public class Language {

    public Language(String language)
    {

    }

    public Language()
    {
        this(null);
    }

    /*
     * Getter de la langue
     */
    public String getLanguage()
    {return("");}

    /*
     * Getter d'une chaine traduite
     */
    public String get(String key)
    {return(get(key,null,null,null,null));}

    /**
     * The shorter overloads pad with null and delegate to the five-parameter form, so get(key, p1)
     * calls get(key, p1, null, null, null).
     */
    public String get(String key, String p1)
    {return(get(key,p1,null,null,null));}

    public String get(String key, String p1, String p2)
    {return(get(key,p1,p2,null,null));}

    public String get(String key, String p1, String p2, String p3)
    {return(get(key,p1,p2,p3,null));}

    public String get(String key, String p1, String p2, String p3, String p4)
    {
        return "";
    }
    /**
     * The six- and seven-parameter forms do not delegate and return an empty string directly.
     */
    public String get(String key, String p1, String p2, String p3, String p4, String p5)
    {
        return "";
    }
    public String get(String key, String p1, String p2, String p3, String p4, String p5, String p6)
    {
        return "";
    }

}
