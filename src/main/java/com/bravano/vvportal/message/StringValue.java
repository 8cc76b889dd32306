package com.bravano.vvportal.message;

/**
 * StringValue models a value of string kind.
 */
public class StringValue {
    public final String value;

    public StringValue(String str) {
        this.value = str;
    }
}
