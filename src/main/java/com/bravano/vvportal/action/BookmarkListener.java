/*
 * Callback that receives the BookItem a bookmark action applies to.
 */
package com.bravano.vvportal.action;

import com.bravano.vvportal.model.BookItem;

public interface BookmarkListener {

    void onBookmark(BookItem bookItem);

}
