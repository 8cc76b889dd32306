/*
 * Checked exception for a font that is not ready, with a default message.
 */
package com.bravano.vvportal.exception;

public class FontNotPreparedException extends Exception {
    public FontNotPreparedException() {
        super("font not prepared");
    }

    public FontNotPreparedException(String msg) {
        super(msg);
    }
}
