/*
 * Callbacks that a viewer sends to its host. One is a resource action carrying its type, media,
 * widget and tag details. The others cover book selection, the series click, change and open
 * events, and closing.
 */
package com.bravano.vvportal.action;

import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;

public interface ViewerActionListener {

    void onAction(int resType, int volume, int time, String resPath, String resTitle, String thumbPath, int widgetType, String widgetUuid, ArrayList<BookTag> bookTags, String content, String frameContentType);

    void onBookSelected(BookItem bookItem);

    void onSeriesClicked(Channel channel, Series series, boolean isShowSub, int typeShowMore);

    void onSeriesChanged(Channel channel, Series series);

    void onSeriesOpened(Channel channel, Series series, boolean isShowSub, int typeShowMore);

    void onClose();

}
