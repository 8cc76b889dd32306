/*
 * Stand-in for the STS EPUB engine's image list (com.stsepub, native library, not served): the
 * images on the last drawn page.
 */
package com.stsepub;

import java.util.ArrayList;

public class ImageValue {
    public ArrayList<EpubImage> imglist = new ArrayList<>();

    public static class EpubImage {
        // The image's path in the book, as renderEpubImage takes it.
        public String imgkey;
        // Where the image is drawn on the page.
        public int x0;
        public int y0;
        public int x1;
        public int y1;
        // The image's own size in pixels.
        public int width;
        public int height;
    }
}
