package com.eltatec.lib.chess;

//holds couple info about from and to area of a move.
//see the 64Square declaration
public class MoveAreas {
    public int areaFrom;
    public int areaTo;
    /**
     * -1 in either field means that area is not set yet.
     */
    public MoveAreas() {
        areaFrom = -1;
        areaTo = -1;
    }
}
