/*
 * Converts between page numbers and pager positions for single-page and two-page spread layouts;
 * the reversed flag shifts which page pairs share a spread. getPageIndex clamps a page number into
 * range and returns its position. getSpreadPages turns a position back into the left and right
 * page numbers. For example, page 5 in an unreversed spread maps to position 2, and position 2
 * maps back to pages 4 and 5.
 */
package com.bravano.vvportal.viewer.epub.util;

public class SpreadPager {

    /**
     * 获取展开页的序号
     *
     * @param doublePage     是否是double page
     * @param reversed       是否反向
     * @param totalPage      总页码
     * @param oldIndex       原先显示的page
     * @return 展开页的序号
     */
    public static int getPageIndex(boolean doublePage, boolean reversed, int totalPage, int oldIndex) {
        int pageIndex;
        if (doublePage) {
            if (!reversed) {
                // The upper clamp keeps the last spread in range. With 10 pages the cap is 11,
                // giving position 5 and pages 10 and 11; with 9 pages the cap is 9, giving
                // position 4 and pages 8 and 9.
                if (oldIndex < 0) {
                    oldIndex = 0;
                } else if (totalPage % 2 == 0 && oldIndex > totalPage + 1)
                    oldIndex = totalPage + 1;
                else if (totalPage % 2 == 1 && oldIndex > totalPage)
                    oldIndex = totalPage;
                // Both branches floor-divide by two, so pages 4 and 5 share position 2.
                pageIndex = (oldIndex % 2 == 0) ? (oldIndex / 2) : ((oldIndex - 1) / 2);
            } else {
                if (oldIndex < 1) {
                    oldIndex = 1;
                } else if (totalPage % 2 == 0 && oldIndex > totalPage)
                    oldIndex = totalPage;
                else if (totalPage % 2 == 1 && oldIndex > totalPage + 1)
                    oldIndex = totalPage + 1;
                // Equals (oldIndex - 1) / 2 floored, which pairs page 1 with 2 and page 3 with 4.
                // With either 9 or 10 pages, the cap lands on position 4, showing pages 9 and 10.
                pageIndex = (oldIndex % 2 == 1) ? ((oldIndex - 1) / 2) : ((oldIndex - 2) / 2);
            }
        } else {
            if (oldIndex < 1)
                oldIndex = 1;
            else if (oldIndex > totalPage)
                oldIndex = totalPage;
            // Single-page positions are zero-based, so page 1 is position 0.
            pageIndex = oldIndex - 1;
        }

        return pageIndex;
    }

    /**
     * 获取所有展开页码
     *
     * @param doublePage 是否为 double page
     * @param reversed   是否反向
     * @param expandPage 展开页的序号
     * @return 左右页码的数组
     */
    public static int[] getSpreadPages(boolean doublePage, boolean reversed, int expandPage) {
        int leftPageNumber;
        int rightPageNumber;
        if (doublePage) {
            if (!reversed) {
                leftPageNumber = expandPage * 2;
                rightPageNumber = expandPage * 2 + 1;
            } else {
                leftPageNumber = expandPage * 2 + 1;
                rightPageNumber = expandPage * 2 + 2;
            }
        } else {
            leftPageNumber = expandPage + 1;
            // In single mode the right number is simply the next page, so position 2 gives pages 3
            // and 4.
            rightPageNumber = leftPageNumber + 1;
        }

        return new int[]{leftPageNumber, rightPageNumber};
    }
}
