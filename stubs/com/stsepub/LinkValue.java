/*
 * Stand-in for the STS EPUB engine's link record (com.stsepub, native library, not served): a link
 * on the last drawn page and the rectangle it covers, in page pixels.
 */
package com.stsepub;

public class LinkValue {
    // True for an outside address (http, https, mailto), false for a link into the book.
    public boolean m_bIsUrl;
    public String src;
    // The spine section an inside link opens, from 1.
    public int m_nChapterNum;
    public float m_fLeft;
    public float m_fTop;
    public float m_fWidth;
    public float m_fHeight;
}
