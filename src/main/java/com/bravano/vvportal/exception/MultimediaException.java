/*
 * Checked exception for a multimedia failure, with a default message.
 */
package com.bravano.vvportal.exception;

public class MultimediaException extends Exception {
    public MultimediaException() {
        super("multimedia error");
    }

    public MultimediaException(String msg) {
        super(msg);
    }
}
