/*
 * Holds a count per piece kind (pawns through queens), with a copy constructor, a text dump and a
 * field-by-field comparison.
 */
package com.eltatec.data;

public class MaterialDiff {

    public int pawns = 0;
    public int bishops = 0;
    public int knights = 0;
    public int rooks = 0;
    public int queens = 0;


    public MaterialDiff()
    {
    }

    public MaterialDiff(MaterialDiff md)
    {
        this();
        // A null source leaves every count at zero.
        if (md!=null) {
            pawns = md.pawns;
            bishops = md.bishops;
            knights = md.knights;
            rooks = md.rooks;
            queens = md.queens;
        }
    }

    public String toString() {
        // The output order differs from the field order, so one extra pawn gives
        // "p=1,q=0,r=0,n=0,b=0," with a trailing comma.
        return("p="+pawns+",q="+queens+",r="+rooks+",n="+knights+",b="+bishops+",");
    }

    public boolean equals(MaterialDiff matdiff2)
    {
        return(
            pawns == matdiff2.pawns
                && bishops == matdiff2.bishops
                && knights == matdiff2.knights
                && rooks == matdiff2.rooks
                && queens == matdiff2.queens
        );
    }

}
