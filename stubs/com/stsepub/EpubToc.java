/*
 * Stand-in for the STS EPUB engine's table-of-contents entry (com.stsepub, native library, not
 * served): one entry of the book's NCX or nav table of contents.
 */
package com.stsepub;

public class EpubToc {
    public String m_szText;
    // Position of the entry in the table of contents, from 1.
    public int m_nPlayOrder;
    // The spine section the entry points into, from 1.
    public int m_nChapter;
    // The fragment after '#' in the entry's link, "" if none.
    public String m_szAnchor;
    // Nesting depth, 0 for top-level entries.
    public int m_nLevel;
}
