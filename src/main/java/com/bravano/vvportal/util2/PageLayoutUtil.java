/*
 * Page-number arithmetic for a reader that shows pages one at a time or as two-page spreads. It
 * filters and subtracts page sets, converts between page numbers, spread positions and left/right
 * pairs, bounds-checks step moves, fits a page image to the screen, and sorts nearby pages by
 * whether their image file exists. Pages are 1-based, but landscape spreads also allow index 0 so
 * that the first spread is (0,1). Most methods branch on isDouble && !isFirstSingle, and any other
 * flag mix is handled as single-page mode. Screen sizes are read from
 * DisplayUtil.getDisplayMetrics2 on each call.
 */
package com.bravano.vvportal.util2;

import android.graphics.Point;
import android.util.DisplayMetrics;

import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class PageLayoutUtil {

    /**
     * Returns a new list of the entries within 1..pageCount, keeping their order and any repeats;
     * e.g. [0,3,3,9] with pageCount 5 gives [3,3]. The input list is not modified.
     */
    public static ArrayList<Integer> filterPageList(ArrayList<Integer> pageList, int pageCount) {
        ArrayList<Integer> result = new ArrayList<>();

        if (pageList == null || pageList.isEmpty()) {
            return result;
        }

        for (int i = 0; i < pageList.size(); i++) {
            Integer pageIndex = pageList.get(i);
            if (pageIndex > 0 && pageIndex <= pageCount) {
                result.add(pageIndex);
            }
        }

        return result;
    }

    /**
     * Set form of filterPageList: a new set holding the members within 1..pageCount, and an empty
     * set for null or empty input.
     */
    public static HashSet<Integer> filterPageSet(HashSet<Integer> pageSet, int pageCount) {
        HashSet<Integer> result = new HashSet<>();

        if (pageSet == null || pageSet.isEmpty()) {
            return result;
        }

        for (Integer pageIndex : pageSet) {
            if (pageIndex > 0 && pageIndex <= pageCount) {
                result.add(pageIndex);
            }
        }

        return result;
    }

    /**
     * Returns a new set, firstSet minus secondSet, e.g. {1,2,3} minus {2,5} is {1,3}. A null
     * firstSet gives an empty set; a null or empty secondSet gives a copy of firstSet.
     */
    public static HashSet<Integer> subtractPageSet(HashSet<Integer> firstSet, HashSet<Integer> secondSet) {
        HashSet<Integer> result = new HashSet<>();

        if (firstSet == null) {
            return result;
        }

        if (secondSet == null) {
            result.addAll(firstSet);
            return result;
        }

        if (secondSet.isEmpty()) {
            result.addAll(firstSet);
            return result;
        }

        for (int pageIndex : firstSet) {
            if (!secondSet.contains(pageIndex)) {
                result.add(pageIndex);
            }
        }
        return result;
    }

    /**
     * Decides whether a pdfWidth x pdfHeight page fits best with its width along the long side.
     * Example with limits 2048 and 1536: a 1414x1000 page gives 2048*0.707≈1448 ≤ 1536, so true; a
     * 1000x1414 page gives 2896 and 2172, both too large, so false.
     */
    public static boolean isScaleFitScreen(int pdfWidth, int pdfHeight, Point maxDisplaySize) {
        DisplayMetrics dmScreen = DisplayUtil.getDisplayMetrics2();
        float screenWidth = dmScreen.widthPixels;
        float screenHeight = dmScreen.heightPixels;

        float screenSize = Math.max(screenWidth, screenHeight);
        float screenSize2 = Math.min(screenWidth, screenHeight);

        float maxWebpSize = Math.max(maxDisplaySize.x, maxDisplaySize.y);
        float maxWebpSize2 = Math.min(maxDisplaySize.x, maxDisplaySize.y);

        // Each limit takes the larger of the screen's side and maxDisplaySize's side, so
        // maxDisplaySize can raise the screen limits but never lower them.
        float maxSize = Math.max(maxWebpSize, screenSize);
        float maxSize2 = Math.max(maxWebpSize2, screenSize2);

        // Height over width; pdfPageSize is the page height when its width equals the long limit,
        // and pdfPageSize2 is the page height when its width equals the short limit.
        float rate = ((float) pdfHeight) / ((float) pdfWidth);
        float pdfPageSize = maxSize * rate;
        float pdfPageSize2 = maxSize2 * rate;

        // True if the long-side height already fits the short limit. Otherwise it is true when the
        // short-side height stays under the long limit and the share overflowing in the first case
        // is smaller than the share left spare in the second.
        return pdfPageSize <= maxSize2
                || (pdfPageSize2 < maxSize
                && (pdfPageSize - maxSize2) / pdfPageSize < (maxSize - pdfPageSize2) / pdfPageSize2);
    }

    /**
     * <p/>
     * 检查是否可进行翻页
     */
    public static boolean isPageSelectable(int pageCount, int pageIndex, boolean isFirstSingle) {
        // In first-single mode the last page is excluded, so pageCount 10 allows 1..9; otherwise
        // any page in 1..pageCount is allowed.
        return isPageInRange(pageCount, pageIndex)
                && (!isFirstSingle || pageIndex < pageCount);
    }

    /**
     * <p/>
     * 检查是否可以显示第pageIndex页
     *
     * @return true:第pageIndex页在有效范围内且缓存中存在该页图片
     */
    public static boolean isPageDisplayable(int bookId, int pageIndex, boolean isFirstSingle, int pageCount) {
        // 判断是否存在所需页图片
        return isPageInRange(pageCount, pageIndex)
                && (!isFirstSingle || pageIndex != pageCount)
                && hasCachedPage(bookId, pageIndex);
    }

    /**
     * 判断页向前或者向后跳转
     *
     * @param isMovingForward true:向后翻页 false:向前翻页
     */
    public static boolean canMovePage(boolean isMovingForward, int pageIndex, int pageCount) {
        // True when a one-page step stays inside 1..pageCount, e.g. forward from 10 of 10 or
        // backward from 1 is false; pageIndex itself is not range-checked.
        return isMovingForward ? pageIndex + 1 <= pageCount : pageIndex - 1 >= 1;
    }

    /**
     * 检查pageIndex是否为当前显示的页
     */
    public static boolean isPageInSpread(boolean isDouble, boolean isFirstSingle, int leftPageIndex, int rightPageIndex, int pageIndex) {
        // Only spread mode also matches the right page; every other mode compares against
        // leftPageIndex alone.
        return (isDouble && !isFirstSingle) ? pageIndex == leftPageIndex || pageIndex == rightPageIndex : pageIndex == leftPageIndex;
    }

    /**
     * 根据步长判断页跳转
     *
     * @param isMovingForward true:向后翻页 false:向前翻页
     */
    public static boolean canMoveSteps(boolean isMovingForward, boolean isDouble, boolean isFirstSingle, boolean isLandscape, int pageCount, int pageIndex) {
        // Spread mode steps by 2. Landscape lets a backward step land on 0 because landscape
        // spreads start at (0,1), while portrait stops at 1; e.g. going back from 2 is allowed in
        // landscape (0) but not in portrait.
        if (isDouble && !isFirstSingle) {
            if (isLandscape) {
                return isMovingForward ? pageIndex + 2 <= pageCount : pageIndex - 2 >= 0;
            } else {
                return isMovingForward ? pageIndex + 2 <= pageCount : pageIndex - 2 >= 1;
            }
        } else {
            // Single mode steps by 1 within 1..pageCount, whatever isLandscape is.
            return isMovingForward ? pageIndex + 1 <= pageCount : pageIndex - 1 >= 1;
        }
    }

    /**
     * Fits one page image, and the same image doubled side by side, inside the screen with its
     * aspect ratio kept and centred. Returns 12 floats: the single x offset, y offset, width and
     * height; the pair x offset, y offset, width and height; the screen width and height; the
     * single zoom; the pair zoom.
     */
    public static float[] computeFitRect(int imageWidth, int imageHeight) {
        DisplayMetrics displayMetrics = DisplayUtil.getDisplayMetrics2();
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;

        float showWitdh;
        float showHeight;

        //zoom
        float zoom;
        float showWitdhDouble;
        float showHeightDouble;
        float xOffset;
        float yOffset;
        float xOffsetDouble;
        float yOffsetDouble;
        float zoomDouble;

        float widthZoom = 1.0f * screenWidth / imageWidth;
        float heightZoom = 1.0f * screenHeight / imageHeight;

        // The smaller ratio wins so both sides fit; e.g. a 1080x1920 screen and a 1000x1500 image
        // give widthZoom 1.08 and heightZoom 1.28, so zoom 1.08, a 1080x1620 page and offsets 0
        // and 150.
        if (widthZoom > heightZoom) {
            zoom = heightZoom;
            showWitdh = imageWidth * zoom;
            showHeight = imageHeight * zoom;
        } else {
            zoom = widthZoom;
            showWitdh = imageWidth * zoom;
            showHeight = imageHeight * zoom;
        }
        xOffset = (screenWidth - showWitdh) / 2;
        yOffset = (screenHeight - showHeight) / 2;

        //zoom double
        float widthZoomDouble = screenWidth / (imageWidth * 2);
        // For the pair the image width is doubled and the height kept; the same screen and image
        // give 0.54 against 1.28, so zoomDouble is 0.54, a 1080x810 pair and a y offset of 555.
        float heightZoomDouble = screenHeight / (imageHeight * 1);

        if (widthZoomDouble > heightZoomDouble) {
            zoomDouble = heightZoomDouble;
            showWitdhDouble = imageWidth * 2 * zoomDouble;
            showHeightDouble = imageHeight * 1 * zoomDouble;
        } else {
            zoomDouble = widthZoomDouble;
            showWitdhDouble = imageWidth * 2 * zoomDouble;
            showHeightDouble = imageHeight * 1 * zoomDouble;
        }
        xOffsetDouble = (screenWidth - showWitdhDouble) / 2;
        yOffsetDouble = (screenHeight - showHeightDouble) / 2;

        return new float[]{xOffset, yOffset, showWitdh, showHeight,
                xOffsetDouble, yOffsetDouble, showWitdhDouble, showHeightDouble,
                screenWidth, screenHeight, zoom, zoomDouble};
    }

    /**
     * Scales the image to exactly the screen width, with height following the ratio, and returns
     * {0, 0, width, height, screenWidth, screenHeight}; e.g. 1000x1500 on a 1080-wide screen gives
     * 1080x1620, which can exceed the screen height.
     */
    public static float[] computeBounds(int imageWidth, int imageHeight, float zoom) {
        DisplayMetrics displayMetrics = DisplayUtil.getDisplayMetrics2();
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;

        float showWitdh;
        float showHeight;

        float widthZoom = screenWidth / imageWidth;

        showWitdh = imageWidth * widthZoom;
        showHeight = imageHeight * widthZoom;

        return new float[]{0, 0, showWitdh, showHeight, screenWidth, screenHeight};
    }

    /**
     * 计算指定位置的页码对
     */
    public static int[] getPagePair(boolean isDouble, boolean isFirstSingle, boolean isLandscape, int tempLeftPageIndex) {
        int leftPageIndex;
        int rightPageIndex;
        // Turns a spread position into page numbers: in landscape spread n is (2n, 2n+1), in
        // portrait (2n+1, 2n+2), and in single mode position n is (n+1, n+2); e.g. position 1
        // gives (2,3) or (3,4). Nothing is clamped, so the right page can pass pageCount.
        if (isDouble && !isFirstSingle) {
            if (isLandscape) {
                leftPageIndex = tempLeftPageIndex * 2;
                rightPageIndex = tempLeftPageIndex * 2 + 1;
            } else {
                leftPageIndex = tempLeftPageIndex * 2 + 1;
                rightPageIndex = tempLeftPageIndex * 2 + 2;
            }
        } else {
            leftPageIndex = tempLeftPageIndex + 1;
            rightPageIndex = leftPageIndex + 1;
        }
        return new int[]{leftPageIndex, rightPageIndex};
    }

    public static int[] getPagePairForPage(boolean isDouble, boolean isFirstSingle, boolean isLandscape, int pageCount, int pageIndex) {
        // Passing pageIndex as its own reference means the single-mode advance in resolvePagePair
        // never applies.
        return resolvePagePair(isDouble, isFirstSingle, isLandscape, pageCount, pageIndex, pageIndex);
    }

    public static int[] resolvePagePair(boolean isDouble, boolean isFirstSingle, boolean isLandscape, int pageCount, int pageIndex, int referencePageIndex) {
        int leftPageIndex;
        int rightPageIndex;
        if (isDouble && !isFirstSingle) {
            if (isLandscape) {
                // 邻页情况下
                if (pageIndex < 0) {
                    leftPageIndex = 0;
                } else if (pageCount % 2 == 0 && pageIndex > pageCount + 1) {
                    leftPageIndex = pageCount + 1;
                } else if (pageCount % 2 == 1 && pageIndex > pageCount) {
                    leftPageIndex = pageCount;
                } else {
                    leftPageIndex = pageIndex;
                }

                if (leftPageIndex % 2 == 0) {
                    rightPageIndex = leftPageIndex + 1;
                } else {
                    rightPageIndex = leftPageIndex;
                    leftPageIndex = leftPageIndex - 1;
                }

            } else {
                // 竖屏情况下
                if (pageIndex < 1) {
                    leftPageIndex = 1;
                } else if (pageCount % 2 == 0 && pageIndex > pageCount) {
                    leftPageIndex = pageCount;
                } else if (pageCount % 2 == 1 && pageIndex > pageCount + 1) {
                    leftPageIndex = pageCount + 1;
                } else {
                    leftPageIndex = pageIndex;
                }
                if (leftPageIndex % 2 == 0) {
                    rightPageIndex = leftPageIndex;
                    leftPageIndex = leftPageIndex - 1;
                } else {
                    rightPageIndex = leftPageIndex + 1;
                }
            }
        } else {
            // 其他情况
            if (referencePageIndex == pageIndex + 1) {
                pageIndex++;
            }
            if (pageIndex < 1) {
                leftPageIndex = 1;
            } else if (pageIndex > pageCount) {
                leftPageIndex = pageCount;
            } else {
                leftPageIndex = pageIndex;
            }
            rightPageIndex = leftPageIndex + 1;
        }
        return new int[]{leftPageIndex, rightPageIndex};
    }

    /**
     * Only the upper end is clamped: a pageCount below 1 gives 1, an index at or past pageCount
     * gives pageCount, and anything smaller, including 0 or negative numbers, is returned
     * unchanged.
     */
    public static int clampPage(int pageCount, int pageIndex) {
        if (pageCount < 1) {
            return 1;
        }
        if (pageIndex >= pageCount) {
            return pageCount;
        }
        return pageIndex;
    }

    public static int getStepPage(boolean isMovingForward, boolean isDouble, boolean isFirstSingle, int pageIndex) {
        // Target of one step, ±2 in spread mode and ±1 otherwise, with no range check;
        // canMoveSteps applies the matching bounds.
        return (isDouble && !isFirstSingle) ? (isMovingForward ? pageIndex + 2 : pageIndex - 2) : (isMovingForward ? pageIndex + 1 : pageIndex - 1);
    }

    /**
     * Inverse of getPagePair, using the same clamping ranges as resolvePagePair.
     */
    public static int getPageOffset(boolean isDouble, boolean isFirstSingle, boolean isLandscape, int pageCount, int pageIndex) {
        if (isDouble && !isFirstSingle) {
            if (isLandscape) {
                if (pageIndex < 0) {
                    pageIndex = 0;
                } else if (pageCount % 2 == 0 && pageIndex > pageCount + 1) {
                    pageIndex = pageCount + 1;
                } else if (pageCount % 2 == 1 && pageIndex > pageCount) {
                    pageIndex = pageCount;
                }

                // Landscape position is the index halved, rounded down; e.g. page 5 gives 2, and
                // getPagePair maps 2 back to (4,5).
                return pageIndex % 2 == 0 ? pageIndex / 2 : (pageIndex - 1) / 2;
            } else {
                if (pageIndex < 1) {
                    pageIndex = 1;
                } else if (pageCount % 2 == 0 && pageIndex > pageCount) {
                    pageIndex = pageCount;
                } else if (pageCount % 2 == 1 && pageIndex > pageCount + 1) {
                    pageIndex = pageCount + 1;
                }

                // Portrait position is taken from the odd left page of the pair; e.g. page 4 or 3
                // gives 1, which getPagePair maps back to (3,4).
                return pageIndex % 2 == 1 ? ((pageIndex - 1) / 2) : ((pageIndex - 2) / 2);
            }
        } else {
            if (pageIndex < 1) {
                pageIndex = 1;
            } else if (pageIndex > pageCount) {
                pageIndex = pageCount;
            }

            // Single mode: a clamped page p sits at position p-1.
            return pageIndex - 1;
        }
    }

    /**
     * Groups the pages around pageIndex, clamped to 1..pageCount, into four lists returned in this
     * order: missing current, missing next, missing previous, and pages whose file exists.
     */
    public static ArrayList<ArrayList<Integer>> getAdjacentPages(int bookId, int pageIndex, boolean isFirstSingle, int pageCount) {
        ArrayList<ArrayList<Integer>> list = new ArrayList<>();

        ArrayList<Integer> currentList = new ArrayList<>();
        ArrayList<Integer> nextList = new ArrayList<>();
        ArrayList<Integer> previousList = new ArrayList<>();
        ArrayList<Integer> cacheList = new ArrayList<>();

        int begin;
        int end;

        boolean isLandscape = DisplayUtil.isLandscape();

        // The landscape window is based on the device orientation rather than isDouble and covers
        // pageIndex-2..pageIndex+3; otherwise it covers pageIndex-1..pageIndex+1.
        if (isLandscape && !isFirstSingle) {
            begin = pageIndex - 2;
            end = pageIndex + 3;
        } else {
            begin = pageIndex - 1;
            end = pageIndex + 1;
        }

        if (begin < 1) {
            begin = 1;
        }

        if (end > pageCount) {
            end = pageCount;
        }

        for (int i = begin; i <= end; i++) {
            if (i <= 0 || i > pageCount) {
                continue;
            }

            boolean isExist = hasCachedPage(bookId, i);

            // Example: landscape, pageIndex 4, pageCount 10, with only page 5's file present:
            // previous [2,3], current [4], next [6,7], cached [5]. Any missing page after
            // pageIndex, including pageIndex+1, goes to the next list.
            if (!isExist) {
                if (i < pageIndex) {
                    previousList.add(i);
                } else if ((isLandscape && !isFirstSingle && i > pageIndex + 1) || i > pageIndex) {
                    nextList.add(i);
                } else {
                    currentList.add(i);
                }
            } else {
                cacheList.add(i);
            }
        }

        list.add(currentList);
        list.add(nextList);
        list.add(previousList);
        list.add(cacheList);

        return list;
    }

    public static boolean isPageInRange(int pageCount, int pageIndex) {
        return pageIndex >= 1 && pageIndex <= pageCount;
    }

    public static boolean isPageInRangeForSpread(boolean isDouble, boolean isFirstSingle, boolean isLandscape, int pageCount, int pageIndex) {
        if (isDouble && !isFirstSingle) {
            if (isLandscape) {
                // Accepts exactly the ranges that resolvePagePair and getPageOffset clamp into:
                // landscape 0..pageCount+1 (even count) or 0..pageCount (odd count), and portrait
                // 1..pageCount (even count) or 1..pageCount+1 (odd count).
                return ((pageCount % 2 != 0) || (pageIndex >= 0 && pageIndex <= pageCount + 1))
                        && ((pageCount % 2 != 1) || (pageIndex >= 0 && pageIndex <= pageCount));
            } else {
                return ((pageCount % 2 != 0) || (pageIndex >= 1 && pageIndex <= pageCount))
                        && ((pageCount % 2 != 1) || (pageIndex >= 1 && pageIndex <= pageCount + 1));
            }
        } else {
            return pageIndex >= 1 && pageIndex <= pageCount;
        }
    }

    /**
     * Any missing card, null file or error is treated as not cached.
     */
    public static boolean hasCachedPage(int bookId, int pageIndex) {
        // The mounted check comes first, so no file lookup happens without a card; a page counts
        // as present only if getHdImgFile returns a file that exists.
        if (FileCacheUtil.isSdCardMounted()) {
            try {
                File imgFile = FileCacheUtil.getHdImgFile(bookId, pageIndex);
                return imgFile != null && imgFile.exists();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
