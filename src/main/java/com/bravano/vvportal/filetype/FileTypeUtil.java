package com.bravano.vvportal.filetype;

/**
 * File types of file_info rows (see BookDao2's putFileRow calls).
 */
public class FileTypeUtil {

    /**
     * True for files that belong to one page or lesson: the media of PDF links (4, 5, 6), audio
     * and video media (7, 8) and their subtitles (23), and a lesson's files (19 to 22, 25 to 27).
     * Book-wide files, and the per-page rows of the big PDF (13), are not page files.
     */
    public static boolean isPageFileType(int fileType) {
        // Any number not listed counts as book-wide, including 13 and any type added later.
        switch (fileType) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 23:
            case 19:
            case 20:
            case 21:
            case 22:
            case 25:
            case 26:
            case 27:
                return true;
            default:
                return false;
        }
    }
}
