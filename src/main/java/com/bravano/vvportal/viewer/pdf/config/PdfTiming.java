package com.bravano.vvportal.viewer.pdf.config;

/**
 * Timing of the PDF viewer's animations.
 */
public class PdfTiming {
    // Between two steps of a link's blink, in ms.
    public static final long ANIMATION_INTERVAL = 300;
}
