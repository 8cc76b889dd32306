/*
 * Holds one int in a public final field set by the constructor.
 */
package com.bravano.vvportal.message;

public class IntValue {
    public final int value;

    public IntValue(int v) {
        this.value = v;
    }
}
