/*
 * IOException raised when the SD card storage is not mounted.
 */
package com.bravano.vvportal.exception;

import java.io.IOException;

public class SdCardNotMountedException extends IOException {
    public SdCardNotMountedException() {
        super("sd card is not mount");
    }
}
