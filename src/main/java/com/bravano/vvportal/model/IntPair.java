/*
 * Holds two mutable ints as a serializable pair; equals is not overridden, so two pairs are equal
 * only when they are the same object.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class IntPair implements Serializable {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
