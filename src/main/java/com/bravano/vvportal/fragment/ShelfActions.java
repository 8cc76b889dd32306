package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.viewholder.BookShelfViewHolder;
import com.bravano.vvportal.viewholder.ReadRecordViewHolder;

/**
 * What a shelf cell or a recent-reading cover asks for: read a book, open a series, buy (through
 * the item's detail page), sign in, or start or pause a download. Deleting is left to the page that
 * holds the shelf.
 */
abstract class ShelfActions implements BookShelfViewHolder.BookActionListener, ReadRecordViewHolder.OnRecordClickListener {
    // Shelf button states (BookShelfViewHolder): 1 download, 2 free to members, 3 buy, 4 downloading.
    private static final int BUTTON_DOWNLOAD = 1;
    private static final int BUTTON_MEMBER_FREE = 2;
    private static final int BUTTON_BUY = 3;
    private static final int BUTTON_DOWNLOADING = 4;

    /**
     * May be null or an activity that is not a BaseActivity. openDetail and signIn then do
     * nothing, while read passes it on as it is.
     */
    protected abstract Activity getHost();

    @Override
    public void onButtonClick(View v, int index, Progress progress, int buttonType) {
        // Any other buttonType is ignored.
        switch (buttonType) {
            case BUTTON_DOWNLOAD:
                DownloadDispatcher.submitProgress(progress);
                break;
            case BUTTON_DOWNLOADING:
                DownloadDispatcher.removeDownloadTask(progress.progressItem.id);
                break;
            case BUTTON_MEMBER_FREE:
                signIn();
                break;
            case BUTTON_BUY:
                openDetail(progress.progressItem);
                break;
        }
    }

    @Override
    public void onItemClick(View v, int index, Progress progress) {
        BaseItem item = progress.progressItem;
        // A book opens to be read; any other item, such as a series, goes to its detail page.
        if (item instanceof BookItem) {
            read((BookItem) item);
        } else {
            openDetail(item);
        }
    }

    // Recent reading: 2 buy, 1 sign in, 0 read.
    @Override
    public void onRecordAction(BookItem book, int action) {
        if (action == 2) {
            openDetail(book);
        } else if (action == 1) {
            signIn();
        } else {
            // Any action other than 2 or 1 reads the book.
            read(book);
        }
    }

    private void read(BookItem book) {
        ReadingTaskManager.getInstance().openBookWithRecord(getHost(), book.id, true, book.rank, book.code, book.name, book.downloadState);
    }

    private void openDetail(BaseItem item) {
        Activity host = getHost();
        if (host instanceof BaseActivity && item != null) {
            // Non-books get downloadState -1. The type passed is 2 for a series and 1 otherwise.
            int downloadState = item instanceof BookItem ? ((BookItem) item).downloadState : -1;
            ((BaseActivity) host).startOpenBook(item.id, item instanceof Series ? 2 : 1, downloadState, item.itemTitle,
                    item.code, item.name, item.rank, item.tag, true, item.tags, null, "", "");
        }
    }

    // Sign-in is offered by the store screen (ViewerActionListener.onClose).
    private void signIn() {
        Activity host = getHost();
        // Only a guest (no user) or a member of type 2 is offered sign-in; for everyone else the
        // click does nothing.
        if (host instanceof ViewerActionListener && (VVPApplication.instance.user == null || VVPApplication.instance.user.type == 2)) {
            ((ViewerActionListener) host).onClose();
        }
    }
}
