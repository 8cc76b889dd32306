/*
 * Callback that receives the BookItem chosen from a catalog.
 */
package com.bravano.vvportal.action;

import com.bravano.vvportal.model.BookItem;

public interface CatalogListener {

    void onCatalogSelected(BookItem bookItem);

}
