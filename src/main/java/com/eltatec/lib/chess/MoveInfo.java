/*
 * Mutable record of a piece code, its from and to file and rank, and bc, all zeroed by the
 * constructor.
 */
package com.eltatec.lib.chess;

public class MoveInfo {
        public int piece;
        //f = file, r = rank
        public int ff, fr, tf, tr, bc;
        
    public MoveInfo() {
        this.piece = 0;
        this.ff = 0;
        this.fr = 0;
        this.tf = 0;
        this.tr = 0;
        this.bc = 0;
     }
 }
