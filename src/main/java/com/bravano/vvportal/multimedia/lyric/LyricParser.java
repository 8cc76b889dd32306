/*
 * Turns encrypted cached lyric and subtitle files into in-memory models and answers time lookups
 * against them. Each loader finds the cached file for a book, has FileUtil decrypt it to a path,
 * then reads it line by line: LRC text becomes a PageGroup of OrderedItems keyed by start
 * millisecond and sorted, and SRT text becomes a SubtitleInfo of timed SubtitleLines.
 * getCurrentLineIndex and findSubtitleAt then map a playback time to a line.
 */
package com.bravano.vvportal.multimedia.lyric;

import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.viewer.pageindex.OrderedItem;
import com.bravano.vvportal.viewer.pageindex.PageGroup;
import com.bravano.vvportal.viewer.video.SubtitleInfo;
import com.bravano.vvportal.viewer.video.SubtitleLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricParser {
    // index of the line playing at the given time, 0 if none matches
    public static int getCurrentLineIndex(int time, PageGroup aLrc) {
        // Walks the items in list order, so a correct answer needs them ascending by order.
        // Example: orders 0, 5000, 9000 give 1 for time 6000, 0 for time -10, 2 for time 12000 and
        // 0 for an empty list.
        int index = 0;
        if (null != aLrc) {
            List<OrderedItem> items = aLrc.items;
            int itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                OrderedItem item = items.get(i);
                // The last item has no successor, so any time at or past its start selects it.
                if (time >= item.order && i == itemCount - 1) {
                    index = i;
                    break;
                } else if (i < itemCount - 1) {
                    if (time < item.order && i == 0) {
                        index = i;
                        break;
                    } else if (time >= item.order && time < items.get(i + 1).order) {
                        index = i;
                        break;
                    }
                }
            }
        }

        return index;
    }

    // "mm:ss" or "mm:ss.xx" to milliseconds
    private static int parseLrcTime(String lrc) {
        // Only the first two colon-separated parts are kept, so any further colon part is dropped
        // before parsing.
        lrc = lrc.split(":")[0] + ":" + lrc.split(":")[1];
        int second = 0;
        int millisecond = 0;
        int minute = Integer.parseInt(lrc.split(":")[0]);
        if (lrc.split(":")[1].contains(".")) {
            second = Integer.parseInt(lrc.split(":")[1].split("\\.")[0]);
            millisecond = Integer.parseInt(lrc.split(":")[1].split("\\.")[1]);
        } else {
            second = Integer.parseInt(lrc.split(":")[1]);
        }

        // The digits after the dot are counted as hundredths. Example: "01:02.50" gives 60000 +
        // 2000 + 500 = 62500 ms.
        int time = minute * 60 * 1000 + second * 1000 + millisecond * 10;
        return time;
    }

    private static PageGroup parseLrc(int bookId, int pageId, BufferedReader reader, String oriFile) throws IOException {
        PageGroup pa = new PageGroup(bookId, pageId, oriFile);
        String aLine;
        while ((aLine = reader.readLine()) != null) {
            parseLrcLine(pa, aLine);
        }

        // If any timestamp was found the group is timed, and the -1 placeholder items added for
        // untimed lines are removed.
        if (!pa.enabled) {
            ListIterator<OrderedItem> it = pa.items.listIterator();
            while (it.hasNext()) {
                OrderedItem io = it.next();
                if (io.order < 0) it.remove();
            }
        }

        return pa;
    }

    public static PageGroup loadLrc(int bookId, int pageId, String oriFile) {
        BufferedReader reader = null;
        PageGroup pa = null;
        try {
            File loc = FileCacheUtil.getFileWithExtension(bookId, oriFile);
            // A missing cached file yields null rather than an empty group; so do a failed
            // decryption and any exception thrown while reading or parsing.
            if (loc == null || !loc.exists()) return pa;

            // Builds the string passed to FileUtil.decryptFile; loadSubtitle builds the same one.
            String str = DemoTool.socialEIrelia(new int[]{12,34,1,25,34,22,1,12,14,27,34,12,34,1,25,34,22,1,12,14,27,34});
            String filePath = FileUtil.decryptFile(bookId, loc.getAbsolutePath(), str);

            if (filePath == null) return pa;

            reader = new BufferedReader(new FileReader(filePath));
            pa = parseLrc(bookId, pageId, reader, oriFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sorting happens after the reader is closed and uses OrderedItem's own ordering; items
        // are appended in file order, and a line with several timestamps adds one item per stamp.
        if (pa != null)
            Collections.sort(pa.items);

        return pa;
    }

    public static SubtitleLine findSubtitleAt(SubtitleInfo subtitleInfo, int millis) {
        if (subtitleInfo == null || subtitleInfo.lines == null)
            return null;

        for (SubtitleLine line : subtitleInfo.lines) {
            // Both bounds are inclusive and the first line in list order wins, so at a time where
            // two lines meet the earlier one is returned.
            if (millis >= line.start && millis <= line.end)
                return line;
        }
        return null;
    }

    private static void parseLrcLine(PageGroup pa, String aLine) {
        if (aLine.startsWith("[ti:")) {
            pa.title = aLine.substring(4, aLine.lastIndexOf("]"));
        } else if (aLine.startsWith("[ar:")) {
            pa.subtitle = aLine.substring(4, aLine.lastIndexOf("]"));
        } else if (aLine.startsWith("[al:")) {
            pa.summary = aLine.substring(4, aLine.lastIndexOf("]"));
        } else if (aLine.startsWith("[by:")) {
            // Both the album tag and the "by" tag write summary, so whichever appears later in the
            // file is kept.
            pa.summary = aLine.substring(4, aLine.lastIndexOf("]"));
        } else {
            // Matches a timestamp of one to three minute digits and one or two second digits, with
            // an optional one-to-three-digit fraction, inside square brackets.
            Pattern p = Pattern.compile("\\[(\\d{1,3}:\\d{1,2}\\.\\d{1,3})\\]|\\[(\\d{1,3}:\\d{1,2})\\]");
            Matcher m = p.matcher(aLine);
            String[] contents = p.split(aLine);
            if (contents.length < 0) return;
            // The text after the last timestamp is taken as the line's content. Example:
            // "[00:10.00][01:20.00]Hello" yields two items both holding "Hello", at 10000 and
            // 80000 ms.
            String content = (contents.length > 0) ? contents[contents.length - 1].trim() : ("");
            while (m.find()) {
                // Any timestamp marks the whole group as timed, which parseLrc then uses to drop
                // untimed placeholders.
                pa.enabled = false;
                String time = m.group();
                int millis = parseLrcTime(time.substring(1, time.length() - 1));
                pa.items.add(new OrderedItem(content, millis));
            }

            // While no timestamp has been seen yet, each line without one is kept with order -1 so
            // untimed lyrics can still be listed.
            if (pa.enabled) {
                pa.items.add(new OrderedItem(content, -1));
            }
        }
    }

    private static void parseSrt(SubtitleInfo subtitleInfo, BufferedReader reader) throws IOException {
        String REGEX_TIME_LINE = "^(\\d{1,3}):(\\d{1,2}):(\\d{1,2}),(\\d{1,3}) --> (\\d{1,3}):(\\d{1,2}):(\\d{1,2}),(\\d{1,3})$";
        String REGEX_NUM_LINE = "^\\d+$";
        Pattern timePtn = Pattern.compile(REGEX_TIME_LINE);
        StringBuilder contentSb = new StringBuilder();
        String aLine;
        int startOff = -1, endOff = -1;
        while ((aLine = reader.readLine()) != null) {
            Matcher timeMatcher = timePtn.matcher(aLine);
            if (timeMatcher.find()) {
                if (timeMatcher.groupCount() == 8) {
                    int i = 1;
                    int hh = 0;
                    int mm = 0;
                    int ss = 0;
                    int ms = 0;
                    hh = Integer.parseInt(timeMatcher.group(i++));
                    mm = Integer.parseInt(timeMatcher.group(i++));
                    ss = Integer.parseInt(timeMatcher.group(i++));
                    ms = Integer.parseInt(timeMatcher.group(i++));
                    // Converts the start stamp to milliseconds. Example: "00:01:02,500" gives 0 +
                    // 60000 + 2000 + 500 = 62500.
                    startOff = hh * 3600000 + mm * 60000 + ss * 1000 + ms;

                    hh = 0;
                    mm = 0;
                    ss = 0;
                    ms = 0;
                    hh = Integer.parseInt(timeMatcher.group(i++));
                    mm = Integer.parseInt(timeMatcher.group(i++));
                    ss = Integer.parseInt(timeMatcher.group(i++));
                    ms = Integer.parseInt(timeMatcher.group(i++));
                    endOff = hh * 3600000 + mm * 60000 + ss * 1000 + ms;
                }
            } else if (Pattern.matches(REGEX_NUM_LINE, aLine)) {
                // sequence number line, skipped
            } else if (TextUtils.isEmpty(aLine)) {
                // handle the end of a sub
                // end of subtitle
                if (startOff != -1 && endOff != -1 && contentSb.length() > 0) {
                    // Removes the newline appended after the block's last text line, so multi-line
                    // text keeps only its inner line breaks.
                    contentSb.deleteCharAt(contentSb.length() - 1);
                    // A line's index is its position in the list at the time it is added, so
                    // indices run 0, 1, 2 in file order.
                    int size = subtitleInfo.lines.size();
                    subtitleInfo.lines.add(new SubtitleLine(size, startOff, endOff, contentSb.toString()));
                }
                // The buffer and both offsets are reset on every blank line, so text is stored
                // only when a timing line has been seen since the previous blank line, and only
                // once a blank line follows it.
                if (contentSb.length() > 0) {
                    contentSb.delete(0, contentSb.length());
                }
                startOff = -1;
                endOff = -1;
            } else {
                // handle sub line
                contentSb.append(aLine).append("\n");
            }

        }
    }

    public static SubtitleInfo loadSubtitle(int bookId, int pageId, String oriFile) {
        BufferedReader reader = null;
        SubtitleInfo subtitleInfo = new SubtitleInfo(bookId, pageId, oriFile);
        try {
            File loc = FileCacheUtil.getFileWithExtension(bookId, oriFile);
            // Unlike loadLrc, this returns an empty SubtitleInfo rather than null when the file is
            // missing, cannot be decrypted or fails to parse, and keeps any lines parsed before a
            // failure.
            if (loc == null || !loc.exists()) return subtitleInfo;
            String str = DemoTool.socialEIrelia(new int[]{12,34,1,25,34,22,1,12,14,27,34,12,34,1,25,34,22,1,12,14,27,34});
            String filePath = FileUtil.decryptFile(bookId, loc.getAbsolutePath(), str);
            if (filePath == null) return subtitleInfo;

            reader = new BufferedReader(new FileReader(filePath));
            parseSrt(subtitleInfo, reader);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return subtitleInfo;
    }
}
