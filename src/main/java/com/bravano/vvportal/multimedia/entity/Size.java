/*
 * Holds a mutable width and height pair set by the constructor.
 */
package com.bravano.vvportal.multimedia.entity;

public class Size {
    public int width;

    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
