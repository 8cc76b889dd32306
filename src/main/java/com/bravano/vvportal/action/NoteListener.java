/*
 * Callback that receives the channel and catalog picked for notes.
 */
package com.bravano.vvportal.action;

import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;

public interface NoteListener {

    void onNoteCatalogSelected(Channel channel, Catalog catalog);

}
