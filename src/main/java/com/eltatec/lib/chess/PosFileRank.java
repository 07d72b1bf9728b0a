/*
 * Holds a file and rank pair; toArea maps it to a 0 to 63 area, with rank 7 on area row zero.
 */
package com.eltatec.lib.chess;

//x axis / y axis
public class PosFileRank {

    public int f; //file   
    public int r; //rank
        
        public PosFileRank(int a, int b) { f = a; r = b; }
        public PosFileRank() { f = 0; r = 0; }
        
        public String toString() { 
                return f + " " + r; 
        }

    public int toArea() {
        // Example: file 4, rank 1 gives 4 + 6*8 = 52.
        return this.f + (8-(this.r+1))*8;
    }
        
}
