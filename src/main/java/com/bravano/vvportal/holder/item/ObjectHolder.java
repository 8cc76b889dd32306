/*
 * Wraps one Object reference in a public final field that is set at construction.
 */
package com.bravano.vvportal.holder.item;

public class ObjectHolder {

    public final Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }

}
