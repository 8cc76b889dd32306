/*
 * Stand-in for the STS EPUB engine's book view (com.stsepub, native library, not served): the
 * spine of the book EPUBNativeClass has open.
 */
package com.stsepub;

import java.util.ArrayList;

public class Book {

    // Each spine section's file, relative to its folder (EPUBNativeClass.getBaseFileDir).
    public ArrayList<String> getSectionPaths() {
        return EPUBNativeClass.sectionFileNames();
    }
}
