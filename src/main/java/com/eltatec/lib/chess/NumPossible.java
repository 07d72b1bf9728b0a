/*
 * Wraps one mutable int starting at zero, so a called method can change a value its caller reads.
 */
package com.eltatec.lib.chess;

//multi-purpose container
public class NumPossible {
    public int numpos;
    public NumPossible() {
        numpos=0;
    }
}
