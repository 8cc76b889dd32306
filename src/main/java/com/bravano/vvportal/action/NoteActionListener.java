/*
 * Contract that a page view queries for a page's note state, plus hooks for note changes and
 * channel selection.
 */
package com.bravano.vvportal.action;

import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.Channel;

public interface NoteActionListener {

    boolean hasNote(BookPage bookPage);

    boolean isNoteEnabled(BookPage bookPage);

    void onNoteChanged(BookPage bookPage);

    void onChannelSelected(Channel channel);

}
