/*
 * Holds a set of page display options as public mutable fields, filled by one of two constructors.
 */
package com.bravano.vvportal.bookops;

public class PageOptions {
    public boolean enabled;
    public String title;
    public boolean optionFlag;
    public int pageCount;
    public boolean extraFlag;
    public int typeCode;
    public int level;

    /**
     * Sets only two fields, leaving title null, both flags false, and typeCode and level at 0.
     */
    public PageOptions(boolean enabled, int pageCount) {
        this.enabled = enabled;
        this.pageCount = pageCount;
    }

    public PageOptions(boolean enabled, String title, boolean optionFlag, int pageCount, boolean extraFlag, int typeCode, int level) {
        this.enabled = enabled;
        this.title = title;
        this.optionFlag = optionFlag;
        this.pageCount = pageCount;
        this.extraFlag = extraFlag;
        this.typeCode = typeCode;
        this.level = level;
    }
}
