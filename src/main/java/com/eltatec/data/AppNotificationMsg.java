/*
 * Holds one notification: a category code, a type string and an optional AppHashMap payload.
 */
package com.eltatec.data;

import com.eltatec.lib.AppHashMap;

public class AppNotificationMsg {

    public final static int CATEGORY_NONE = 0;
    public final static int CATEGORY_CHALLENGES = 1;
    public final static int CATEGORY_CHAT = 2;

    public int category = CATEGORY_NONE;
    public String type = "";
    /**
     * Stays null unless a caller assigns it; neither constructor sets it.
     */
    public AppHashMap data = null;

    public AppNotificationMsg(){}

    public AppNotificationMsg(int category, String type)
    {
        this();
        this.category = category;
        this.type = type;
    }
}
