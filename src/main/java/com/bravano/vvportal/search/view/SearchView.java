package com.bravano.vvportal.search.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The search panel of a viewer; the viewer's retained state fragment keeps the one shown.
 */
public class SearchView extends FrameLayout {
    /**
     * There is only a code constructor, so this view cannot be inflated from XML.
     */
    public SearchView(Context context) {
        super(context);
    }
}
