/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.bravano.vvportal.media.state;

public class EmptyHolder {
}
