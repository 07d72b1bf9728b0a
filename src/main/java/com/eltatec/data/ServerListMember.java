/*
 * Holds one member-list entry with its date added and online flag, plus two comparators. One sorts
 * by name ignoring case; the other puts online members first and sorts by name within each group.
 */
package com.eltatec.data;

import java.util.Comparator;

public class ServerListMember {

    public static Comparator<ServerListMember> comparatorByMember = new Comparator<ServerListMember> () {
        public int compare(ServerListMember v1, ServerListMember v2) {
            return v1.member.compareToIgnoreCase(v2.member);
        }
    };
    public static Comparator<ServerListMember> comparatorByOnlineStatusAndMember = new Comparator<ServerListMember> () {
        public int compare(ServerListMember v1, ServerListMember v2) {
            // Online status decides first; the name order applies only when both members share the
            // same status.
            if (v1.isOnline && !v2.isOnline) return -1;
            if (!v1.isOnline && v2.isOnline) return 1;
            return v1.member.compareToIgnoreCase(v2.member);
        }
    };

    public String member = "";
    public String dateAdded = "";
    public boolean isOnline = false;

}
