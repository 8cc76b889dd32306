/*
 * Holds the per-book reading state of the EPUB viewer as public mutable fields. It extends
 * ViewerBook and is Serializable, so the whole object can be serialized along with its lists of
 * bookmarks, chapter titles and toolbar items. The constructor resets a set of inherited fields to
 * starting values, and the two methods keep the reversed flag in step with the inherited
 * leftToRight flag.
 */
package com.bravano.vvportal.viewer.epub.state;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.epubx.toolbar.ToolbarItem;
import com.bravano.vvportal.viewer.ViewerBook;
import com.bravano.vvportal.viewer.epub.model.BookmarkItem;
import com.bravano.vvportal.viewer.epub.model.ChapterTitle;

import java.io.Serializable;
import java.util.ArrayList;

public class EpubBookState extends ViewerBook implements Serializable {
    public int highlightIndex;
    public int noteCount;
    public int selectNoteStartIndex;
    public ArrayList<BookmarkItem> pageItems;
    public int spreadMode;
    public long lastUpdateTime = 0;
    public int selectedIndex = 0;
    public boolean reversed = false;
    public boolean nightMode = false;
    public boolean showToolbar = false;
    public boolean autoTurn = false;
    public int totalPages;
    public int currentPage;
    public int startPage;
    public int chapterIndex = 0;
    public int pageOffset = 0;
    public int columnCount = 0;
    public int leftMargin = 0; // 页面的左边距
    public int rightMargin = 0; // 页面的右边距
    public float pageScale = 0;
    public int fontSize = 40; // 字体大小
    public int lineSpacing = 30;
    public float brightnessLevel = 0;
    public String bookTitle = "";
    public String backgroundColor = "#f6f5f1"; // 背景色
    public String textColor = "#333333"; // 文字颜色
    public String bookPath = "";
    public String publisher = "";
    public String language = "";
    public String dateText = "";
    public String noteText = "";
    // 章节信息
    public ArrayList<ChapterTitle> notes = new ArrayList<>();
    public String remark = "";
    public int colorIndex = 1;
    public boolean hasBookmark = false;
    public String searchQuery = "";
    public int selectedBookmarkInListIndex = 1;
    public ArrayList<ToolbarItem> toolbarItems = new ArrayList<>();
    public String userId = "";
    public boolean isLoaded = false;

    /**
     * memberId is taken from the application's current user, or is -1 when no user is signed in.
     * This means VVPApplication.instance must already be set when a state object is created.
     */
    public EpubBookState() {
        super();
        readingPosition = -1;
        memberId = VVPApplication.instance.user != null ? VVPApplication.instance.user.id : -1;
        personalAvailable = false;
        showFolder = true;
        settingsVisible = false;
        leftToRight = false;
        rotateMenuVisible = false;
        adapterDestroyed = false;
        touchLocked = false;
        selectionStart = 0;
        lastTapTime = 0;
    }

    /**
     * A left-to-right book gets reversed false, and a right-to-left one gets true. Call this after
     * leftToRight changes, because reversed is not updated on its own.
     */
    public void syncReversed() {
        this.reversed = !this.leftToRight;
    }

    /**
     * Flips reversed without touching leftToRight, so the two can disagree until syncReversed runs
     * again.
     */
    public void toggleReversed() {
        this.reversed = !this.reversed;
    }

}
