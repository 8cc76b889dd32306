/*
 * Stand-in for the STS EPUB engine's page-text holder (com.stsepub, native library, not served):
 * the characters of a page, one code point per entry.
 */
package com.stsepub;

import java.util.ArrayList;

public class Abbreviation {
    public ArrayList<Integer> wordlist = new ArrayList<>();
}
