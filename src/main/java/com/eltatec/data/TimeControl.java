/*
 * Represents a time control as a base time plus an increment, with a short display string and a
 * sort key. The comparator, the instance method and the static helper all use the same key
 * formula.
 */
package com.eltatec.data;

import java.util.Comparator;

public class TimeControl {

    public static Comparator<TimeControl> comparatorByValue = new Comparator<TimeControl> () {
        public int compare(TimeControl v1, TimeControl v2) {
            int x1 = v1.getValueForSort();
            int x2 = v2.getValueForSort();
            if (x1 > x2) return 1;
            if (x1 < x2) return -1;
            return 0;
        }
    };

    public int time;
    public int increment;

    public TimeControl (int _time, int _increment) {
        time = _time;
        increment = _increment;
    }

    public boolean equals (int iTime, int iIncrement) {
        return (time == iTime && increment == iIncrement);
    }

    public int getValueForSort () { // time controls with an increment sort after those without
        // The key is time*10000, plus 10000000 when there is an increment, plus the increment with
        // negatives counted as 0. So 10'+0 gives 100000, and 1'+1 gives 10000+10000000+1 =
        // 10010001, which puts 1'+1 after 10'. Base times must stay below 1000 to remain under the
        // increment bonus.
        return (time * 10000) + (increment > 0 ? 10000000 : 0) + (increment < 0 ? 0 : increment);
    }

    public String toShortString () { // Ex: "10'", "1'+1"
        return time + "'" + (increment > 0 ? "+" + increment : "");
    }

    /**
     * Computes the same key as the instance method, for a time and increment that are not yet in
     * an object.
     */
    public static int getValueForSort (int time, int increment) {
        return (time * 10000) + (increment > 0 ? 10000000 : 0) + (increment < 0 ? 0 : increment);
    }

}
