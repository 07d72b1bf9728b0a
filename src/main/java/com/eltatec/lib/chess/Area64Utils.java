/*
 * Converts between square areas 0 to 63 (0 is a8, 63 is h1), algebraic square names, and pixel
 * positions on a grid whose squares have side z.
 */
package com.eltatec.lib.chess;

import android.graphics.Point;

public class Area64Utils {
    public static Point getPositionFromArea(int a, int z, int color) {
    	int f = 0, r = 0, coef = 0;
    	if(color != GameEngineStd.BLACK) {
    		r = a / 8;
    		f = a % 8;
    	} else {
    		// For black the board is drawn flipped: area 0 (a8) gives row 7, file 7, so it lands
    		// at the bottom right.
    		coef = 63;
    		r = (coef - a) / 8;
    		f = (coef - a) %8;
    	}
    	return new Point(f*z, r*z);    	
    }
    
    public static String sGetAlgebricMoveFromAreas(int a1, int a2) {
    	return sGetAlgebricFrom64Area(a1) + sGetAlgebricFrom64Area(a2);
    }
    
    public static String sGetAlgebricFrom64Area(int area) {
    	return "" + (char)(area%8 + 'a') + new Integer(8 - area / 8).toString();    	
    }
    
    public static int iGet64AreaFromAlgebric(String s) {
        if(s.length() < 2)
            return -1;
    	char b1 = s.charAt(0);
    	int rNum = s.charAt(1) - '0';
    	// Example: "e2" gives 4 + (8 - 2)*8 = 52, and sGetAlgebricFrom64Area(52) turns it back
    	// into "e2".
    	return (b1 - 'a') + (8 - rNum)*8;    	
    }

}
